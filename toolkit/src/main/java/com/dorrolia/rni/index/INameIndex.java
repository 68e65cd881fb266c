package com.dorrolia.rni.index;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The NameIndex keeps all names for some number of documents and allows querying against them.
 * 
 * <p>
 * <b>Thread Safety</b>
 * <p>
 * Implementations must be thread safe.
 */
public interface INameIndex extends CloseableThrows<NameIndexException> {
    /**
     * Add one name (with id) to the index.
     * 
     * @throws NameIndexException if an error occurs during the indexing operation
     * @param name name to add
     */
    void addName(Name name) throws NameIndexException;

    /**
     * Add multiple names (with id) to the index.
     * 
     * @param namesToIndex List of {@link Name}s to add to the index.
     * @throws NameIndexException if an error occurs during the indexing operation
     */
    void addNames(final List<Name> namesToIndex) throws NameIndexException;

    /**
     * Lookup names in the index that are linked to a specific real-world id.
     * <dl>
     * <dt>Breaking Change</dt>
     * <dd>Marked for removal.</dd>
     * </dl>
     * 
     * @param queryName name to look up and return results for.
     * @return the results of the lookup.
     * @throws NameIndexException If exception occur.
     * @throws IOException If exception occur.
     * @throws NameMatchingException If exception occur.
     */
    @Deprecated(forRemoval = true, since = "7.39.0")
    Iterable<NameIndexLookupResult> lookup(NameIndexQuery queryName) throws NameIndexException, IOException, NameMatchingException;

    /**
     * Get essential scoring information for a query name.
     * 
     * @param queryName name for which results are returned.
     * @return The query result iterable.
     * @throws NameIndexException If exception occur.
     * @throws IOException If exception occur.
     * @throws NameMatchingException If exception occur.
     */
    Iterable<NameIndexQueryResult> query(NameIndexQuery queryName) throws NameIndexException, IOException, NameMatchingException;

    /**
     * Get essential scoring information for a query name.
     * 
     * @param queryName name for which results are returned.
     * @param matchExecutor executor server for name-name match
     * @return the results for the queryName
     * @throws NameIndexException if exception occurs
     * @throws IOException if exception occurs
     * @throws NameMatchingException if exception occurs
     */
    Iterable<NameIndexQueryResult> query(NameIndexQuery queryName, ExecutorService matchExecutor) throws NameIndexException, IOException,
            NameMatchingException;

    /**
     * Get essential scoring information for a query name for the identified document.
     * 
     * @param queryName name for which results are returned.
     * @param docId Request a decreased scope for the returned results; restricts the returned matches to those found
     *        within the provided document.
     * @param matchExecutor executor server for name-name match
     * @return the results for the queryName
     * @throws NameIndexException if exception occurs
     * @throws IOException if exception occurs
     * @throws NameMatchingException if exception occurs
     */
    Iterable<DocIndexQueryResult> queryMany(NameIndexQuery queryName, String docId, ExecutorService matchExecutor) throws NameIndexException,
            IOException, NameMatchingException;

    /**
     * Removes all names associated with nameId from the index.
     * 
     * @param nameId of name to look up and delete.
     * @throws NameIndexException If exception occur.
     */
    void deleteName(String nameId) throws NameIndexException;

    /**
     * Persist an {@link Entity} to the index.
     * 
     * @param entity {@link Entity} to be persisted.
     * @throws NameIndexException If exception occur.
     */
    void addEntity(Entity entity) throws NameIndexException;

    /**
     * Retrieve an {@link Entity} from the index.
     * 
     * @param realWorldId id of entity to retrieve
     * @throws NameIndexException If exception occur.
     * @return {@link Entity} matching the given realWorldId stored in the index (null if the {@link Entity} could not
     *         be found in the index)
     */
    Entity retrieveEntity(String realWorldId) throws NameIndexException;

    /**
     * Removes an {@link Entity} from the index.
     * 
     * @param realWorldId id of the {@link Entity} to delete
     * @throws NameIndexException If exception occur.
     */
    void deleteEntity(String realWorldId) throws NameIndexException;

    /**
     * Optimize the index in preparation for other operations.
     * 
     * @throws NameIndexException If exception occur.
     */
    void optimize() throws NameIndexException;

    /**
     * @return data model flags that were in use when creating this index.
     */
    IndexStoreDataModelFlags getDataModelFlags();

    /**
     * Returns true if "name" is of a type supported by this index data model.
     * 
     * @param name Name to test
     * @return true if supported, false if unsupported
     */
    boolean isInSupportedDomain(Name name);

    /**
     * Get a new session for this index.
     * 
     * @return New session to use with this index.
     * @throws NameIndexException If exception occur.
     */
    INameIndexSession openSession() throws NameIndexException;
}
