package com.dorrolia.shaded.com.dorrolia.rosette.csc;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisCache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DynamicUserDictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InvalidFactoryCreateOptionException;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.LicenseChecker;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PathUtils;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteIllegalArgumentException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.shaded.com.google.common.base.MoreObjects;
import com.dorrolia.shaded.com.google.common.base.Throwables;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.shaded.com.google.common.util.concurrent.UncheckedExecutionException;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/**
 * This acts as a factory for {@link CSCAnalyzer}s, which translate strings from a regional variant of
 * Chinese into another.
 */
@Deprecated
public final class CSCAnalyzerFactory {
    /**
     * Only these two languages pass checkSupported. The clone keeps callers of
     * getSupportedLanguages from changing the shared set.
     */
    private static final EnumSet<LanguageCode> SUPPORTED_LANGUAGES = EnumSet.of(LanguageCode.SIMPLIFIED_CHINESE,
            LanguageCode.TRADITIONAL_CHINESE);

    /**
     * Key for the candidate generator cache. Equality compares both enum values by identity, and
     * hashCode fails on a null language or target.
     */
    private static final class CandidateGeneratorCacheKey {
        final LanguageCode language;
        final LanguageCode targetLanguage;

        private CandidateGeneratorCacheKey(LanguageCode language, LanguageCode targetLanguage) {
            this.language = language;
            this.targetLanguage = targetLanguage;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CandidateGeneratorCacheKey that = (CandidateGeneratorCacheKey)o;

            return language == that.language
                    && targetLanguage == that.targetLanguage;

        }

        @Override
        public int hashCode() {
            int result = language.hashCode();
            result = 31 * result + targetLanguage.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("language", language)
                    .add("targetLanguage", targetLanguage)
                    .toString();
        }
    }

    /**
     * One CSCCandidateGeneratorFactory per language pair, built on first use and kept for the life
     * of this factory. The loader reads dictionaryDirectory at load time, so it must be set,
     * directly or through rootDirectory, before the first create for a pair. Later changes do not
     * reach pairs already loaded.
     */
    private LoadingCache<CandidateGeneratorCacheKey, CSCCandidateGeneratorFactory> candidateGenerators =
        CacheBuilder.newBuilder().build(
            new CacheLoader<CandidateGeneratorCacheKey, CSCCandidateGeneratorFactory>() {
                @Override
                public CSCCandidateGeneratorFactory load(CandidateGeneratorCacheKey key) throws Exception {
                    return new CSCCandidateGeneratorFactory(key.language, key.targetLanguage,
                            dictionaryDirectory);
                }
            });

    private final EnumSet<LanguageCode> licenseCheckedLanguages;
    /**
     * Keyed by language, target and conversion level, so every analyzer created with the same
     * triple shares one analysis cache.
     */
    private final ConcurrentMap<CSCAnalysisCacheKey, AnalysisCache<CSCAnalysis>> analysisCaches =
            Maps.newConcurrentMap();
    private EnumMap<CSCAnalyzerOption, Object> defaultOptions;
    private LicenseChecker licenseChecker;
    private Path dictionaryDirectory;

    /**
     * Constructs a factory, which you can use to create {@link CSCAnalyzer}s.
     */
    public CSCAnalyzerFactory() {
        this.licenseCheckedLanguages = EnumSet.noneOf(LanguageCode.class);
        this.licenseChecker = new LicenseChecker();
        setDefaultOptions();
    }

    /**
     * Get the languages supported by this plug-in.
     */
    public static EnumSet<LanguageCode> getSupportedLanguages() {
        return SUPPORTED_LANGUAGES.clone();
    }

    public static boolean isLanguageSupported(LanguageCode language) {
        return SUPPORTED_LANGUAGES.contains(language);
    }

    /**
     * Language and targetLanguage get no defaults here, so create() fails unless they are set with
     * setOption.
     */
    private void setDefaultOptions() {
        defaultOptions = new EnumMap<CSCAnalyzerOption, Object>(CSCAnalyzerOption.class);
        defaultOptions.put(CSCAnalyzerOption.cacheSize, "100000");
        defaultOptions.put(CSCAnalyzerOption.conversionLevel, "lexemic");
    }

    /**
     * Set a default option.
     * Path options given as strings are converted to paths.
     * @param option the option
     * @param value the value
     */
    public void setOption(CSCAnalyzerOption option, String value) {
        // The three path options are converted and handed to the Path overload, which stores them.
        // Returning here keeps the string from overwriting the stored Path.
        if (option == CSCAnalyzerOption.rootDirectory) {
            setOption(option, PathUtils.pathFromFileString(value));
            return;
        } else if (option == CSCAnalyzerOption.licenseString) {
            // The license string goes to the checker and is also stored as a plain string.
            licenseChecker.setLicenseString(value);
        } else if (option == CSCAnalyzerOption.licensePath) {
            setOption(option, PathUtils.pathFromFileString(value));
            return;
        } else if (option == CSCAnalyzerOption.dictionaryDirectory) {
            setOption(option, PathUtils.pathFromFileString(value));
            return;
        }
        // Other values are stored as given and parsed only in create, so a bad cacheSize or
        // conversionLevel fails there, not here.
        defaultOptions.put(option, value);
    }

    /**
     * Set the default options.
     * @param option the option
     * @param value the value
     */
    public void setOption(CSCAnalyzerOption option, Path value) {
        // rootDirectory fills in licensePath and dictionaryDirectory only when they are still
        // unset, so explicit values win if they are set before rootDirectory.
        if (option == CSCAnalyzerOption.rootDirectory) {
            // this can safely be called multiple times.
            if (defaultOptions.get(CSCAnalyzerOption.licensePath) == null) {
                Path licensePath = PathUtils.resolvePath(value, "licenses", "rlp-license.xml");
                // The license path is adopted only if the file exists. Otherwise licensePath stays
                // unset, and a later rootDirectory can still supply it.
                if (Files.exists(licensePath)) {
                    defaultOptions.put(CSCAnalyzerOption.licensePath, licensePath);
                    licenseChecker.setLicensePathname(licensePath);
                }
            }

            if (defaultOptions.get(CSCAnalyzerOption.dictionaryDirectory) == null) {
                // For example, root /opt/r gives /opt/r/dicts, and the generator factory then
                // reads from /opt/r/dicts/csc.
                Path dicts = value.resolve("dicts");
                defaultOptions.put(CSCAnalyzerOption.dictionaryDirectory, dicts);
                dictionaryDirectory = dicts;
            }
        } else if (option == CSCAnalyzerOption.licensePath) {
            licenseChecker.setLicensePathname(value);
        } else if (option == CSCAnalyzerOption.dictionaryDirectory) {
            dictionaryDirectory = value;
        } else {
            // Only the three path options may be given as a Path.
            throw new RosetteIllegalArgumentException("Invalid option " + option.name());
        }
        defaultOptions.put(option, value);
    }


    /**
     * Make sure that a specific language is licensed.
     * @param languageCode the language
     */
    private void checkSupported(LanguageCode languageCode) {
        // Each language is checked against the license manager once per factory, and later creates
        // skip the check. Only the source language is checked here; an unsupported target is
        // rejected when its dictionary file name is built.
        if (!licenseCheckedLanguages.contains(languageCode)) {
            if (!SUPPORTED_LANGUAGES.contains(languageCode)) {
                throw new RosetteUnsupportedLanguageException(languageCode, "not supported.");
            }
            // 262144 is the platform id checked for script conversion
            licenseChecker.getLicenseManager().checkLanguage(languageCode, 262144, true);
            licenseCheckedLanguages.add(languageCode);
        }
    }

    /**
     * Create a {@link CSCAnalyzer}.
     * @param language the language
     * @param targetLanguage the target language
     * @return the analyzer
     */
    public CSCAnalyzer create(LanguageCode language, LanguageCode targetLanguage) {
        EnumMap<CSCAnalyzerOption, String> langOptions =
                Maps.newEnumMap(CSCAnalyzerOption.class);
        langOptions.put(CSCAnalyzerOption.language, language.ISO639_3());
        langOptions.put(CSCAnalyzerOption.targetLanguage, targetLanguage.ISO639_3());
        return create(langOptions);
    }

    /**
     * Create an analyzer used the default language.
     * @return the analyzer.
     */
    public CSCAnalyzer create() {
        return create(Maps.<CSCAnalyzerOption, String>newEnumMap(CSCAnalyzerOption.class));
    }

    /**
     * Create a {@link CSCAnalyzer}.
     * @param perAnalyzerOptions the options; language (ISO 639), targetLanguage, conversionLevel and cacheSize
     *                           fall back to the defaults when absent.
     * @return the analyzer
     */
    public CSCAnalyzer create(Map<CSCAnalyzerOption, String> perAnalyzerOptions) {

        // The license is checked on every create, before any option is read.
        licenseChecker.checkLicense();

        //check that all options passed are valid
        for (CSCAnalyzerOption option : perAnalyzerOptions.keySet()) {
            // Default-only options (root, dictionary and license settings) apply to the whole
            // factory, so they are rejected per analyzer.
            if (option.isDefaultOnly()) {
                throw new InvalidFactoryCreateOptionException(String.format("%s is not valid for create.", option
                        .name()));
            }
        }

        LanguageCode language;
        if (perAnalyzerOptions.containsKey(CSCAnalyzerOption.language)) {
            language = LanguageCode.lookupByISO639(perAnalyzerOptions.get(CSCAnalyzerOption.language));
        } else {
            if (defaultOptions.containsKey(CSCAnalyzerOption.language)) {
                language = LanguageCode.lookupByISO639((String)defaultOptions.get(CSCAnalyzerOption.language));
            } else {
                throw new RosetteRuntimeException("The language option is missing.");
            }
        }
        LanguageCode targetLanguage;
        if (perAnalyzerOptions.containsKey(CSCAnalyzerOption.targetLanguage)) {
            targetLanguage = LanguageCode.lookupByISO639(perAnalyzerOptions.get(CSCAnalyzerOption.targetLanguage));
        } else {
            if (defaultOptions.containsKey(CSCAnalyzerOption.targetLanguage)) {
                targetLanguage = LanguageCode.lookupByISO639(
                        (String)defaultOptions.get(CSCAnalyzerOption.targetLanguage));
            } else {
                throw new RosetteRuntimeException("The target language option is missing.");
            }
        }

        // This runs before the equality test, so an unsupported language reports that rather than
        // a same-language error.
        checkSupported(language);

        CSConversionLevel conversionLevel;
        if (perAnalyzerOptions.containsKey(CSCAnalyzerOption.conversionLevel)) {
            conversionLevel = CSConversionLevel.lookupByName(perAnalyzerOptions.get(CSCAnalyzerOption.conversionLevel));
        } else {
            conversionLevel = CSConversionLevel.lookupByName((String)defaultOptions.get(
                    CSCAnalyzerOption.conversionLevel));
        }

        // No dictionary exists for identical languages. candidateGeneratorFactory repeats this
        // check for the dictionary methods that bypass create.
        if (language == targetLanguage) {
            throw new RosetteRuntimeException("The target language must be different from the language.");
        }

        AnalysisCache<CSCAnalysis> analysisCache = createCache(perAnalyzerOptions, language, targetLanguage,
                conversionLevel);

        return createCSCAnalyzer(language, targetLanguage, analysisCache, conversionLevel);
    }

    private AnalysisCache<CSCAnalysis> createCache(Map<CSCAnalyzerOption, String> perAnalyzerOptions, LanguageCode
            language, LanguageCode targetLanguage, CSConversionLevel conversionLevel) {
        int cacheSize;
        // parseInt throws NumberFormatException for a non-numeric size.
        if (perAnalyzerOptions.containsKey(CSCAnalyzerOption.cacheSize)) {
            cacheSize = Integer.parseInt(perAnalyzerOptions.get(CSCAnalyzerOption.cacheSize));
        } else {
            cacheSize = Integer.parseInt((String)defaultOptions.get(CSCAnalyzerOption.cacheSize));
        }

        AnalysisCache<CSCAnalysis> analysisCache = null;
        // A cache size of 0 means no cache, and the analyzer receives null.
        if (cacheSize != 0) {
            CSCAnalysisCacheKey key = new CSCAnalysisCacheKey(language, targetLanguage,
                    conversionLevel);
            analysisCache = new AnalysisCache<CSCAnalysis>(cacheSize);
            // putIfAbsent then get: if another analyzer already registered a cache for this key,
            // that cache is shared and its size wins. The cache built here is then discarded.
            analysisCaches.putIfAbsent(key, analysisCache);

            analysisCache = analysisCaches.get(key);
        }

        return analysisCache;
    }

    private CSCAnalyzer createCSCAnalyzer(LanguageCode language,
                                          LanguageCode targetLanguage,
                                          AnalysisCache<CSCAnalysis> analysisCache,
                                          CSConversionLevel conversionLevel) {
        CSCCandidateGeneratorFactory candidateGeneratorFactory =
                candidateGeneratorFactory(language, targetLanguage);

        // The generator shares the pair's dictionary list, so dictionaries added to this factory
        // later are also searched by this analyzer.
        CSCAnalyzer analyzer = new CSCCandidateGeneratorAnalyzer(
                candidateGeneratorFactory.newCandidateGenerator(),
                candidateGeneratorFactory.newCodePointConverter(),
                analysisCache, language, targetLanguage,
                conversionLevel);

        return analyzer;
    }

    private CSCCandidateGeneratorFactory candidateGeneratorFactory(LanguageCode language, LanguageCode
            targetLanguage) {
        if (language == targetLanguage) {
            throw new RosetteRuntimeException("The target language must be different from the language.");
        }
        try {
            return candidateGenerators.get(new CandidateGeneratorCacheKey(language, targetLanguage));
        } catch (ExecutionException e) {
            // Callers see the loader's own RosetteRuntimeException. Any other checked cause, such
            // as a RosetteException from loading, is wrapped with the pair named in the message.
            Throwables.throwIfInstanceOf(e.getCause(), RosetteRuntimeException.class);
            throw new RosetteRuntimeException(
                    String.format("Failed to create candidate generator for (%s, %s)", language, targetLanguage),
                    e.getCause());
        } catch (UncheckedExecutionException uee) {
            // Runtime failures from the loader are rethrown unwrapped, without the cache's
            // wrapper.
            Throwables.throwIfInstanceOf(uee.getCause(), RuntimeException.class);
            throw uee;
        }
    }

    /**
     * Add a user defined dictionary from a path relative to the default root directory. This takes the default language
     * and targetLanguage to determine which {@link CSCCandidateGenerator} to add the dictionary to.
     *
     * The path must have a root variable specified. For example, "${rootDirectory}/aux/csc-sc2tc.txt" will be made
     * absolute with the default root directory. The ${endian} variable is also supported to allow the substitution of
     * the little-endian and big-endian strings dependent on how the platform is configured.
     * @param path the path
     */
    public void addUserDefinedDictionary(String path) throws IOException {
        // Uses the factory defaults, so language and targetLanguage must have been set with
        // setOption first.
        String languageISO639 = (String)defaultOptions.get(CSCAnalyzerOption.language);
        if (languageISO639 == null) {
            throw new RosetteRuntimeException("The language option is missing.");
        }
        String targetLanguageISO639 = (String)defaultOptions.get(CSCAnalyzerOption.targetLanguage);
        if (targetLanguageISO639 == null) {
            throw new RosetteRuntimeException("The target language option is missing.");
        }

        LanguageCode language = LanguageCode.lookupByISO639(languageISO639);
        LanguageCode targetLanguage = LanguageCode.lookupByISO639(targetLanguageISO639);
        addUserDefinedDictionary(language, targetLanguage, path);
    }

    /**
     * Add a user defined dictionary from a path relative to the default root directory. The language
     * and targetLanguage determine which {@link CSCCandidateGenerator} to add the dictionary to.
     *
     * The path must have a root variable specified. For example, "${rootDirectory}/aux/csc-sc2tc.txt" will be made
     * absolute with the default root directory. The ${endian} variable is also supported to allow the substitution of
     * the little-endian and big-endian strings dependent on how the platform is configured.
     *
     * @param language the language
     * @param targetLanguage the target language
     * @param path the path
     */
    public void addUserDefinedDictionary(LanguageCode language,
                                         LanguageCode targetLanguage,
                                         String path) throws IOException {
        Path rootDirectory = PathUtils.pathFromMapEntry(defaultOptions, CSCAnalyzerOption.rootDirectory);
        if (rootDirectory != null) {
            // Without a rootDirectory the ${rootDirectory} placeholder stays in the path
            // unchanged.
            path = path.replace("${rootDirectory}", rootDirectory.toString());
        }
        // ${endian} is always replaced with the platform's endian string, whether or not a root is
        // set.
        path = path.replace("${endian}", Endian.getEndianString());
        addUserDefinedDictionary(language, targetLanguage, PathUtils.pathFromFileString(path));
    }

    /**
     * Add a user defined dictionary to the {@link CSCCandidateGenerator} determined by the language and target language.
     *
     * @param language the language
     * @param targetLanguage the target language
     * @param path the absolute path to the dictionary
     */
    public void addUserDefinedDictionary(LanguageCode language, LanguageCode targetLanguage, Path path)
            throws IOException {
        try {
            // The dictionary goes to the front of the pair's shared list. It is searched before
            // the standard dictionary and earlier user dictionaries, including by analyzers
            // already created.
            candidateGeneratorFactory(language, targetLanguage).addDictionary(path, "main");
        } catch (RosetteException e) {
            throw new IOException("Error adding CSC user dictionary " + path, e);
        }
    }

    /**
     * Add a {@link DynamicUserDictionary} to the given language and target language pair.
     * @param language the language
     * @param targetLanguage the target language
     * @return the DynamicUserDictionary backing the user-defined dictionary
     */
    public DynamicUserDictionary addDynamicCscDictionary(LanguageCode language, LanguageCode targetLanguage)
        throws IOException {
        try {
            // This loads the pair's standard dictionary first if the pair has not been used yet.
            return candidateGeneratorFactory(language, targetLanguage).addDynamicCscDictionary();
        } catch (RosetteException e) {
            throw new IOException("Error adding dynamic CSC user dictionary", e);
        }
    }



    /**
     * Retrieve the defaults. Useful when serializing this object.
     * The paths are returned as strings.
     * @return All the defaults we have set
     */
    public Map<CSCAnalyzerOption, String> getOptions() {
        Map<CSCAnalyzerOption, String> results = new HashMap<CSCAnalyzerOption, String>();
        for (Map.Entry<CSCAnalyzerOption, Object> me : defaultOptions.entrySet()) {
            // Stored values are either String or Path. Paths are turned back into strings so the
            // map can be replayed through setOption(option, String).
            if (me.getValue() instanceof Path) {
                results.put(me.getKey(), PathUtils.stringFromPath((Path)me.getValue()));
            } else {
                results.put(me.getKey(), (String)me.getValue());
            }
        }
        return results;
    }
}
