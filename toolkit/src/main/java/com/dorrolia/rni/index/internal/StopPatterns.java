package com.dorrolia.rni.index.internal;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.names.internal.Pathnames;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Loading of files containing stop patterns. These are described in detail in the Javadoc to
 * {@code AbstractStopPatterns}.
 * <p>
 * Instances are cached per {@code stopPatternsPath}, a subpath of the data file root for the config directory
 * containing the stop pattern files to load. A null path selects the value of the {@code stopPatternsPath} parameter.
 */
public final class StopPatterns extends AbstractStopPatterns {
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    public static class Params extends StaticParameterSet {
        String stopPatternsPath;

        @Override
        protected void setUp() {
            this.stopPatternsPath = getString("stopPatternsPath");
        }
    }

    /**
     * One instance per stop patterns path. A null path is resolved to the parameter value before
     * any lookup, so null is never used as a key.
     */
    private static final Map<String, StopPatterns> INSTANCES = new ConcurrentHashMap<>();

    private final Map<LanguageCode, Patterns> patternCache = new ConcurrentHashMap<>();

    private final Map<Integer, Map<LanguageCode, Patterns>> typePatternCache = new ConcurrentHashMap<>();

    private StopPatterns(DataFileConfiguration cfg) {
        super(cfg);
    }

    /**
     * @param stopPatternsPath A directory within your language data for this stop patterns instance, or null to use the
     *            value from {@link StopPatterns.Params#stopPatternsPath}.
     */
    public static StopPatterns get(String stopPatternsPath) {
        if (stopPatternsPath == null) {
            stopPatternsPath = PARAM.stopPatternsPath;
        }
        // Lock-free read first. The lock only guards creation, so two threads cannot build and
        // publish different instances for the same path.
        StopPatterns ret = INSTANCES.get(stopPatternsPath);
        if (ret == null) {
            synchronized (INSTANCES) {
                ret = INSTANCES.get(stopPatternsPath);
                if (ret == null) {
                    ret = new StopPatterns(
                            DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(), stopPatternsPath));
                    INSTANCES.put(stopPatternsPath, ret);
                }
            }
        }
        // checkData runs on every call, cached or not, so changed data files are noticed on the
        // next get.
        ret.checkData();
        return ret;
    }

    /**
     * Replaces the cached instance for the given path with one built from the given data.
     * 
     * @param stopPatternsPath The directory containing the StopPatterns object to "replace."
     * @param dir &quot;path&quot; to its replacement data. Passing null causes this instance to be removed from the
     *            cache.
     */
    public static void replaceConfiguration(String stopPatternsPath, Map<String, Openable> dir) {
        if (stopPatternsPath == null) {
            stopPatternsPath = PARAM.stopPatternsPath;
        }

        // A replacement made here is later returned by get under the same path. With a null map,
        // the next get rebuilds from the data root.
        synchronized (INSTANCES) {
            if (dir == null) {
                INSTANCES.remove(stopPatternsPath);
            } else {
                INSTANCES.put(stopPatternsPath,
                        new StopPatterns(new DataFileConfiguration("replacement for " + stopPatternsPath, dir)));
            }
        }
    }

    public static void setDataFileHook(String stopPatternsPath, DataFileHook hook) {
        if (stopPatternsPath == null) {
            stopPatternsPath = PARAM.stopPatternsPath;
        }
        // The hook is set on the configuration obtained for the path, not on any cached
        // StopPatterns instance.
        DataFileConfiguration config = DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(),
                stopPatternsPath);
        config.setDataFileHook(hook);
    }

    /**
     * Language patterns are cached per language, and type patterns per name type and language.
     * Each level is reloaded when its data is out of date.
     */
    private Patterns ensureLoad(LanguageCode code, int type) {
        Patterns nonTypePats;
        boolean needNew = false;
        nonTypePats = patternCache.get(code);
        if (nonTypePats == null || nonTypePats.outOfDate(patternsConfig)) {
            // needNew records that the language patterns were reloaded. The type patterns embed
            // them through join, so they must be rebuilt too even if their own file is current.
            needNew = true;
            synchronized (this) {
                nonTypePats = patternCache.get(code);
                if (nonTypePats == null || nonTypePats.outOfDate(patternsConfig)) {
                    try {
                        nonTypePats = loadPatterns(code.ISO639_3());
                    } catch (IOException | TSVFile.ReadException e) {
                        throw new InitializationException(
                                "Could not load patterns for '" + code.ISO639_3() + "' from " + patternsConfig.getPath(), e);
                    }
                    patternCache.put(code, nonTypePats);
                }
            }
        }

        // -1 means no name type: only the language patterns apply.
        if (type == -1) {
            return nonTypePats;
        }

        Map<LanguageCode, Patterns> typePatterns = typePatternCache.get(type);
        if (typePatterns == null) {
            synchronized (this) {
                typePatterns = typePatternCache.get(type);
                if (typePatterns == null) {
                    typePatterns = new ConcurrentHashMap<>();
                    typePatternCache.put(type, typePatterns);
                }
            }
        }
        Patterns typePats = typePatterns.get(code);
        // needNew is read outside the lock, so a reload of the language patterns forces a rebuild
        // here as well.
        if (needNew || typePats == null || typePats.outOfDate(patternsConfig)) {
            synchronized (this) {
                typePats = typePatterns.get(code);
                if (needNew || typePats == null || typePats.outOfDate(patternsConfig)) {
                    try {
                        typePats = loadPatterns(code.ISO639_3() + "_" + NEConstants.toString(type));
                    } catch (IOException | TSVFile.ReadException e) {
                        throw new InitializationException("Could not load patterns for '" + code.ISO639_3() + "' and '"
                                + NEConstants.toString(type) + "' from " + patternsConfig.getPath(), e);
                    }
                    // The cached type entry already includes the language patterns, so callers get
                    // both from one lookup.
                    typePats = join(typePats, nonTypePats);
                    typePatterns.put(code, typePats);
                }
            }
        }
        return typePats;
    }

    /**
     * Strip stop patterns from the given input string for the given language.
     * 
     * @param charNormed the character-normalized string to perform stripping on.
     * @param lang the language to use stop patterns for
     */
    String stripStops(String charNormed, LanguageCode lang) {
        return stripStops(charNormed, lang, -1, 1);
    }

    /**
     * Stripping repeats until no pattern matches, so stacked stops such as two leading titles are
     * all removed. index 1 also enables single-token prefix stripping, and type -1 uses only the
     * language patterns.
     */
    public String stripStops(String charNormed, LanguageCode lang, int type, int index) {
        Patterns patterns = ensureLoad(lang, type);
        // Without patterns for the language, the input is returned unchanged.
        if (patterns == null) {
            return charNormed;
        }
        boolean foundMatch;
        do {
            foundMatch = false;
            // A complex-pattern match is tried first on each pass. The simple prefix check runs
            // only on a pass where no complex pattern matched.
            String complexResult = stripComplexPattern(patterns, charNormed, index);
            if (complexResult != null) {
                charNormed = complexResult;
                foundMatch = true;
            } else if (index == 1) {
                // Checks for a match at the beginning of the name against any of the single-token stop patterns.
                final String[] queryTokens = NameStringNormalizer.tokenize(charNormed);
                final Pattern isSplitChar = NameStringNormalizer.getSplitRegex();
                String simpleResult = stripSimplePrefix(patterns, charNormed, queryTokens, isSplitChar);
                if (simpleResult != null) {
                    charNormed = simpleResult;
                    foundMatch = true;
                }
            }
        } while (foundMatch);
        return charNormed;
    }

    @Override
    List<String> normalizerTokenize(String charNormed) {
        return Arrays.asList(NameStringNormalizer.tokenize(charNormed));
    }
}
