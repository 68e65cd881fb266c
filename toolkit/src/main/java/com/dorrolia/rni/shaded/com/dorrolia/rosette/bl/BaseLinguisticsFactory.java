package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.DynamicTake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PathUtils;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.SingleLanguageAnnotator;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteIllegalArgumentException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.util.ComposingAnnotator;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.BreakerFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.ScriptRegionBreaker;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.TokenizerFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.TokenizerOption;
import com.dorrolia.shaded.com.dorrolia.rosette.csc.CSCAnalyzer;
import com.dorrolia.shaded.com.dorrolia.rosette.csc.CSCAnalyzerFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.csc.CSCAnalyzerOption;
import com.dorrolia.shaded.com.dorrolia.rosette.csc.internal.CSCAnnotator;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base Linguistic analyzer boot up, for tokenizers and analyzers (LEM), BaseLinguistics.
 */
public final class BaseLinguisticsFactory {
    private static final EnumMap<BaseLinguisticsOption, AnalyzerOption> ANALYZER_OPTION_MAP =
            Maps.newEnumMap(BaseLinguisticsOption.class);

    static {
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.alternativeEnglishDisambiguation,
                                AnalyzerOption.alternativeEnglishDisambiguation);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.alternativeGreekDisambiguation,
                                AnalyzerOption.alternativeGreekDisambiguation);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.alternativeSpanishDisambiguation,
                                AnalyzerOption.alternativeSpanishDisambiguation);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.disambiguatorType, AnalyzerOption.disambiguatorType);
        BaseLinguisticsOption alternativeTokenization = BaseLinguisticsOption.alternativeTokenization;
        BaseLinguisticsOption alternativeJapaneseTokenization = BaseLinguisticsOption.alternativeJapaneseTokenization;
        AnalyzerOption alternativeTokenizationAO = AnalyzerOption.alternativeTokenization;
        ANALYZER_OPTION_MAP.put(alternativeTokenization, alternativeTokenizationAO);
        ANALYZER_OPTION_MAP.put(alternativeJapaneseTokenization, alternativeTokenizationAO);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.analysisCacheSize, AnalyzerOption.cacheSize);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.caseSensitive, AnalyzerOption.caseSensitive);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.compoundComponentSurfaceForms,
                                AnalyzerOption.compoundComponentSurfaceForms);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.decomposeCompounds, AnalyzerOption.decomposeCompounds);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.deliverExtendedTags, AnalyzerOption.deliverExtendedTags);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.dictionaryDirectory, AnalyzerOption.dictionaryDirectory);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.disambiguate, AnalyzerOption.disambiguate);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.koreanDecompounding, AnalyzerOption.koreanDecompounding);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.language, AnalyzerOption.language);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.licensePath, AnalyzerOption.licensePath);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.licenseString, AnalyzerOption.licenseString);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.modelDirectory, AnalyzerOption.modelDirectory);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.query, AnalyzerOption.query);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.rootDirectory, AnalyzerOption.rootDirectory);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.normalizationDictionaryPaths, AnalyzerOption.normalizationDictionaryPaths);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.includeHebrewRoots, AnalyzerOption.includeHebrewRoots);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.guessHebrewPrefixes, AnalyzerOption.guessHebrewPrefixes);
        ANALYZER_OPTION_MAP.put(BaseLinguisticsOption.tokenizerType, AnalyzerOption.tokenizerType);
    }

    private static final EnumMap<BaseLinguisticsOption, TokenizerOption> TOKENIZER_OPTION_MAP =
            Maps.newEnumMap(BaseLinguisticsOption.class);

    static {
        BaseLinguisticsOption alternativeTokenization = BaseLinguisticsOption.alternativeTokenization;
        BaseLinguisticsOption alternativeJapaneseTokenization = BaseLinguisticsOption.alternativeJapaneseTokenization;
        BaseLinguisticsOption alternativeJapaneseTokenizationOptions =
                BaseLinguisticsOption.alternativeJapaneseTokenizationOptions;
        BaseLinguisticsOption alternativeTokenizationOptions = BaseLinguisticsOption.alternativeTokenizationOptions;
        BaseLinguisticsOption deliverExtendedAttributes = BaseLinguisticsOption.deliverExtendedAttributes;
        BaseLinguisticsOption fstTokenize = BaseLinguisticsOption.fstTokenize;
        TokenizerOption alternativeTokenizationTO = TokenizerOption.alternativeTokenization;
        TokenizerOption alternativeTokenizationOptionsTO = TokenizerOption.alternativeTokenizationOptions;
        TokenizerOption deliverExtendedAttributesTO = TokenizerOption.deliverExtendedAttributes;
        TokenizerOption fstTokenizeTO = TokenizerOption.fstTokenize;

        TOKENIZER_OPTION_MAP.put(alternativeTokenization, alternativeTokenizationTO);
        TOKENIZER_OPTION_MAP.put(alternativeJapaneseTokenization, alternativeTokenizationTO);
        TOKENIZER_OPTION_MAP.put(alternativeJapaneseTokenizationOptions, alternativeTokenizationOptionsTO);
        TOKENIZER_OPTION_MAP.put(alternativeTokenizationOptions, alternativeTokenizationOptionsTO);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.atMentions, TokenizerOption.atMentions);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.breakAtAlphaNumIntraWordPunct,
                                 TokenizerOption.breakAtAlphaNumIntraWordPunct);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.caseSensitive, TokenizerOption.caseSensitive);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.consistentLatinSegmentation,
                                 TokenizerOption.consistentLatinSegmentation);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.decomposeCompounds, TokenizerOption.decomposeCompounds);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.deepCompoundDecomposition,
                                 TokenizerOption.deepCompoundDecomposition);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.defaultTokenizationLanguage,
                                 TokenizerOption.defaultTokenizationLanguage);
        TOKENIZER_OPTION_MAP.put(deliverExtendedAttributes, deliverExtendedAttributesTO);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.emailAddresses, TokenizerOption.emailAddresses);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.emoticons, TokenizerOption.emoticons);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.favorUserDictionary, TokenizerOption.favorUserDictionary);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.fragmentBoundaryDetection,
                                 TokenizerOption.fragmentBoundaryDetection);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.fragmentBoundaryDelimiters,
                                 TokenizerOption.fragmentBoundaryDelimiters);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.maxTokensForShortLine, TokenizerOption.maxTokensForShortLine);
        TOKENIZER_OPTION_MAP.put(fstTokenize, fstTokenizeTO);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.generateAll, TokenizerOption.generateAll);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.hashtags, TokenizerOption.hashtags);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.ignoreSeparators, TokenizerOption.ignoreSeparators);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.joinKatakanaNextToMiddleDot,
                                 TokenizerOption.joinKatakanaNextToMiddleDot);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.ignoreStopwords, TokenizerOption.ignoreStopwords);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.language, TokenizerOption.language);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.licensePath, TokenizerOption.licensePath);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.licenseString, TokenizerOption.licenseString);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.minLengthForScriptChange,
                                 TokenizerOption.minLengthForScriptChange);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.minNonPrimaryScriptRegionLength,
                                 TokenizerOption.minNonPrimaryScriptRegionLength);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.modelDirectory, TokenizerOption.modelDirectory);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.nfkcNormalize, TokenizerOption.nfkcNormalize);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.pos, TokenizerOption.pos);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.query, TokenizerOption.query);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.readingByCharacter, TokenizerOption.readingByCharacter);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.readingType, TokenizerOption.readingType);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.readings, TokenizerOption.readings);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.readingsSeparateSyllables,
                                 TokenizerOption.readingsSeparateSyllables);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.rootDirectory, TokenizerOption.rootDirectory);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.segmentNonJapanese, TokenizerOption.segmentNonJapanese);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.separateNumbersFromCounters,
                                 TokenizerOption.separateNumbersFromCounters);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.separatePlaceNameFromSuffix,
                                 TokenizerOption.separatePlaceNameFromSuffix);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.tokenizeForScript, TokenizerOption.tokenizeForScript);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.tokenizerType, TokenizerOption.tokenizerType);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.urls, TokenizerOption.urls);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.useVForUDiaeresis, TokenizerOption.useVForUDiaeresis);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.whiteSpaceIsNumberSep, TokenizerOption.whiteSpaceIsNumberSep);
        TOKENIZER_OPTION_MAP.put(BaseLinguisticsOption.whitespaceTokenization, TokenizerOption.whitespaceTokenization);
    }

    private static final EnumMap<BaseLinguisticsOption, CSCAnalyzerOption> CSCANALYZER_OPTION_MAP =
            Maps.newEnumMap(BaseLinguisticsOption.class);

    static {
        CSCANALYZER_OPTION_MAP.put(BaseLinguisticsOption.analysisCacheSize, CSCAnalyzerOption.cacheSize);
        CSCANALYZER_OPTION_MAP.put(BaseLinguisticsOption.conversionLevel, CSCAnalyzerOption.conversionLevel);
        CSCANALYZER_OPTION_MAP.put(BaseLinguisticsOption.dictionaryDirectory, CSCAnalyzerOption.dictionaryDirectory);
        CSCANALYZER_OPTION_MAP.put(BaseLinguisticsOption.language, CSCAnalyzerOption.language);
        CSCANALYZER_OPTION_MAP.put(BaseLinguisticsOption.licensePath, CSCAnalyzerOption.licensePath);
        CSCANALYZER_OPTION_MAP.put(BaseLinguisticsOption.licenseString, CSCAnalyzerOption.licenseString);
        CSCANALYZER_OPTION_MAP.put(BaseLinguisticsOption.rootDirectory, CSCAnalyzerOption.rootDirectory);
        CSCANALYZER_OPTION_MAP.put(BaseLinguisticsOption.targetLanguage, CSCAnalyzerOption.targetLanguage);
    }

    private final TokenizerFactory tokenizerFactory = new TokenizerFactory();
    private final AnalyzerFactory analyzerFactory = new AnalyzerFactory();
    private final CSCAnalyzerFactory cscAnalyzerFactory = new CSCAnalyzerFactory();

    private final EnumMap<BaseLinguisticsOption, Object> defaultOptions = Maps.newEnumMap(BaseLinguisticsOption.class);

    /*
     * Create a boot-up with all defaults.
     */
    public BaseLinguisticsFactory() {
        setDefaultOptions();
    }

    private void setDefaultOptions() {
        defaultOptions.put(BaseLinguisticsOption.analysisCacheSize, "100000");
        defaultOptions.put(BaseLinguisticsOption.disambiguate, "true");
        defaultOptions.put(BaseLinguisticsOption.caseSensitive, "true");
        defaultOptions.put(BaseLinguisticsOption.decomposeCompounds, "true");
        defaultOptions.put(BaseLinguisticsOption.deliverExtendedTags, "false");
        defaultOptions.put(BaseLinguisticsOption.universalPosTags, "false");
        defaultOptions.put(BaseLinguisticsOption.fragmentBoundaryDetection, "true");
        defaultOptions.put(BaseLinguisticsOption.fragmentBoundaryDelimiters, "\t\u000B\f");
        defaultOptions.put(BaseLinguisticsOption.joinKatakanaNextToMiddleDot, "true");
        defaultOptions.put(BaseLinguisticsOption.maxTokensForShortLine, "6");
        defaultOptions.put(BaseLinguisticsOption.tokenizerType, "default");
    }

    /**
     * Discovers the features for a given language.
     * @param language the language in question.
     * @return the list of features supported for that language.
     */
    public static EnumSet<BaseLinguisticsFeature> featuresForLanguage(LanguageCode language) {
        EnumSet<BaseLinguisticsFeature> features = EnumSet.noneOf(BaseLinguisticsFeature.class);

        if (isLanguageSupported(language, BaseLinguisticsFeature.TOKENIZATION)) {
            features.add(BaseLinguisticsFeature.TOKENIZATION);
        }
        if (isLanguageSupported(language, BaseLinguisticsFeature.ANALYSIS)) {
            features.add(BaseLinguisticsFeature.ANALYSIS);
        }
        if (isLanguageSupported(language, BaseLinguisticsFeature.CSCANALYSIS)) {
            features.add(BaseLinguisticsFeature.CSCANALYSIS);
        }
        return features;
    }

    /**
     * Discovers if a language supports a particular feature for a given language.
     * @param language the language in question.
     * @param feature the feature in question.
     * @return true if the language supports the feature, false otherwise.
     */
    public static boolean isLanguageSupported(LanguageCode language, BaseLinguisticsFeature feature) {
        switch (feature) {
            case TOKENIZATION:
                return TokenizerFactory.isLanguageSupported(language);
            case ANALYSIS:
                return AnalyzerFactory.isLanguageSupported(language);
            case CSCANALYSIS:
                return CSCAnalyzerFactory.isLanguageSupported(language);
            default:
                return false;
        }
    }

    /**
     * Gets the list of languages supported for a particular feature.
     * @param feature the feature in question.
     * @return the list of languages supported by that feature.
     */
    public static EnumSet<LanguageCode> languagesForFeature(BaseLinguisticsFeature feature) {
        switch (feature) {
            case TOKENIZATION:
                return TokenizerFactory.getSupportedLanguages();
            case ANALYSIS:
                return AnalyzerFactory.getSupportedLanguages();
            case CSCANALYSIS:
                return CSCAnalyzerFactory.getSupportedLanguages();
            default:
                return EnumSet.noneOf(LanguageCode.class);
        }
    }

    /**
     * Gets a copy of all the config options set for this BaseLinguistics
     * instance -- including those derived by the code.
     * 
     * @return a map of all the config options set to their respective values
     */
    public Map<BaseLinguisticsOption, String> getOptions() {
        Map<BaseLinguisticsOption, String> result = new HashMap<>();
        
        for (Map.Entry<BaseLinguisticsOption, Object> me : defaultOptions.entrySet()) {
            if (me.getValue() instanceof Path) {
                result.put(me.getKey(), PathUtils.stringFromPath((Path)me.getValue()));
            } else {
                result.put(me.getKey(), (String)me.getValue());
            }
        }
        return result;
    }
    
    /**
     * Get a copy of the path-valued options set for this BaseLinguisticsFactory
     * instance -- including those set as by-products of other options.
     */
    public Map<BaseLinguisticsOption, Path> getPathOptions() {
        Map<BaseLinguisticsOption, Path> results = new HashMap<>();

        if (defaultOptions.containsKey(BaseLinguisticsOption.rootDirectory)) {
            results.put(BaseLinguisticsOption.rootDirectory, 
                    PathUtils.pathFromMapEntry(defaultOptions, BaseLinguisticsOption.rootDirectory));
        }

        if (defaultOptions.containsKey(BaseLinguisticsOption.licensePath)) {
            results.put(BaseLinguisticsOption.licensePath, 
                    PathUtils.pathFromMapEntry(defaultOptions, BaseLinguisticsOption.licensePath));
        }

        if (defaultOptions.containsKey(BaseLinguisticsOption.modelDirectory)) {
            results.put(BaseLinguisticsOption.modelDirectory, 
                    PathUtils.pathFromMapEntry(defaultOptions, BaseLinguisticsOption.modelDirectory));
        }

        if (defaultOptions.containsKey(BaseLinguisticsOption.dictionaryDirectory)) {
            results.put(BaseLinguisticsOption.dictionaryDirectory, 
                    PathUtils.pathFromMapEntry(defaultOptions, BaseLinguisticsOption.dictionaryDirectory));
        }

        return results;
    }
    
    /**
     * Some options are aliases of other options, who we elect to be the
     * canonical option.  This routine maps old options to the canonical option.
     */
    private static BaseLinguisticsOption getCanonicalOption(BaseLinguisticsOption option) {
        switch (option) {
            case alternativeJapaneseTokenization:
                return BaseLinguisticsOption.alternativeTokenization;
            case alternativeJapaneseTokenizationOptions:
                return BaseLinguisticsOption.alternativeTokenizationOptions;
            default:
                return option;
        }
    }

    /**
     * Sets an option for this BaseLinguistics instance.
     * 
     * @param option  the option to set
     * @param value   String with value to set option to. Case counts.
     * @throws IllegalArgumentException Thrown if the provided value is not
     *                                  valid for the option
     */
    public void setOption(BaseLinguisticsOption option, String value) {
        // Before we set, validate the requested value (e.g. do int conversions on number options).
        validateOptionValue(option, value);

        // Path valued options are handled specially
        Path pathValue;
        switch (option) {
        case rootDirectory:
        case licensePath:
        case modelDirectory:
        case dictionaryDirectory:
            pathValue = PathUtils.pathFromFileString(value);
            setOption(option, pathValue);
            return;
        case universalPosTags:
            if (Boolean.parseBoolean(value)) {
                analyzerFactory.setOption(AnalyzerOption.deliverExtendedTags, value);
            }
            break;
        default:
            break;
        }

        try {
            defaultOptions.put(getCanonicalOption(option), value);
        } catch (IllegalArgumentException iae) {
            throw new RosetteIllegalArgumentException(iae);
        }
        AnalyzerOption aopt = ANALYZER_OPTION_MAP.get(option);
        if (aopt != null) {
            analyzerFactory.setOption(aopt, value);
        }
        TokenizerOption topt = TOKENIZER_OPTION_MAP.get(option);
        if (topt != null) {
            tokenizerFactory.setOption(topt, value);
        }
        CSCAnalyzerOption copt = CSCANALYZER_OPTION_MAP.get(option);
        if (copt != null) {
            cscAnalyzerFactory.setOption(copt, value);
        }
    }

    
    public void setOption(BaseLinguisticsOption option, Path value) {
        if (option == BaseLinguisticsOption.rootDirectory) {
            if (defaultOptions.get(BaseLinguisticsOption.licensePath) == null) {
                Path licensePath = PathUtils.resolvePath(value, "licenses", "rlp-license.xml");
                if (Files.exists(licensePath)) { // don't assume license dir
                    defaultOptions.put(BaseLinguisticsOption.licensePath, licensePath);
                    tokenizerFactory.setOption(TokenizerOption.licensePath, licensePath);
                    analyzerFactory.setOption(AnalyzerOption.licensePath, licensePath);
                    cscAnalyzerFactory.setOption(CSCAnalyzerOption.licensePath, licensePath);
                }
            }
            if (defaultOptions.get(BaseLinguisticsOption.modelDirectory) == null) {
                Path modelPath = PathUtils.resolvePath(value, "models");
                defaultOptions.put(BaseLinguisticsOption.modelDirectory, modelPath);
                tokenizerFactory.setOption(TokenizerOption.modelDirectory, modelPath);
                analyzerFactory.setOption(AnalyzerOption.modelDirectory, modelPath);
            }
            if (defaultOptions.get(BaseLinguisticsOption.dictionaryDirectory) == null) {
                Path dictsPath = PathUtils.resolvePath(value, "dicts");
                defaultOptions.put(BaseLinguisticsOption.dictionaryDirectory, dictsPath);
                analyzerFactory.setOption(AnalyzerOption.dictionaryDirectory, dictsPath);
                cscAnalyzerFactory.setOption(CSCAnalyzerOption.dictionaryDirectory, dictsPath);
            }
        }

        AnalyzerOption aopt = ANALYZER_OPTION_MAP.get(option);
        if (aopt != null) {
            analyzerFactory.setOption(aopt, value);
            defaultOptions.put(option, value);
        }
        TokenizerOption topt = TOKENIZER_OPTION_MAP.get(option);
        if (topt != null) {
            tokenizerFactory.setOption(topt, value);
            defaultOptions.put(option, value);
        }
        CSCAnalyzerOption copt = CSCANALYZER_OPTION_MAP.get(option);
        if (copt != null) {
            cscAnalyzerFactory.setOption(copt, value);
            defaultOptions.put(option, value);
        }
        // Finally, plug the original option in with whatever
        // value was passed in to the options map.
        defaultOptions.put(option, value);
    }

    void setOption(TokenizerOption option, String value) {
        tokenizerFactory.setOption(option, value);
    }

    void setOption(AnalyzerOption option, String value) {
        analyzerFactory.setOption(option, value);
    }

    void setOption(CSCAnalyzerOption option, String value) {
        cscAnalyzerFactory.setOption(option, value);
    }

    /**
     * Converts a set of options received via the public API to a collection of
     * AnalyzerOptions.
     * 
     * @return EnumMap containing the equivalent AnalyzerOptions for the options
     *         provided
     */
    private static EnumMap<AnalyzerOption, String> analyzerOptions(EnumMap<BaseLinguisticsOption, String> perCallOptions) {
        EnumMap<AnalyzerOption, String> options = Maps.newEnumMap(AnalyzerOption.class);
        for (Map.Entry<BaseLinguisticsOption, String> entry : perCallOptions.entrySet()) {
            // Check if the option is an analyzer option.
            AnalyzerOption option = ANALYZER_OPTION_MAP.get(entry.getKey());
            // Special case for universalPosTags: when it is set to true, the
            // analyzer's deliverExtendedTags is set to true.
            if (BaseLinguisticsOption.universalPosTags == entry.getKey() && Boolean.parseBoolean(entry.getValue())) {
                option = ANALYZER_OPTION_MAP.get(BaseLinguisticsOption.deliverExtendedTags);
            }
            if (option != null) {
                options.put(option, entry.getValue());
            }
        }
        return options;
    }


    /**
     * Converts a set of options received via the public API to a collection of
     * TokenizerOptions.
     * 
     * @return EnumMap containing the equivalent TokenizerOptions for the options
     *         provided
     */
    private static EnumMap<TokenizerOption, String> tokenizerOptions(EnumMap<BaseLinguisticsOption, String> perCallOptions) {
        EnumMap<TokenizerOption, String> options = Maps.newEnumMap(TokenizerOption.class);
        for (Map.Entry<BaseLinguisticsOption, String> entry : perCallOptions.entrySet()) {
            // Check if the option is a tokenizer option.
            TokenizerOption option = TOKENIZER_OPTION_MAP.get(entry.getKey());
            if (option != null) {
                options.put(option, entry.getValue());
            }
        }
        return options;
    }

    /**
     * Converts a set of options received via the public API to a collection of
     * CSCAnalyzerOptions.
     * 
     * @return EnumMap containing the equivalent CSCAnalyzerOptions for the options
     *         provided
     */
    private static EnumMap<CSCAnalyzerOption, String> cscAnalyzerOptions(EnumMap<BaseLinguisticsOption, String> perCallOptions) {
        EnumMap<CSCAnalyzerOption, String> options = Maps.newEnumMap(CSCAnalyzerOption.class);
        for (Map.Entry<BaseLinguisticsOption, String> entry : perCallOptions.entrySet()) {
            // Check if the option is a CSCAnalyzer option.
            CSCAnalyzerOption option = CSCANALYZER_OPTION_MAP.get(entry.getKey());
            if (option != null) {
                options.put(option, entry.getValue());
            }
        }
        return options;
    }

    /**
     * Instantiates a Tokenizer with the default set of options for this instance
     * of BaseLinguistics.
     * 
     * @return a Tokenizer
     */
    public Tokenizer createTokenizer() {
        return createTokenizer(null, Maps.newEnumMap(BaseLinguisticsOption.class));
    }

    /**
     * Instantiates a Tokenizer over the input with the default set of options for this 
     * instance of BaseLinguistics.
     * 
     * @param input source providing the data to be tokenized
     * @return a Tokenizer
     */
    public Tokenizer createTokenizer(Reader input) {
        return createTokenizer(input, Maps.newEnumMap(BaseLinguisticsOption.class));
    }

    /**
     * Instantiates a Tokenizer over the input with the provided set of
     * options.
     * 
     * @param input source providing the data to be tokenized
     * @param callOptions map with key/value pairs that indicate the
     *            options to set in the Tokenizer. Keys are drawn from the
     *            BaseLinguisticsOption constants
     * @return a Tokenizer
     */
    public synchronized Tokenizer createTokenizer(Reader input, EnumMap<BaseLinguisticsOption, String> callOptions) {
        return tokenizerFactory.create(input, tokenizerOptions(callOptions));
    }

    /**
     * Instantiates a Tokenizer over the input with the tokenize-enabled parts of defaults and the
     * given language. This is a convenience method.
     * 
     * @param input source providing the data to be tokenized
     * @param language language of data provided from input
     * @return a Tokenizer
     */
    public Tokenizer createTokenizer(Reader input, LanguageCode language) {
        EnumMap<BaseLinguisticsOption, String> noOptions = Maps.newEnumMap(BaseLinguisticsOption.class);
        noOptions.put(BaseLinguisticsOption.language, language.ISO639_3());
        return createTokenizer(input, noOptions);
    }

    /**
     * Instantiates an Analyzer for the given language with the
     * analysis-enabled parts of defaults.
     *
     * @param language the language to analyze
     * @return an Analyzer
     * @throws IOException if there is a problem creating the Analyzer
     */
    public Analyzer createAnalyzer(LanguageCode language) throws IOException {
        EnumMap<BaseLinguisticsOption, String> langOptions = Maps.newEnumMap(BaseLinguisticsOption.class);
        langOptions.put(BaseLinguisticsOption.language, language.ISO639_3());
        return createAnalyzer(langOptions);
    }

    /**
     * Instantiates an Analyzer with the default set of options for this
     * instance of BaseLinguistics.
     * 
     * @return an Analyzer
     * @throws IOException if there is a problem creating the Analyzer
     */
    public Analyzer createAnalyzer() throws IOException {
        return createAnalyzer(Maps.newEnumMap(BaseLinguisticsOption.class));
    }

    /**
     * Instantiates an Analyzer with the provided set of options.
     * 
     * @param callOptions map with key/value pairs that indicate the
     *            options to set in the Analyzer. Keys are drawn from the
     *            BaseLinguisticsOption constants
     * @return an Analyzer
     * @throws RosetteRuntimeException if there is a problem creating the Analyzer
     */
    public Analyzer createAnalyzer(EnumMap<BaseLinguisticsOption, String> callOptions) {
        try {
            return analyzerFactory.create(analyzerOptions(callOptions));
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Instantiates a CSCAnalyzer with the default set of options for this
     * instance of BaseLinguistics.
     * 
     * @param language conversion language
     * @param targetLanguage target language
     * @return a CSCAnalyzer
     * @throws IOException if there is a problem creating the CSCAnalyzer
     */
    public CSCAnalyzer createCSCAnalyzer(LanguageCode language, LanguageCode targetLanguage) throws IOException {
        EnumMap<BaseLinguisticsOption, String> langOptions = Maps.newEnumMap(BaseLinguisticsOption.class);
        langOptions.put(BaseLinguisticsOption.language, language.ISO639_3());
        langOptions.put(BaseLinguisticsOption.targetLanguage, targetLanguage.ISO639_3());
        return createCSCAnalyzer(langOptions);
    }

    /**
     * Instantiates a CSCAnalyzer with the default set of options for this instance of BaseLinguistics.
     * 
     * @return a CSCAnalyzer
     * @throws IOException if there is a problem creating the CSCAnalyzer
     */
    public CSCAnalyzer createCSCAnalyzer() throws IOException {
        return createCSCAnalyzer(Maps.newEnumMap(BaseLinguisticsOption.class));
    }

    /**
     * Instantiates a CSCAnalyzer with the provided set of options.
     * 
     * @param callOptions map with key/value pairs that indicate the
     *            options to set in the CSCAnalyzer. Keys are drawn from the
     *            BaseLinguisticsOption constants
     * @return a CSCAnalyzer
     */
    public CSCAnalyzer createCSCAnalyzer(EnumMap<BaseLinguisticsOption, String> callOptions) {
        return cscAnalyzerFactory.create(cscAnalyzerOptions(callOptions));
    }

    /**
     * Create an {@code Annotator} over the language given in the options. This only covers that
     * language.
     * 
     * @param callOptions per-call options to override the default
     * 
     * @return {@code Annotator} for the specified language and with the specified options
     */
    public Annotator createSingleLanguageAnnotator(EnumMap<BaseLinguisticsOption, String> callOptions)
                throws RosetteException {
        callOptions = canonicalizeOptions(callOptions);
        String languageOrig = defaultedValue(BaseLinguisticsOption.language, callOptions);
        if (languageOrig == null) {
            throw new RosetteIllegalArgumentException("Language required.");
        }
        LanguageCode language = Configuration.getCanonicalLanguage(LanguageCode.lookupByISO639(languageOrig));

        Annotator annotator;

        TokenizerType tokenizerType = getTokenizerType(language, callOptions);
        boolean universalPosTags = Boolean.parseBoolean(defaultedValue(BaseLinguisticsOption.universalPosTags,
                callOptions));

        Path rootDirectory = PathUtils.pathFromMapEntry(defaultOptions, BaseLinguisticsOption.rootDirectory);

        // Lexical spaceless tokenization of Chinese and Japanese has its own annotators.
        if (language == LanguageCode.CHINESE && tokenizerType == TokenizerType.SPACELESS_LEXICAL) {
            annotator = createClaAnnotator(callOptions);
        } else if (language == LanguageCode.JAPANESE && tokenizerType == TokenizerType.SPACELESS_LEXICAL) {
            annotator = createJlaAnnotator(callOptions);
        } else {
            Tokenizer tokenizer = tokenizerFactory.create(null, tokenizerOptions(callOptions));
            Analyzer analyzer = null;
            boolean suppressAnalysis = false;
            String suppressAnalysisStr = defaultedValue(BaseLinguisticsOption.analyze, callOptions);
            if (suppressAnalysisStr != null) {
                suppressAnalysis = !Boolean.parseBoolean(suppressAnalysisStr);
            }

            if (!suppressAnalysis && isLanguageSupported(language, BaseLinguisticsFeature.ANALYSIS)) {
                try {
                    analyzer = analyzerFactory.create(analyzerOptions(callOptions));
                } catch (IOException e) {
                    throw new RosetteException(e);
                }
            }
            
            ScriptRegionBreaker scriptRegionBreaker = new BreakerFactory().createScriptRegionBreaker();

            annotator = new SingleLanguageAnnotator(language, Boolean.parseBoolean(defaultedValue(
                    				BaseLinguisticsOption.fragmentBoundaryDetection, callOptions)),
                    tokenizer, analyzer, scriptRegionBreaker);
        }

        List<Annotator> toCompose = Lists.newArrayList(annotator);

        String splitCompoundsStr = defaultedValue(BaseLinguisticsOption.tokenizeContractions, callOptions);

        if (splitCompoundsStr != null && Boolean.parseBoolean(splitCompoundsStr)) {
            SimpleContractionSplittingAnnotatorBuilder builder =
                    new SimpleContractionSplittingAnnotatorBuilder(language);

            Path rulePath = resolveUriOption(callOptions, BaseLinguisticsOption.customTokenizeContractionRulesUri);

            if (rulePath == null) {
                if (rootDirectory == null) {
                    throw new RosetteIllegalArgumentException("Root directory required.");
                }
                rulePath = PathUtils.resolvePath(rootDirectory, "contractions", String.format("contraction-rules-%s.yaml", language.ISO639_3()));
                if (!Files.exists(rulePath)) {
                    throw new RosetteUnsupportedLanguageException(language, "There are no contraction splitting rules.");
                }
            }
            builder.rules(rulePath);
            
            Annotator splitAnnotator;
            try {
                splitAnnotator = builder.build();
            } catch (IOException e) {
                throw new RosetteException("Failed to read contraction splitting rules.", e);
            }
            toCompose.add(splitAnnotator);
        }

        if (universalPosTags && !Configuration.NO_POS_LANGUAGES.contains(language)) {
            PartOfSpeechMappingAnnotatorBuilder builder = new PartOfSpeechMappingAnnotatorBuilder();

            Path rulePath = resolveUriOption(callOptions, BaseLinguisticsOption.customPosTagsUri);
            if (rulePath != null) {
                try {
                    builder.rules(rulePath);
                } catch (IllegalArgumentException e) {
                    throw new RosetteIllegalArgumentException("Invalid rule uri " + rulePath, e);
                }
            } else {
                rulePath = PathUtils.resolvePath(rootDirectory, "upt-16", String.format("upt-16-%s.yaml", language.ISO639_3()));
                if (!Files.exists(rulePath)) {
                    throw new RosetteUnsupportedLanguageException(language, "There are no UPT-16 rules.");
                }
                builder.rules(rulePath);
            }

            try {
                toCompose.add(builder.build());
            } catch (IOException e) {
                throw new RosetteRuntimeException("Failed to read UPT-16 rules for " + language.name(), e);
            }
        }

        if (toCompose.size() > 1) {
            return new ComposingAnnotator(toCompose);
        } else {
            return annotator;
        }
    }

    private Annotator createClaAnnotator(EnumMap<BaseLinguisticsOption, String> callOptions) throws RosetteException {
        return tokenizerFactory.createClaBuilder(tokenizerOptions(callOptions)).buildAnnotator();
    }

    private Annotator createJlaAnnotator(EnumMap<BaseLinguisticsOption, String> callOptions) throws RosetteException {
        return tokenizerFactory.createJlaBuilder(tokenizerOptions(callOptions)).buildAnnotator();
    }

    /**
     * Create a {@code CSCAnnotator}.
     * 
     * @param callOptions per-call options to override the default
     * 
     * @return {@code CSCAnnotator} for the specified language and with the specified options
     */
    public Annotator createCSCAnnotator(EnumMap<BaseLinguisticsOption, String> callOptions) throws RosetteException {

        LanguageCode language = LanguageCode.lookupByISO639(defaultedValue(BaseLinguisticsOption.language, callOptions));
        Tokenizer tokenizer = tokenizerFactory.create(null, tokenizerOptions(callOptions));
        CSCAnalyzer analyzer = cscAnalyzerFactory.create(cscAnalyzerOptions(callOptions));
        ScriptRegionBreaker scriptRegionBreaker = new BreakerFactory().createScriptRegionBreaker();

        return new CSCAnnotator(language, tokenizer, analyzer, scriptRegionBreaker);
    }

    private String defaultedValue(BaseLinguisticsOption key, EnumMap<BaseLinguisticsOption, String> callOptions) {
        key = getCanonicalOption(key);
        if (callOptions.containsKey(key)) {
            return callOptions.get(key);
        }
        return (String)defaultOptions.get(key);
    }
    
    /**
     * Add a user dictionary file (format is specified in the Tokenizer development guide) to segmentation.
     * 
     * @param lang the language
     * @param path the path to the file of dictionary entries
     * @throws IOException if there is a problem reading the the dictionary
     */
    public void addUserSegDictionary(LanguageCode lang, String path) throws IOException {
        lang = Configuration.getCanonicalLanguage(lang);
        tokenizerFactory.addUserDefinedDictionary(lang, path);
    }

    /**
     * Create an empty, dynamic segmentation dictionary.
     * 
     * @param language the language to be segmented
     * @return an empty, dynamic, user segmentation dictionary
     */
    public DynamicUserDictionary addDynamicSegDictionary(LanguageCode language) {
        return tokenizerFactory.addDynamicUserDictionary(language);
    }

    /**
     * Create an empty, dynamic normalization dictionary.
     * 
     * @param language the language to be normalized
     * @return an empty, dynamic, user normalization dictionary
     */
    public DynamicUserDictionary addDynamicNormalizationDictionary(LanguageCode language) {
        return analyzerFactory.addDynamicNormalizationDictionary(language);
    }

    /**
     * Add a user dictionary file (format is specified in the Tokenizer development guide) to segmentation.
     * 
     * @param lang the language
     * @param path the path to the dictionary(file).
     * @throws IOException if there is a problem reading the the dictionary
     */
    public void addUserSegDictionary(LanguageCode lang, Path path) throws IOException {
        lang = Configuration.getCanonicalLanguage(lang);
        tokenizerFactory.addUserDefinedDictionary(lang, path);
    }

    /**
     * Add a user reading dictionary. Any occurrence of ${endian} in the path is replaced
     * by the native byte order.
     */
    public void addUserReadingDictionary(LanguageCode lang, String path) throws IOException {
        addUserReadingDictionary(lang, PathUtils.pathFromFileString(path.replace("${endian}", Endian.getEndianString())));
    }

    public void addUserReadingDictionary(LanguageCode lang, Path path) throws IOException {
        tokenizerFactory.addUserReadingDictionary(lang, path);
    }

    /**
     * Create an empty, dynamic reading dictionary.
     * 
     * @param language the language of the readings
     * @return an empty, dynamic, user reading dictionary
     */
    public DynamicTake5Dictionary addDynamicReadingDictionary(LanguageCode language) {
        return tokenizerFactory.addDynamicReadingDictionary(language);
    }

    /**
     * Add a user dictionary file (format is specified in the Lemmatizer development guide) to lemmatization.
     * 
     * @param lang the language
     * @param path the path to the file of dictionary entries
     * @throws IOException when there is a problem reading the dictionary
     */
    public void addUserLemDictionary(LanguageCode lang, String path) throws IOException {
        analyzerFactory.addUserDefinedDictionary(lang, path);
    }

    public void addUserAnalysisDictionary(LanguageCode language, String path, EnumMap<AnalyzerOption, String> options)
        throws IOException {
        analyzerFactory.addUserDefinedDictionary(language, path, options);
    }

    public void addUserAnalysisDictionary(LanguageCode language, Path path, EnumMap<AnalyzerOption, String> options)
        throws IOException {
        analyzerFactory.addUserDefinedDictionary(language, path, options);
    }

    public DynamicUserDictionary addDynamicAnalysisDictionary(LanguageCode language, Map<AnalyzerOption, String> options)
            throws IOException {
        return analyzerFactory.addDynamicUserDictionary(language, options);
    }

    /**
     * Add a user dictionary file to csc analysis.
     *
     * @param path the path to the file of dictionary entries
     * @throws RosetteRuntimeException when there is a problem reading the dictionary
     */
    public void addUserCscDictionary(String path) {
        try {
            cscAnalyzerFactory.addUserDefinedDictionary(path);
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Add a user dictionary file (format is specified in the CscAnalyzer development guide) to csc analysis
     * for a specific language pair.
     *
     * @param language source language
     * @param targetLanguage target language
     * @param path the path to the file of dictionary entries
     * @throws RosetteRuntimeException when there is a problem reading the dictionary
     */
    public void addUserCscDictionary(LanguageCode language, LanguageCode targetLanguage, String path) {
        try {
            cscAnalyzerFactory.addUserDefinedDictionary(language, targetLanguage, path);
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Add a user dictionary file (format is specified in the CscAnalyzer development guide) to csc analysis
     * for a specific language pair.
     *
     * @param language source language
     * @param targetLanguage target language
     * @param path the path to the file of dictionary entries
     * @throws RosetteRuntimeException when there is a problem reading the dictionary
     */
    public void addUserCscDictionary(LanguageCode language, LanguageCode targetLanguage, Path path) {
        try {
            cscAnalyzerFactory.addUserDefinedDictionary(language, targetLanguage, path);
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Create an empty, dynamic csc dictionary.
     * 
     * @param language source language
     * @param targetLanguage target language
     * @return an empty, dynamic, user csc dictionary
     * @throws IOException if the dictionary cannot be created
     */
    public DynamicUserDictionary addDynamicCscDictionary(LanguageCode language, LanguageCode targetLanguage) throws IOException {
        return cscAnalyzerFactory.addDynamicCscDictionary(language, targetLanguage);
    }

    /**
     * Adds a custom tokenization finite state model
     * by calling the corresponding tokenization method. It essentially sets the
     * Tokenizer's custom tokenization fst by directly specifying an URI.
     * 
     * @param language Language code
     * @param caseSensitive Case sensitivity
     * @param fstFile Finite state file path
     */
    public void addCustomTokenizationFst(LanguageCode language, boolean caseSensitive, URI fstFile) {
        tokenizerFactory.addCustomTokenizationFst(language, caseSensitive, fstFile);
    }

    /**
     * Adds a custom tokenization rule file and the
     * corresponding sub-rule file for ICU tokenization.
     * 
     * @param language Language code
     * @param caseSensitive Case sensitivity
     * @param ruleFile tokenization rule file path
     * @param subruleFile tokenization subrule file path
     * @throws IOException if there is a problem reading the ruleFile
     */
    public void addCustomTokenizerRules(LanguageCode language, boolean caseSensitive, URI ruleFile, URI subruleFile)
            throws IOException, RosetteException {
        tokenizerFactory.addCustomTokenizerRules(language, caseSensitive, ruleFile, subruleFile);
    }

    /**
     * Adds Tokenizer rules using Java Path objects.
     * 
     * This method adds the tokenizer rule file and the
     * corresponding sub-rule file for ICU tokenization. 
     * 
     * @param language Language code
     * @param caseSensitive Case sensitivity
     * @param ruleFile tokenization rule file path
     * @param subruleFile tokenization subrule file path
     * @throws IOException if there is a problem reading the ruleFile
     */
    public void addCustomTokenizerRules(LanguageCode language, boolean caseSensitive, Path ruleFile, Path subruleFile)
            throws IOException, RosetteException {
        tokenizerFactory.addCustomTokenizerRules(language, caseSensitive, ruleFile, subruleFile);
    }
    
    /**
     * Validates the value of an option: integer options must parse as integers and language
     * options must name a known language.
     */
    private static void validateOptionValue(BaseLinguisticsOption option, String value) {
        if (option.getValueType() == Integer.class) {
            Integer.parseInt(value);
        } else if (option.getValueType() == LanguageCode.class) {
            LanguageCode.lookupByISO639(value);
        }
    }

    /**
     * Convert any alias options to their canonical option name.
     */
    private static EnumMap<BaseLinguisticsOption, String> canonicalizeOptions(EnumMap<BaseLinguisticsOption, String> perCallOptions) {
        EnumMap<BaseLinguisticsOption, String> result = new EnumMap<>(BaseLinguisticsOption.class);
        for (Map.Entry<BaseLinguisticsOption, String> entry : perCallOptions.entrySet()) {
            result.put(getCanonicalOption(entry.getKey()), entry.getValue());
        }
        return result;
    }

    private Path resolveUriOption(EnumMap<BaseLinguisticsOption, String> callOptions, BaseLinguisticsOption option) {
        Path result = null;
        if (callOptions.containsKey(option)) {
            String uri = callOptions.get(option);
            try {
                result = Paths.get(new URI(uri));
            } catch (URISyntaxException e) {
                throw new RosetteIllegalArgumentException("Invalid URI " + uri, e);
            }
        } else if (defaultOptions.containsKey(option)) {
            String uri = (String)defaultOptions.get(option);
            try {
                result = Paths.get(new URI(uri));
            } catch (URISyntaxException e) {
                throw new RosetteIllegalArgumentException("Invalid URI " + uri, e);
            }
        }
        return result;
    }

    /**
     * Pay attention to both defaults and to per-call options.
     * @param language the language to tokenize
     * @param callOptions per-call options
     * @return the tokenizer type to use
     */
    private TokenizerType getTokenizerType(LanguageCode language, EnumMap<BaseLinguisticsOption, String> callOptions) {
        String typeString = defaultedValue(BaseLinguisticsOption.tokenizerType, callOptions);
        TokenizerType tokenizerType = TokenizerType.lookupByName(typeString);
        if (tokenizerType != TokenizerType.DEFAULT) {
            return tokenizerType;
        }

        if (language == LanguageCode.CHINESE || language == LanguageCode.JAPANESE) {
            return (Boolean.parseBoolean(defaultedValue(BaseLinguisticsOption.alternativeTokenization, callOptions)))
                    ? TokenizerType.SPACELESS_LEXICAL : TokenizerType.SPACELESS_STATISTICAL;
        } else if (language == LanguageCode.THAI) {
            return (Boolean.parseBoolean(defaultedValue(BaseLinguisticsOption.alternativeTokenization, callOptions)))
                    ? TokenizerType.ICU : TokenizerType.SPACELESS_STATISTICAL;
        } else {
            return (Configuration.TOKENIZER_LANGUAGES.contains(language)
                    && Boolean.parseBoolean(defaultedValue(BaseLinguisticsOption.fstTokenize, callOptions)))
                    ? TokenizerType.FST  : TokenizerType.ICU;
        }
    }

}
