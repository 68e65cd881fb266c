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
 * Global token cache.
 */
public final class GlobalTokenCache implements TokenCache {
    private static final Logger LOG = LoggerFactory.getLogger(GlobalTokenCache.class);
    /**
     * Both cache specs are read once, when the class loads, so changing these parameters later has
     * no effect on the singleton already built.
     */
    private static final GlobalTokenCache.Params PARAM = ParameterProfile.getStaticParameterSet(
            GlobalTokenCache.Params.class);

    /**
     * Guava token cache.
     */
    private Cache<TokenCacheKey<?>, Object> tokenCache;

    /**
     * Guava token pair cache.
     */
    private Cache<TokenCachePairKey, ScoredTokenData> tokenPairCache;

    /**
     * Parameters specific to the GlobalTokenCache.
     */
    public static class Params extends StaticParameterSet {
        /** Guava token cache configuration. */
        String tokenCacheConfig;
        /** Guava token pair cache configuration. */
        String tokenPairCacheConfig;

        /** Called by {@link StaticParameterSet} to populate parameters. */
        @Override
        protected void setUp() {
            this.tokenCacheConfig = getString(
                    "globalTokenCacheConfig");
            this.tokenPairCacheConfig = getString(
                    "globalTokenPairCacheConfig");
        }
    }

    /** Inner class for singleton creation. */
    private static class SingletonHolder {
        /** Singleton instance of GlobalTokenCache. */
        private static final GlobalTokenCache INSTANCE = new GlobalTokenCache();
    }

    /** Disable default constructor. */
    private GlobalTokenCache() {
        LOG.debug("Global token cache params {}", PARAM.tokenCacheConfig);
        LOG.debug("Global token pair params {}", PARAM.tokenPairCacheConfig);
        // CacheBuilder.from parses a Guava spec string such as "maximumSize=1000"; a malformed or
        // missing spec fails here, inside the singleton holder, so the first getSingleton call
        // fails. recordStats is needed or displayStats would report only zeros.
        this.tokenCache = CacheBuilder.from(PARAM.tokenCacheConfig).recordStats().build();
        this.tokenPairCache = CacheBuilder.from(PARAM.tokenPairCacheConfig)
                .recordStats().build();
    }

    /**
     * Returns singleton instance of GlobalTokenCache.  This gets initialized
     * the first time the inner class is referenced, which is the first time
     * getSingleton() is invoked.
     * @return singleton instance
     */
    public static GlobalTokenCache getSingleton() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns <code>T</code> cache stored by <code>key</code> if present,
     * <code>null</code> otherwise.
     */
    @Override
    public <T> T getIfPresent(TokenCacheKey<T> key) {
        // The cast checks the stored object against the key's declared type; a value put under an
        // equal key with another type raises ClassCastException here rather than at the caller.
        return key.type.cast(tokenCache.getIfPresent(key));
    }

    /**
     * Returns pair cache stored by <code>key</code> if present, <code>null</code>
     * otherwise.
     */
    @Override
    public ScoredTokenData getIfPresent(TokenCachePairKey key, boolean calcSuffix) {
        ScoredTokenData value = tokenPairCache.getIfPresent(key);
        // A value computed without suffix scoring cannot answer a request that needs suffixes, so
        // it is treated as a miss; a suffix-computed value answers both kinds of request.
        if (value == null || (calcSuffix && !value.calcSuffix)) {
            return null;
        }
        return value;
    }

    /**
     * Returns the cached value for <code>key</code>, or calculates it with
     * <code>valueLoader</code> and stores the result in the cache.
     * @param key cache key
     * @param valueLoader object implementing callable to generate the value
     * if not found
     * @return cached or newly loaded value
     */
    @Override
    public <T> T get(TokenCacheKey<T> key, Callable<T> valueLoader) {
        try {
            // Guava runs the loader at most once per key at a time, and other callers wait for the
            // result; a checked failure from the loader reaches the caller wrapped twice.
            return key.type.cast(tokenCache.get(key, valueLoader));
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns pair cache, or calculates the scored token data pairing of the key <code>key</code> by
     * stores the result in the cache. Note that the calc suffix option is
     * ignored if the associated value is not found in the cache. This is because
     * the calculation is done differently depending on whether suffix scoring is
     * being done or not. As such, the onus is on the creatr of the key to generate
     * a value for that key. Typically if suffix calculation is performed, then it
     * is likely that a non-suffix-calculated value already exists in the cache,
     * however, if it does not, then it is the responsibility of the key-creater
     * to generate a suffix-calculated value, and not the responsibility of the caller
     * of this method.
     * @param key token with data for which scored token data should be generated
     * @param valueLoader object implementing callable to generate scored token data
     * @param calcSuffix whether to calculate the suffix
     * @return scored token data
     */
    @Override
    public ScoredTokenData get(TokenCachePairKey key, Callable<ScoredTokenData> valueLoader, boolean calcSuffix) {
        // Unlike the token cache, this check and the later put are not atomic, so two threads may
        // both run the loader for one key, and the last put wins.
        ScoredTokenData value = tokenPairCache.getIfPresent(key);
        if (value != null && value.calcSuffix) {
            return value;
        } else if (value != null && !calcSuffix) {
            return value;
        } else {
            try {
                // A loader returning null makes the put below throw, because Guava caches reject
                // null values.
                value = valueLoader.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            assert (!calcSuffix) || value.calcSuffix;
            // This replaces any non-suffix value stored under the same key, so the entry only
            // moves from non-suffix to suffix data, and back only if a caller puts a non-suffix
            // value.
            tokenPairCache.put(key, value);
            return value;
        }
    }

    /**
     * Adds object <code>value</code> to the token cache and associates it the
     * key <code>key</code>.
     * @param key token and associate data to store
     * @param value corresponding data
     */
    @Override
    public <T> void put(TokenCacheKey<T> key, T value) {
        tokenCache.put(key, value);
    }

    /**
     * Adds scored token data <code>value</code> to the token pair cache and
     * associates it with the key <code>key</code>.
     * @param key tokens and associate data (string language pairs) to store
     * @param value corresponding data
     * @param calcSuffix associated whether suffix was calculated
     */
    @Override
    public void put(TokenCachePairKey key, ScoredTokenData value, boolean calcSuffix) {
        // The assertion only runs with -ea; without it a non-suffix value stored with calcSuffix
        // true is later returned to suffix requests.
        assert (!calcSuffix || value.calcSuffix);
        tokenPairCache.put(key, value);
    }

    /**
     * Combines this cache's statistics into the global statistics.
     */
    @Override
    public void dumpStats() {
        combineStats(this);
    }

    @Override
    public void invalidateCache() {
        // Clears both caches but not their statistics.
        tokenCache.invalidateAll();
        tokenPairCache.invalidateAll();
    }

    /**
     * Combines the given cache's stats with the global cache stats; currently does nothing.
     * @param cache source cache from which to copy stats values
     */
    private static synchronized void combineStats(GlobalTokenCache cache) {
    }

    /**
     * Formats the Guava cache stats readably.
     * @param stream output stream on which to write output
     * @param label leading label identifying the cache stats
     * @param stats Guava cache stats object
     */
    private static void formatGuavaStats(PrintStream stream, String label, CacheStats stats) {
        // Rates are fractions from Guava and are scaled by 100 to print as percentages, so a
        // hitRate of 0.25 prints as 25.00%.
        stream.format("%s:%n" +
            "  hitCount %d missCount %d%n" +
            "  hitRate %.2f%% missRate %.2f%%%n" +
            "  loadSuccessCount %d loadExceptionCount %d totalLoadTime %d evictionCount %d%n",
            label, stats.hitCount(), stats.missCount(), 100.0 * stats.hitRate(),
            100.0 * stats.missRate(), stats.loadSuccessCount(), stats.loadExceptionCount(),
            stats.totalLoadTime(), stats.evictionCount());
    }

    /**
     * Displays the current stats for this singleton cache.
     * @param stream output stream
     */
    public static synchronized void displayStats(PrintStream stream) {
        // Reading the stats of the singleton forces its creation if no one has used it yet.
        formatGuavaStats(stream, "Global token cache", getSingleton().tokenCache.stats());
        formatGuavaStats(stream, "Global token pair cache",
                getSingleton().tokenPairCache.stats());
    }
}
