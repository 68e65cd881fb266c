package com.dorrolia.rni.index.internal;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * This applies a reduced form of stop patterns, designed to allow some
 * names to be turned into queries with wildcards by removing non-name
 * prefix and suffix elements.
 * Note that in fact each of the languages is overlaid on top of the all-languages
 * stops.
 * <br>
 * If copied data changes, the newer data will get loaded.
 */
public final class StopPatterns extends AbstractStopPatterns {
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    public static class Params extends StaticParameterSet {
        String stopPatternsPath;

        @Override
        protected void setUp() {
            stopPatternsPath = getString("stopPatternsPath");
        }
    }

    /**
     * One instance per configuration path. A null path is first replaced by the default path from
     * parameters.
     */
    private static final Map<String, StopPatterns> INSTANCES = new ConcurrentHashMap<>();
    private final Map<LanguageCode, Patterns> patternCache =
            new ConcurrentHashMap<>();
    private final Map<Integer, Map<LanguageCode, Patterns>> typePatternCache =
            new ConcurrentHashMap<>();
    private Patterns patternForEveryLanguage;

    private StopPatterns(DataFileConfiguration cfg) {
        super(cfg);
    }


    /**
     * Get an instance of {@link StopPatterns} specific to a configuration path. Since the files are read
     * on demand, we keep multiple instances for different configurations.
     * @param stopPatternsPath path of configuration for these stop patterns, or <code>null</code> for the default.
     * @return instance for that path.
     */
    public static StopPatterns get(String stopPatternsPath) {
        if (stopPatternsPath == null) {
            stopPatternsPath = PARAM.stopPatternsPath;
        }
        StopPatterns ret = INSTANCES.get(stopPatternsPath);
        if (ret == null) {
            // The map lookup happens outside the lock, and again inside it, so only one instance
            // is ever built per path.
            synchronized (INSTANCES) {
                ret = INSTANCES.get(stopPatternsPath);
                if (ret == null) {
                    ret = new StopPatterns(DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(), stopPatternsPath));
                    INSTANCES.put(stopPatternsPath, ret);
                }
            }
        }
        // This runs on every call, including for cached instances, not only when an instance is
        // created.
        ret.checkData();
        return ret;
    }

    /**
     * Replace an entire configuration, or drop it when <code>dir</code> is <code>null</code>.
     * @param stopPatternsPath path of configuration for these stop patterns, or <code>null</code> for the default.
     * @param dir directory to use.
     */
    public static void replaceConfiguration(String stopPatternsPath, Map<String, Openable> dir) {
        if (stopPatternsPath == null) {
            stopPatternsPath = PARAM.stopPatternsPath;
        }
        synchronized (INSTANCES) {
            if (dir == null) {
                // Dropping the entry makes the next get rebuild from the overlay configuration for
                // that path.
                INSTANCES.remove(stopPatternsPath);
            } else {
                // The replacement reads from the given in-memory files. It is a separate
                // configuration object, so a hook set through setDataFileHook does not reach it.
                INSTANCES.put(stopPatternsPath, new StopPatterns(new DataFileConfiguration("replacement for " + stopPatternsPath, dir)));
            }
        }
    }

    /**
     * Set a data file hook for the config.
     * @param stopPatternsPath init path of configuration for these stop patterns, or <code>null</code> for the default.
     * @param hook to use.
     */
    public static void setDataFileHook(String stopPatternsPath, DataFileHook hook) {
        if (stopPatternsPath == null) {
            stopPatternsPath = PARAM.stopPatternsPath;
        }
        // The hook goes on the configuration that getConfiguration returns for this path, which is
        // also what get builds new instances from.
        DataFileConfiguration config =
            DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(), stopPatternsPath);
        config.setDataFileHook(hook);
    }


    /**
     * Under synchronization, initialize the patterns for the language,
     * which might be null for no specific language, and for the NE type (
     * which might be -1 for no specific type.)
     * @param code the language
     * @param type the type. -1 means no type.
     * @return the right patterns.
     */
    private Patterns ensureLoad(LanguageCode code, int type) {
        //  Optimize the case of no language specific stops
        if (code == null) {
            // The all-language patterns are loaded once and, unlike per-language patterns, are
            // never checked for being out of date.
            if (patternForEveryLanguage != null) {
                return patternForEveryLanguage;
            }
            synchronized (this) {
                if (patternForEveryLanguage == null) {
                    try {
                        patternForEveryLanguage = loadPatterns(null);
                    } catch (IOException | TSVFile.ReadException e) {
                        throw new InitializationException(
                                "Could not load patterns for 'all language' from " + patternsConfig.getPath(), e);
                    }
                }
            }
            return patternForEveryLanguage;
        }

        // This becomes true whenever the language patterns looked missing or stale, even if
        // another thread reloaded them first. The type patterns embed them, so they must then be
        // rebuilt too.
        boolean needNew = false;
        Patterns nonTypePats = patternCache.get(code);
        if (nonTypePats == null || nonTypePats.outOfDate(patternsConfig)) {
            needNew = true;
            synchronized (this) {
                nonTypePats = patternCache.get(code);
                if (nonTypePats == null || nonTypePats.outOfDate(patternsConfig)) {
                    try {
                        nonTypePats = loadPatterns(code);
                    } catch (IOException | TSVFile.ReadException e) {
                        throw new InitializationException(
                                "Could not load patterns for '" + code.ISO639_3() + "' from " + patternsConfig.getPath(), e);
                    }
                    patternCache.put(code, nonTypePats);
                }
            }
        }

        // -1 means no NE type.
        if (type == -1) {
            return nonTypePats;
        }

        Map<LanguageCode, Patterns> typePatterns = typePatternCache.get(type);
        if (typePatterns == null) {
            // The per-type map is created under the lock so that concurrent callers share a single
            // map.
            synchronized (this) {
                typePatterns = typePatternCache.get(type);
                if (typePatterns == null) {
                    typePatterns = new ConcurrentHashMap<>();
                    typePatternCache.put(type, typePatterns);
                }
            }
        }
        Patterns typePats = typePatterns.get(code);
        if (!needNew && typePats != null && ! typePats.outOfDate(patternsConfig)) {
            return typePats;
        }
        synchronized (this) {
            typePats = typePatterns.get(code);
            if (needNew || typePats == null || typePats.outOfDate(patternsConfig)) {
                try {
                    typePats = loadPatterns(code, type);
                } catch (IOException | TSVFile.ReadException e) {
                    throw new InitializationException(
                          "Could not load patterns for '" + code.ISO639_3() + "' and '" + NEConstants.toString(type) + "' from " + patternsConfig.getPath(), e);
                }
                // Type patterns are the language-and-type patterns joined with the language's own
                // patterns. This is why a reload of the latter forces a rebuild here.
                typePats = join(typePats, nonTypePats);
                typePatterns.put(code, typePats);
            }
            return typePats;
        }
    }


    /**
     * Defaults to no NE type and field 1, so simple prefixes are stripped as well.
     */
    String stripStops(String charNormed, LanguageCode lang) {
        return stripStops(charNormed, lang, -1, 1);
    }

    /**
     * Strip leading prefixes off of an incoming name to give us permission to do
     * prefix queries on names without the prefixes. Get patterns
     * from a table file if one is available.
     *
     * So this is the string that came in to an index add, or to a query.
     * @param charNormed input
     * @param lang language to use
     * @param type NE type
     * @param fieldNum field number; simple prefixes are only stripped for field 1
     * @return the stripped string
     */
    public String stripStops(String charNormed, LanguageCode lang, int type, int fieldNum) {
        Patterns patterns = ensureLoad(lang, type);
        // With no patterns the input is returned unchanged.
        if (patterns == null) {
            return charNormed; // as-is
        }

        boolean foundMatch = true;  // stop if nothing has been found.

        // Passes repeat until one strips nothing. Each pass tries complex patterns first, and
        // simple prefixes only if none matched and this is field 1. Two stacked prefixes are
        // removed over two passes.
        while (foundMatch) {
            foundMatch = false;
            String complexResult = stripComplexPattern(patterns, charNormed, fieldNum);
            if (complexResult != null) {
                charNormed = complexResult;
                foundMatch = true;
            } else if (fieldNum == 1) {
                // Tokens are recomputed on each pass because charNormed may have shrunk.
                String [] queryTokens = NameStringNormalizer.tokenize(charNormed);
                Pattern isSplitChar = NameStringNormalizer.getSplitRegex();
                String simpleResult = stripSimplePrefix(patterns, charNormed, queryTokens, isSplitChar);
                if (simpleResult != null) {
                    charNormed = simpleResult;
                    foundMatch = true;
                }
            }
        }

        return charNormed;
    }

    @Override
    List<String> normalizerTokenize(String str) {
        return Arrays.asList(NameStringNormalizer.tokenize(str));
    }

}
