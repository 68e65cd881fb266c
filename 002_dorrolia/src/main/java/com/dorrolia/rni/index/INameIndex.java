package com.dorrolia.rni.index;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;

import java.util.concurrent.ExecutorService;

/**
 * <p>
 * While the intent of the name index is to store and query names, there no mechanism to prevent the insertion of,
 * for example, person names and location names into the same name index.  While this is possible and caution should be
 * used in doing so, a better solution may be to make and manage (quite a few) name indexes.  While name indexes have
 * an overhead, this should mitigate the problem of mixing name domains within a single name index.
 * </p>
 * <p>
 * Methods in {@link INameIndex}, {@link INameIndexFilter}, and {@link INameIndexSession} may be called from multiple
 * threads on a single shared instance, {@link INameIndex} or {@link INameIndexSession}. However, those methods
 * access a single data store, and as such should be synchronized, or less desirable, run in serial.  That is,
 * the following lock hierarchy should be adhered to:
 * </p>
 *
 * <ul>
 *  <li>For single operations, use synchronization on the object on which the method is executed.
 *  For example, acquire a lock on session, then use session to method.</li>
 *
 *  <li>For multiple operation, locking should be from the outermost object inward, to the most deeply nested.
 *  For example, use a common lock on the session objects hosting Writers and Readers, and, if needed,
 *  use a lock on the session while querying to prevent the readers from encountering stale data.</li>
 * </ul>
 */

public interface INameIndex extends CloseableThrows<NameIndexException> {
    /**
     * Add a name to the index.
     *
     * @param name
     *            The Name to add to the index.
     * @throws NameIndexException The exception.
     */
    public void addName(Name name) throws NameIndexException;
    
    
    /**
     * Lookup nameToFind in the NameIndex. 
     * 
     * @param nameToFind The Name to find.
     * @return The matches in the index for nameToFind, and their match scores.
     * @throws NameIndexException The exception.
     * @deprecated Use {@link #query(NameIndexQuery)}.
     */
    @Deprecated
    public Iterable<NameIndexLookupResult> lookup(NameIndexQuery nameToFind) throws NameIndexException;

    /**
     * Looking for these names in the index.  This instance can be reused (thread safe) for
     * for repeated query calls, and stores a map for language detection.
     *
     * @param nameToFind The prepared name query.
     * @return An iterable of match results.
     * @throws NameIndexException Name index exception.
     */
    public Iterable<NameIndexQueryResult> query(NameIndexQuery nameToFind) throws NameIndexException;

    /**
     * Looking for these names in the index.  This instance can be reused (thread safe) for
     * for repeated query calls, and stores a map for language detection.
     *
     * @param nameToFind The prepared name query.
     * @param executorService             The executorService.
     * @return An iterable of match results.
     * @throws NameIndexException Name index exception.
     */
    public Iterable<NameIndexQueryResult> query(NameIndexQuery nameToFind, ExecutorService executorService) throws NameIndexException;
    
    
    /**
     * Delete name from the NameIndex.
     *
     * @param uid The UID of the Name to delete.
     * @throws NameIndexException The exception.
     */
    public void deleteName(String uid) throws NameIndexException;

    /**
     * Add an entity to the entity index.
     *
     * @param entity Entity to add into the index.
     * @throws NameIndexException The exception.
     */
    public void addEntity(Entity entity) throws NameIndexException;

    /**
     * Retrieve an entity from the entity index.
     *
     * @param entityUID ID.
     * @return An entity.
     * @throws NameIndexException The exception.
     */
    public Entity retrieveEntity(String entityUID) throws NameIndexException;

    /**
     * Delete this entity from the index if the store supports entities.
     *
     * @param entityUID uid of the entity to remove from this index.
     * @throws NameIndexException The exception.
     */
    public void deleteEntity(String entityUID) throws NameIndexException;
    
    /**
     * Optimize the NameIndex.
     * @throws NameIndexException The exception.
     */
    public void optimize() throws NameIndexException;

    /**
     * Get the data model flags.
     * @return the model flags.
     */
    public IndexStoreDataModelFlags getDataModelFlags();
    
    /**
     * Check whether a name belongs to the name domain supported by this index.
     * 
     * @param name The Name
     * @return True if the name's nameDomainExemplar matches the one for this index.
     */
    public boolean isInSupportedDomain(Name name);

    /**
     *  Opens a session to the underlying data store for use in reading from and/or
     *  writing to the store.  In some cases, the session will also contain buffered
     *  data until the session object is closed or committed.
     *  @return a name index session to query upon or modify this index
     *  @throws NameIndexException in case the session cannot be opened.
     */
    public INameIndexSession openSession() throws NameIndexException;

}
