package com.dorrolia.rni.index;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.match.internal.Matchable;

import java.util.List;
import java.util.Map;

/**
 * A session over a doc index for adding and deleting docs, with commit, rollback and transactions.
 *
 * <p>
 * Typical usage:
 * 
 * <pre>
 *
 * try (IDocIndexSession is = idx.openSession()) {
 *     // ... add and delete docs in session ...
 *     is.commit();
 * }
 * </pre>
 */
public interface IDocIndexSession extends CloseableThrows<NameIndexException> {
    /**
     * Add names (with id) to the index.
     *
     * @param document Document to add.
     * @throws NameIndexException If exception occur.
     */
    void addDoc(Map<String, List<Matchable>> document) throws NameIndexException;

    /**
     * Delete a doc from the index.
     *
     * @param docId Doc ID to delete.
     * @throws NameIndexException If exception occur.
     */
    void deleteDoc(String docId) throws NameIndexException;

    /**
     * Optimize the index in preparation for other operations.
     *
     * @throws NameIndexException If exception occur.
     */
    void optimize() throws NameIndexException;

    /**
     * Commit all adds and deletes in this session.
     *
     * @throws NameIndexException If exception occur.
     */
    void commit() throws NameIndexException;

    /**
     * Roll back all adds, and deletes in this session.
     *
     * @throws NameIndexException If exception occur.
     */
    void rollback() throws NameIndexException;

    /**
     * Roll back all adds, and deletes in this session, but do not error if rollback is not supported.
     *
     * @throws NameIndexException If exception occur.
     */
    default void rollbackIfSupported() throws NameIndexException {
        // Only UnsupportedOperationException is swallowed; NameIndexException and any other
        // runtime exception from rollback still propagate.
        try {
            // When rollback is unsupported this returns normally, so callers cannot tell from the
            // return whether anything was rolled back. An UnsupportedOperationException thrown by
            // rollback for any reason is treated the same way.
            rollback();
        } catch (UnsupportedOperationException e) {
            // rollback not supported
        }
    }

    /**
     * Starts a transaction with the session.
     *
     * @return An implementation of {@link INameIndexTransaction}.
     * @throws NameIndexException If exception occur.
     */
    INameIndexTransaction startTransaction() throws NameIndexException;

    /**
     * Ends a transaction with the session.
     *
     * @throws NameIndexException If exception occur.
     */
    void endTransaction() throws NameIndexException;

    /**
     * Closes the session.
     */
    @Override
    void close() throws NameIndexException;
}
