package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.BaseLinguisticsFactory;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.BaseLinguisticsOption;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DynamicUserDictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InvalidFactoryCreateOptionException;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.TokenizerType;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.DynamicSegmentationDictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.DynamicTake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.LicenseChecker;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PathUtils;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla.ClaBuilder;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla.JlaBuilder;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla.UserDictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla.XlaBuilder;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla.XlaOption;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.GuaranteedOverrideType;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.LanguageNeutralTokenizer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.OverrideScanner;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.OverrideType;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.OverridingTokenizer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.RBBITokenizer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.SegmentationTokenizerFactory;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd.XlaReadingUserDictionaryLineBuilder;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd.XlaSegmentationUserDictionaryLineBuilder;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteIllegalArgumentException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.dorrolia.rosette.seg.neural_tokenizer.KoreanSpacelessTokenizer;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonNode;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.dorrolia.shaded.com.google.common.collect.ArrayListMultimap;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.shaded.com.google.common.collect.Multimap;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * <p>A <code>TokenizerFactory</code> allows you to specify a number
 * options that are used in the creation of tokenizers.  The settable
 * options used by the <code>TokenizerFactory</code> are enumerated by
 * the {@link TokenizerOption} type.
 *
 * <p>These are shared across all tokenizers created by the factory.
 *
 * <p>You can choose between tokenizing to ICU word boundaries or FST
 * break types by setting the tokenizer type to
 * <code>TokenizerType.ICU</code> or <code>TokenizerType.FST</code>.
 *
 * <p>For Chinese and Japanese, there are two different types of
 * Tokenizers available- statistical and lexical.  The default
 * tokenizer is statistical; the lexical one is used when alternative
 * tokenization is requested.
 * @deprecated
 */
@Deprecated
public final class TokenizerFactory {
    private static final boolean NO_EMOTICONS = Boolean.getBoolean("com.dorrolia.shaded.com.dorrolia.rosette.breaks.no_emoticons");
    private static final EnumSet<LanguageCode> SUPPORTED_LANGUAGES_LIST = EnumSet.noneOf(LanguageCode.class);
    private static final EnumMap<TokenizerOption, XlaOption> XLA_OPTION_MAP;
    private final Map<CustomFstTokenizerKey, URI> customFstTokenizers;
    private final LicenseChecker licenseChecker;
    private final Map<TokenizerOption, Object> options;
    private final ICUTokenizerFactory breaksFactory;
    private final SegmentationTokenizerFactory segFactory;

    private static class CustomFstTokenizerKey {
        final LanguageCode language;
        final boolean caseSensitive;

        CustomFstTokenizerKey(LanguageCode language, boolean caseSensitive) {
            this.language = language;
            this.caseSensitive = caseSensitive;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CustomFstTokenizerKey that = (CustomFstTokenizerKey)o;
            return caseSensitive == that.caseSensitive &&
                language == that.language;
        }

        @Override
        public int hashCode() {
            return Objects.hash(language, caseSensitive);
        }
    }

    private final Multimap<LanguageCode, UserDictionary> userSegmentationDictionaries = ArrayListMultimap.create();  // line and general file dictionaries
    private final Multimap<LanguageCode, UserDictionary> xlaUserDictionaries = ArrayListMultimap.create();  // key is canonical language
    private final Multimap<LanguageCode, UserDictionary> readingDictionaries = ArrayListMultimap.create();
    private BaseLinguisticsFactory baseLinguisticsFactory;

    static {
        SUPPORTED_LANGUAGES_LIST.addAll(ICUTokenizerFactory.getSupportedLanguages());
        SUPPORTED_LANGUAGES_LIST.addAll(SegmentationTokenizerFactory.getSupportedLanguages());

        XLA_OPTION_MAP = Maps.newEnumMap(TokenizerOption.class);
        XLA_OPTION_MAP.put(TokenizerOption.breakAtAlphaNumIntraWordPunct, XlaOption.BreakAtAlphaNumIntraWordPunct);
        XLA_OPTION_MAP.put(TokenizerOption.consistentLatinSegmentation, XlaOption.ConsistentLatinSegmentation);
        XLA_OPTION_MAP.put(TokenizerOption.decomposeCompounds, XlaOption.DecomposeCompounds);
        XLA_OPTION_MAP.put(TokenizerOption.deepCompoundDecomposition, XlaOption.DeepCompoundDecomposition);
        XLA_OPTION_MAP.put(TokenizerOption.favorUserDictionary, XlaOption.FavorUserDictionary);
        XLA_OPTION_MAP.put(TokenizerOption.generateAll, XlaOption.GenerateAll);
        XLA_OPTION_MAP.put(TokenizerOption.ignoreSeparators, XlaOption.IgnoreSeparators);
        XLA_OPTION_MAP.put(TokenizerOption.ignoreStopwords, XlaOption.IgnoreStopwords);
        XLA_OPTION_MAP.put(TokenizerOption.joinKatakanaNextToMiddleDot, XlaOption.JoinKatakanaNextToMiddleDot);
        XLA_OPTION_MAP.put(TokenizerOption.minLengthForScriptChange, XlaOption.MinLengthForScriptChange);
        XLA_OPTION_MAP.put(TokenizerOption.pos, XlaOption.Pos);
        XLA_OPTION_MAP.put(TokenizerOption.readingByCharacter, XlaOption.ReadingByCharacter);
        XLA_OPTION_MAP.put(TokenizerOption.readings, XlaOption.Readings);
        XLA_OPTION_MAP.put(TokenizerOption.readingsSeparateSyllables, XlaOption.ReadingsSeparateSyllables);
        XLA_OPTION_MAP.put(TokenizerOption.readingType, XlaOption.ReadingType);
        XLA_OPTION_MAP.put(TokenizerOption.segmentNonJapanese, XlaOption.SegmentNonJapanese);
        XLA_OPTION_MAP.put(TokenizerOption.separateNumbersFromCounters, XlaOption.SeparateNumbersFromCounters);
        XLA_OPTION_MAP.put(TokenizerOption.separatePlaceNameFromSuffix, XlaOption.SeparatePlaceNameFromSuffix);
        XLA_OPTION_MAP.put(TokenizerOption.useVForUDiaeresis, XlaOption.UseVForUDiaeresis);
        XLA_OPTION_MAP.put(TokenizerOption.whiteSpaceIsNumberSep, XlaOption.WhiteSpaceIsNumberSep);
        XLA_OPTION_MAP.put(TokenizerOption.whitespaceTokenization, XlaOption.WhitespaceTokenization);
    }

    /**
     * Create a new TokenizerFactory.
     */
    public TokenizerFactory() {
        this.licenseChecker = new LicenseChecker();
        this.breaksFactory = new ICUTokenizerFactory(licenseChecker);
        this.segFactory = new SegmentationTokenizerFactory(licenseChecker);
        this.options = Maps.newEnumMap(TokenizerOption.class);
        this.customFstTokenizers = new HashMap<>();
        setDefaultOptions();
    }

    /**
     * Returns the base linguistics factory. However the base linguistics factory is created lazily: it is only created the
     * first time this method is called. The same factory instance is guaranteed to be returned after the first call
     * to this method.
     * @return The base linguistics factory.
     */
    private synchronized BaseLinguisticsFactory getBaseLinguisticsFactory() {
        if (this.baseLinguisticsFactory == null) {
            this.baseLinguisticsFactory = new BaseLinguisticsFactory();
            this.baseLinguisticsFactory.setOption(BaseLinguisticsOption.analyze, "false");
            this.baseLinguisticsFactory.setOption(BaseLinguisticsOption.language, LanguageCode.UNKNOWN.ISO639_3());

            final String licenseString = (String) options.get(TokenizerOption.licenseString);
            final Path licensePath = PathUtils.pathFromMapEntry(options, TokenizerOption.licensePath);
            if (licenseString != null) {
                this.baseLinguisticsFactory.setOption(BaseLinguisticsOption.licenseString, licenseString);
            }
            if (licensePath != null) {
                this.baseLinguisticsFactory.setOption(BaseLinguisticsOption.licensePath, licensePath);
            }
        }
        return baseLinguisticsFactory;
    }

    /**
     * Returns supported languages.
     *
     * @return a set of supported language codes.
     */
    public static EnumSet<LanguageCode> getSupportedLanguages() {
        return SUPPORTED_LANGUAGES_LIST.clone();
    }

    /**
     * Determine if a language is supported.
     *
     * @param lang the language to check
     * @return <code>true</code> if supported
     */
    public static boolean isLanguageSupported(LanguageCode lang) {
        return SUPPORTED_LANGUAGES_LIST.contains(lang);
    }

    private void setDefaultOptions() {
        options.put(TokenizerOption.ordinaryTokenType, "<ALNUM>");
        options.put(TokenizerOption.caseSensitive, "true");
        options.put(TokenizerOption.fragmentBoundaryDetection, "true");
        options.put(TokenizerOption.fragmentBoundaryDelimiters, "\t\u000b\f");
        options.put(TokenizerOption.maxTokensForShortLine, "6");
        options.put(TokenizerOption.tokenizerType, "default");
    }


    private static TokenizerOption getCanonicalOption(TokenizerOption option) {
        switch (option) {
            case alternativeJapaneseTokenization:
                return TokenizerOption.alternativeTokenization;
            case alternativeJapaneseTokenizationOptions:
                return TokenizerOption.alternativeTokenizationOptions;
            case includeRoots:
                return TokenizerOption.includeHebrewRoots;
            default:
                return option;
        }
    }

    /**
     * <p>Sets an String option on the Factory
     *
     * @param option - The option to set
     * @param value - The value for the option
     */
    public void setOption(TokenizerOption option, String value) {
        validateOptionValue(option, value);

        try {
            options.put(getCanonicalOption(option), value);
        } catch (IllegalArgumentException iae) {
            throw new RosetteIllegalArgumentException(iae); // NOPMD
        }

        if (option == TokenizerOption.rootDirectory) {
            setOption(option, PathUtils.pathFromFileString(value));
        } else if (option == TokenizerOption.modelDirectory) {
            setOption(option, PathUtils.pathFromFileString(value));
        } else if (option == TokenizerOption.licenseString) {
            licenseChecker.setLicenseString(value);
        } else if (option == TokenizerOption.licensePath) {
            setOption(option, PathUtils.pathFromFileString(value));
        }
    }

    /**
     * Set a path option.
     *
     * @param option the option
     * @param value the path value
     */
    public void setOption(TokenizerOption option, Path value) {
        if (option == TokenizerOption.rootDirectory) {
            if (options.get(TokenizerOption.licensePath) == null) {
                final Path licensePath = PathUtils.resolvePath(value, "licenses", "rlp-license.xml");
                if (Files.exists(licensePath)) {
                    options.put(TokenizerOption.licensePath, licensePath);
                    licenseChecker.setLicensePathname(licensePath);
                }
            }

            if (options.get(TokenizerOption.modelDirectory) == null) {
                final Path modelsPath = PathUtils.resolvePath(value, "models");
                options.put(TokenizerOption.modelDirectory, modelsPath);
                segFactory.setDictionaryDirectory(modelsPath);
            }

        } else if (option == TokenizerOption.modelDirectory) {
            segFactory.setDictionaryDirectory(value);
        } else if (option == TokenizerOption.licensePath) {
            licenseChecker.setLicensePathname(value);
        } else {
            throw new RosetteIllegalArgumentException("Invalid option " + option.name());
        }
        options.put(option, value);
    }

    private static void validateOptionValue(TokenizerOption option, String value) {
        if (option.getValueType() == Integer.class) {
            Integer.parseInt(value);
        } else if (option.getValueType() == LanguageCode.class) {
            LanguageCode.lookupByISO639(value);
        }
    }

    // return value from per-call options if present; else return factory settings.
    private String defaultedValue(TokenizerOption key, Map<TokenizerOption, String> callOptions) {
        key = getCanonicalOption(key);

        if (callOptions.containsKey(key)) {
            return callOptions.get(key);
        }
        return (String)options.get(key);
    }


    private void applyOptions(Map<TokenizerOption, String> callerOptions,
                             Map<ICUTokenizerFactory.Options, String> icuOptions,
                             Map<SegmentationTokenizerFactory.Options, String> segOptions) {
        String val;

        // apply generic factory options- map to ICU or Seg equivalents...
        val = defaultedValue(TokenizerOption.ordinaryTokenType, callerOptions);
        if (val != null) {
            icuOptions.put(ICUTokenizerFactory.Options.ORDINARY_TOKEN_TYPE, val);
            segOptions.put(SegmentationTokenizerFactory.Options.ORDINARY_TOKEN_TYPE, val);
        }

        val = defaultedValue(TokenizerOption.defaultTokenizationLanguage, callerOptions);
        if (val != null) {
            segOptions.put(SegmentationTokenizerFactory.Options.DEFAULT_TOKENIZATION_LANGUAGE, val);
        }

        val = defaultedValue(TokenizerOption.tokenizeForScript, callerOptions);
        if (val != null) {
            segOptions.put(SegmentationTokenizerFactory.Options.TOKENIZE_FOR_SCRIPT, val);
        }

        val = defaultedValue(TokenizerOption.minNonPrimaryScriptRegionLength, callerOptions);
        if (val != null) {
            segOptions.put(SegmentationTokenizerFactory.Options.MIN_NON_PRIMARY_SCRIPT_REGION_LENGTH, val);
        }

        val = defaultedValue(TokenizerOption.nfkcNormalize, callerOptions);
        if (val != null) {
            icuOptions.put(ICUTokenizerFactory.Options.UNICODE_NORMALIZATION, val);
            segOptions.put(SegmentationTokenizerFactory.Options.UNICODE_NORMALIZATION, val);
        }

        // look at tokenizer type *first*
        val = defaultedValue(TokenizerOption.tokenizerType, callerOptions);
        if (TokenizerType.FST == TokenizerType.lookupByName(val)) {
            icuOptions.put(ICUTokenizerFactory.Options.FST_TOKENIZE, "true");
        } else {
            val = defaultedValue(TokenizerOption.fstTokenize, callerOptions);
            if (val != null) {
                icuOptions.put(ICUTokenizerFactory.Options.FST_TOKENIZE, val);
            }
        }

        val = defaultedValue(TokenizerOption.caseSensitive, callerOptions);
        if (val != null) {
            icuOptions.put(ICUTokenizerFactory.Options.CASE_SENSITIVE, val);
        }
    }

    /**
     * Add a user-defined dictionary.
     * <code>${rootDirectory}</code> and <code>${endian}</code> in the path are replaced
     * before the path is resolved.
     *
     * @param lang language code
     * @param path the dictionary path
     * @exception IOException thrown if the dictionary cannot be loaded
     */
    public void addUserDefinedDictionary(LanguageCode lang, String path)
            throws IOException {
        final Path rootDirectory = PathUtils.pathFromMapEntry(options, TokenizerOption.rootDirectory);

        if (rootDirectory != null) {
            path = path.replace("${rootDirectory}", rootDirectory.toString());
        }

        path = path.replace("${endian}", Endian.getEndianString());

        addUserDefinedDictionary(lang, PathUtils.pathFromFileString(path));
    }

    /**
     * Add a user-defined dictionary.
     *
     * @param lang language code
     * @param path the dictionary path
     * @exception IOException thrown if the dictionary cannot be loaded
     */
    public void addUserDefinedDictionary(LanguageCode lang, Path path)
            throws IOException {
        lang = com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration.getCanonicalLanguage(lang);

        // Chinese and Japanese may be tokenized lexically,
        // and hence we need to add these to the UserDictionaries as well.
        if (lang == LanguageCode.CHINESE || lang == LanguageCode.JAPANESE) {
            xlaUserDictionaries.put(lang, new UserDictionary(path));
        }

        if (SegmentationTokenizerFactory.isLanguageSupported(lang)) {
            try {
                segFactory.addUserDefinedDictionary(lang, path);
            } catch (RosetteException e) {
                throw new IOException("Error adding user defined dictionary " + path, e);
            }
        } else {
            userSegmentationDictionaries.put(lang, new UserDictionary(path));
        }
    }

    /**
     * Add an entirely dynamic brand-new user dictionary. This one can be modified at any time.
     * @param lang the language
     * @return the dictionary
     */
    public DynamicUserDictionary addDynamicUserDictionary(LanguageCode lang) {
        DynamicUserDictionary dictionary;
        lang = com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration.getCanonicalLanguage(lang);
        if ((lang == LanguageCode.CHINESE || lang == LanguageCode.JAPANESE) && usingLexicalTokenizer()) {
            DynamicTake5Dictionary dics = new DynamicTake5Dictionary(new XlaSegmentationUserDictionaryLineBuilder(lang));
            xlaUserDictionaries.put(lang, new UserDictionary(dics));
            dictionary = dics;
        } else {
            DynamicSegmentationDictionary dyn = new DynamicSegmentationDictionary(lang);
            userSegmentationDictionaries.put(lang, new UserDictionary(dyn));
            dictionary = dyn;
        }
        return dictionary;
    }

    private boolean usingLexicalTokenizer() {
        // the alternative tokenization option is used to decide whether
        // to use a lexical tokenizer. So needs to exist and be set to true.
        switch (TokenizerType.lookupByName((String) options.get(TokenizerOption.tokenizerType))) {
            case DEFAULT:
                return Boolean.parseBoolean((String)options.get(TokenizerOption.alternativeTokenization));
            case SPACELESS_LEXICAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Add a user-defined reading dictionary for a language.
     * <code>${endian}</code> in the path is replaced before the path is resolved.
     * @param language the language
     * @param path the name of the dictionary file.
     */
    public void addUserReadingDictionary(LanguageCode language, String path) {
        addUserReadingDictionary(language,
                PathUtils.pathFromFileString(path.replace("${endian}", Endian.getEndianString())));
    }

    /**
     * Add a user-defined reading dictionary for a language.
     * @param language the language
     * @param path the name of the dictionary file.
     */
    public void addUserReadingDictionary(LanguageCode language, Path path) {
        this.readingDictionaries.put(language, new UserDictionary(path));
    }

    /**
     * Add a dynamic reading dictionary.
     */
    public DynamicTake5Dictionary addDynamicReadingDictionary(LanguageCode language) {
        language = com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration.getCanonicalLanguage(language);
        DynamicTake5Dictionary dic = new DynamicTake5Dictionary(new XlaReadingUserDictionaryLineBuilder());
        this.readingDictionaries.put(language, new UserDictionary(dic));
        return dic;
    }

    /**
     * Specify rules for custom word breaking.  Rules are in ICU format.
     * @param language
     * @param caseSensitive true if input text and rules are case sensitive
     * @param ruleFile ICU .brk file
     * @param subruleFile ICU .brsx file, may be null
     * @throws IOException if files load fails
     * @throws RosetteException if the rules cannot be defined
     */
    public void addCustomTokenizerRules(LanguageCode language, boolean caseSensitive,
                                        URI ruleFile, URI subruleFile)
            throws IOException, RosetteException {
        Path subrulesPath = null;
        if (subruleFile != null) {
            subrulesPath = Paths.get(subruleFile);
        }
        breaksFactory.defineCustomWordBreakRules(language, caseSensitive, Paths.get(ruleFile), subrulesPath);
    }

    /**
     * Specify rules for custom word breaking.  Rules are in ICU format.
     * @param language
     * @param caseSensitive true if input text and rules are case sensitive
     * @param ruleFile ICU .brk file
     * @param subruleFile ICU .brsx file
     * @throws IOException if files load fails
     * @throws RosetteException if the rules cannot be defined
     */
    public void addCustomTokenizerRules(LanguageCode language, boolean caseSensitive,
                                        Path ruleFile, Path subruleFile)
            throws IOException, RosetteException {
        breaksFactory.defineCustomWordBreakRules(language, caseSensitive, ruleFile, subruleFile);
    }

    /**
     * Specify FST from which to create a custom tokenizer.  The tokenizer will be usable when processing the specified
     * language code and case sensitivity.
     *
     * @param language the language
     * @param caseSensitive <code>true</code> if the FST uses case-sensitive input strings
     * @param fstFile the file containing the FST used by the tokenizer
     */
    public void addCustomTokenizationFst(LanguageCode language, boolean caseSensitive, URI fstFile) {
        customFstTokenizers.put(new CustomFstTokenizerKey(
                com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration.getCanonicalLanguage(language),
                caseSensitive), fstFile);
    }

    /**
     * Check that the options passed to create are valid there.
     * Options that are default-only may only be passed to {@link #setOption(TokenizerOption, String)}.
     *
     * @param options the options
     */
    private static void checkInvalidOptions(Map<TokenizerOption, String> options) {
        for (TokenizerOption option : options.keySet()) {
            if (option.isDefaultOnly()) {
                throw new InvalidFactoryCreateOptionException(
                        String.format("%s may only be passed to TokenizerFactory.setOption", option.name())
                );
            }
        }
    }

    /**
     * Create a tokenizer without an input reader.
     *
     * You must set the "language" option
     * before calling this method.
     *
     * @return Tokenizer a tokenizer
     */
    public Tokenizer create() {
        return create(null, Maps.newEnumMap(TokenizerOption.class));
    }


    /**
     * Create a tokenizer which reads from <code>input</code>.
     *
     * You must set the "language" option
     * before calling this method.
     * @param input the reader to tokenize.
     *
     * @return the tokenizer
     */
    public Tokenizer create(Reader input) {
        return create(input, Maps.newEnumMap(TokenizerOption.class));
    }

    /**
     * Create a tokenizer which reads from <code>input</code> with
     * the given per-call options.
     * Options not specified in <code>perCallOptions</code> will
     * be inherited from the factory.  You must
     * set the "language" option (either here or previously) before
     * calling this method.
     *
     * @param input            the reader to tokenize.  This can be null.
     * @param perCallOptions   a map of {@link TokenizerOption} for this call
     * @return the tokenizer
     */
    public Tokenizer create(Reader input, EnumMap<TokenizerOption, String> perCallOptions) {
        return create(input, perCallOptions, true);
    }

    private Tokenizer create(Reader r, EnumMap<TokenizerOption, String> perCallOptions, boolean doLicenseCheck) {
        if (doLicenseCheck) {
            licenseChecker.checkLicense();
        }

        final EnumMap<TokenizerOption, String> callOptions = canonicalizeOptions(perCallOptions);
        checkInvalidOptions(callOptions);
        final String languageOption = defaultedValue(TokenizerOption.language, callOptions);
        if (languageOption == null) {
            throw new RosetteRuntimeException("No language specified in tokenizer options.");
        }
        LanguageCode language = getLanguageCodeOption(languageOption);

        if (language == LanguageCode.ENGLISH_UPPERCASE) {
            language = LanguageCode.ENGLISH;
            callOptions.put(TokenizerOption.caseSensitive, "false");
        } else {
            language = com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration.getCanonicalLanguage(language);
        }

        final TokenizerType tokenizerType = getTokenizerType(language, callOptions);
        Tokenizer tok = null; // default

        // handle class based tokenizers.
        try {
            if (language == LanguageCode.CHINESE && tokenizerType == TokenizerType.SPACELESS_LEXICAL) {
                tok = createClaTokenizer(callOptions);
            } else if (language == LanguageCode.JAPANESE && tokenizerType == TokenizerType.SPACELESS_LEXICAL) {
                tok = createJlaTokenizer(callOptions);
            } else if (language == LanguageCode.KOREAN && tokenizerType == TokenizerType.SPACELESS_STATISTICAL) {
                final Path modelPath = PathUtils.pathFromMapEntry(options, TokenizerOption.modelDirectory);
                tok = new KoreanSpacelessTokenizer(modelPath);
            }
        } catch (RosetteException e) {
            throw new RosetteRuntimeException(e);
        }

        if (tok == null) { // fall through
            final Map<ICUTokenizerFactory.Options, String> icuOptions = Maps.newEnumMap(ICUTokenizerFactory.Options.class);
            final Map<SegmentationTokenizerFactory.Options, String> segOptions = Maps.newEnumMap(SegmentationTokenizerFactory.Options.class);

            applyOptions(callOptions, icuOptions, segOptions);

            final URI customFst = customFstTokenizers.get(new CustomFstTokenizerKey(
                    language, Boolean.parseBoolean(icuOptions.get(ICUTokenizerFactory.Options.CASE_SENSITIVE))));
            if (customFst != null) {
                icuOptions.put(ICUTokenizerFactory.Options.TOKENIZATION_FST_URI, customFst.toString());
            }

            if (SegmentationTokenizerFactory.isLanguageSupported(language) && tokenizerType == TokenizerType.SPACELESS_STATISTICAL) {
                tok = segFactory.create(language, r, segOptions);
            } else if (ICUTokenizerFactory.isLanguageSupported(language) &&
                       (tokenizerType == TokenizerType.ICU || tokenizerType == TokenizerType.FST)) {
                try {
                    // handle the ICU based ones
                    tok = breaksFactory.create(r, language, icuOptions, doLicenseCheck);
                } catch (RosetteException e) {
                    throw new RosetteRuntimeException(e);
                }
            } else {
                throw new RosetteUnsupportedLanguageException(language, "Unsupported language.");
            }
        }
        if (language == LanguageCode.RUSSIAN ||
            language == LanguageCode.KOREAN && tokenizerType == TokenizerType.SPACELESS_STATISTICAL) {
            // Combine with an English tokenizer, switching by script.
            final EnumMap<TokenizerOption, String> englishOptions = new EnumMap<>(callOptions);
            // must override the fragment boundary detection parameters
            englishOptions.put(TokenizerOption.fragmentBoundaryDetection, "false");
            englishOptions.put(TokenizerOption.language, LanguageCode.ENGLISH.ISO639_3());
            if (tokenizerType != TokenizerType.FST) {
                // though we *might* have an FST tokenization entry for this language, we sure don't
                // for English.
                englishOptions.put(TokenizerOption.tokenizerType, TokenizerType.DEFAULT.toString());
            }
            final Tokenizer englishPrimary = create(r, englishOptions, false);
            tok = new ScriptSensitiveTokenizer(language, LanguageCode.ENGLISH,
                    Boolean.parseBoolean(defaultedValue(TokenizerOption.caseSensitive, callOptions)),
                    tok, englishPrimary);
        }
        TagSet tagSet = null;
        if (language == LanguageCode.UNKNOWN) {
            final String defaultTokenizationLanguageOption = defaultedValue(TokenizerOption.defaultTokenizationLanguage, callOptions);
            final LanguageCode defaultTokenizationLanguage = defaultTokenizationLanguageOption == null
                    ? language
                    // lookup the canonical, but do not verify that it is supported
                    : com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration.getCanonicalLanguage(getLanguageCodeOption(defaultTokenizationLanguageOption));
            tagSet = getTagSet(defaultTokenizationLanguage, true);
        } else {
            tagSet = getTagSet(language, tokenizerType == TokenizerType.SPACELESS_LEXICAL);
        }
        if (null == tagSet) {
            // some languages just don't have a tagset.
            tagSet = TagSet.BT_LANGUAGE_NEUTRAL;
        }

        if (!NO_EMOTICONS) {
            tok = new LanguageNeutralTokenizer(tagSet, tok, new OverrideScanner(null),
                    Boolean.parseBoolean(defaultedValue(TokenizerOption.atMentions, callOptions)),
                    Boolean.parseBoolean(defaultedValue(TokenizerOption.emailAddresses, callOptions)),
                    Boolean.parseBoolean(defaultedValue(TokenizerOption.emoticons, callOptions)),
                    Boolean.parseBoolean(defaultedValue(TokenizerOption.hashtags, callOptions)),
                    Boolean.parseBoolean(defaultedValue(TokenizerOption.urls, callOptions)));
        }
        tok = addUserDictionaries(language, tagSet, tok);
        if (Boolean.parseBoolean(defaultedValue(TokenizerOption.fragmentBoundaryDetection, callOptions))) {
            String delimiters = defaultedValue(TokenizerOption.fragmentBoundaryDelimiters, perCallOptions);
            int maxTokensForShortLine = Integer.parseInt(defaultedValue(TokenizerOption.maxTokensForShortLine, perCallOptions));
            tok = new StructuredRegionTokenizer(tok, new DefaultFragmentCandidateDetector(delimiters), maxTokensForShortLine);
        }
        if (r != null) {
            tok.setReader(r);
        }
        return tok;
    }

    private LanguageCode getLanguageCodeOption(String optionString) {
        try {
            return LanguageCode.lookupByISO639(optionString);
        } catch (IllegalArgumentException iae) {
            throw new RosetteIllegalArgumentException("Invalid language: " + optionString, iae);
        }
    }

    private TagSet getTagSet(LanguageCode language, boolean lexical) {
        if (lexical) {
            if (language == LanguageCode.CHINESE) {
                return TagSet.BT_CHINESE;
            } else if (language == LanguageCode.JAPANESE) {
                return TagSet.BT_JAPANESE;
            }
        }
        return com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration.TAG_SETS.get(language);
    }

    private Tokenizer addUserDictionaries(LanguageCode language, TagSet tagSet, Tokenizer tok) {
        // only 'guaranteed' overrides are applied from these dictionaries.
        final OverrideType guaranteed = GuaranteedOverrideType.INSTANCE;
        final OverrideType[] overrideTypes = new OverrideType[] { guaranteed };
        for (final UserDictionary dictionary : userSegmentationDictionaries.get(language)) {
            if (dictionary.isPath()) {
                try (final InputStream rulesInputStream = Files.newInputStream(dictionary.getPath())) {
                    tok = new OverridingTokenizer(tagSet, tok, new RBBITokenizer(rulesInputStream, overrideTypes), overrideTypes);
                } catch (IOException e) {
                    throw new RosetteIllegalArgumentException(e);
                }
            } else {
                final DynamicSegmentationDictionary dynamicDict = (DynamicSegmentationDictionary) dictionary.getDictionary();
                tok = dynamicDict.withTokenizer(tok);
            }
        }
        return tok;
    }

    private static EnumMap<TokenizerOption, String> canonicalizeOptions(EnumMap<TokenizerOption, String> perCallOptions) {
        final EnumMap<TokenizerOption, String> result = new EnumMap<>(TokenizerOption.class);
        for (Map.Entry<TokenizerOption, String> entry : perCallOptions.entrySet()) {
            result.put(getCanonicalOption(entry.getKey()), entry.getValue());
        }
        return result;
    }

    private void readXlaOptions(Map<TokenizerOption, String> callOptions, XlaBuilder<?> builder) throws RosetteException {
        String xlaOptionsString = defaultedValue(TokenizerOption.alternativeTokenizationOptions, callOptions);
        if (xlaOptionsString == null) {
            // map individual factory and per-call options onto XLA options.
            addXlaOptions(builder, options);
            addXlaOptions(builder, callOptions);
        } else {
            // parse the YAML/JSON map of XLA option names to values.
            final Map<XlaOption, String> xlaOptions = new EnumMap<>(XlaOption.class);
            try {
                JsonNode optionsNode = new ObjectMapper(new YAMLFactory()).readTree(xlaOptionsString);
                if (optionsNode.isObject()) {
                    final Iterator<Map.Entry<String, JsonNode>> itr = optionsNode.fields();
                    while (itr.hasNext()) {
                        final Map.Entry<String, JsonNode> e = itr.next();
                        xlaOptions.put(XlaOption.valueOf(e.getKey()), e.getValue().asText());
                    }
                }
            } catch (IOException e) {
                throw new RosetteException("Invalid alternative tokenization options", e);
            }

            for (final Map.Entry<XlaOption, String> entry : xlaOptions.entrySet()) {
                String value = entry.getValue();
                builder.addOption(entry.getKey(), value);
            }
        }
    }

    private static void addXlaOptions(XlaBuilder<?> builder, Map<TokenizerOption, ?> options) {
        for (final Map.Entry<TokenizerOption, ?> entry : options.entrySet()) {
            final XlaOption option = XLA_OPTION_MAP.get(entry.getKey());
            if (option != null) {
                builder.addOption(option, (String) entry.getValue());
            }
        }
    }

    /**
     * Create a builder for the lexical analyzer (CLA) for Chinese, with
     * reasonable defaults for this factory's datafiles.
     *
     * @param perCallOptions the options for this builder
     * @return a ClaBuilder
     * @throws com.dorrolia.rosette.RosetteException
     * @deprecated building XLA tokenizers is now deprecated and no longer supported. Code may be using the
     * BaseLinguisticsFactory instead.
     */
    @Deprecated
    public ClaBuilder createClaBuilder(Map<TokenizerOption, String> perCallOptions)
            throws RosetteException {
        final Path rootDirectory = PathUtils.pathFromMapEntry(options, TokenizerOption.rootDirectory);
        if (rootDirectory == null) {
            throw new RosetteException("A root directory is required to use BaseLinguisticsOption.alternativeTokenization");
        }
        final EnumMap<BaseLinguisticsOption, String> tokOptions = new EnumMap<>(BaseLinguisticsOption.class);
        tokOptions.put(BaseLinguisticsOption.analyze, Boolean.toString(false));
        tokOptions.put(BaseLinguisticsOption.defaultTokenizationLanguage, LanguageCode.CHINESE.ISO639_3());
        tokOptions.put(BaseLinguisticsOption.language, LanguageCode.UNKNOWN.ISO639_3());
        final ClaBuilder builder = new ClaBuilder();
        builder
            .mainDictionary(PathUtils.resolvePath(rootDirectory, "dicts", "zho", "cla", "zh_lex.bin"))
            .readingDictionary(PathUtils.resolvePath(rootDirectory, "dicts", "zho", "cla", "zh_reading.bin"))
            .stopwordFile(PathUtils.resolvePath(rootDirectory, "dicts", "zho", "cla", "zh_stop.utf8"))
            .userDictionaries(new ArrayList<>(xlaUserDictionaries.get(LanguageCode.CHINESE)))
            .detectStructuredRegions(Boolean.parseBoolean(defaultedValue(TokenizerOption.fragmentBoundaryDetection, perCallOptions)))
            .structuredRegionDelimiters(defaultedValue(TokenizerOption.fragmentBoundaryDelimiters, perCallOptions))
            .maxTokensForShortLine(Integer.parseInt(defaultedValue(TokenizerOption.maxTokensForShortLine, perCallOptions)))
            .nonChineseTokenizationAnnotator(getBaseLinguisticsFactory().createSingleLanguageAnnotator(tokOptions));
        readXlaOptions(perCallOptions, builder);

        // Set whitespace tokenization in foreign regions in query mode.
        if (Boolean.parseBoolean(defaultedValue(TokenizerOption.query, perCallOptions))) {
            builder.addOption(XlaOption.ForeignWhitespaceTokenization, Boolean.toString(true));
        }
        return builder;
    }

    private Tokenizer createClaTokenizer(EnumMap<TokenizerOption, String> callOptions) throws RosetteException {
        return createClaBuilder(callOptions).buildTokenizer();
    }

    /**
     * Create a builder for the lexical analyzer (JLA) for Japanese, with
     * reasonable defaults for this factory's datafiles.
     *
     * @param perCallOptions the options for this builder
     * @return the JLAbuilder
     * @throws com.dorrolia.rosette.RosetteException
     * @deprecated building XLA tokenizers is now deprecated and no longer supported. Code may be using the
     * BaseLinguisticsFactory instead.
     */
    @Deprecated
    public JlaBuilder createJlaBuilder(Map<TokenizerOption, String> perCallOptions) throws RosetteException {
        final Path rootDirectory = PathUtils.pathFromMapEntry(options, TokenizerOption.rootDirectory);
        if (rootDirectory == null) {
            throw new RosetteRuntimeException("A root directory is required to use BaseLinguisticsOption.alternativeTokenization");
        }
        final JlaBuilder builder = new JlaBuilder();
        builder.mainDictionary(PathUtils.resolvePath(rootDirectory, "dicts", "jpn", "jla", "JP.bin"));
        builder.addReadingDictionary(new UserDictionary(PathUtils.resolvePath(rootDirectory, "dicts", "jpn", "jla", "JP_Reading.bin")));
        for (UserDictionary readingDictionary : readingDictionaries.get(LanguageCode.JAPANESE)) {
            builder.addReadingDictionary(readingDictionary);
        }
        builder.userDictionaries(new ArrayList<>(xlaUserDictionaries.get(LanguageCode.JAPANESE)));
        builder.stopwordFile(PathUtils.resolvePath(rootDirectory, "dicts", "jpn", "jla", "JP_stop.utf8"));

        builder.detectStructuredRegions(Boolean.parseBoolean(defaultedValue(TokenizerOption.fragmentBoundaryDetection, perCallOptions)));
        builder.structuredRegionDelimiters(defaultedValue(TokenizerOption.fragmentBoundaryDelimiters, perCallOptions));
        builder.maxTokensForShortLine(Integer.parseInt(defaultedValue(TokenizerOption.maxTokensForShortLine, perCallOptions)));

        final EnumMap<BaseLinguisticsOption, String> annotatorOptions = new EnumMap<>(BaseLinguisticsOption.class);
        annotatorOptions.put(BaseLinguisticsOption.analyze, Boolean.toString(false));
        annotatorOptions.put(BaseLinguisticsOption.defaultTokenizationLanguage, LanguageCode.JAPANESE.ISO639_3());
        annotatorOptions.put(BaseLinguisticsOption.language, LanguageCode.UNKNOWN.ISO639_3());
        builder.nonJapaneseTokenizationAnnotator(getBaseLinguisticsFactory().createSingleLanguageAnnotator(annotatorOptions));
        readXlaOptions(perCallOptions, builder);

        String queryStr = defaultedValue(TokenizerOption.query, perCallOptions);
        boolean query = false;
        if (queryStr != null) {
            query = Boolean.parseBoolean(queryStr);
        }
        if (query) {
            // in query mode, tokenize on whitespace.
            builder.addOption(XlaOption.WhitespaceTokenization, Boolean.toString(true));
            builder.addOption(XlaOption.ForeignWhitespaceTokenization, Boolean.toString(true));
        }
        return builder;
    }

    private Tokenizer createJlaTokenizer(EnumMap<TokenizerOption, String> callOptions) throws RosetteException {
        return createJlaBuilder(callOptions).buildTokenizer();
    }

    /**
     * Create a tokenizer that reads from <code>input</code> and analyzes the given language.
     *
     * @param input the reader to tokenize
     * @param language the language
     * @return the tokenizer
     */
    public Tokenizer create(Reader input, LanguageCode language) {
        final EnumMap<TokenizerOption, String> noOptions = Maps.newEnumMap(TokenizerOption.class);
        noOptions.put(TokenizerOption.language, language.ISO639_3());
        return create(input, noOptions);
    }


    /**
     * @return current option map.  Values will be in string representation.
     */
    public Map<TokenizerOption, String> getOptions() {
        final Map<TokenizerOption, String> results = new HashMap<>();
        for (Map.Entry<TokenizerOption, Object> me : options.entrySet()) {
            if (me.getValue() instanceof Path) {
                results.put(me.getKey(), PathUtils.stringFromPath((Path)me.getValue()));
            } else {
                results.put(me.getKey(), (String)me.getValue());
            }
        }
        return results;
    }

    /**
     * Return only the options that are stored as paths.
     * @return options as paths.
     */
    public Map<TokenizerOption, Path> getPathOptions() {
        final Map<TokenizerOption, Path> results = new HashMap<>();
        if (options.containsKey(TokenizerOption.rootDirectory)) {
            results.put(TokenizerOption.rootDirectory, PathUtils.pathFromMapEntry(options, TokenizerOption.rootDirectory));
        }
        if (options.containsKey(TokenizerOption.licensePath)) {
            results.put(TokenizerOption.licensePath, PathUtils.pathFromMapEntry(options, TokenizerOption.licensePath));
        }
        if (options.containsKey(TokenizerOption.modelDirectory)) {
            results.put(TokenizerOption.modelDirectory, PathUtils.pathFromMapEntry(options, TokenizerOption.modelDirectory));
        }
        return results;
    }

    private TokenizerType getTokenizerType(LanguageCode language, EnumMap<TokenizerOption, String> callOptions) {
        String typeString = defaultedValue(TokenizerOption.tokenizerType, callOptions);
        TokenizerType tokenizerType = TokenizerType.lookupByName(typeString);

        if (tokenizerType != TokenizerType.DEFAULT) {
            return tokenizerType;
        }

        if (language == LanguageCode.CHINESE || language == LanguageCode.JAPANESE) {
            return Boolean.parseBoolean(defaultedValue(TokenizerOption.alternativeTokenization, callOptions)) ?
                   TokenizerType.SPACELESS_LEXICAL :
                   TokenizerType.SPACELESS_STATISTICAL;
        } else if (language == LanguageCode.THAI) {
            return Boolean.parseBoolean(defaultedValue(TokenizerOption.alternativeTokenization, callOptions)) ?
                   TokenizerType.ICU :
                   TokenizerType.SPACELESS_STATISTICAL;
        }
        return
            com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration.TOKENIZER_LANGUAGES.contains(language) &&
            Boolean.parseBoolean(defaultedValue(TokenizerOption.fstTokenize, callOptions)) ?
                    TokenizerType.FST :
                    TokenizerType.ICU;
    }

}
