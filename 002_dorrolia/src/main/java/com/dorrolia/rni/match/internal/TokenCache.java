package com.dorrolia.rni.match.internal;

import java.util.concurrent.Callable;

/**
 * A cache for tokens.
 */
public interface TokenCache {
    /**
     * Put a value in the cache.
     *
     * @param key   cache key.
     * @param value to record.
     * @param <T>   type of value.
     */
    <T> void put(TokenCacheKey<T> key, T value);

    /**
     * Pair entries are kept apart by computeSuffixes, so a result computed without suffixes is not
     * returned where suffixes are wanted.
     */
    void put(TokenCachePairKey key, ScoredTokenData value, boolean computeSuffixes);

    <T> T getIfPresent(TokenCacheKey<T> key);

    ScoredTokenData getIfPresent(TokenCachePairKey key, boolean computeSuffixes);

    <T> T get(TokenCacheKey<T> key, Callable<T> loader);

    ScoredTokenData get(TokenCachePairKey key, Callable<ScoredTokenData> loader, boolean computeSuffixes);

    void dumpStats();

    void invalidateCache();
}
