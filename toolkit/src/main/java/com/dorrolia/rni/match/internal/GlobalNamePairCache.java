/*
 * Keeps one shared, size-bounded cache of name-pair scores keyed by NamePairCacheKey, built the
 * first time getInstance is called from a static configuration string. Reads and writes through
 * get and put first look up the key's parameter profile and its Params set. Params renders every
 * value of the profile to text. When that text differs from the previous rendering, it drops all
 * cached entries whose key carries that profile's name, leaving other profiles' entries in place.
 * invalidateAll clears everything.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.cache.Cache;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheStats;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

/**
 * Manages a process-wide name pair cache whose entries are keyed
 * by parameter profile name.
 */
public final class GlobalNamePairCache implements NamePairCache {

    /**
     * Initialization-on-demand holder idiom
     * Only loaded if {@link #getInstance()} is called
     */
    private static final class SingletonHolder {
        private static final GlobalNamePairCache INSTANCE = new GlobalNamePairCache();
    }

    /** Parameters that can be changed on a parameter profile */
    public static class Params extends ParameterSet {
        /**
         * Last rendering of the profile's values; it is null until the first setUp, so the first
         * call only records the text and never invalidates.
         */
        private String settings;

        @Override
        protected void setUp() {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            profile.displayAllValues(new PrintStream(stream, true, StandardCharsets.UTF_8));
            String newSettings = stream.toString(StandardCharsets.UTF_8);
            // A change to any profile value counts: editing one threshold from 0.8 to 0.9 changes
            // the rendered text and clears that profile's scores.
            if (settings != null && !newSettings.equals(settings)) {
                GlobalNamePairCache.getInstance().invalidate(profile);
            }
            settings = newSettings;
        }
    }

    /** Static/non-dynamic parameters */
    public static class StaticParams extends StaticParameterSet {
        private String namePairCacheConfig;

        @Override
        protected void setUp() {
            namePairCacheConfig = getString("namePairCacheConfig");
        }
    }

    private final Cache<NamePairCacheKey, Double> cache;

    private GlobalNamePairCache() {
        StaticParams staticParams = ParameterProfile.getStaticParameterSet(StaticParams.class);
        // The config string is parsed as a Guava cache spec (such as maximumSize=...); recordStats
        // is what makes stats() return real counts.
        cache = CacheBuilder.from(staticParams.namePairCacheConfig).recordStats().build();
    }

    public static GlobalNamePairCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public double get(NamePairCacheKey key, Callable<Double> loader) {
        // Ensures that GlobalNamePairCache is invalidated correctly
        ParameterProfile.lookup(key.getProfileName()).getParameterSet(Params.class);
        try {
            return cache.get(key, loader);
        } catch (ExecutionException e) {
            // Guava wraps checked exceptions from the loader in ExecutionException, and they are
            // rethrown unchecked here.
            throw new RosetteRuntimeException(e);
        }
    }

    @Override
    public Double getIfPresent(NamePairCacheKey key) {
        // Unlike get and put, this does not look up the key's profile first.
        return cache.getIfPresent(key);
    }

    @Override
    public void put(NamePairCacheKey key, double value) {
        ParameterProfile.lookup(key.getProfileName()).getParameterSet(Params.class);
        cache.put(key, value);

    }

    public void invalidate(ParameterProfile profile) {
        // Matching keys are first copied into a set and then removed in one call, rather than
        // removed while iterating the live key view.
        cache.invalidateAll(cache.asMap().keySet().stream()
            .filter(k -> k.getProfileName().equals(profile.getName()))
            .collect(Collectors.toSet()));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

    @Override
    public long size() {
        return cache.size();
    }

    @Override
    public CacheStats stats() {
        return cache.stats();
    }
}
