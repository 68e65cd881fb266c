package com.dorrolia.rni.index;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.internal.Matchable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The interface for the Name Index Session class. This gives access to
 * an Index where one can add names and lookup names using the names or
 * partial names as input.
 */
public interface INameIndexSession extends CloseableThrows<NameIndexException>  {
    /**
     * Adds a name to the index.
     * @param name the name to add
     * @throws NameIndexException when index preconditions fail.
     */
    void addName(Name name) throws NameIndexException;

    /**
     * Adds a list of names to the index.
     * @param names the names to add
     * @throws NameIndexException when index preconditions fail.
     */
    void addNames(List<Name> names) throws NameIndexException;

    /**
     * Adds our caller's matchables to the index.
     * @param matchables the data to be indexed and added.
     * @throws NameIndexException when index preconditions fail.
     */
    void addNames(Map<String, List<Matchable>> matchables) throws NameIndexException;

    /**
     * Queries the Name Index for names that have any match to the indexed names.
     * @param query the actual name to query with
     * @return a list of {@link NameIndexLookupResult} that will contain the matches.
     * @throws NameIndexException when interaction with the name index fails
     * @throws IOException when writing the results to the resource fails
     * @throws NameMatchingException
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    Iterable<NameIndexLookupResult> lookup(NameIndexQuery query) throws NameIndexException, IOException, NameMatchingException;

    /**
     * Queries the Name Index for names that have any match to the indexed names.
     * @param query the actual name to query with
     * @return a list of {@link NameIndexQueryResult} that will contain the matches.
     * @throws NameIndexException when interaction with the name index fails
     * @throws IOException when writing the results to the resource fails
     * @throws NameMatchingException
     */
    Iterable<NameIndexQueryResult> query(NameIndexQuery query) throws NameIndexException, IOException, NameMatchingException;

    /**
     * Performs the query with the name and parameters provided and returns
     * an iterable list of NameIndexQueryResult objects.
     *
     * @param query              query for candidate names
     * @param executorService    executor service
     * @return an iterable collection of index results
     * @throws NameIndexException if anything goes wrong
     * @throws IOException
     * @throws NameMatchingException
     */
    Iterable<NameIndexQueryResult> query(NameIndexQuery query,
                                         ExecutorService executorService) throws NameIndexException, IOException, NameMatchingException;

    /**
     * Deletes a name from the index.
     * @param uid the name's uid
     * @throws NameIndexException when interaction with the name index fails
     */
    void deleteName(String uid) throws NameIndexException;

    /**
     * Adds an entity to the index.
     * @param entity the entity to store
     * @throws NameIndexException when index preconditions fail.
     */
    void addEntity(Entity entity) throws NameIndexException;

    /**
     * Retrieves an entity from the index given the entity's uid.
     * @param id the entity's uid.
     * @return the entity.
     * @throws NameIndexException when index preconditions fail or when resource access fails
     */
    Entity retrieveEntity(String id) throws NameIndexException;

    /**
     * Deletes an entity from the index. The name records with that
     * entityUID are also deleted.
     * @param id the entity's uid.
     * @throws NameIndexException when interaction with the name index fails
     */
    void deleteEntity(String id) throws NameIndexException;

    /**
     * Optimizes the Name Index in a index implementation dependent way. Thus the interface of what this method
     * does depends on the index used.
     * @throws NameIndexException when interaction with the name index fails
     */
    void optimize() throws NameIndexException;

    /**
     * Commits all changes done while in a transaction. This will make changes durable For most session implementations
     * this will implicitly start a transaction.
     * @throws NameIndexException when index preconditions fail.
     */
    void commit() throws NameIndexException;

    /**
     * Aborts all changes done while in a transaction. For most session implementations
     * this will start a transaction. Abort only will work once per transaction.
     * @throws NameIndexException when index preconditions fail.
     */
    void rollback() throws NameIndexException;

    /**
     * Method that supports a rollback if the index supports it, and ignores being
     * called if the index doesn't support rollbacks. For an automatically close() method,
     * this is more useful than managing the knowledge of the implementation.
     * @throws NameIndexException for most failures except unsupported rollback.
     */
    default void rollbackIfSupported() throws NameIndexException {
        // Only UnsupportedOperationException is swallowed here, so an index without rollback
        // support counts as success. A NameIndexException from a failed rollback still reaches the
        // caller.
        try {
            rollback();
        } catch (UnsupportedOperationException e) {
            // quietly suppress.
        }
    }

    /**
     * This is a longer variant of starting a transaction with the intent of commit/rollback done later.
     * @throws NameIndexException when index preconditions fail.
     * @return the transaction object that represents the transaction. This can be used by implementations
     * to substitute the transaction when interacting with the index.
     */
    INameIndexTransaction startTransaction() throws NameIndexException;

    /**
     * This is the companion of @see com.dorrolia.rni.index.INameIndexSession#startTransaction() and marks the end
     * of a longer transaction with a commit.
     * @throws NameIndexException when index preconditions fail.
     */
    void endTransaction() throws NameIndexException;

    /**
     * Narrowing close() to NameIndexException means a try-with-resources block over a session
     * needs to handle only that checked exception. Implementations may not widen it.
     */
    @Override public void close() throws NameIndexException;
}
