package com.dorrolia.net.sf.ehcache.writer.writebehind.operations;

import com.dorrolia.net.sf.ehcache.writer.CacheWriter;

import java.util.List;

/**
 * Interface to a write operation that can be performed singly or in a batch
 *
 */
public interface SingleOperation extends KeyBasedOperation {
    /**
     * Perform the single operation using {@code writer}
     *
     * @param writer the {@link CacheWriter} doing the work
     */
    void performSingleOperation(CacheWriter writer);

    /**
     * Returns an object that can be used to perform a set of such operations efficiently
     *
     * @param operations the operations in this batch
     * @return a {@link BatchOperation} object
     */
    BatchOperation createBatchOperation(List<SingleOperation> operations);

    /**
     * @return the type of this single operation
     */
    SingleOperationType getType();

    /**
     * Throw this operation away due to an exception
     *
     * @param writer the CacheWriter involved
     * @param e      the exception triggering the throw away
     */
    void throwAway(CacheWriter writer, RuntimeException e);
}
