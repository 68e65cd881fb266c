package com.dorrolia.net.sf.ehcache.writer.writebehind;

import com.dorrolia.net.sf.ehcache.CacheEntry;
import com.dorrolia.net.sf.ehcache.CacheException;
import com.dorrolia.net.sf.ehcache.Element;
import com.dorrolia.net.sf.ehcache.writer.CacheWriter;

/**
 * Implementors provide write behind facilities for a cache.
 * <p/>
 * The memory store does not need to know about the write behind implementation at all, since the cache layer only needs
 * to write through to the the store.
 * <p/>
 * For a new instance of the write behind, the cache first calls start and then can direct work to it by calling
 * {@link #write}, or {@link #delete}
 * <p/>
 * When shutdown, an instance calls stop and is then dispose of. It will not be used again. If the cache is then
 * reinitialised, new instances of DiskStore and write behind are created.
 *
 */
public interface WriteBehind {

    /**
     * Initialise the write behind instance, for this writer.
     *
     * @param cacheWriter the {@link CacheWriter}
     * @throws CacheException
     */
    void start(CacheWriter cacheWriter) throws CacheException;

    /**
     * Enqueue an CacheEntry associated with a cache  write.
     *
     * @param element the CacheEntry associated with a cache  write.
     */
    void write(Element element);

    /**
     * Enqueue an CacheEntry associated with a cache delete.
     *
     * @param entry the CacheEntry associated with a cache delete.
     */
    void delete(CacheEntry entry);

    /**
     * Accepts an OperationsFilter.
     * <p/>
     * This will only allow you to set the filter once. It returns quietly
     * if more than one attempt to set the OperationsFilter is made. If you need
     * to change the filter, you will need to re-create the cache with a new filter.
     *
     * @param operationsFilter the operation Filter
     */
    void setOperationsFilter(OperationsFilter operationsFilter);

    /**
     * Shutdown an write behind instance, for this CacheWriter
     *
     * @throws CacheException
     */
    void stop() throws CacheException;

    /**
     * Queue size.
     * <p/>
     * An indication of the size of the queue. Convenient for debugging.
     * <p/>
     * The value should not be assumed to be precise.
     *
     * @return the queue size
     */
    long getQueueSize();
}
