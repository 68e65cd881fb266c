/*
 * A token cache that holds per-token values and token-pair scores in hash maps. When given a next
 * cache it reads through to it on a miss and writes through on every put. getCache chooses the
 * layout from two flags, and callers must accept null when neither flag is set. Hit, load and miss
 * counts are kept per instance and reach the static totals only when dumpStats folds them in;
 * displayStats prints those totals.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.shaded.com.google.common.collect.Maps;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class LocalTokenCache implements TokenCache {
    /**
     * Values of any type keyed by TokenCacheKey; reads cast back to the key's type, which throws
     * ClassCastException if a stored value has another type.
     */
    private final Map<TokenCacheKey<?>, Object> localCache;
    /**
     * Pair scores; an entry computed without suffix data does not satisfy a request that needs it.
     */
    private final Map<TokenCachePairKey, ScoredTokenData> pairCache;
    private final TokenCache nextCache;
    private final TokenCacheStats tokenStats = new TokenCacheStats();
    private final TokenCacheStats tokenPairStats = new TokenCacheStats();

    private LocalTokenCache(int cacheSize, int pairCacheSize) {
        this(cacheSize, pairCacheSize, null);
    }

    private LocalTokenCache(int cacheSize, int pairCacheSize, TokenCache nextCache) {
        this.nextCache = nextCache;
        localCache = new HashMap<>(cacheSize);
        pairCache = Maps.newHashMapWithExpectedSize(pairCacheSize);
    }

    /**
     * Per-process and per-thread gives a local cache in front of the global singleton; per-process
     * alone returns the singleton itself; per-thread alone gives a standalone local cache; neither
     * returns null.
     */
    public static TokenCache getCache(boolean cachePerProcess, boolean cachePerThread, int cacheSize, int pairCacheSize) {
        if (cachePerProcess) {
            if (cachePerThread) {
                return new LocalTokenCache(cacheSize, pairCacheSize, GlobalTokenCache.getSingleton());
            } else {
                return GlobalTokenCache.getSingleton();
            }
        } else if (cachePerThread) {
            return new LocalTokenCache(cacheSize, pairCacheSize);
        } else { // not caching
            return null;
        }

    }

    @Override
    public <T> T getIfPresent(TokenCacheKey<T> key) {
        // On a local miss the next cache is asked, and its hit is copied into the local map and
        // counted as a load.
        T rv = key.type.cast(localCache.get(key));
        if (rv != null) {
            tokenStats.getIfPresentHit++;
            return rv;
        } else if (nextCache == null) {
            tokenStats.getIfPresentNull++;
            return null;
        } else {
            rv = nextCache.getIfPresent(key);
            if (rv != null) {
                localCache.put(key, rv);
                tokenStats.getIfPresentLoad++;
                return rv;
            } else {
                tokenStats.getIfPresentNull++;
                return null;
            }
        }
    }

    @Override
    public ScoredTokenData getIfPresent(TokenCachePairKey key, boolean calcSuffix) {
        ScoredTokenData rv = pairCache.get(key);
        // A cached score counts only if suffixes were not requested or it was computed with them;
        // an entry without suffixes is passed over when calcSuffix is true, and the next cache's
        // answer replaces it.
        if (rv != null && (!calcSuffix || rv.calcSuffix)) {
            tokenPairStats.getIfPresentHit++;
            return rv;
        } else if (nextCache == null) {
            tokenPairStats.getIfPresentNull++;
            return null;
        } else {
            rv = nextCache.getIfPresent(key, calcSuffix);
            if (rv != null) {
                tokenPairStats.getIfPresentLoad++;
                pairCache.put(key, rv);
                return rv;
            } else {
                tokenPairStats.getIfPresentNull++;
                return null;
            }
        }
    }

    @Override
    public <T> T get(TokenCacheKey<T> key, Callable<T> valueLoader) {
        T rv = key.type.cast(localCache.get(key));
        if (rv != null) {
            tokenStats.getHit++;
            return rv;
        } else if (nextCache == null) {
            // Without a next cache the loader computes the value here, and any exception it throws
            // is rethrown wrapped in a RuntimeException.
            try {
                rv = valueLoader.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            rv = nextCache.get(key, valueLoader);
        }
        // Whether it was loaded here or by the next cache, the value is stored locally so later
        // calls hit.
        localCache.put(key, rv);
        tokenStats.getLoad++;
        return rv;
    }

    @Override
    public ScoredTokenData get(TokenCachePairKey key, Callable<ScoredTokenData> valueLoader, boolean calcSuffix) {
        ScoredTokenData rv = pairCache.get(key);
        if (rv != null && (!calcSuffix || rv.calcSuffix)) {
            tokenPairStats.getHit++;
            return rv;
        } else if (nextCache == null) {
            try {
                rv = valueLoader.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The loader must honour calcSuffix, so that a stored entry can serve later suffix
            // requests.
            assert(!calcSuffix || rv.calcSuffix);
        } else {
            rv = nextCache.get(key, valueLoader, calcSuffix);
        }
        pairCache.put(key, rv);
        tokenPairStats.getLoad++;
        return rv;
    }

    @Override
    public <T> void put(TokenCacheKey<T> key, T value) {
        // Writes go to both levels, so the next cache sees values produced through this one.
        tokenStats.putCount++;
        localCache.put(key, value);
        if (nextCache != null) {
            nextCache.put(key, value);
        }
    }

    @Override
    public void put(TokenCachePairKey key, ScoredTokenData value, boolean calcSuffix) {
        assert(!calcSuffix || value.calcSuffix);
        pairCache.put(key, value);
        tokenPairStats.putCount++;
        if (nextCache != null) {
            nextCache.put(key, value, calcSuffix);
        }
    }

    @Override
    public synchronized void dumpStats() {
        // Folds this instance's counters into the static totals and clears them, then lets the
        // next cache report its own.
        combineStats(this);
        if (nextCache != null) {
            nextCache.dumpStats();
        }
    }

    @Override
    public void invalidateCache() {
        // Clearing cascades down the chain, so a chained global level is emptied too.
        localCache.clear();
        pairCache.clear();
        if (nextCache != null) {
            nextCache.invalidateCache();
        }
    }

    /**
     * Process-wide totals, touched only by the synchronized static methods below.
     */
    private static final TokenCacheStats TOTAL_TOKEN_STATS = new TokenCacheStats();
    private static final TokenCacheStats TOTAL_TOKEN_PAIR_STATS = new TokenCacheStats();
    private static synchronized void combineStats(LocalTokenCache cache) {
        TOTAL_TOKEN_STATS.add(cache.tokenStats);
        cache.tokenStats.reset();
        TOTAL_TOKEN_PAIR_STATS.add(cache.tokenPairStats);
        cache.tokenPairStats.reset();
    }

    public static synchronized void displayStats(PrintStream stream) {
        if (TOTAL_TOKEN_STATS.totalDumps > 0) {
            TOTAL_TOKEN_STATS.dump(stream, "Local token cache");
        }
        if (TOTAL_TOKEN_PAIR_STATS.totalDumps > 0) {
            TOTAL_TOKEN_PAIR_STATS.dump(stream, "Local token pair cache");
        }
    }
}
