package com.dorrolia.net.sf.ehcache.writer;

import com.dorrolia.net.sf.ehcache.Cache;
import com.dorrolia.net.sf.ehcache.CacheEntry;
import com.dorrolia.net.sf.ehcache.CacheException;
import com.dorrolia.net.sf.ehcache.Element;

/**
 * This extension to Ehcache lets you write cache  entries written to the Ehcache to be written to an underlying resource.
 * Strategies for writing include write-through and write-behind.
 *
 */
public interface CacheWriterManager {

    /**
     * This method gets called on Cache life-cycle events: Cache.initialise().
     *
     * @param cache - the associated cache instance.
     * @throws CacheException
     */
    void init(Cache cache) throws CacheException;

    /**
     * This method  gets called when a key/value is put in the cache.
     *
     * @param element - the CacheEntry
     * @throws CacheException
     */
    void put(Element element) throws CacheException;


    /**
     * This method  gets called it an explicit remove of the cache entry is done
     * (such as {@link com.dorrolia.net.sf.ehcache.Ehcache#remove(Object)} ) and not
     * as a result of eviction or expiry.
     *
     * @param entry - the CacheEntry to be removed.
     * @throws CacheException
     */
    void remove(CacheEntry entry) throws CacheException;


    /**
     * This method  gets called when the cache this extension is registered
     * with is disposed.
     *
     * @throws CacheException
     */
    void dispose() throws CacheException;
}
