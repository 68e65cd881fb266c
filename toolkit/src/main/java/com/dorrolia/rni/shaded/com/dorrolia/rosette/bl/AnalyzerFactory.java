/*
 * Builds text analyzers for many languages from factory-wide defaults plus per-call options.
 * Values given to setOption live in defaultOptions, and each create call lays its own map over
 * them through defaultedValue; the path options also fix the dictionary and model directories,
 * which cannot change once a candidate generator factory has been loaded. A create call
 * canonicalizes the language and checks the license once per language. It then dispatches on the
 * language to a builder that pairs a cached CandidateGeneratorFactory with an optional
 * disambiguator and a shared AnalysisCache. User and normalization dictionaries registered on the
 * factory are attached to those cached factories and caches, and every result passes through
 * addManyToOneNormalizer last.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicAnalyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicAnalyzerInner;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.PersianAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.PersianAnalyzerInner;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.UrduAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.UrduAnalyzerInner;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Disambiguator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.HMMDisambiguatorFactory;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.PerceptronDisambiguator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.EnglishFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.GreekFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.HebrewFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.NullAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.SpanishFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.jpn.JapaneseFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.kor.RuntimeKoreanFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.HebrewDisambiguator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.CompoundPromoter;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.DisambiguatorWrapper;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.DynamicTake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.InternalKoreanAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.LicenseChecker;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.NullAnalyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PartitionedAnalysisList;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PathUtils;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Reranker;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ScriptSensitiveAnalyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.m1norm.ManyToOneNormalizer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.msa.MalayLemmatizer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.neural_analyzer.NeuralPosAnalyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.tgl.TagalogAnalyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd.AnalysisUserDictionaryLineBuilder;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd.M1NormUserDictionaryLineBuilder;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteIllegalArgumentException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.shaded.com.google.common.base.Throwables;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.shaded.com.google.common.collect.ArrayListMultimap;
import com.dorrolia.shaded.com.google.common.collect.HashMultimap;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.shaded.com.google.common.collect.Multimap;
import com.dorrolia.shaded.com.google.common.util.concurrent.UncheckedExecutionException;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/**
 * <p>AnalyzerFactory is a factory to create a number of RNI analyzers (otherwise known
 * as Baseline Linguistics, or <code>BL</code>). It is not
 * thread safe, but the analyzers it creates are all thread safe, and cannot be changed.
 * This means that once the create methods are called, the factory should not be changed.</p>
 *
 * <p>The <code>setOption</code> method is the one real way to communicate with the factory.
 * The main option is <b>rootDirectory</b>, which is the root of the
 * RNI directory into which the product is unzipped.  There are three options which
 * may also be specified: <b>licenseString</b> which is a License String,
 * <b>licensePath</b>, which points to the file that contains
 * that license string, and <b>cacheSize</b> --
 * the number of linguistic analyses that are cached. The default is 100000. </p>
 *
 * <p>Create methods comprise the majority of the points in this class. We assume that these
 * could be called from multiple threads at once, so we do not use any synchronization
 * between all these methods and setOption calls.</p>
 *
 * <p>Many options are exposed on a per-analyzer-creation
 * basis. If options are set with the <code>setOption</code> method, prior to
 * an analyzer creation, they behave as defaults, which are overridden by options
 * also specified for the creation call. </p>
 *
 * <p>One special option is the disambiguate option. If it is not set with
 * <code>setOption</code> or at create, then the disambiguating version of an
 * analyzer is created. If you wish to create a nondisambiguating version, set this
 * option to the string <code>false</code>. </p>
 *
 * <p>Sending into a <code>create</code> method an option that is only valid as a
 * factory default throws <code>InvalidFactoryCreateOptionException</code>.</p>
 */
@Deprecated
public final class AnalyzerFactory {
    /**
     * Starts from the statistical languages in Configuration, and the static block below adds the
     * rest; getSupportedLanguages hands out a clone, so callers cannot alter this shared set.
     */
    private static final EnumSet<LanguageCode> SUPPORTED_LANGUAGES =
            EnumSet.copyOf(Configuration.SUPPORTED_LANGUAGES);

    static {
        // plus some non-statistical languages
        SUPPORTED_LANGUAGES.add(LanguageCode.FINNISH);
        SUPPORTED_LANGUAGES.add(LanguageCode.HEBREW);
        SUPPORTED_LANGUAGES.add(LanguageCode.ARABIC);
        SUPPORTED_LANGUAGES.add(LanguageCode.PERSIAN);
        SUPPORTED_LANGUAGES.add(LanguageCode.DARI);
        SUPPORTED_LANGUAGES.add(LanguageCode.URDU);
        SUPPORTED_LANGUAGES.add(LanguageCode.WESTERN_FARSI);
        // Every dictionary-lemmatizer language becomes supported here, which lets checkSupported
        // accept the languages that create routes to createDictLemmatizerAnalyzer or the Norwegian
        // union.
        SUPPORTED_LANGUAGES.addAll(Configuration.DICTIONARY_LEMMATIZER_LANGUAGES);
        SUPPORTED_LANGUAGES.add(LanguageCode.NORWEGIAN);
        // ENGLISH_UPPERCASE passes checkSupported here, but create rewrites it to ENGLISH with
        // caseSensitive forced to false before any builder sees it.
        SUPPORTED_LANGUAGES.add(LanguageCode.ENGLISH_UPPERCASE);
        SUPPORTED_LANGUAGES.add(LanguageCode.SIMPLIFIED_CHINESE);
        SUPPORTED_LANGUAGES.add(LanguageCode.TRADITIONAL_CHINESE);
        SUPPORTED_LANGUAGES.add(LanguageCode.INDONESIAN);
        SUPPORTED_LANGUAGES.add(LanguageCode.STANDARD_MALAY);
        SUPPORTED_LANGUAGES.add(LanguageCode.TAGALOG);
    }

    /**
     * Called by candidateGenerators on a cache miss. It reads the outer modelDirectory and
     * dictionaryDirectory fields at load time, which is why the directory setters refuse changes
     * once the cache holds any entry. The branches are tried in a fixed order: dictionary
     * lemmatizer, then dictionary-only, Korean, the statistical languages, and finally an
     * exception for anything left.
     */
    private final class CandidateGeneratorCacheLoader extends
            CacheLoader<CandidateGeneratorCacheKey, CandidateGeneratorFactory> {
        @Override
        public CandidateGeneratorFactory load(CandidateGeneratorCacheKey key) throws Exception {
            // The dictionary-lemmatizer branch needs only the model directory, so it may succeed
            // even when dictionaryDirectory is null; it must come first for that reason.
            if (Configuration.DICTIONARY_LEMMATIZER_LANGUAGES.contains(key.language) &&
                    key.useDictionaryLemmatizer) {
                if (modelDirectory == null) {
                    throw new RosetteRuntimeException("Neither model directory nor root directory was set.");
                } else if (!Files.isDirectory(modelDirectory)) {
                    throw new RosetteRuntimeException("The model directory does not exist: " +
                            modelDirectory);
                }
                return new DictLemmatizerCandidateGeneratorFactory(key.language, modelDirectory);
            }

            // Every later branch, Korean included, requires a dictionary directory to have been
            // set, even where its existence is not checked.
            if (dictionaryDirectory == null) {
                throw new RosetteRuntimeException("Neither dictionary directory nor root directory was set.");
            }

            // The three Korean codes skip only the existence check on disk; the
            // KoreanCandidateGeneratorFactory below is built without the dictionary directory.
            if (!key.language.equals(LanguageCode.KOREAN) &&
                    !key.language.equals(LanguageCode.NORTH_KOREAN) &&
                    !key.language.equals(LanguageCode.SOUTH_KOREAN) &&
                    !Files.isDirectory(dictionaryDirectory)) {
                throw new RosetteRuntimeException("The dictionary directory does not exist: " +
                        dictionaryDirectory);
            }

            // Dictionary-only languages are matched before the Korean and statistical tests, so a
            // language in both sets gets the dictionary-only factory, with the case and compound
            // flags taken from the key.
            if (Configuration.DICTIONARY_ONLY_LANGUAGES.contains(key.language)) {
                return new DictionaryOnlyCandidateGeneratorFactory(key.language,
                        Configuration.TAG_SETS.get(key.language), dictionaryDirectory, key.caseSensitive,
                        key.decomposeCompounds);
            }

            // Matching on the canonical language lets any Korean variant reach the Korean factory,
            // which uses only the lookup script name and the compound flag.
            if (Configuration.getCanonicalLanguage(key.language) == LanguageCode.KOREAN) {
                return new KoreanCandidateGeneratorFactory(key.lookupScriptName, key.decomposeCompounds);
            }

            if (Configuration.SUPPORTED_LANGUAGES.contains(key.language)) {
                Bl1CandidateGeneratorFactory gen =
                        new Bl1CandidateGeneratorFactory(key.language, key.lookupScriptName,
                                key.deliverExtendedTags, key.compoundComponentSurfaceForms, key.decomposeCompounds);
                // The guessing generator stays on unless faster disambiguation is in use, and
                // German always keeps it. For example, English with
                // alternativeEnglishDisambiguation true gives fasterDisambiguation true and no
                // guessing generator, while German with the same flag still gets one.
                gen.setGenerateGuessingCandidateGenerator(
                        !key.fasterDisambiguation || key.language == LanguageCode.GERMAN);
                // The morpho cache dictionary is added only for listed languages and only when the
                // key asks for neither extended tags nor compound surface forms; it is registered
                // under the same lookup script as the main dictionaries.
                if (Configuration.MORPHO_CACHE_LANGUAGES.contains(key.language) && !key.deliverExtendedTags &&
                        !key.compoundComponentSurfaceForms) {
                    gen.addDictionary(Bl1CandidateGeneratorFactory.morphoCacheFile(
                            dictionaryDirectory, key.language), key.lookupScriptName);
                }
                return gen;
            }

            // Reached for a language that fits none of the branches above, such as one that is
            // neither dictionary-only, Korean nor in Configuration.SUPPORTED_LANGUAGES.
            throw new RosetteRuntimeException("Attempt to get CandidateGenerator for non-candidate-" +
                    "generator language " + key.language);
        }
    }

    /**
     * Linguistic caches are kept across calls to any of the <code>create</code> methods. It must be
     * thread-safe because two create calls might come in with the same configuration.
     */
    private final ConcurrentMap<AnalysisCacheKey, AnalysisCache> analysisCaches;

    /**
     * CandidateGeneratorFactory is cached to avoid repeated loading of dictionaries.
     */
    private final LoadingCache<CandidateGeneratorCacheKey, CandidateGeneratorFactory> candidateGenerators;

    // languages we've already checked for the license.
    private final EnumSet<LanguageCode> licenseCheckedLanguages;

    // set by setOption.
    private Path dictionaryDirectory;

    // set by setOption.
    private Path modelDirectory;

    /**
     * Dynamic user dictionaries, keyed by the language exactly as it was passed to
     * addDynamicUserDictionary. Being a HashMultimap, it ignores a second put of the same
     * dictionary instance. createCache hands each cache it returns for a language to every
     * dictionary listed under that language.
     */
    private final Multimap<LanguageCode, DynamicTake5Dictionary> dynamicDictionaries
            = HashMultimap.create();

    /**
     * Dynamic normalization dictionaries, kept in insertion order. If this is non-empty at all,
     * every analyzer created afterwards is wrapped in a ManyToOneNormalizer, and the entries under
     * the analyzer's language are added to that wrapper.
     */
    private final Multimap<LanguageCode, DynamicTake5Dictionary> dynamicM1NormDictionaries
            = ArrayListMultimap.create();

    /**
     * Factory-level option values. The four path options hold Path objects and every other entry
     * holds a String; getOptions and defaultedValue both depend on that split when they turn
     * values back into strings.
     */
    private EnumMap<AnalyzerOption, Object> defaultOptions;

    /**
     * A single HMM disambiguator factory is shared by every statistical analyzer this factory
     * builds.
     */
    private HMMDisambiguatorFactory hmmDisambiguatorFactory;

    /**
     * Receives the license string or path from setOption, and is also passed into the Hebrew
     * factory and the Korean decompounder so they check against the same license.
     */
    private LicenseChecker licenseChecker;

    // True when the disambiguate option was specified using setOption. Useful in the case of Japanese, where by
    // default disambiguate=false, unless the disambiguate option is set using setOption.
    private boolean disambiguateSpecified;

    // Are there any user dictionaries in use?
    private boolean userDictionaries;

    /**
     * The candidate generator cache starts empty, so directory options can still be set; it has no
     * size or expiry bound, so loaded factories stay for the factory's lifetime. Starting with
     * disambiguateSpecified false leaves Japanese non-disambiguating by default.
     */
    public AnalyzerFactory() {
        this.analysisCaches = Maps.newConcurrentMap();
        this.licenseCheckedLanguages = EnumSet.noneOf(LanguageCode.class);
        this.hmmDisambiguatorFactory = new HMMDisambiguatorFactory();
        this.licenseChecker = new LicenseChecker();
        this.candidateGenerators =
                CacheBuilder.newBuilder().build(new CandidateGeneratorCacheLoader());
        setDefaultOptions();
        disambiguateSpecified = false;
    }

    /**
     * Returns a copy, so changes to the returned set do not affect support checks.
     */
    public static EnumSet<LanguageCode> getSupportedLanguages() {
        return SUPPORTED_LANGUAGES.clone();
    }

    /**
     * Tests membership only; unlike checkSupported, it does not consult the license and does not
     * record anything.
     */
    static boolean isLanguageSupported(LanguageCode language) {
        return SUPPORTED_LANGUAGES.contains(language);
    }

    /**
     * Defaults are stored as strings and parsed each time they are used, by resolveBooleanOption
     * or Integer.parseInt. No language or directory has a default, so create fails unless a
     * language comes from setOption or the call.
     */
    private void setDefaultOptions() {
        defaultOptions = new EnumMap<AnalyzerOption, Object>(AnalyzerOption.class);

        defaultOptions.put(AnalyzerOption.cacheSize, "100000");
        defaultOptions.put(AnalyzerOption.disambiguate, "true");
        defaultOptions.put(AnalyzerOption.caseSensitive, "true");
        defaultOptions.put(AnalyzerOption.decomposeCompounds, "true");
        defaultOptions.put(AnalyzerOption.deliverExtendedTags, "false");
        defaultOptions.put(AnalyzerOption.disambiguatorType, DisambiguatorType.PERCEPTRON.toString());
        defaultOptions.put(AnalyzerOption.tokenizerType, TokenizerType.DEFAULT.toString());
    }

    /**
     * Only alternativeJapaneseTokenization has an alias. Because storing (setOption,
     * canonicalizeOptions) and reading (defaultedValue) both go through here, either name reads
     * and writes the same entry.
     */
    private static AnalyzerOption getCanonicalOption(AnalyzerOption option) {
        switch (option) {
            case alternativeJapaneseTokenization:
                // alias of alternativeTokenization
                return AnalyzerOption.alternativeTokenization;
            default:
                return option;
        }
    }

    /**
     * setOption sets one of the configuration properties. The most important is
     * <b>rootDirectory</b>, which provides the location of the RNI binaries.
     * <p/>
     * For a few options, set by <code>AnalyzerOption</code>, an I/O step may be performed;
     * in particular <b>rootDirectory</b> and <b>licensePath</b>.
     *
     * @param option a configuration option
     * @param value  the value
     */
    public void setOption(AnalyzerOption option, String value) {
        // The four path options are converted from strings and handled by the Path overload, so
        // directory side effects happen in one place.
        switch (option) {
            case rootDirectory:
            case modelDirectory:
            case dictionaryDirectory:
            case licensePath:
                setOption(option, PathUtils.pathFromFileString(value));
                break;
            default:
                try {
                    // Stored under the canonical option, so setting the alias overwrites any value
                    // set under alternativeTokenization, and the other way round.
                    defaultOptions.put(getCanonicalOption(option), value);
                } catch (IllegalArgumentException iae) {
                    throw new RosetteIllegalArgumentException(iae);
                }
                // A new license string clears the per-language record, so the next create for each
                // language runs the license check again under the new string.
                if (option == AnalyzerOption.licenseString) {
                    licenseChecker.setLicenseString(value);
                    this.licenseCheckedLanguages.clear();
                } else if (option == AnalyzerOption.disambiguate) {
                    // Records an explicit setting so that Japanese follows this value rather than
                    // its own off-by-default rule in create.
                    disambiguateSpecified = true;
                }
                break;
        }
    }

    /**
     * Accepts only the four path options; the others are rejected, because defaultOptions must
     * hold Path objects just for these keys.
     */
    public void setOption(AnalyzerOption option, Path value) {
        switch (option) {
            case rootDirectory:
            case modelDirectory:
            case dictionaryDirectory:
            case licensePath:
                defaultOptions.put(getCanonicalOption(option), value);
                // The root directory fills in the license, model and dictionary locations only
                // where they are still unset, so explicit values set earlier win. For a root R,
                // the model directory becomes R/models and the dictionary directory R/dicts. Once
                // these are filled, a later rootDirectory call does not move them.
                if (option == AnalyzerOption.rootDirectory) {
                    if (defaultOptions.get(AnalyzerOption.licensePath) == null) {
                        Path licensePath = PathUtils.resolvePath(value, "licenses", "rlp-license.xml");
                        if (Files.exists(licensePath)) {
                            defaultOptions.put(AnalyzerOption.licensePath, licensePath);
                            licenseChecker.setLicensePathname(licensePath);
                        }
                    }
                    if (defaultOptions.get(AnalyzerOption.modelDirectory) == null) {
                        Path modelsPath = value.resolve("models");
                        defaultOptions.put(AnalyzerOption.modelDirectory, modelsPath);
                        setModelDirectory(modelsPath);
                    }
                    if (defaultOptions.get(AnalyzerOption.dictionaryDirectory) == null) {
                        Path dictsPath = value.resolve("dicts");
                        defaultOptions.put(AnalyzerOption.dictionaryDirectory, dictsPath);
                        setDictionaryDirectory(dictsPath);
                    }
                } else if (option == AnalyzerOption.licensePath) {
                    // A direct license path replaces any one derived from the root directory, both
                    // in the checker and in defaultOptions above.
                    licenseChecker.setLicensePathname(value);

                } else if (option == AnalyzerOption.dictionaryDirectory) {
                    setDictionaryDirectory(value);
                } else if (option == AnalyzerOption.modelDirectory) {
                    setModelDirectory(value);
                }
                break;
            default:
                // Any non-path option given as a Path ends here, leaving defaultOptions unchanged.
                throw new RosetteIllegalArgumentException(
                        String.format("Option %s does not accept a Path value", option.name()));
        }
    }

    /**
     * The cache loader reads this field whenever it builds a factory, so changing it after any
     * factory exists would leave earlier factories on the old directory; the non-empty cache
     * therefore serves as the marker that an analyzer was created.
     */
    private void setDictionaryDirectory(Path path) {
        if (candidateGenerators.size() != 0) {
            throw new RosetteRuntimeException("Attempt to change the location of the dictionary" +
                    " directories after creating an analyzer.");
        }
        dictionaryDirectory = path;
    }

    /**
     * Same guard as for the dictionary directory: the dictionary-lemmatizer factories capture the
     * model directory when they are loaded.
     */
    private void setModelDirectory(Path path) {
        if (candidateGenerators.size() != 0) {
            throw new RosetteRuntimeException("Attempt to change the location of the model " +
                    "directory after creating an analyzer.");
        }
        modelDirectory = path;
    }

    /**
     * Results are remembered per language until the license string changes. Only languages in
     * Configuration.SUPPORTED_LANGUAGES go through the license manager's language check; the other
     * supported languages are just recorded, while an unsupported language throws and is never
     * recorded.
     */
    private void checkSupported(LanguageCode languageCode) {
        if (licenseCheckedLanguages.contains(languageCode)) {
            return;
        }

        if (!SUPPORTED_LANGUAGES.contains(languageCode)) {
            throw new RosetteUnsupportedLanguageException(languageCode, "not supported.");
        }
        if (Configuration.SUPPORTED_LANGUAGES.contains(languageCode)) {
            licenseChecker.getLicenseManager().checkLanguage(languageCode, 512, true);

        }

        licenseCheckedLanguages.add(languageCode);
    }

    /**
     * Builds a one-entry option map holding the ISO 639-3 code, so every other setting comes from
     * the factory defaults.
     */
    public Analyzer create(LanguageCode language) throws IOException {
        EnumMap<AnalyzerOption, String> langOptions = Maps.newEnumMap(AnalyzerOption.class);
        langOptions.put(AnalyzerOption.language, language.ISO639_3());
        return create(langOptions);
    }

    /**
     * @return the RNI analyzer for the language and options set with <code>setOption</code>
     * @throws RosetteUnsupportedLanguageException if the language is not supported
     * @throws java.io.IOException          if one of the files associated with that
     *                                  language fails to load
     */
    public Analyzer create() throws IOException {
        // With an empty map, the language has to have been set through setOption, or the call
        // fails with a missing-language error.
        return create(Maps.newEnumMap(AnalyzerOption.class));
    }

    /**
     * Creates an analyzer using the given options.
     *
     * @param callOptions the options to use
     * @return the RNI analyzer for the given language with the given options
     * @throws RosetteUnsupportedLanguageException if the language is not supported
     * @throws java.io.IOException                      if one of the files associated with that
     *                                      language fails to load
     */
    public Analyzer create(Map<AnalyzerOption, String> callOptions) throws IOException {
        // Every public create checks the license; only the internal recursive calls skip it.
        return create(callOptions, true);
    }

    /**
     * The checkLicense flag is false only for the English companion analyzers built for Russian
     * and Tagalog, so those skip both the license check and checkSupported for English.
     */
    private Analyzer create(Map<AnalyzerOption, String> callOptions,
            boolean checkLicense) throws IOException {
        if (checkLicense) {
            licenseChecker.checkLicense();
        }

        // Works on a fresh canonical copy, so the caseSensitive override written below never
        // alters the caller's map.
        Map<AnalyzerOption, String> perAnalyzerOptions = canonicalizeOptions(callOptions);

        // Options that are valid only as factory defaults, such as directories, are rejected
        // before any work is done.
        for (AnalyzerOption option : perAnalyzerOptions.keySet()) {
            if (option.isDefaultOnly()) {
                throw new InvalidFactoryCreateOptionException(
                        String.format("%s is not valid for create.", option.name()));
            }
        }

        Analyzer result;
        // The call's language wins over one set with setOption; an explicit null in the call map
        // counts as missing.
        String iso639 = defaultedValue(AnalyzerOption.language, perAnalyzerOptions);
        if (null == iso639) {
            throw new RosetteIllegalArgumentException("The language option is missing.");
        } else {
            // ENGLISH_UPPERCASE becomes English with caseSensitive forced to false, overriding
            // whatever the call asked for; every other code is mapped to its canonical form before
            // the license check and the dispatch.
            LanguageCode language = LanguageCode.lookupByISO639(iso639);
            if (language == LanguageCode.ENGLISH_UPPERCASE) {
                language = LanguageCode.ENGLISH;
                perAnalyzerOptions.put(AnalyzerOption.caseSensitive, "false");
            } else {
                language = Configuration.getCanonicalLanguage(language);
            }

            if (checkLicense) {
                checkSupported(language);
            }

            // With lexical tokenization, Chinese and Japanese return a NullAnalyzer before any
            // model, cache or disambiguation option is resolved, though the result still passes
            // through the normalizer step.
            if ((language == LanguageCode.CHINESE || language == LanguageCode.JAPANESE) &&
                    usingLexicalTokenizer(perAnalyzerOptions)) {
                // With lexical tokenization, Chinese and Japanese get no analysis here.
                result = new NullAnalyzer(language);
            } else {
                boolean disambiguate;
                // For Japanese, unless disambiguate was set with setOption, the stored default of
                // true is ignored and only an explicit call value enables it. For example, with no
                // options the result is false, and with disambiguate=true in the call it is true.
                if (language == LanguageCode.JAPANESE && !disambiguateSpecified) {
                    disambiguate = perAnalyzerOptions.containsKey(AnalyzerOption.disambiguate)
                            && Boolean.parseBoolean(perAnalyzerOptions.get(AnalyzerOption.disambiguate));
                } else {
                    disambiguate = resolveBooleanOption(AnalyzerOption.disambiguate, perAnalyzerOptions);
                }
                boolean query = resolveBooleanOption(AnalyzerOption.query, perAnalyzerOptions);

                // Query mode always turns disambiguation off. Since this runs before the model
                // directory and the cache keys are resolved, query analyzers need no models and
                // share the non-disambiguating caches.
                if (query) {
                    disambiguate = false;
                }

                // The faster flag is true for every language except English, Greek and Spanish,
                // where it follows the matching alternative option; it decides both model lookup
                // and the builder chosen in the default branch.
                boolean fasterDisambiguation = usingFasterDisambiguator(language, perAnalyzerOptions);
                // May be null when the language needs no models; each builder below dereferences
                // it only in the cases where resolveModelDirectory guarantees a value.
                Path modelDirectory =
                        resolveModelDirectory(perAnalyzerOptions, language, disambiguate, fasterDisambiguation);

                boolean caseSensitive = resolveBooleanOption(AnalyzerOption.caseSensitive, perAnalyzerOptions);

                switch (language) {
                    // The Arabic, Persian and Urdu builders declare RosetteException, which is
                    // wrapped in IOException to fit this method's signature.
                    case ARABIC:
                        try {
                            result = createArabicAnalyzer(disambiguate, query, modelDirectory,
                                    createCache(perAnalyzerOptions, language, disambiguate, false));
                        } catch (RosetteException e) {
                            throw new IOException(e);
                        }
                        break;
                    case DARI:
                    // All three Persian codes share one builder, and their cache key always
                    // records no disambiguation, whatever the option says.
                    case PERSIAN:
                    case WESTERN_FARSI:
                        try {
                            result = createPersianAnalyzer(query,
                                    createCache(perAnalyzerOptions, language, false, false));
                        } catch (RosetteException e) {
                            throw new IOException(e);
                        }
                        break;
                    case URDU:
                        try {
                            result = createUrduAnalyzer(query,
                                    createCache(perAnalyzerOptions, language, false, false));
                        } catch (RosetteException e) {
                            throw new IOException(e);
                        }
                        break;
                    case HEBREW:
                        result = createHebrewAnalyzer(disambiguate, modelDirectory, perAnalyzerOptions);
                        break;
                    case KOREAN:
                    case SOUTH_KOREAN:
                    case NORTH_KOREAN:
                        // koreanDecompounding has no default, so it is false unless set; when
                        // true, resolveModelDirectory has already required a model directory.
                        boolean decompound =
                                resolveBooleanOption(AnalyzerOption.koreanDecompounding, perAnalyzerOptions);
                        result = createKoreanAnalyzer(disambiguate, modelDirectory,
                                createCache(perAnalyzerOptions, language, disambiguate, false),
                                decompound);
                        break;
                    case JAPANESE:
                        result = createJapaneseAnalyzer(disambiguate,
                                modelDirectory,
                                createCache(perAnalyzerOptions, language, disambiguate, false),
                                caseSensitive);
                        break;
                    case NORWEGIAN:
                    case NORWEGIAN_BOKMAL:
                    case NORWEGIAN_NYNORSK:
                        AnalysisCache<PartitionedAnalysisList<Analysis>>
                                cache = createCache(perAnalyzerOptions, language, disambiguate, false);
                        result = createNorwegianAnalyzer(language, perAnalyzerOptions, cache);
                        break;
                    case CATALAN:
                    case ESTONIAN:
                    case LATVIAN:
                    case SERBIAN:
                    case SLOVAK:
                        // These languages use the dictionary lemmatizer alone: no disambiguator
                        // and no case sensitivity.
                        result = createDictLemmatizerAnalyzer(
                                language, createCache(perAnalyzerOptions, language, disambiguate, false));
                        break;
                    case FINNISH:
                        // Finnish needs no dictionaries, models or cache.
                        result = new StemmerAnalyzer(language);
                        break;
                    case INDONESIAN:
                    case STANDARD_MALAY:
                        // Indonesian and Malay always get a model directory from
                        // resolveModelDirectory, even without disambiguation, because the neural
                        // POS analyzer needs it.
                        result = new MalayLemmatizer(new NeuralPosAnalyzer(language, modelDirectory));
                        break;
                    case TAGALOG:
                        // The English companion is built from the caller's raw options, not the
                        // canonical copy, with extended tags forced on and the language replaced
                        // by English. The recursive create skips the license check and applies its
                        // own normalizer step.
                        Map<AnalyzerOption, String> englishOptionsForTagalog = new EnumMap<>(callOptions);
                        englishOptionsForTagalog.put(
                                AnalyzerOption.deliverExtendedTags, Boolean.TRUE.toString());
                        englishOptionsForTagalog.put(
                                AnalyzerOption.language, LanguageCode.ENGLISH.ISO639_3());
                        Analyzer englishAnalyzer = create(englishOptionsForTagalog, false);
                        result = new TagalogAnalyzer(new UnionAnalyzer(List.of(
                                new NeuralPosAnalyzer(language, modelDirectory),
                                createDictLemmatizerAnalyzer(
                                        language, createCache(perAnalyzerOptions, language, disambiguate, false)))),
                                englishAnalyzer);
                        break;
                    default:
                        if (fasterDisambiguation) {
                            // Only German gets a second cache, keyed with sentenceInitial true;
                            // every other language passes null for that cache.
                            Analyzer bl1Analyzer = createBl1Analyzer(perAnalyzerOptions, language,
                                    disambiguate,
                                    createCache(perAnalyzerOptions, language, disambiguate, false),
                                    language == LanguageCode.GERMAN ?
                                            createCache(perAnalyzerOptions, language, disambiguate, true)
                                            : null, caseSensitive, modelDirectory);
                            // Russian is paired with an English analyzer, built from the caller's
                            // options with only the language changed, and the
                            // ScriptSensitiveAnalyzer chooses between the two by script.
                            if (language == LanguageCode.RUSSIAN) {
                                // Russian is paired with an English analyzer, chosen by script.
                                Map<AnalyzerOption, String> englishOptions = new EnumMap<AnalyzerOption, String>(callOptions);
                                englishOptions.put(AnalyzerOption.language, LanguageCode.ENGLISH.ISO639_3());
                                result = new ScriptSensitiveAnalyzer(bl1Analyzer, create(englishOptions, false));
                            } else {
                                result = bl1Analyzer;
                            }

                        } else {
                            // Reached only for English, Greek or Spanish with the faster option
                            // off; disambiguation then uses a perceptron model rather than the HMM
                            // factory.
                            result = createPerceptronDisambiguatedAnalyzer(language,
                                    perAnalyzerOptions, disambiguate,
                                    modelDirectory,
                                    createCache(perAnalyzerOptions, language, disambiguate, false),
                                    caseSensitive);
                        }
                        break;
                }
            }
        }

        // Every result, including a NullAnalyzer, goes through the normalization wrapper.
        return addManyToOneNormalizer(perAnalyzerOptions, result);
    }

    /**
     * Rewrites alias keys into a new EnumMap; if both an alias and its target appear, the one
     * iterated later overwrites the other.
     */
    private static Map<AnalyzerOption, String> canonicalizeOptions(
            Map<AnalyzerOption, String> perCallOptions) {
        EnumMap<AnalyzerOption, String> result = new EnumMap<>(AnalyzerOption.class);
        for (Map.Entry<AnalyzerOption, String> entry : perCallOptions.entrySet()) {
            result.put(getCanonicalOption(entry.getKey()), entry.getValue());
        }
        return result;
    }

    // True when options specify a lexical tokenization option should be used, otherwise false.
    private boolean usingLexicalTokenizer(Map<AnalyzerOption, String> callOptions) {
        // An explicit SPACELESS_LEXICAL always means lexical; DEFAULT falls back to the
        // alternativeTokenization flag, which the Japanese alias also sets. For example, the
        // default tokenizer with alternativeJapaneseTokenization=true returns true.
        switch (TokenizerType.lookupByName(defaultedValue(AnalyzerOption.tokenizerType, callOptions))) {
            case SPACELESS_LEXICAL:
                return true;
            case DEFAULT:
                return Boolean.parseBoolean(
                        defaultedValue(AnalyzerOption.alternativeTokenization, callOptions));
            default:
                return false;
        }
    }

    /**
     * The wrapper depends on userDictionaries, which is set by a user dictionary for any language.
     * It is read only at creation, so Hebrew analyzers created before the first user dictionary
     * keep no wrapper.
     */
    private Analyzer createHebrewAnalyzer(boolean disambiguate, Path modelDirectory,
            Map<AnalyzerOption, String> options) {
        Analyzer delegate = createHebrewDelegateAnalyzer(disambiguate, modelDirectory, options);
        if (userDictionaries) {
            CandidateGeneratorFactory candidateGeneratorFactory =
                    candidateGeneratorFactory(LanguageCode.HEBREW, options, false);
            CandidateGenerator candidateGenerator =
                    candidateGeneratorFactory.newCandidateGenerator();
            return new HebrewUDDAnalyzer(candidateGenerator, delegate);
        }
        return delegate;
    }

    private Analyzer createHebrewDelegateAnalyzer(boolean disambiguate, Path modelDirectory,
            Map<AnalyzerOption, String> options) {
        // A new Hebrew factory is made for each call but shares this factory's license checker;
        // its dictionaries are read from the heb folder under the dictionary directory, which must
        // already be set.
        HebrewAnalyzerFactory factory = new HebrewAnalyzerFactory(licenseChecker);
        Map<HebrewAnalyzerFactory.Options, String> hebrewOptions =
                new EnumMap<HebrewAnalyzerFactory.Options, String>(HebrewAnalyzerFactory.Options.class);
        setHebrewOptions(hebrewOptions, options);
        factory.setDictionaryDirectory(dictionaryDirectory.resolve("heb"));

        HebrewAnalyzer analyzer;
        try {
            analyzer = factory.create(hebrewOptions);
        } catch (RosetteException e) {
            throw new RosetteRuntimeException("Unable to create a Hebrew analyzer.", e);
        }
        // The disambiguator type is read only when disambiguating, so an invalid type name goes
        // unnoticed otherwise.
        if (disambiguate) {
            String typeString = defaultedValue(AnalyzerOption.disambiguatorType, options);
            DisambiguatorType type = DisambiguatorType.lookupByName(typeString);
            // The root directory is taken from the factory defaults only; a rootDirectory in the
            // call map is not seen here.
            Path rootDirectory = PathUtils.pathFromMapEntry(defaultOptions, AnalyzerOption.rootDirectory);
            switch (type) {
                // The DNN model is loaded from the heb folder of the model directory, which
                // resolveModelDirectory guarantees when disambiguating Hebrew.
                case DNN:
                    try {
                        analyzer.setDisambiguator(new HebrewDisambiguator(
                                modelDirectory.resolve(LanguageCode.HEBREW.ISO639_3())));
                    } catch (RosetteRuntimeException e) {
                        throw new RosetteRuntimeException("Could not load TensorFlow disambiguator for " +
                                "Hebrew. If this machine does not support TensorFlow, use a disambiguatorType value " +
                                "other than DNN", e);
                    }
                    break;
                case DICTIONARY:
                    analyzer.setDisambiguator(new DisambiguatorWrapper(LanguageCode.HEBREW,
                            new Reranker(LanguageCode.HEBREW, 0.0, 0.0, rootDirectory)));
                    break;
                // The Hebrew perceptron model is read from model directory/heb/heb-model.bin, and
                // the disambiguator is built with no string-to-tag table.
                case PERCEPTRON:
                    analyzer.setDisambiguator(new DisambiguatorWrapper(LanguageCode.HEBREW,
                            createHebrewPerceptronDisambiguator(modelDirectory.resolve(LanguageCode.HEBREW.ISO639_3())
                            .resolve("heb-model.bin"), null, rootDirectory)));
                    break;
                default:
                    // Reached only for a DisambiguatorType value that is not handled above.
                    throw new RosetteRuntimeException("Invalid DisambiguatorType " + typeString);
            }
        }
        return analyzer;
    }

    /**
     * Forwards only values that are present, so unset options leave the Hebrew factory's own
     * defaults in place.
     */
    private void setHebrewOptions(
            Map<HebrewAnalyzerFactory.Options, String> hebrewOptions,
            Map<AnalyzerOption, String> analyzerOptions) {
        String value = defaultedValue(AnalyzerOption.guessHebrewPrefixes, analyzerOptions);
        if (value != null) {
            hebrewOptions.put(HebrewAnalyzerFactory.Options.GUESS_PREFIXES, value);
        }
        value = defaultedValue(AnalyzerOption.includeHebrewRoots, analyzerOptions);
        if (value != null) {
            hebrewOptions.put(HebrewAnalyzerFactory.Options.ROOTS, value);
        }
    }

    /**
     * A key in the call map wins even when its value is null, because containsKey decides.
     * Otherwise the default is returned as a string, with Path values converted by toString. For
     * example, cacheSize missing from the call gives "100000".
     */
    private String defaultedValue(AnalyzerOption key,
            Map<AnalyzerOption, String> callOptions) {
        key = getCanonicalOption(key);
        if (callOptions.containsKey(key)) {
            return callOptions.get(key);
        }

        Object value = defaultOptions.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Returns the directory that holds models, or null when the language needs none in this setup.
     * For example, English with the faster option off and disambiguate true gets the call's or
     * default modelDirectory, while the same English in query mode gets null.
     */
    private Path resolveModelDirectory(Map<AnalyzerOption, String> perAnalyzerOptions,
            LanguageCode language, boolean disambiguate, boolean fasterDisambiguation) {
        switch (language) {
            case ENGLISH:
            case SPANISH:
                if (fasterDisambiguation) {
                    return null;
                }
                // fall through
            case ARABIC:
            case PERSIAN:
            case DARI:
            case WESTERN_FARSI:
            case HEBREW:
            case NORTH_KOREAN:
            case SOUTH_KOREAN:
            case KOREAN:
            case JAPANESE:
            case INDONESIAN:
            case STANDARD_MALAY:
            case TAGALOG:
            case DUTCH:
            case GREEK:
                // Indonesian, Malay and Tagalog need models even without disambiguation, as does
                // Korean with decompounding.
                if (disambiguate || language == LanguageCode.INDONESIAN || language == LanguageCode.STANDARD_MALAY
                        || language == LanguageCode.TAGALOG
                        || (Configuration.getCanonicalLanguage(language) == LanguageCode.KOREAN
                        && resolveBooleanOption(AnalyzerOption.koreanDecompounding, perAnalyzerOptions))) {
                    // A per-call modelDirectory string wins over the factory default; the default
                    // is used only when the call map lacks the key.
                    if (perAnalyzerOptions.containsKey(AnalyzerOption.modelDirectory)) {
                        return PathUtils.pathFromMapEntry(perAnalyzerOptions, AnalyzerOption.modelDirectory);
                    } else if (defaultOptions.containsKey(AnalyzerOption.modelDirectory)) {
                        return PathUtils.pathFromMapEntry(defaultOptions, AnalyzerOption.modelDirectory);
                    }
                    // A model is required but no model directory is known at either level.
                    throw new RosetteRuntimeException("The modelDirectory option is missing.");
                }
                return null;
            default:
                // Every language not listed needs no model path here; the statistical builder then
                // passes null to the HMM disambiguator factory.
                return null;
        }
    }

    /**
     * An absent option, or any text other than a case-insensitive "true", gives false.
     */
    private boolean resolveBooleanOption(AnalyzerOption option,
            Map<AnalyzerOption, String> perAnalyzerOptions) {
        return Boolean.parseBoolean(defaultedValue(option, perAnalyzerOptions));
    }

    /**
     * Get the cache to be used. This may return null (in which case no caching is used).
     *
     * @param perAnalyzerOptions the options
     * @param language           the language
     * @param <T>                the type of the cache
     * @return if caching is desired, the cache to use, null otherwise
     */
    private <T extends Analysis> AnalysisCache<PartitionedAnalysisList<T>> createCache(Map<AnalyzerOption, String>
            perAnalyzerOptions,
            LanguageCode language, boolean disambiguate, boolean sentenceInitial) {

        // The size is parsed before the zero check, so a value that is not a number throws even
        // when caching is off; a size of zero disables caching and skips the attachment of dynamic
        // dictionaries.
        final int cacheSize = Integer.parseInt(defaultedValue(AnalyzerOption.cacheSize, perAnalyzerOptions));
        final boolean morphoTags = resolveBooleanOption(AnalyzerOption.deliverExtendedTags, perAnalyzerOptions) ||
                resolveBooleanOption(AnalyzerOption.compoundComponentSurfaceForms, perAnalyzerOptions);
        if (cacheSize == 0) {
            return null;
        }

        /*
         * Case sensitivity is not part of the key; morphoTags is, because it affects which cache is used.
         */
        AnalysisCacheKey key = new AnalysisCacheKey(language, disambiguate, sentenceInitial, morphoTags);
        // A new cache is built on every call, but putIfAbsent keeps the first one per key, so
        // analyzers with the same key share entries and a later cacheSize is ignored. For example,
        // a first call with 100000 and a second with 500 both receive the 100000 cache.
        AnalysisCache<PartitionedAnalysisList<T>> analysisCache =
                new AnalysisCache<PartitionedAnalysisList<T>>(cacheSize);
        analysisCaches.putIfAbsent(key, analysisCache);
        AnalysisCache<PartitionedAnalysisList<T>> result = analysisCaches.get(key);

        // Each dynamic dictionary registered under this language, for both analysis and
        // normalization, is handed the shared cache through addAnalysisCache.
        for (DynamicTake5Dictionary dictionary : dynamicDictionaries.get(language)) {
            dictionary.addAnalysisCache(result);
        }
        for (DynamicTake5Dictionary dictionary : dynamicM1NormDictionaries.get(language)) {
            dictionary.addAnalysisCache(result);
        }

        return result;
    }

    /**
     * Builds the statistical analyzer. The generator factory comes from the cache keyed by the
     * call's options, and the HMM disambiguator and caches are attached as the flags allow.
     */
    private Analyzer createBl1Analyzer(Map<AnalyzerOption, String> perAnalyzerOptions,
            LanguageCode language,
            boolean disambiguate,
            AnalysisCache<PartitionedAnalysisList<Analysis>> analysisCache,
            AnalysisCache<PartitionedAnalysisList<Analysis>> sentenceInitialAnalysisCache,
            boolean caseSensitive, Path modelDirectory) {
        CandidateGeneratorFactory candidateGeneratorFactory =
                candidateGeneratorFactory(language, perAnalyzerOptions, false);
        ImmutableStringToTag stringToTag = candidateGeneratorFactory.getStringToTag();

        Disambiguator disambiguator = null;
        // The HMM disambiguator is created only when disambiguating a language that is neither
        // dictionary-only nor in the no-disambiguation set. Its model path is the language folder
        // under the model directory, or null when there is no directory.
        if (disambiguate && !Configuration.DICTIONARY_ONLY_LANGUAGES.contains(language) &&
                !Configuration.NO_DISAMBIGUATION_LANGUAGES.contains(language)) {
                disambiguator = hmmDisambiguatorFactory.newDisambiguator(language, stringToTag,
                    modelDirectory == null ? null : modelDirectory.resolve(language.ISO639_3()));
        }
        // Dictionary-only languages outside the case-sensitive set run case-insensitively whatever
        // the option says; this override applies only to the analyzer built here.
        if (Configuration.DICTIONARY_ONLY_LANGUAGES.contains(language) &&
                !Configuration.CASE_SENSITIVE_DICTIONARY_ONLY_LANGUAGES.contains(language)) {
            caseSensitive = false;
        }

        CandidateGenerator candidateGenerator
                = candidateGeneratorFactory.newCandidateGenerator();
        // The root may come from the call or from the defaults; a default Path arrives through
        // toString.
        String rootDirectory = defaultedValue(AnalyzerOption.rootDirectory, perAnalyzerOptions);
        // Spanish needs the root directory, which is passed only to Spanish analyzers; other
        // languages get null.
        if (language == LanguageCode.SPANISH && rootDirectory == null) {
            throw new RosetteRuntimeException(
                "Root directory must be set for alternativeSpanishDisambiguation"
            );
        }

        return new CandidateGeneratorAnalyzer(candidateGenerator, analysisCache,
                sentenceInitialAnalysisCache,
                disambiguator, language, caseSensitive,
                language == LanguageCode.SPANISH ? Paths.get(rootDirectory) : null);
    }

    /**
     * Passing null options keys the generator on factory defaults alone. The analyzer has no
     * sentence-initial cache and no disambiguator, and it is case-insensitive.
     */
    private Analyzer createDictLemmatizerAnalyzer(
            LanguageCode language,
            AnalysisCache<PartitionedAnalysisList<Analysis>> analysisCache) {
        final CandidateGeneratorFactory candidateGeneratorFactory =
                candidateGeneratorFactory(language, null, true);
        return new CandidateGeneratorAnalyzer(
                candidateGeneratorFactory.newCandidateGenerator(),
                analysisCache,
                null,
                null,
                language,
                false);
    }

    /**
     * Norwegian joins the dictionary-lemmatizer generator with the dictionary-only generator. Only
     * the dictionary-only side gets the cache, and the union result is wrapped in
     * CompoundPromoter.
     */
    private Analyzer createNorwegianAnalyzer(LanguageCode language, Map<AnalyzerOption, String> perAnalyzerOptions,
            AnalysisCache<PartitionedAnalysisList<Analysis>> analysisCache) {
        CandidateGeneratorFactory dictLemmatizerCandidateGeneratorFactory =
                candidateGeneratorFactory(language, null, true);
        CandidateGenerator dictLemmatizerCandidateGenerator =
                dictLemmatizerCandidateGeneratorFactory.newCandidateGenerator();
        CandidateGeneratorFactory dictionaryOnlyCandidateGeneratorFactory =
                candidateGeneratorFactory(language, perAnalyzerOptions, false);
        CandidateGenerator dictionaryOnlyCandidateGenerator =
                dictionaryOnlyCandidateGeneratorFactory.newCandidateGenerator();
        Analyzer dictionaryOnlyAnalyzer = new CandidateGeneratorAnalyzer(dictionaryOnlyCandidateGenerator, analysisCache,
                null, null, language, false);
        Analyzer dictLemmatizerAnalyzer = new CandidateGeneratorAnalyzer(dictLemmatizerCandidateGenerator, null,
                null, null, language, false);
        return new CompoundPromoter(new UnionAnalyzer(Arrays.asList(dictLemmatizerAnalyzer, dictionaryOnlyAnalyzer)));
    }

    /**
     * The generator is looked up under KOREAN with null options, so any Korean variant shares one
     * generator keyed on factory defaults. Disambiguation and decompounding read from the kor
     * folder of the model directory, which resolveModelDirectory supplies whenever either is on.
     */
    private Analyzer createKoreanAnalyzer(boolean disambiguate,
                                          Path modelDirectory,
                                          AnalysisCache<PartitionedAnalysisList<Analysis>> analysisCache,
                                          boolean decompound) {
        CandidateGeneratorFactory candidateGeneratorFactory =
                candidateGeneratorFactory(LanguageCode.KOREAN, null, false);
        CandidateGenerator generator = candidateGeneratorFactory.newCandidateGenerator();
        ImmutableStringToTag stringToTag = candidateGeneratorFactory.getStringToTag();

        Disambiguator disambiguator = null;
        if (disambiguate) {
            disambiguator
                    = createKoreanPerceptronDisambiguator(
                            modelDirectory.resolve(LanguageCode.KOREAN.ISO639_3()).resolve("kor-model.bin"),
                            stringToTag);
        }
        KoreanDecompounder decompounder = null;
        if (decompound) {
            decompounder = new KoreanDecompounder(licenseChecker,
                    modelDirectory.resolve(LanguageCode.KOREAN.ISO639_3()));
        }
        return new KoreanAnalyzer(generator, analysisCache, disambiguator, decompounder, stringToTag);
    }

    /**
     * The generator is keyed on factory defaults only, while caseSensitive from the call is passed
     * to the analyzer itself; the model is read from jpn/jpn-model.bin under the model directory.
     */
    private Analyzer createJapaneseAnalyzer(boolean disambiguate,
                                            Path modelDirectory,
                                            AnalysisCache<PartitionedAnalysisList<Analysis>>
                                                analysisCache,
                                            boolean caseSensitive) {

        LanguageCode codeJPN = LanguageCode.JAPANESE;
        CandidateGeneratorFactory factory = candidateGeneratorFactory(codeJPN, null, false);
        CandidateGenerator generator = factory.newCandidateGenerator();

        Disambiguator disambiguator = null;
        if (disambiguate) {
            disambiguator =
                    createJapanesePerceptronDisambiguator(
                            modelDirectory
                                    .resolve(LanguageCode.JAPANESE.ISO639_3())
                                    .resolve("jpn-model.bin"),
                            factory.getStringToTag());
        }
        return new CandidateGeneratorAnalyzer(
                generator, analysisCache, null, disambiguator, codeJPN, caseSensitive);
    }

    /**
     * The perceptron model path follows a fixed pattern: for English it is model
     * directory/eng/eng-model.bin. The root directory again comes from the factory defaults only.
     */
    private Analyzer createPerceptronDisambiguatedAnalyzer(LanguageCode language,
                                                           Map<AnalyzerOption, String> perAnalyzerOptions,
                                                           boolean disambiguate,
                                                           Path modelDirectory,
                                                           AnalysisCache<PartitionedAnalysisList<Analysis>>
                                                               analysisCache,
                                                           boolean caseSensitive) {
        CandidateGeneratorFactory factory =
                candidateGeneratorFactory(language, perAnalyzerOptions, false);
        CandidateGenerator generator = factory.newCandidateGenerator();

        Disambiguator disambiguator = null;
        if (disambiguate) {
            disambiguator =
                    createPerceptronDisambiguator(language,
                            modelDirectory
                                    .resolve(language.ISO639_3())
                                    .resolve(language.ISO639_3() + "-model.bin"),
                            factory.getStringToTag());
        }
        Path rootDirectory = PathUtils.pathFromMapEntry(defaultOptions, AnalyzerOption.rootDirectory);

        return new CandidateGeneratorAnalyzer(
                generator, analysisCache, null, disambiguator, language,
                caseSensitive, rootDirectory);
    }

    /**
     * Resolves every flag with call values over defaults and looks up the cached factory, loading
     * it on a first miss. The lookup script always asks for morphological tags, so caseSensitive
     * false gives "lookup-mor-ci.txt". A checked load failure is rethrown with its cause, an
     * unchecked runtime cause is rethrown as it is, and anything else propagates as the
     * UncheckedExecutionException.
     */
    private CandidateGeneratorFactory candidateGeneratorFactory(LanguageCode language,
            Map<AnalyzerOption, String> options, boolean useDictionaryLemmatizer) {
        if (options == null) {
            options = Collections.emptyMap();
        }
        boolean caseSensitive = resolveBooleanOption(AnalyzerOption.caseSensitive, options);
        boolean deliverExtendedTags =
                resolveBooleanOption(AnalyzerOption.deliverExtendedTags, options);
        boolean compoundComponentSurfaceForms =
                resolveBooleanOption(AnalyzerOption.compoundComponentSurfaceForms, options);
        boolean decomposeCompounds = resolveBooleanOption(AnalyzerOption.decomposeCompounds, options);
        boolean fasterDisambiguation = usingFasterDisambiguator(language, options);
        try {
            return candidateGenerators.get(new CandidateGeneratorCacheKey(
                    language, getLookupScriptName(language, true, caseSensitive),
                    caseSensitive, deliverExtendedTags, compoundComponentSurfaceForms, decomposeCompounds,
                    fasterDisambiguation, useDictionaryLemmatizer));
        } catch (ExecutionException e) {
            throw new RosetteRuntimeException("Failed to create candidate generator for " + language,
                    e.getCause());
        } catch (UncheckedExecutionException uee) {
            Throwables.throwIfInstanceOf(uee.getCause(), RuntimeException.class);
            throw uee;
        }
    }

    /**
     * The three languages with alternative options use them; every other language counts as
     * faster, which sends it to the statistical builder in create.
     */
    private boolean usingFasterDisambiguator(LanguageCode language,
            Map<AnalyzerOption, String> options) {
        switch (language) {
            case ENGLISH:
                return resolveBooleanOption(AnalyzerOption.alternativeEnglishDisambiguation, options);
            case GREEK:
                return resolveBooleanOption(AnalyzerOption.alternativeGreekDisambiguation, options);
            case SPANISH:
                return resolveBooleanOption(AnalyzerOption.alternativeSpanishDisambiguation, options);
            default:
                return true;
        }
    }

    /**
     * Every setter must run before initialize, which loads the model from the path set just above.
     */
    private static Disambiguator createKoreanPerceptronDisambiguator(Path modelPathname, ImmutableStringToTag
            stringToTag) {
        PerceptronDisambiguator perceptronDisambiguator = new PerceptronDisambiguator(stringToTag);
        perceptronDisambiguator.setLanguageCode(LanguageCode.KOREAN);
        perceptronDisambiguator.setNullAnalysis(InternalKoreanAnalysis.newNullAnalysis());
        perceptronDisambiguator.setFeature(new RuntimeKoreanFeature());
        perceptronDisambiguator.setModelPath(modelPathname);
        perceptronDisambiguator.initialize();
        return perceptronDisambiguator;
    }

    /**
     * Hebrew differs from the other perceptron builders in also receiving the root directory
     * before initialize.
     */
    private static Disambiguator createHebrewPerceptronDisambiguator(Path modelPathname,
                                                                     ImmutableStringToTag stringToTag,
                                                                     Path rootDirectory) {
        PerceptronDisambiguator perceptronDisambiguator = new PerceptronDisambiguator(stringToTag);
        perceptronDisambiguator.setLanguageCode(LanguageCode.HEBREW);
        perceptronDisambiguator.setRootDirectory(rootDirectory);
        perceptronDisambiguator.setNullAnalysis(NullAnalysis.newNullAnalysis());
        perceptronDisambiguator.setFeature(new HebrewFeature());
        perceptronDisambiguator.setModelPath(modelPathname);
        perceptronDisambiguator.initialize();
        return perceptronDisambiguator;
    }

    /**
     * Uses the Japanese package's own null analysis rather than the shared NullAnalysis used by
     * the other languages.
     */
    private static Disambiguator createJapanesePerceptronDisambiguator(Path
            modelPathname, ImmutableStringToTag stringToTag) {
        PerceptronDisambiguator perceptronDisambiguator = new PerceptronDisambiguator(stringToTag);
        perceptronDisambiguator.setLanguageCode(LanguageCode.JAPANESE);
        perceptronDisambiguator.setNullAnalysis(com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.jpn.NullAnalysis.newNullAnalysis());
        perceptronDisambiguator.setFeature(new JapaneseFeature());
        perceptronDisambiguator.setModelPath(modelPathname);
        perceptronDisambiguator.initialize();
        return perceptronDisambiguator;
    }

    /**
     * Only English, Greek and Spanish get a feature set; any other language is initialized without
     * one.
     */
    private static Disambiguator createPerceptronDisambiguator(LanguageCode languageCode, Path modelPathname,
            ImmutableStringToTag stringToTag) {
        PerceptronDisambiguator perceptronDisambiguator = new PerceptronDisambiguator(stringToTag);
        perceptronDisambiguator.setLanguageCode(languageCode);
        perceptronDisambiguator.setNullAnalysis(NullAnalysis.newNullAnalysis());
        perceptronDisambiguator.setModelPath(modelPathname);

        switch (languageCode) {
            case ENGLISH:
                perceptronDisambiguator.setFeature(new EnglishFeature());
                break;
            case GREEK:
                perceptronDisambiguator.setFeature(new GreekFeature());
                break;
            case SPANISH:
                perceptronDisambiguator.setFeature(new SpanishFeature());
                break;
            default:
                break;
        }

        perceptronDisambiguator.initialize();
        return perceptronDisambiguator;
    }

    /**
     * Analyzers are read from the ara folder under the dictionary directory. Since query mode
     * forces disambiguation off in create, the query flag always reaches the non-disambiguating
     * branch, and the disambiguating branch reads models from the ara folder under the model
     * directory.
     */
    private Analyzer createArabicAnalyzer(boolean disambiguate, boolean query, Path modelDirectory,
            AnalysisCache<PartitionedAnalysisList<ArabicAnalysis>> analysisCache)
                    throws IOException, RosetteException {
        Path dir = dictionaryDirectory.resolve(LanguageCode.ARABIC.ISO639_3());
        ArabicAnalyzerInner result;
        try {
            if (disambiguate) {
                result = new ArabicAnalyzer(dir, true, true,
                        modelDirectory.resolve(LanguageCode.ARABIC.ISO639_3()));
            } else {
                result = new ArabicAnalyzerInner(dir, query);
            }
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }

        // The cache may be null when cacheSize is zero.
        result.setAnalysisCache(analysisCache);
        return result;
    }

    /**
     * All Persian variants read dictionaries filed under PERSIAN. The dictionary-lemmatizer side
     * has no cache, and both analyzers are joined in one UnionAnalyzer.
     */
    private Analyzer createPersianAnalyzer(boolean query,
            AnalysisCache<PartitionedAnalysisList<PersianAnalysis>> analysisCache)
                    throws IOException, RosetteException {
        CandidateGeneratorFactory dictLemmatizerCandidateGeneratorFactory =
                candidateGeneratorFactory(LanguageCode.PERSIAN, null, true);
        CandidateGenerator dictLemmatizerCandidateGenerator =
                dictLemmatizerCandidateGeneratorFactory.newCandidateGenerator();
        Analyzer dictLemmatizerAnalyzer = new CandidateGeneratorAnalyzer(dictLemmatizerCandidateGenerator, null,
                null, null, LanguageCode.PERSIAN, false);

        Path dir = dictionaryDirectory.resolve(LanguageCode.PERSIAN.ISO639_3());
        PersianAnalyzerInner persianAnalyzerInner;
        try {
            persianAnalyzerInner = new PersianAnalyzerInner(dir, query);
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }

        persianAnalyzerInner.setAnalysisCache(analysisCache);
        return new UnionAnalyzer(Arrays.asList(new Analyzer[]{persianAnalyzerInner, dictLemmatizerAnalyzer}));
    }

    /**
     * Urdu uses a single analyzer from the urd folder of the dictionary directory, with the cache
     * set after construction.
     */
    private Analyzer createUrduAnalyzer(boolean query,
            AnalysisCache<PartitionedAnalysisList<UrduAnalysis>> analysisCache)
                    throws IOException, RosetteException {
        Path dir = dictionaryDirectory.resolve(LanguageCode.URDU.ISO639_3());
        UrduAnalyzerInner result;
        try {
            result = new UrduAnalyzerInner(dir, query);
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }

        result.setAnalysisCache(analysisCache);
        return result;
    }

    /**
     * Resolves normalizationDictionaryPaths from the call or defaults, substitutes the root, and
     * splits on ';' or the platform path separator, dropping empty pieces. For example,
     * "${rootDirectory}/a.bin;;b.bin" with root R gives the paths R/a.bin and b.bin.
     */
    private Analyzer addManyToOneNormalizer(Map<AnalyzerOption, String> callOptions,
            Analyzer analyzer) {
        Analyzer finalAnalyzer = analyzer;

        boolean m1norm = false;
        String joinedFileNames = defaultedValue(AnalyzerOption.normalizationDictionaryPaths, callOptions);
        if (joinedFileNames != null) {
            // replace ${rootDirectory} with the root
            String rootDirectory = defaultedValue(AnalyzerOption.rootDirectory, callOptions);
            if (rootDirectory != null) {
                joinedFileNames = joinedFileNames.replace("${rootDirectory}", rootDirectory);
            }

            // split the string with ; or the platform path separator.
            String[] fileNames = joinedFileNames.split("[;" + System.getProperty("path.separator") + "]");
            List<Path> paths = new ArrayList<>(fileNames.length);
            // add to ManyToOneNormalizer
            for (String fileName : fileNames) {
                if (!fileName.isEmpty()) {
                    paths.add(PathUtils.pathFromFileString(fileName));
                }
            }

            finalAnalyzer = new ManyToOneNormalizer(paths, analyzer);
            m1norm = true;
        }

        // With no path option, any dynamic normalization dictionary, for any language, still
        // causes a wrapper with no file dictionaries.
        if (!m1norm) {
            if (!dynamicM1NormDictionaries.isEmpty()) {
                finalAnalyzer = new ManyToOneNormalizer(analyzer);
            }
        }

        // The cast holds because a non-empty list here means the multimap is non-empty, so one of
        // the two branches above has already made a ManyToOneNormalizer.
        for (DynamicTake5Dictionary dictionary : dynamicM1NormDictionaries.get(analyzer.language())) {
            ((ManyToOneNormalizer)finalAnalyzer).addDictionary(dictionary);
        }

        return finalAnalyzer;
    }

    /**
     * Default is most morphologically informative.
     *
     * @param morphoTags whether we want morpho tags or lemmas
     * @return the name of the lookup script
     */
    private static String getLookupScriptName(LanguageCode language, boolean morphoTags, boolean caseSensitive) {
        // Korean uses one fixed script name; other languages get names such as "lookup-lem.txt",
        // or "lookup-mor-ci.txt" for case-insensitive morphological lookup.
        if (Configuration.getCanonicalLanguage(language) == LanguageCode.KOREAN) {
            return "lookup.txt";
        }
        return String.format("lookup-%s%s.txt", morphoTags ? "mor" : "lem", caseSensitive ? "" : "-ci");
    }

    /**
     * Add module-specific dictionary to the relevant candidate generator datasources.
     *
     * @param language The language.
     * @param path Path to Take5 dictionary file
     * @throws IOException If there is a problem accessing the lookup resources.
     */
    public void addUserDefinedDictionary(LanguageCode language, String path)
            throws IOException {
        // Null options key the target generator factory on the factory defaults alone.
        addUserDefinedDictionary(language, path, null);
    }

    /**
     * Add module-specific dictionary to the relevant candidate generator datasources.
     *
     * @param language The language.
     * @param path Path to Take5 dictionary file
     * @param options The per-language options.
     * @throws IOException If there is a problem accessing the lookup resources.
     */
    public void addUserDefinedDictionary(LanguageCode language, String path,
                                         EnumMap<AnalyzerOption, String> options)
            throws IOException {
        // replace ${rootDirectory} with the root
        Path rootDirectory = PathUtils.pathFromMapEntry(defaultOptions, AnalyzerOption.rootDirectory);
        // The root comes only from the factory defaults, and the endian placeholder is filled in
        // after it, so a root containing ${endian} is also expanded.
        if (rootDirectory != null) {
            path = path.replace("${rootDirectory}", rootDirectory.toString());
        }
        path = path.replace("${endian}", Endian.getEndianString());

        language = Configuration.getCanonicalLanguage(language);
        addUserDefinedDictionary(language, PathUtils.pathFromFileString(path), options);
    }

    public void addUserDefinedDictionary(LanguageCode language, Path path,
                                         EnumMap<AnalyzerOption, String> options)
            throws IOException {
        // Adds the dictionary under the "main" script to the cached generator factory, loading
        // that factory if needed; this also locks the directory options. It sets userDictionaries,
        // which makes Hebrew analyzers created afterwards use the user-dictionary wrapper.
        language = Configuration.getCanonicalLanguage(language);

        try {
            candidateGeneratorFactory(Configuration.getCanonicalLanguage(language),
                                      options, false).addDictionary(path, "main");
            userDictionaries = true;
        } catch (RosetteException e) {
            throw new IOException("Error adding user dictionary " + path, e);
        }
    }

    public DynamicUserDictionary addDynamicUserDictionary(LanguageCode language,
                                                          Map<AnalyzerOption, String> options)
            throws IOException {
        // The dictionary is added to the canonical language's generator factory but recorded under
        // the language as passed, and createCache later looks it up by the canonical language for
        // new caches.
        DynamicTake5Dictionary dictionary = new DynamicTake5Dictionary(
                new AnalysisUserDictionaryLineBuilder(language, '\ue000'));
        try {
            candidateGeneratorFactory(Configuration.getCanonicalLanguage(language), options, false).addDictionary(
                    dictionary
            );
        } catch (RosetteException e) {
            throw new IOException("Error adding new dynamic user dictionary", e);
        }
        dynamicDictionaries.put(language, dictionary);
        userDictionaries = true;
        return dictionary;
    }

    public DynamicUserDictionary addDynamicNormalizationDictionary(LanguageCode language) {

        // Not attached to any generator; createCache hands it new caches for this language, and
        // addManyToOneNormalizer adds it to analyzers of this language created afterwards.
        DynamicTake5Dictionary dictionary = new DynamicTake5Dictionary(
                new M1NormUserDictionaryLineBuilder(new TreeMap<>()));
        dynamicM1NormDictionaries.put(language, dictionary);

        return dictionary;
    }

    /**
     * @return the current option settings; <code>getOptions</code>
     * can be useful to serialize the options (e.g. in some
     * sort of configuration file).
     * <p/>
     * This may not return all possible options, only those
     * that have been set.
     */
    public Map<AnalyzerOption, String> getOptions() {
        // Builds a new map, so callers cannot change the factory through it; Path entries become
        // strings, and every other entry is cast to String.
        Map<AnalyzerOption, String> strungOptions = new HashMap<AnalyzerOption, String>();
        for (Map.Entry<AnalyzerOption, Object> me : defaultOptions.entrySet()) {
            if (me.getValue() instanceof Path) {
                strungOptions.put(me.getKey(), PathUtils.stringFromPath((Path) me.getValue()));
            } else {
                strungOptions.put(me.getKey(), (String) me.getValue());
            }
        }
        return strungOptions;
    }

    /**
     * @return the current Path option setting; <code>getPathOptions</code>
     * can be useful to serialize the options (e.g. in some
     * sort of configuration file). The returned map has at most four entries:
     * rootDirectory, licensePath, modelDirectory and dictionaryDirectory.
     */
    public Map<AnalyzerOption, Path> getPathOptions() {
        // Each entry appears only if set, directly or derived from the root directory; the values
        // are read back as Path objects from the defaults map.
        Map<AnalyzerOption, Path> results = new HashMap<AnalyzerOption, Path>();
        if (defaultOptions.containsKey(AnalyzerOption.rootDirectory)) {
            results.put(AnalyzerOption.rootDirectory, PathUtils.pathFromMapEntry(defaultOptions, AnalyzerOption.rootDirectory));
        }
        if (defaultOptions.containsKey(AnalyzerOption.licensePath)) {
            results.put(AnalyzerOption.licensePath, PathUtils.pathFromMapEntry(defaultOptions, AnalyzerOption.licensePath));
        }
        if (defaultOptions.containsKey(AnalyzerOption.modelDirectory)) {
            results.put(AnalyzerOption.modelDirectory, PathUtils.pathFromMapEntry(defaultOptions, AnalyzerOption.modelDirectory));
        }
        if (defaultOptions.containsKey(AnalyzerOption.dictionaryDirectory)) {
            results.put(AnalyzerOption.dictionaryDirectory, PathUtils.pathFromMapEntry(defaultOptions, AnalyzerOption.dictionaryDirectory));
        }
        return results;
    }

}
