package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.index.INameIndexTransaction;
import com.dorrolia.rni.index.InvalidIndexStorageException;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.NameMatchingException;

import java.io.IOException;

/**
 * A session over an index store, providing query, document, entity and
 * transaction operations.
 *
 * @param <T1> the type of documents added to the store
 * @param <T2> the query type
 * @param <T3> the query result type
 */
public interface IIndexStoreSession<T1,T2,T3> extends CloseableThrows<NameIndexException> {

    /**
     * Run a query on the index.
     * @param query
     *          The query object.
     * @return
     *          The results of the query.
     * @throws NameIndexException
     *          if the query cannot be executed successfully.
     */
    T3 query(T2 query) throws NameIndexException, IOException, NameMatchingException;

    /**
     * Adds a document to the index.
     * If the caller intends that this document be assigned to an entity, the
     * caller must separately add it to an entity.
     * See also {@link #addEntity(com.dorrolia.rni.match.Entity)}.
     * @param name
     *          The name document to add to the store.
     * @throws NameIndexException
     *          if the name cannot be added to the index.
     */
    void addDocument(T1 name) throws NameIndexException;

    /**
     * Delete any name that has the supplied opaque {@code String} id.
     * @param docId
     *          The opaque id that was used by the caller to add the name.
     * @throws NameIndexException
     *          if the name object cannot be removed from the index.
     */
    void deleteDocument(String docId) throws NameIndexException;

    /**
     * Add an entity to the stored data.
     * @param entity
     *          The entity to add to the store.
     * @throws NameIndexException
     *          if the entity cannot be added to the index.
     * @throws InvalidIndexStorageException
     *          if the entity references invalid stored content.
     */
    void addEntity(Entity entity) throws NameIndexException, InvalidIndexStorageException;

    /**
     * Returns the full content of an entity, for the entity with the given id.
     * If the entity does not exist, returns null.
     * @param id The unique id of the entity.
     * @return The stored entity, or null if the entity does not exist.
     * @throws NameIndexException
     *                  if the entity cannot be retrieved.
     */
    Entity retrieveEntity(String id) throws NameIndexException;

    /**
     * Deletes the entity with the given id.
     * If the entity does not exist, then this method does nothing; but, if any other exception occurs,
     * then the method may report the problem by throwing an exception.
     * @param id The unique id of the entity.
     * @throws NameIndexException
     *                  for errors.  If thrown, then the entity was not properly deleted.
     */
    void deleteEntity(String id) throws NameIndexException;

    /**
     * Optimize the structure of the index. This may be a no-op on some
     * implementations.
     * @throws NameIndexException
     *          if the index cannot be optimized.
     */
    void optimize() throws NameIndexException;

    /**
     * Commit any changes to the index.
     * <p>This may be a no-op on implementations that commit
     * immediately.</p>
     * @throws NameIndexException
     *          if the commit failed for some reason.
     */
    void commit() throws NameIndexException;

    /**
     * Roll back any changes to the index that have not been
     * committed. This may be a no-op on implementations
     * that commit immediately.
     * @throws NameIndexException
     *          if the rollback failed for some reason.
     */
    void rollback() throws NameIndexException;

    /**
     * Roll back any changes to the index that have not been
     * committed.  If the underlying implementation cannot support
     * rollback, this is a no-op.
     * @throws NameIndexException
     *          if the rollback failed.
     */
    void rollbackIfSupported() throws NameIndexException;


    /**
     * Start a writer transaction over the underlying index store.
     * @return the new transaction.
     * @throws NameIndexException
     *          if the transaction cannot be started.
     */
    INameIndexTransaction startTransaction() throws NameIndexException;

    /**
     * End the current transaction.
     * @throws NameIndexException
     *          if the transaction could not be ended.
     */
    void endTransaction() throws NameIndexException;

    /**
     * Close the session.
     * @throws NameIndexException
     *          if the session cannot be closed for some reason.
     */
    @Override
    void close() throws NameIndexException;

}
