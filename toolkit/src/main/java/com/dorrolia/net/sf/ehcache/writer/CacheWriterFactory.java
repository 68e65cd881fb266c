package com.dorrolia.net.sf.ehcache.writer;

import com.dorrolia.net.sf.ehcache.Ehcache;

import java.util.Properties;

/**
 * Default factory for a CacheWriter

 */
public abstract class CacheWriterFactory {
    /**
     * Create a CacheWriter
     */
    public abstract CacheWriter createCacheWriter(Ehcache cache, Properties properties);
}
