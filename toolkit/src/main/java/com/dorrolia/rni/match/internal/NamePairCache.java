/*
 * Cache of double scores keyed by NamePairCacheKey. get is given a Callable to supply the value,
 * getIfPresent may return null, and stats exposes shaded Guava counters.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.shaded.com.google.common.cache.CacheStats;

import java.util.concurrent.Callable;

import org.jspecify.annotations.Nullable;

public interface NamePairCache {

    double get(NamePairCacheKey key, Callable<Double> supplier);

    @Nullable Double getIfPresent(NamePairCacheKey key);

    void put(NamePairCacheKey key, double value);

    void invalidateAll();

    long size();

    CacheStats stats();
}
