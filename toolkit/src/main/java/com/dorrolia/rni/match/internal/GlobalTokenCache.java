/*
 * Holds two process-wide caches built on the first getSingleton call: one maps a typed
 * TokenCacheKey to a value of the key's own type, the other maps token pairs to ScoredTokenData.
 * Both are configured from static parameter strings read when the class is first initialized, and
 * both record statistics that displayStats prints. Pair entries carry a calcSuffix flag. A lookup
 * that needs suffix data treats an entry computed without it as missing, reloads it and overwrites
 * the entry, so one cache slot serves both kinds of request.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.shaded.com.google.common.cache.Cache;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheStats;

import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches normalized tokens and HMM match scores.
 */
public final class GlobalTokenCache implements TokenCache {

    /** Static/non-dynamic parameters */
    public static class Params extends StaticParameterSet {
        String tokenCacheConfig;
        String tokenPairCacheConfig;

        @Override
        protected void setUp() {
            tokenCacheConfig = getString("globalTokenCacheConfig");
            tokenPairCacheConfig = getString("globalTokenPairCacheConfig");
        }
    }

    private static final Logger LOG =  LoggerFactory.getLogger(GlobalTokenCache.class);
    /**
     * Read at class initialization, before any instance exists, so the constructor can use it.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(GlobalTokenCache.Params.class);
    private final Cache<TokenCacheKey<?>, Object> tokenCache;
    private final Cache<TokenCachePairKey, ScoredTokenData> tokenPairCache;

    /**
     * Initialization-on-demand holder idiom; lazy.
     */
    private static final class SingletonHolder {
        private static final GlobalTokenCache INSTANCE = new GlobalTokenCache();
    }

    private GlobalTokenCache() {
        LOG.debug("Global token cache params {}", PARAM.tokenCacheConfig);
        LOG.debug("Global token pair params {}", PARAM.tokenPairCacheConfig);
        tokenCache = CacheBuilder.from(PARAM.tokenCacheConfig).recordStats().build();
        tokenPairCache = CacheBuilder.from(PARAM.tokenPairCacheConfig).recordStats().build();
    }

    public static GlobalTokenCache getSingleton() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public <T> T getIfPresent(TokenCacheKey<T> key) {
        // The key carries the expected Class, so the cast fails with ClassCastException if the
        // stored object has another type; on a miss, null passes straight through.
        return key.type.cast(tokenCache.getIfPresent(key));
    }

    @Override
    public ScoredTokenData getIfPresent(TokenCachePairKey key, boolean calcSuffix) {
        ScoredTokenData value = tokenPairCache.getIfPresent(key);
        // With calcSuffix true, a cached value lacking suffix data counts as a miss; with false,
        // any cached value is accepted, including one that has suffixes.
        if (value == null || calcSuffix && !value.calcSuffix) {
            return null;
        }
        return value;
    }

    @Override
    public <T> T get(TokenCacheKey<T> key, Callable<T> valueLoader) {
        try {
            return key.type.cast(tokenCache.get(key, valueLoader));
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ScoredTokenData get(TokenCachePairKey key, Callable<ScoredTokenData> valueLoader, boolean calcSuffix) {
        // Check, load and put are separate steps, so two threads that miss on the same key may
        // both run the loader, and the later put wins.
        ScoredTokenData value = tokenPairCache.getIfPresent(key);
        if (value == null || calcSuffix && !value.calcSuffix) {
            try {
                value = valueLoader.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The loader must honour calcSuffix, otherwise the stored entry would keep failing the
            // check above.
            assert !calcSuffix || value.calcSuffix;
            tokenPairCache.put(key, value);
        }
        return value;
    }

    @Override
    public <T> void put(TokenCacheKey<T> key, T value) {
        tokenCache.put(key, value);
    }

    @Override
    public void put(TokenCachePairKey key, ScoredTokenData value, boolean calcSuffix) {
        // Same rule as in get: a value stored for a suffix request must carry suffix data.
        assert !calcSuffix || value.calcSuffix;
        tokenPairCache.put(key, value);
    }

    @Override
    public void dumpStats() {
        combineStats(this);
    }

    /**
     * Invalidate all values in all caches.
     */
    @Override
    public void invalidateCache() {
        tokenCache.invalidateAll();
        tokenPairCache.invalidateAll();
    }

    /**
     * Currently a no-op.
     */
    private static synchronized void combineStats(GlobalTokenCache cache) {
    }

    /**
     * Format a CacheStats with a label in front of it
     */
    private static void formatGuavaStats(PrintStream stream, String label, CacheStats stats) {
        // Rates are fractions scaled by 100: 3 hits and 1 miss give a hitRate of 0.75, printed as
        // 75.00%.
        stream.format("%s:%n" +
                       "  hitCount %d missCount %d%n" +
                       "  hitRate %.2f%% missRate %.2f%%%n" +
                       "  loadSuccessCount %d loadExceptionCount %d totalLoadTime %d evictionCount %d%n",
                label, stats.hitCount(), stats.missCount(), 100 * stats.hitRate(), 100 * stats.missRate(),
                stats.loadSuccessCount(), stats.loadExceptionCount(), stats.totalLoadTime(), stats.evictionCount());
    }

    /**
     * Display the global caches information.
     *
     * @param stream print stream
     */
    public static synchronized void displayStats(PrintStream stream) {
        // Reading through getSingleton creates the caches if they don't exist yet.
        formatGuavaStats(stream, "Global token cache", getSingleton().tokenCache.stats());
        formatGuavaStats(stream, "Global token pair cache", getSingleton().tokenPairCache.stats());
    }

}
