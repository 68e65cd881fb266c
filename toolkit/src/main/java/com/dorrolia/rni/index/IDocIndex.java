package com.dorrolia.rni.index;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.match.internal.Matchable;

import java.util.List;
import java.util.Map;

/**
 * The doc index keeps all names for some number of documents and allows querying against them.
 * 
 * <p>
 * <b>Thread Safety</b>
 * <p>
 * Implementations must be thread safe.
 */
public interface IDocIndex extends CloseableThrows<NameIndexException> {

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
     * Get a new session for this index.
     * 
     * @return New session to use with this index.
     * @throws NameIndexException If exception occur.
     */
    IDocIndexSession openSession() throws NameIndexException;
}
