/*
 * Builds tokenizers and segmenters for languages handled by the statistical segmenter. create
 * checks language support and licensing, collects the user dictionaries registered for the
 * language, loads the model from an override path or the cached dictionary directory, then wires
 * an APSentenceSegmenter for the primary script into a MultiScriptWordBreaker with fallback
 * breakers and hands that to a GenericTokenizer. User dictionaries and the dictionary directory
 * sit in one FactoryUtility shared by every call, so they affect only tokenizers created after
 * they are set. Option values arrive as strings and are parsed where used.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.FactoryUtility;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.LicenseChecker;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PathUtils;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.MultipleDictionaries;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.HashPlusBloomRuntime;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.HashedRuntimePerceptron;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.BreakerFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.BufferWordBreaker;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.GenericTokenizer;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.MultiScriptWordBreaker;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.ScriptRegionBreaker;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SegmentationTokenizerFactory {
    /**
     * create accepts a language outside this set only when MODEL_PATHNAME is given; Korean has
     * settings in createSegmenter but is not listed here.
     */
    private static final EnumSet<LanguageCode> SUPPORTED_LANGUAGES_LIST = EnumSet.of(LanguageCode.CHINESE,
            LanguageCode.SIMPLIFIED_CHINESE, LanguageCode.TRADITIONAL_CHINESE, LanguageCode.JAPANESE,
            LanguageCode.THAI);

    /**
     * Values are strings: boolean options go through Boolean.parseBoolean, so anything but "true"
     * in any case is false; MIN_NON_PRIMARY_SCRIPT_REGION_LENGTH goes through Integer.parseInt and
     * throws NumberFormatException on non-numbers; DEFAULT_TOKENIZATION_LANGUAGE is an ISO 639
     * code.
     */
    public enum Options {
        UNICODE_NORMALIZATION,
        TOKENIZE_FOR_SCRIPT,
        MIN_NON_PRIMARY_SCRIPT_REGION_LENGTH,
        ORDINARY_TOKEN_TYPE,
        DEFAULT_TOKENIZATION_LANGUAGE,
        MODEL_PATHNAME
    }

    private final LicenseChecker licenseChecker;
    /**
     * Holds the user dictionaries per language and the dictionary directory used to find models.
     */
    private FactoryUtility<SegmentationUserDictionary> factoryUtility;

    public SegmentationTokenizerFactory(LicenseChecker licenseChecker) {
        this.licenseChecker = licenseChecker;
        this.factoryUtility = new FactoryUtility<>();
    }

    public Tokenizer create(LanguageCode language, Reader input, Map<Options, String> options) {
        // Check for a model path BEFORE checking for language. That lets callers load models
        // for languages that are not in the supported list.
        if (!options.keySet().contains(Options.MODEL_PATHNAME) && !SUPPORTED_LANGUAGES_LIST.contains(language)) {
            throw new RosetteUnsupportedLanguageException(language, "not supported.");
        }
        MultipleDictionaries hardDictionaries = new MultipleDictionaries();
        List<Dictionary> dicts = new ArrayList<>();

        // Add "user dictionary" entries to the hardDicts:
        List<SegmentationUserDictionary> userDictList = factoryUtility.getUserDefinedDictionaries().get(language);
        if (userDictList != null) {
            // Add the dictionaries in reverse order of registration:
            for (int i = userDictList.size() - 1; i >= 0; i--) {
                dicts.add(userDictList.get(i));
            }
        }

        // Simplified and traditional Chinese use the general Chinese segmenter.
        if (language == LanguageCode.SIMPLIFIED_CHINESE
                || language == LanguageCode.TRADITIONAL_CHINESE) {
            // The rewrite happens after the dictionaries were fetched under the variant code;
            // addUserDefinedDictionary registers Chinese dictionaries under both variant codes, so
            // they are found either way.
            language = LanguageCode.CHINESE;
        }

        // Chinese is accepted with a simplified or traditional Chinese license;
        // otherwise the license for the language itself is checked.
        if (language != LanguageCode.CHINESE
                || !(licenseChecker.getLicenseManager().checkLanguage(
                        LanguageCode.SIMPLIFIED_CHINESE, 262144, false) ||
                    licenseChecker.getLicenseManager().checkLanguage(LanguageCode.TRADITIONAL_CHINESE,
                        262144, false))) {
            licenseChecker.getLicenseManager().checkLanguage(language, 1, true);
        }

        // The list is copied from the registry at creation, so dictionaries added later do not
        // reach this tokenizer.
        hardDictionaries.setDictionaries(dicts);

        HashPlusBloomRuntime model;
        // An override path is read directly on every call; otherwise the cached model comes from
        // directory/code/code.model, for example zho/zho.model for Chinese.
        Path overridePath = PathUtils.pathFromMapEntry(options, Options.MODEL_PATHNAME);
        if (overridePath != null) {
            model = ModelManager.readInModel(new ModelKey(overridePath, language));
        } else {
            model = ModelManager.getModel(getDictionaryDirectory().resolve(language.ISO639_3()), language);
        }
        return create(language, input, hardDictionaries, model, options);
    }

    private static Tokenizer create(LanguageCode language,
            Reader input,
            MultipleDictionaries hardDictionaries,
            HashPlusBloomRuntime model,
            Map<Options, String> options) {
        APSentenceSegmenter segmenter = createSegmenter(language, hardDictionaries, model);
        BreakerFactory breakerFactory = new BreakerFactory();
        MultiScriptWordBreaker multiScriptWordBreaker = newMultiScript(language, segmenter, options, breakerFactory);

        GenericTokenizer genericTokenizer = new GenericTokenizer();
        // Only Japanese tokenizers are marked as providing analyses.
        if (language == LanguageCode.JAPANESE) {
            genericTokenizer.setProvidesAnalysis(true);
        }
        boolean unicodeNormalization = false;
        if (options.containsKey(Options.UNICODE_NORMALIZATION)) {
            unicodeNormalization = Boolean.parseBoolean(options.get(Options.UNICODE_NORMALIZATION));
        }

        // "<ALNUM>" is used whenever ORDINARY_TOKEN_TYPE is absent.
        String ordinaryTokenType = "<ALNUM>";
        if (options.containsKey(Options.ORDINARY_TOKEN_TYPE)) {
            ordinaryTokenType = options.get(Options.ORDINARY_TOKEN_TYPE);
        }

        genericTokenizer.setUnicodeNormalization(unicodeNormalization);
        genericTokenizer.setOrdinaryTokenType(ordinaryTokenType);
        genericTokenizer.setNormalizeHanWhitespace(true);

        genericTokenizer.setReader(input);
        genericTokenizer.setWordBreaker(multiScriptWordBreaker);
        // Sentence breaking uses the UNKNOWN language whatever language is being segmented.
        genericTokenizer.setSentenceBreaker(breakerFactory.createBufferSentenceBreaker(LanguageCode.UNKNOWN, true));
        // initialize is called last, after the reader and both breakers are set.
        genericTokenizer.initialize();

        return genericTokenizer;
    }

    private static APSentenceSegmenter createSegmenter(LanguageCode language, MultipleDictionaries hardDictionaries,
            HashedRuntimePerceptron model) {
        // Hani is the default; Thai and Korean override it, Thai also gets beam width 15 against 5
        // for the others, and any other language throws.
        ISO15924 primaryScript = ISO15924.Hani;
        int beamWidth;

        switch (language) {
        case CHINESE:
        case SIMPLIFIED_CHINESE:
        case TRADITIONAL_CHINESE:
        case JAPANESE:
            beamWidth = 5;
            break;

        case THAI:
            beamWidth = 15;
            primaryScript = ISO15924.Thai;
            break;

        case KOREAN:
        case NORTH_KOREAN:
        case SOUTH_KOREAN:
            beamWidth = 5;
            primaryScript = ISO15924.Hang;
            break;

        default:
            throw new RosetteUnsupportedLanguageException(language, "not supported.");
        }

        return new APSentenceSegmenter(language, model, beamWidth, primaryScript, hardDictionaries);
    }

    /**
     * Uses no user dictionaries, does not map the Chinese variants to CHINESE, and without an
     * override looks for code.model directly in the dictionary directory rather than in a
     * per-language subdirectory as create does.
     */
    public APSentenceSegmenter createSegmenter(LanguageCode language, Path overrideModelPathname) {
        HashedRuntimePerceptron model;
        if (overrideModelPathname != null) {
            model = ModelManager.readInModel(new ModelKey(overrideModelPathname, language));
        } else {
            model = ModelManager.getModel(getDictionaryDirectory(), language);
        }
        return createSegmenter(language, new MultipleDictionaries(), model);
    }

    private static MultiScriptWordBreaker newMultiScript(
            LanguageCode language,
            APSentenceSegmenter segmenter,
            Map<Options, String> options,
            BreakerFactory breakerFactory) {
        LanguageCode defaultTokenizationLanguage = LanguageCode.UNKNOWN;
        if (options.containsKey(Options.DEFAULT_TOKENIZATION_LANGUAGE)) {
            defaultTokenizationLanguage = LanguageCode.lookupByISO639(
                    options.get(Options.DEFAULT_TOKENIZATION_LANGUAGE));
        }

        boolean tokenizeForScript = false;
        if (options.containsKey(Options.TOKENIZE_FOR_SCRIPT)) {
            tokenizeForScript = Boolean.parseBoolean(options.get(Options.TOKENIZE_FOR_SCRIPT));
        }

        // create a tokenizer for the primary language's script:
        MultiScriptWordBreaker mswb = new MultiScriptWordBreaker();
        Map<ISO15924, BufferWordBreaker> breakerMap = mswb.getBreakers();
        // The primary script and Zyyy entries are put first, so the tokenizeForScript loop below,
        // which fills only empty slots, never replaces them.
        breakerMap.put(language.getDefaultScript(), segmenter);

        // create a fallback tokenizer for the common script
        breakerMap.put(ISO15924.Zyyy, breakerFactory.createBufferWordBreaker(defaultTokenizationLanguage, true));

        // If requested by options, create some more word breakers for the other scripts
        if (tokenizeForScript) {
            // The first language listed for each default script claims that script's slot; a
            // RosetteRuntimeException from breaker creation leaves the slot empty for later
            // languages, and other exceptions propagate.
            for (LanguageCode lang : LanguageCode.values()) {
                ISO15924 langScript = lang.getDefaultScript();
                if (null == breakerMap.get(langScript)) {
                    try {
                        BufferWordBreaker breaker = breakerFactory.createBufferWordBreaker(lang, true);
                        breakerMap.put(langScript, breaker);
                    } catch (RosetteRuntimeException e) {
                        // unsupported script; do nothing and move on
                    }
                }
            }
        }

        ScriptRegionBreaker newScriptRegionBreaker = breakerFactory.createScriptRegionBreaker();

        // Without this option the script region breaker keeps its own minimum.
        if (options.containsKey(Options.MIN_NON_PRIMARY_SCRIPT_REGION_LENGTH)) {
            int minRegion = Integer.parseInt(options.get(Options.MIN_NON_PRIMARY_SCRIPT_REGION_LENGTH));
            newScriptRegionBreaker.setMinimumNonHanRegionLength(minRegion);
        }

        mswb.setScriptRegionBreaker(newScriptRegionBreaker);

        return mswb;
    }

    // Adds a user defined dictionary for the language; Chinese dictionaries also apply to its variants
    public void addUserDefinedDictionary(LanguageCode language, Path dictionaryPathname) throws RosetteException {
        SegmentationUserDictionary dict = new SegmentationUserDictionary();

        dict.setDictionaryFile(dictionaryPathname);
        dict.setLanguage(language);
        dict.initialize();
        // Add the dictionary to the list of available dictionaries:
        factoryUtility.addUserDefinedDictionary(language, dictionaryPathname, dict);
        if (language == LanguageCode.CHINESE) {
            factoryUtility.addUserDefinedDictionary(LanguageCode.SIMPLIFIED_CHINESE, dictionaryPathname, dict);
            factoryUtility.addUserDefinedDictionary(LanguageCode.TRADITIONAL_CHINESE, dictionaryPathname, dict);
        }
    }
    
    /**
     * Returns the shared static set itself rather than a copy.
     */
    public static Set<LanguageCode> getSupportedLanguages() {
        return SUPPORTED_LANGUAGES_LIST;
    }

    public static boolean isLanguageSupported(LanguageCode lang) {
        return SUPPORTED_LANGUAGES_LIST.contains(lang);
    }

    /**
     * Both create and the public createSegmenter resolve model paths against this directory when
     * no override path is given.
     */
    public Path getDictionaryDirectory() {
        return factoryUtility.getDictionaryDirectory();
    }

    public void setDictionaryDirectory(Path dictionaryDirectory) {
        factoryUtility.setDictionaryDirectory(dictionaryDirectory);
    }
}
