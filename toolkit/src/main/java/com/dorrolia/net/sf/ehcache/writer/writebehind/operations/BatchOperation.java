package com.dorrolia.net.sf.ehcache.writer.writebehind.operations;

import com.dorrolia.net.sf.ehcache.writer.CacheWriter;

/**
 * Interface to a write operation that can only be performed in batch
 *
 */
public interface BatchOperation {
    /**
     * Perform the batch operation using {@code writer}
     *
     * @param writer the {@link CacheWriter} doing the work
     */
    void performBatchOperation(CacheWriter writer);
}
