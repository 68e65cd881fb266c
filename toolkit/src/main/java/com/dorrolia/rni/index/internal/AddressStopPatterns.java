/*
 * Caches one stop-pattern set per data-file path and strips stop expressions from address field
 * values. get turns a null path into the configured default, builds each instance once under a
 * lock on INSTANCES, and runs checkData on every call. Patterns are loaded by address field group
 * name, cached per field, and reloaded when outOfDate reports a change in the configuration.
 * stripStops runs passes, trying a complex pattern before a simple prefix strip, until a pass
 * strips nothing.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.AddressStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.names.internal.Pathnames;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Wrapper around the stop patterns.
 */
public final class AddressStopPatterns extends AbstractStopPatterns {

    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Parameters for the address stop patterns.
     */
    public static class Params extends StaticParameterSet {
        String addressStopPatternsPath;

        @Override
        protected void setUp() {
            addressStopPatternsPath = getString("addressStopPatternsPath");
        }
    }

    /**
     * Keyed by path after null has been replaced with the default, so get(null) and get with the
     * default path return the same instance.
     */
    private static final Map<String, AddressStopPatterns> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Keyed by field although loading uses the group name, so each field in a group holds its own
     * loaded entry.
     */
    private Map<AddressField, Patterns> patternCache;

    private AddressStopPatterns(DataFileConfiguration cfg) {
        super(cfg);
        patternCache = new ConcurrentHashMap<>();
    }

    public static AddressStopPatterns get(String stopPatternsPath) {
        if (stopPatternsPath == null) {
            stopPatternsPath = PARAM.addressStopPatternsPath;
        }
        AddressStopPatterns ret = INSTANCES.get(stopPatternsPath);
        if (ret == null) {
            synchronized (INSTANCES) {
                // Second lookup under the lock, so two threads racing on a new path do not both
                // build and store an instance.
                ret = INSTANCES.get(stopPatternsPath);
                if (ret == null) {
                    ret = new AddressStopPatterns(DataFileConfiguration.getConfiguration(
                            new Pathnames().getBTRootDirectory(), stopPatternsPath));
                    INSTANCES.put(stopPatternsPath, ret);
                }
            }
        }
        // Runs for cached and newly built instances alike, not only on first creation.
        ret.checkData();
        return ret;
    }

    public static void replaceConfiguration(String stopPatternsPath, Map<String, Openable> dir) {
        if (stopPatternsPath == null) {
            stopPatternsPath = PARAM.addressStopPatternsPath;
        }

        synchronized (INSTANCES) {
            // A null directory drops the cached instance, so the next get builds it again from the
            // path; otherwise the replacement instance is stored directly and later calls to get
            // return it.
            if (dir == null) {
                INSTANCES.remove(stopPatternsPath);
            } else {
                INSTANCES.put(stopPatternsPath,
                        new AddressStopPatterns(new DataFileConfiguration("replacement for " + stopPatternsPath, dir)));
            }
        }

    }

    public static void setDataFileHook(String stopPatternsPath, DataFileHook hook) {
        if (stopPatternsPath == null) {
            stopPatternsPath = PARAM.addressStopPatternsPath;
        }
        DataFileConfiguration config = DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(),
                stopPatternsPath);
        // The hook goes on the configuration returned for the resolved path; no entry in INSTANCES
        // is read or changed here.
        config.setDataFileHook(hook);
    }

    private Patterns ensureLoad(AddressField field) {
        Patterns nonTypePats = patternCache.get(field);
        if (nonTypePats == null || nonTypePats.outOfDate(patternsConfig)) {
            // The lock is per instance, and the cache is checked again inside it so that only one
            // thread reloads a missing or out-of-date entry.
            synchronized (this) {
                nonTypePats = patternCache.get(field);
                if (nonTypePats == null || nonTypePats.outOfDate(patternsConfig)) {
                    try {
                        nonTypePats = loadPatterns(field.getGroup().getName());
                    } catch (IOException | TSVFile.ReadException e) {
                        // Both read failures become an InitializationException naming the field
                        // and the configuration path.
                        throw new InitializationException("Could not load patterns for '"
                                + field.getName() + "' from " + patternsConfig.getPath(), e);
                    }
                    patternCache.put(field, nonTypePats);
                }
            }
        }
        return nonTypePats;
    }

    /**
     * Strip stop expressions from the string, one per pass, until no stop matches.
     *
     * @param charNormed A field value, not normalized or character-normed
     * @param field      The address field determines what rules to use
     * @return a result
     */
    public String stripStops(String charNormed, AddressField field) {

        Patterns patterns = ensureLoad(field);
        // With no patterns for the field, the input comes back unchanged.
        if (patterns == null) {
            return charNormed;
        }

        // Each pass strips at most one stop, and a complex match ends the pass before any simple
        // prefix is tried; the loop ends after the first pass in which neither strips anything.
        boolean foundMatch = true;
        // keep going as long as each pass strips something.
        while (foundMatch) {
            foundMatch = false;

            String complexResult = stripComplexPattern(patterns, charNormed, 1);
            if (complexResult != null) {
                charNormed = complexResult;
                foundMatch = true;
            } else {

                // Tokens are rebuilt on each pass because an earlier pass may have shortened the
                // string.
                List<String> queryToks = AddressStringNormalizer.tokenize(charNormed);
                String[] queryTokens = new String[queryToks.size()];
                queryTokens = queryToks.toArray(queryTokens);

                Pattern isSplitChar = AddressStringNormalizer.getSplitRegex();

                String simpleResult = stripSimplePrefix(patterns, charNormed, queryTokens, isSplitChar);
                if (simpleResult != null) {
                    charNormed = simpleResult;
                    foundMatch = true;
                }
            }
        }

        return charNormed;
    }

    /**
     * Gives the base class address tokenization.
     */
    @Override
    List<String> normalizerTokenize(String str) {
        return AddressStringNormalizer.tokenize(str);
    }
}
