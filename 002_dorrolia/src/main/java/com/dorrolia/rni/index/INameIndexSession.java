package com.dorrolia.rni.index;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;

import java.util.concurrent.ExecutorService;

/**
 *  A NameIndexSession manages a single connection to an {@link INameIndex}.  Methods of INameIndex may allocate
 *  or create an INameIndexSession that will be used internally to connect to the underlying data store.
 *  {@link INameIndex#openSession()} creates an instance of, and returns, an INameIndexSession
 *  that can be passed in to reuse the same connection in separate method calls.  Additionally,
 *  {@link INameIndexSession#startTransaction()} returns an INameIndexTransaction that allows for
 *  multiple calls (for example {@link INameIndexSession#addName(Name)}) to be enclosed as part of
 *  a single unit of work.
 *  
 * @see INameIndex#openSession()
 * @see INameIndexSession#startTransaction()
 *
 */
public interface INameIndexSession extends CloseableThrows<NameIndexException> {

    /**
     * Add a name to the index.
     *
     * @param name The Name to add to the index.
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
     * @param nameToFind The prepared NameIndexQuery.
     * @return An iterable of match results.
     * @throws NameIndexException Name index exception.
     */
    public Iterable<NameIndexQueryResult> query(NameIndexQuery nameToFind) throws NameIndexException;

    /**
     * Looking for these names in the index.  This instance can be reused (thread safe) for
     * for repeated query calls, and stores a map for language detection.
     *
     * @param nameToFind The prepared NameIndexQuery.
     * @param executorService The ExecutorService.
     * @return an iterable of match results.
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
     * @param entityUID uid of the entity to remove from this name index.
     * @throws NameIndexException The exception.
     */
    public void deleteEntity(String entityUID) throws NameIndexException;

    /**
     * Optimize the NameIndex.
     * @throws NameIndexException The exception.
     */
    public void optimize() throws NameIndexException;

    /**
     * Commit pending changes, if supported.
     * @throws NameIndexException in case of a failure to commit.
     */
    public void commit() throws NameIndexException;

    
    /**
     * Rollback and undo pending changes, if supported.
     * @throws NameIndexException in case of a failure to roll back.
     * @throws java.lang.UnsupportedOperationException if this session does not support rollback
     * @see #rollbackIfSupported()
     */
    public void rollback() throws NameIndexException;
    
    /**
     * Rollback and undo pending changes, if supported. (no-op if not)
     * @throws NameIndexException in case of a failure to roll back.
     */
    public default void rollbackIfSupported() throws NameIndexException {
    	// Only UnsupportedOperationException is swallowed; a NameIndexException from rollback
    	// still reaches the caller, so a store that tried and failed to roll back is not mistaken
    	// for one that cannot.
    	try {
    		rollback();
    	} catch (UnsupportedOperationException e) {
    		// pass
    	}
    }
    

    /**
     * Start a transaction on this session.
     * @return the transaction enclosing subsequent changes.
     * @throws NameIndexException in case the transaction cannot be started.
     */
    public INameIndexTransaction startTransaction() throws NameIndexException;
    
    /**
     * Counterpart of startTransaction on the same session; there is no return value, so the
     * session itself tracks which transaction is open.
     */
    public void endTransaction() throws NameIndexException;
    
    /**
     * Narrows the close signature to throw only NameIndexException, which lets try-with-resources
     * callers catch that single checked type.
     */
    @Override
    public void close() throws NameIndexException;

}
