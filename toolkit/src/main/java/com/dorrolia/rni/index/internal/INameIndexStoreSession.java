package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.index.INameIndexTransaction;
import com.dorrolia.rni.index.InvalidIndexStorageException;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;

/**
 * A session to a store. This is the mechanism by which operations are performed on
 * a store. Read-write store sessions require one session per thread for efficiency and
 * performance, but in some backing store implementations such as Lucene, read-only sessions
 * are shareable across threads.
 * 
 */
public interface INameIndexStoreSession extends CloseableThrows<NameIndexException> {
    /**
     * Add the name to the store.
     * 
     * @param name provides access to the fields to add to the store representing the name.
     * @throws NameIndexException if there was an error storing the name.
     */
    void addName(Name name) throws NameIndexException;

    /**
     * Query the store. Query results are provided in a cursor object and the index searcher does not
     * block other index writers or searchers. The cursor must be iterated
     * fully before closed.
     * 
     * @return a cursor providing iterator access to the results.
     * @throws NameIndexException if there's a problem running the query.
     */
    INameIndexStoreCursor query(NameIndexQuery query) throws NameIndexException;

    /**
     * Delete the name from the store.
     * @param refText refText of the name to delete from the store
     * @throws NameIndexException on failure
     */
    void deleteName(String refText) throws NameIndexException;

    /**
     * Add the entity to the entity table of the store.
     * 
     * @param entity to add.
     * @throws NameIndexException general error adding to the store.
     * @throws InvalidIndexStorageException if names cannot be stored in certain forms
     */
    void addEntity(Entity entity) throws NameIndexException, InvalidIndexStorageException;

    /**
     * Retrieve an entity based on its ID, also known as <code>entityId</code> or in the RNI API, <code>userEntityRef</code>.
     * 
     * @param userEntityRef the foreign ID for the entity that was provided by the client
     * when the entity was first added to the store.
     * @return the entity.
     * @throws NameIndexException if there is no such entity or on a general error.
     */
    Entity retrieveEntity(String userEntityRef) throws NameIndexException;

    /**
     * Delete an entity from the entity table of the store. See {@link #retrieveEntity(String)}
     * for help discerning the ID for an entity.
     * 
     * @param userEntityRef the external ID of the entity that should be deleted.
     * @throws NameIndexException if the entity is not found or on a general error.
     */
    void deleteEntity(String userEntityRef) throws NameIndexException;

    /**
     * Optimize the store. The goal is to get optimal search query performance out of it. The instance
     * is still usable after optimization.
     *
     * @throws NameIndexException if there's a problem optimizing the store.
     */
    void optimize() throws NameIndexException;

    /**
     * Commit changes to the backing store.
     * 
     * @throws NameIndexException
     *             if there's a problem committing the changes to the store.
     */
    void commit() throws NameIndexException;
    
    /**
     * Roll back transactions.
     * 
     * @throws NameIndexException
     *             if there's a problem rolling back the store.
     */
    void rollback() throws NameIndexException;

    /**
     * Rollback changes to the backing store if supported by the store. Safe to call in
     * "finally" use cases when the store does not support rollback.
     * 
     * @throws NameIndexException
     *             if there's a problem rolling back the store.
     */
    void rollbackIfSupported() throws NameIndexException;
    /**
     * Start a transaction with the index store.
     *
     * @return INameIndexTransaction with transaction explicitly started
     * @throws NameIndexException if transactions has already been started, or if there is a problem starting the store transaction
     */
    INameIndexTransaction startTransaction() throws NameIndexException;

    /**
     * Ends the ongoing transaction and commits it. Throws exception if transactions disabled or there is no ongoing
     * transaction to end.
     *
     * @throws NameIndexException if transactions are disabled, hasn't been started, or it there is a problem ending the store transaction
     */
    void endTransaction() throws NameIndexException;

    /**
     * Close the session.
     * 
     * @throws NameIndexException if there's an error finishing its writes. Closing a session does not necessarily
     *         cause all work done in the session to be committed to the store.
     */
    @Override
    void close() throws NameIndexException;

}
