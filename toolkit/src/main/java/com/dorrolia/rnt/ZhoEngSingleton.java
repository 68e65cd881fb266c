package com.dorrolia.rnt;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rlp.Pair;
import com.dorrolia.rlp.names.hmm.RNTOperator;
import com.dorrolia.rni.match.internal.StringUtils;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.BaseLinguisticsFactory;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.BaseLinguisticsOption;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.TokenizerType;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PathUtils;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla.ClaBuilder;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla.XlaOption;
import com.dorrolia.rnt.internal.BaseLinguisticsFactoryUtil;
import com.dorrolia.rnt.internal.Take5Utils;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.HanMorphoAnalysis;
import com.dorrolia.rosette.dm.MorphoAnalysis;
import com.dorrolia.rosette.dm.Token;
import com.dorrolia.rosette.dm.TranslatedTokens;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.shaded.com.dorrolia.rosette.csc.CSConversionLevel;
import com.dorrolia.shaded.com.dorrolia.rosette.csc.internal.CSCAnnotator;
import com.dorrolia.shaded.org.apache.commons.collections.map.MultiKeyMap;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Generated;

/**
 * Utility methods and resources for zho->eng related processing. One instance of
 * this class exists per classloader.
 */
public final class ZhoEngSingleton {
    private static final Set<String> IGNORE_CHARS = Set.of("【", "】", "|", ";");
    private static final Set<Character> PREFIX_WITH_APOSTROPHE_CHARACTERS = Set.of('a', 'e', 'o');
    private static final String RBL_VERSION;
    static {
        Properties p = new Properties();
        try (InputStream is = ZhoEngSingleton.class.getResourceAsStream("/com/dorrolia/rnt/properties")) {
            p.load(is);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        RBL_VERSION = p.getProperty("RBL_VERSION");
    }

    // Initialization-on-demand holder for the single instance.
    protected static final class LazyHolder {
        public static final ZhoEngSingleton INSTANCE;

        private LazyHolder() {
        }

        static {
            try {
                INSTANCE = new ZhoEngSingleton();
            } catch (IOException | RosetteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static ZhoEngSingleton getInstance() {
        return LazyHolder.INSTANCE;
    }

    // dictionaries
    final Take5Dictionary surnameT5;
    final Take5Dictionary pinyinT5;
    final Take5Dictionary perTokenT5;
    final Take5Dictionary orgTokenT5;
    final Take5Dictionary tc2scT5;
    final Take5Dictionary sc2tcT5;

    private final ThreadLocal<RNTOperator> operatorLOC;
    private final ThreadLocal<RNTOperator> operator;

    // "configs"
    private final ClaBuilder defaultCMABuilder;
    private final ClaBuilder personCMABuilder;
    private final ClaBuilder organizationCMABuilder;
    private final com.dorrolia.rosette.dm.Annotator defaultCmaAnnotator;
    private final com.dorrolia.rosette.dm.Annotator personCmaAnnotator;
    private final com.dorrolia.rosette.dm.Annotator organizationCmaAnnotator;

    private final String overlayRoot;
    private final String btRoot;


    private boolean cmaReadingByCharacter;
    private CSCAnnotator cscAnnotator;

    private MultiKeyMap cmaTSRAnnotators = new MultiKeyMap();

    private ZhoEngSingleton() throws IOException, RosetteException {
        overlayRoot = Pathnames.getOverlayRootDirectory();
        btRoot = Pathnames.getBTRootDirectory();

        final String endian = Endian.getEndianString();
        //read dicts needed for Take5
        surnameT5 = Take5Utils.loadT5dict(String.format(
                "%s/rlpnc/data/rnt/ref/segmentation/zho/Hani_zho_surnames_%s.bin",
                overlayRoot, endian));
        pinyinT5 = Take5Utils.loadT5dict(String.format(
                "%s/rlpnc/data/rnt/ref/zho_eng/pinyin_hans_dict_chars_%s.bin",
                overlayRoot, endian));
        perTokenT5 = Take5Utils.loadT5dict(String.format(
                "%s/rlpnc/data/rnt/ref/segmentation/zho/Hani_zho_PER_tokens_%s.bin",
                overlayRoot, endian));
        orgTokenT5 = Take5Utils.loadT5dict(String.format(
                "%s/rlpnc/data/rnt/ref/segmentation/zho/Hani_zho_ORG_tokens_%s.bin",
                overlayRoot, endian));
        tc2scT5 = Take5Utils.loadT5dict(String.format("%s/rlpnc/data/rbl/%s/dicts/csc/TCTSCmpt.bin",
                overlayRoot, RBL_VERSION));
        sc2tcT5 = Take5Utils.loadT5dict(String.format("%s/rlpnc/data/rbl/%s/dicts/csc/SCTTCmpt.bin",
                overlayRoot, RBL_VERSION));
        operator = ThreadLocal.withInitial(() -> {
            try {
                return new RNTOperator(String.format(
                        "%s/rlpnc/data/rnt/ref/zho_eng/bt_zho_eng_model.txt", overlayRoot), true);
            } catch (IOException e) {
                return null;
            }
        });
        operatorLOC = ThreadLocal.withInitial(() -> {
            try {
                return new RNTOperator(String.format(
                        "%s/rlpnc/data/rnt/ref/zho_eng/bt_zho_eng_LOC_model.txt", overlayRoot), true);
            } catch (IOException e) {
                return null;
            }
    });

        final Path stopwordsPath =
                PathUtils.pathFromFileString(String.format(
                        "%s/rlp/cma/dicts/zh_stop.utf8", overlayRoot));
        final Path readingDictPath = PathUtils.pathFromFileString(String.format(
                "%s/rlp/cma/dicts/zh_reading_%s.bin", overlayRoot, endian));
        final Path defaultDictPath =
                PathUtils.pathFromFileString(String.format("%s/rlp/cma/dicts/zh_lex_%s.bin",
                        overlayRoot, endian));
        final Path personDictPath = PathUtils.pathFromFileString(String.format(
                "%s/rlpnc/data/rnt/ref/segmentation/zho/Hani_zho_PER_tokens_%s.bin", overlayRoot,
                endian));
        final Path orgDictPath = PathUtils.pathFromFileString(String.format(
                "%s/rlpnc/data/rnt/ref/segmentation/zho/Hani_zho_ORG_tokens_%s.bin", overlayRoot,
                endian));
        final Path lexDictPath = PathUtils.pathFromFileString(String.format(
                "%s/rlp/cma/dicts/zh_lex_%s.bin", overlayRoot, endian));
        defaultCMABuilder = BaseLinguisticsFactoryUtil.getClaBuilderWithInjectedLicense(
               defaultDictPath, stopwordsPath,
                readingDictPath);
        defaultCmaAnnotator = defaultCMABuilder.buildAnnotator();
        personCMABuilder = BaseLinguisticsFactoryUtil.getClaBuilderWithInjectedLicense(
                personDictPath, stopwordsPath, readingDictPath);
        personCmaAnnotator = personCMABuilder.buildAnnotator();
        organizationCMABuilder = BaseLinguisticsFactoryUtil.getClaBuilderWithInjectedLicense(
                lexDictPath, stopwordsPath, readingDictPath, orgDictPath);
        organizationCmaAnnotator = organizationCMABuilder.buildAnnotator();
    }

    /**
     * @return the thread-specific operator.
     */
    public RNTOperator getOperator() {
        RNTOperator rntOp = operator.get();
        if (rntOp == null) {
            throw new RuntimeException(
                    "Failed to initialize RNT component. Confirm your environment is set up correctly");
        }
        return rntOp;
    }

    /**
     * @return the thread-specific operator.
     */
    public RNTOperator getOperatorLOC() {
        RNTOperator rntOp = operatorLOC.get();
        if (rntOp == null) {
            throw new RuntimeException(
                    "Failed to initialize RNT component. Confirm your environment is set up correctly");
        }
        return rntOp;
    }

    /**
     * Matches person token to the person token dict using Take5.
     * @param token candidate token.
     * @return true if it matches.
     */
    public synchronized boolean isPerTokenFromDict(String token) {
        return perTokenT5.matchExact(token) != null;
    }
    /**
     * Matches each character of input to the pinyin dict using Take5.
     * @param input candidate string.
     * @return the pinyin of each matched character, the character itself otherwise;
     *         null if the lookup fails.
     */
    public synchronized String getPinyinFromTake5(String input) {
        StringBuilder reading = new StringBuilder();
        try {
            for (int codePoint : input.codePoints().toArray()) {
                Take5Match match = pinyinT5.matchExact(new String(Character.toChars(codePoint)));
                if (match != null) {
                    reading.append(match.getStringValue());
                } else {
                    reading.append(Character.toString(codePoint));
                }
            }
        } catch (Take5Exception e) {
            return null;
        }
        return reading.toString();
    }
    /**
     * Matches org token to the org token dict using Take5.
     * @param token candidate token.
     * @return true if it matches.
     */
    public synchronized boolean isOrgTokenFromDict(String token) {
        return orgTokenT5.matchExact(token) != null;
    }

    /**
     * Runs CMA readings on input, with apostrophes added for transliteration.
     * Returns a list of CmaReadingSyllables.
     *
     * @param input       The input string.
     * @param isToned     True to generate toned readings.
     * @param separateSyllables True to separate readings by syllables.
     * @param entityType the type of entity being processed.
     * @return The readings for input.
     * @throws RosetteException if processing fails
     */
    public synchronized List<CmaReadingSyllable> getCMAReading(String input, boolean isToned,
                                                               boolean separateSyllables, int entityType) throws RosetteException {
        return getCMAReading(input, isToned, separateSyllables, entityType, true);
    }

    /**
     * Runs CMA readings on input.
     * Returns a list of CmaReadingSyllables.
     *
     * @param input       The input string.
     * @param isToned     True to generate toned readings.
     * @param separateSyllables True to separate readings by syllables.
     * @param entityType the type of entity being processed.
     * @param forTransliteration true to add apostrophes to the readings; otherwise 'v' is used for 'ü'.
     * @return The readings for input.
     * @throws RosetteException if processing fails
     */
    public synchronized List<CmaReadingSyllable> getCMAReading(String input, boolean isToned,
                                                               boolean separateSyllables, int entityType, boolean forTransliteration) throws RosetteException {
        List<CmaReadingSyllable> syllables = new ArrayList<CmaReadingSyllable>();
        StringBuilder currentString = new StringBuilder();
        AnnotatedText annotatedText = annotateWithCMAParams(input, isToned, separateSyllables, entityType, forTransliteration);
        boolean firstPipe = false;
        for (Token token : annotatedText.getTokens()) {
            for (MorphoAnalysis analysis : token.getAnalyses()) {
                if (analysis instanceof HanMorphoAnalysis
                        && ((HanMorphoAnalysis) analysis).getReadings() != null) {
                    firstPipe = handleHanMorphoAnalysis(syllables, currentString, firstPipe, analysis, forTransliteration);
                } else {
                    // No readings for this analysis: keep the lemma as it is.
                    currentString.append(analysis.getLemma());
                }
            }
        }

        // Append the last string (ex: English, punctuation) after the last polyphone.
        if (currentString.length() > 0) {
            syllables.add(new CmaReadingSyllable(currentString.toString(), Collections.emptySet()));
        }
        return syllables;
    }

    /**
     * Annotates input with a CMA annotator configured for readings, building and caching
     * the annotator on first use.
     *
     * @param input       The input string.
     * @param isToned     True to generate toned readings.
     * @param separateSyllables True to separate readings by syllables.
     * @param entityType the type of entity being processed.
     * @param forTransliteration false to use 'v' for 'ü' in the readings.
     * @return The annotated input.
     * @throws RosetteException if processing fails
     */
    private AnnotatedText annotateWithCMAParams(String input, boolean isToned,
            boolean separateSyllables, int entityType, boolean forTransliteration) throws RosetteException {
        Annotator annotator = (com.dorrolia.rosette.dm.Annotator)cmaTSRAnnotators.get(isToned, separateSyllables, cmaReadingByCharacter, entityType, forTransliteration);
        if (annotator == null) {
            ClaBuilder cmaBuilder = getCmaBuilder(entityType);
            cmaBuilder.addOption(XlaOption.ReadingType, isToned ? "tone_numbers" : "no_tones");
            cmaBuilder.addOption(XlaOption.ReadingsSeparateSyllables, Boolean.toString(separateSyllables));
            cmaBuilder.addOption(XlaOption.GenerateAll , Boolean.toString(true));
            cmaBuilder.addOption(XlaOption.Readings , Boolean.toString(true));
            cmaBuilder.addOption(XlaOption.ReadingByCharacter, Boolean.toString(cmaReadingByCharacter));
            // use 'v' for 'ü' when not transliterating
            cmaBuilder.addOption(XlaOption.UseVForUDiaeresis, Boolean.toString(!forTransliteration));
            annotator = cmaBuilder.buildAnnotator();
            cmaTSRAnnotators.put(isToned, separateSyllables, cmaReadingByCharacter, entityType, forTransliteration, annotator);
        }
        return annotator.annotate(input.replace("\u9646","\u9678")); // replace U+9646 with U+9678 before annotating
    }

    // NE_TYPE_ORGANIZATION uses the organization dictionary, NE_TYPE_PERSON and NE_TYPE_NONE the person dictionary.
    private ClaBuilder getCmaBuilder(int entityType) {
        ClaBuilder cmaBuilder;
        switch (entityType) {
            case NEConstants.NE_TYPE_ORGANIZATION:
                cmaBuilder = organizationCMABuilder;
                break;
            case NEConstants.NE_TYPE_PERSON:
            case NEConstants.NE_TYPE_NONE:
                cmaBuilder = personCMABuilder;
                break;
            default:
                cmaBuilder = defaultCMABuilder;
                break;
        }
        return cmaBuilder;
    }

    private static boolean handleHanMorphoAnalysis(List<CmaReadingSyllable> syllables,
            StringBuilder currentString, boolean firstPipe, MorphoAnalysis analysis, boolean addApostrophe) {
        List<String> currentReadings = ((HanMorphoAnalysis) analysis).getReadings();
        if (currentReadings.size() == 1
                && !IGNORE_CHARS.contains(currentReadings.get(0))) {
            // A single reading: a syllable starting with a, e or o that follows another
            // syllable gets an apostrophe before it.
            currentString.append(addApostrophe ? addApostrophe(currentReadings.get(0), firstPipe)
                    : currentReadings.get(0));
            firstPipe = true;
        } else if (currentReadings.size() > 1) {
            // A polyphone: the same apostrophe rule applies to each of its readings,
            // which become the variations of a new syllable.
            Set<String> variations = new LinkedHashSet<>(
                    addApostrophe ? addApostropheToAll(currentReadings, firstPipe)
                            : currentReadings);
            syllables.add(new CmaReadingSyllable(currentString.toString(), variations));
            currentString.setLength(0);
            firstPipe = true;
        } else {
            // No usable reading (empty, or an ignored character): keep the lemma.
            currentString.append(analysis.getLemma());
        }
        return firstPipe;
    }

    private static List<String> addApostropheToAll(List<String> inputs, boolean firstPipe) {
        return inputs.stream()
                .map(i -> addApostrophe(i, firstPipe))
                .collect(Collectors.toList());
    }

    private static String addApostrophe(String input, boolean firstPipe) {
        StringBuilder result = new StringBuilder();
        boolean prevPipe = firstPipe;
        for (int i = 0; i < input.length(); i++) {
            char current = input.charAt(i);
            if (prevPipe && PREFIX_WITH_APOSTROPHE_CHARACTERS.contains(current)) {
                result.append('\'');
            }
            result.append(current);
            prevPipe = current == '|';
        }
        return result.toString();
    }

    /**
     * Annotates input using CSC (traditional to simplified) and return an AnnotatedText.
     *
     * @param input    The input string.
     * @param entityType to use for CMA (this is RNT specific)
     * @return The AnnotatedText for the CSC'd input.
     * @throws RosetteException if processing fails
     */
    public synchronized AnnotatedText annotateWithCSC(String input, int entityType) throws RosetteException {
        AnnotatedText cmaAnnotated = annotateWithCMA(input, entityType);
        if (StringUtils.isStringNullOrEmpty(cmaAnnotated.getData().toString())) {
            return cmaAnnotated;
        }

        if (cscAnnotator == null) {
            String dictionaryPath = String.format("%s/rlpnc/data/rbl/%s", overlayRoot, RBL_VERSION);
            EnumMap<BaseLinguisticsOption, String> options = new EnumMap<>(BaseLinguisticsOption.class);
            options.put(BaseLinguisticsOption.language, LanguageCode.TRADITIONAL_CHINESE.ISO639_3());
            options.put(BaseLinguisticsOption.targetLanguage, LanguageCode.SIMPLIFIED_CHINESE.ISO639_3());
            options.put(BaseLinguisticsOption.conversionLevel, CSConversionLevel.codepoint.levelName());
            options.put(BaseLinguisticsOption.normalizationDictionaryPaths, dictionaryPath);
            options.put(BaseLinguisticsOption.tokenizerType,
                    TokenizerType.SPACELESS_LEXICAL.toString());
            BaseLinguisticsFactory baseLinguisticsFactory =
                    BaseLinguisticsFactoryUtil.getBLFactoryWithInjectedLicense(options);
            baseLinguisticsFactory.setOption(BaseLinguisticsOption.rootDirectory, dictionaryPath);
            cscAnnotator = (CSCAnnotator) baseLinguisticsFactory.createCSCAnnotator(options);
        }
        return cscAnnotator.annotate(cmaAnnotated);
    }

    /**
     * Joins the non-empty translations of the translated tokens of text.
     *
     * @param text    The annotated text.
     * @return The normalized string.
     * @throws Take5Exception if processing fails
     */
    public synchronized String normalize(AnnotatedText text) throws Take5Exception {
        int textLength = text.getData().length();
        List<String> tokens = new ArrayList<>(textLength);

        if (text.getTranslatedTokens() != null) {
            for (TranslatedTokens token : text.getTranslatedTokens()) {
                List<String> translations = token.getTranslations();
                if (translations != null && !translations.isEmpty()) {
                    for (String translatedToken : token.getTranslations()) {
                        if (!translatedToken.isEmpty()) {
                            tokens.add(translatedToken);
                        }
                    }
                }
            }
        }
        return String.join("", tokens);
    }

    /**
     * Matches surname candidates to the surname dict using Take5.
     * @param input candidate string.
     * @return up to two matches, each as the length of the matched surname and its pinyin.
     * @throws Take5Exception If the match fails
     */
    synchronized List<Pair<Integer, String>> getSurnameFromDict(String input) throws Take5Exception {
        List<Pair<Integer, String>> results = new ArrayList<>();
        int maxMatches = 2;
        final Take5Match[] surnameMatches = new Take5Match[maxMatches];
        int numberMatches = surnameT5.matchMultiple(input, surnameMatches);
        for (int i = 0; i < numberMatches; i++) {
            String pinyin = surnameMatches[i].getStringValue();
            results.add(new Pair<>(surnameMatches[i].getLength(), pinyin));
        }

        return results;
    }

    /**
     * Returns an AnnotatedText, given the input.
     *
     * @param input    The input string.
     * @param entityType type to use for CMA
     * @return an AnnotatedText
     */

    public synchronized AnnotatedText annotateWithCMA(String input, int entityType) {
        return getCmaAnnotator(entityType).annotate(input);
    }

    // NE_TYPE_ORGANIZATION uses the organization annotator, NE_TYPE_PERSON and NE_TYPE_NONE the person annotator.
    private Annotator getCmaAnnotator(int entityType) {
        Annotator annotator;
        switch (entityType) {
            case NEConstants.NE_TYPE_ORGANIZATION:
                annotator = organizationCmaAnnotator;
                break;
            case NEConstants.NE_TYPE_PERSON:
            case NEConstants.NE_TYPE_NONE:
                annotator = personCmaAnnotator;
                break;
            default:
                annotator = defaultCmaAnnotator;
                break;
        }
        return annotator;
    }

    synchronized String updateICReading(String ic) {
        return ic.replace('\u00fc', 'u'); // replace ü with u
    }

    /**
     * Sets whether CMA readings are looked up by character (or character sequence).
     *
     * @param cmaReadingByCharacter flag; default is false;
     */
    @Generated
    public void setCmaReadingByCharacter(boolean cmaReadingByCharacter) {
        this.cmaReadingByCharacter = cmaReadingByCharacter;
    }
}
