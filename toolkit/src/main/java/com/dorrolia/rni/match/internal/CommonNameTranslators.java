/*
 * Builds the tables that map source and target text domains to translation rules and translator
 * classes, and uses them to turn native-script names into ranked Latin alternatives. The static
 * builders collectAllRules and createMapOfJavaTranslators read PARAM and drop every entry whose
 * source or target language is disabled. initRNT runs from the constructor, or from each translate
 * call in lazy mode, and creates the shared environment, the rule-set translator fed with
 * collectAllRules and, outside pure Java mode, a Chinese-to-English translator. translate(Name)
 * normalizes the name and, field by field when the name is fielded, gets main and extra readings
 * capped at six. processTranslatorResults turns those readings into a Results object, which
 * updateName writes onto the Name; close releases the shared objects and clears initialized so
 * initRNT would build them again.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rlp.names.langid.loo.LanguageOfOriginIdentifier;
import com.dorrolia.rni.ImmutableProperties;
import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.NormalizationResults;
import com.dorrolia.rni.index.UnsupportedNameDomainException;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.rnt.LanguageOfOriginResult;
import com.dorrolia.rnt.OrthographyCompletionResult;
import com.dorrolia.rnt.RNTEnvironment;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rnt.RuleSetTranslator;
import com.dorrolia.rnt.SegmentationResult;
import com.dorrolia.rnt.TranslationPair;
import com.dorrolia.rnt.TranslationResult;
import com.dorrolia.rnt.TranslationRule;
import com.dorrolia.rnt.UntranslatableException;
import com.dorrolia.rnt.YueEngTranslator;
import com.dorrolia.rnt.ZhoEngTranslator;
import com.dorrolia.rnt.ZhoEngTransliterator;
import com.dorrolia.rnt.internal.BurEngTranslator;
import com.dorrolia.rnt.internal.EllEngTranslator;
import com.dorrolia.rnt.internal.EngRusTranslator;
import com.dorrolia.rnt.internal.EngZhoTranslator;
import com.dorrolia.rnt.internal.HebHebTranslator;
import com.dorrolia.rnt.internal.RusEngTranslator;
import com.dorrolia.rnt.internal.ThaEngTranslator;
import com.dorrolia.rnt.options.CompleteOrthographyOption;
import com.dorrolia.rnt.options.ForceTransliterationOption;
import com.dorrolia.rnt.options.NoKanaPersonReadingsOption;
import com.dorrolia.rnt.options.Option;
import com.dorrolia.rnt.options.PerformanceTradeoff;
import com.dorrolia.rnt.options.SegmentOption;
import com.dorrolia.rnt.options.TradeoffEnum;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonNameTranslators implements CloseableThrowsNothing {
    private static final Logger LOG = LoggerFactory.getLogger(CommonNameTranslators.class);

    /**
     * Every rule built here is registered twice, once for each of these two entity types, so each
     * domain pair gives two TranslationRule entries.
     */
    private static final int[] ENTITY_TYPES = new int[] {
        NEConstants.NE_TYPE_PERSON, NEConstants.NE_TYPE_NONE
    };

    /**
     * Read once when the class loads, with false as the default. When true, the non-Java rules,
     * the zhEng translator and the Yue translator pairs are left out.
     */
    private static final boolean PURE_JAVA = ImmutableProperties.get("PURE_JAVA", false);
    private static final String LAZY_LOAD_RNT = "lazyLoadRNT";
    /**
     * Decided once in the static block below. When it is true the constructor does nothing, and
     * each translate call runs initRNT instead.
     */
    private static boolean lazyLoad;
    static {
        // Pure Java mode always loads lazily. Otherwise lazy loading needs the system property
        // lazyLoadRNT to equal "Yes", ignoring case; an absent property defaults to "No", so the
        // translators are built eagerly.
        if (PURE_JAVA) {
            lazyLoad = true;
        } else {
            lazyLoad = System.getProperty(LAZY_LOAD_RNT, "No").equalsIgnoreCase("Yes");
        }
    }

    /**
     * Confidence penalty applied when adjacent tokens have different languages of origin.
     */
    private static final double CROSS_ORIGIN_TRANSLATION_PENALTY = 0.95;

    // CHECKSTYLE:OFF
    public static class Params extends StaticParameterSet {
        /**
         * Default 0. initRNT caps this value at 6 for the main translator, while zhEng receives it
         * uncapped.
         */
        int translatorResultsToKeep;
        /**
         * Each speed option must name a TradeoffEnum constant, because it is passed to
         * TradeoffEnum.valueOf when the non-Java rules are built; the Chinese one is used only
         * when zhEng is set up.
         */
        String araSpeedOption;
        String jpnSpeedOption;
        String korSpeedOption;
        String rusSpeedOption;
        String zhoSpeedOption;
        /**
         * Checked by both addRule and putTranslator against the language of the source domain and
         * of the target domain; a match on either side drops the entry.
         */
        Set<LanguageCode> disabledLanguages;
        boolean includeExtraKatakanaPersonReadings;
        /**
         * When true, a Japanese kana or mixed-script name that got a Japanese reading skips the
         * main translation and keeps only the extra readings.
         */
        boolean katakanaTransliterationsOnly;
        /**
         * When true, a name with no readings falls back to its original data instead of raising
         * ImpossibleNameContentException.
         */
        boolean allLanguageSupport;
        boolean enableYueReadings;
        /**
         * Only membership of CHINESE is ever tested. It moves Chinese from the Java translator
         * pairs into the non-Java rule set.
         */
        Set<LanguageCode> legacyNativeFunctionalityLanguages;

        @Override
        protected void setUp() {
            translatorResultsToKeep = getInt("translatorResultsToKeep", 0);
            araSpeedOption = getString("araRNISpeedOption");
            jpnSpeedOption = getString("jpnRNISpeedOption");
            korSpeedOption = getString("korRNISpeedOption");
            rusSpeedOption = getString("rusRNISpeedOption");
            zhoSpeedOption = getString("zhoRNISpeedOption");
            disabledLanguages = getLanguageSet("disabledLanguages");
            includeExtraKatakanaPersonReadings = getBoolean("includeExtraKatakanaPersonReadings");
            katakanaTransliterationsOnly = getBoolean("katakanaTransliterationsOnly");
            allLanguageSupport = getBoolean("allLanguageSupport");
            enableYueReadings = getBoolean("enableYueReadings");
            legacyNativeFunctionalityLanguages = getLanguageSet("legacyNativeFunctionalityLanguages");
        }
    }
    // CHECKSTYLE:ON

    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Guarded by the synchronized initRNT and close; it is set only after every initialization
     * step has succeeded.
     */
    private Boolean initialized = false;
    /**
     * Main rule-set translator, null until initRNT succeeds. Every translation path in translate
     * calls it, so it must be initialized first.
     */
    private RuleSetTranslator translator;
    private RNTEnvironment rntEnvironment;
    /**
     * Extra Chinese-to-English reader. It is created only outside pure Java mode and stays null
     * otherwise; translate checks it for null before using it.
     */
    private BasicTranslator zhEng;

    /**
     * In eager mode the translators are built here, so construction can throw
     * InitializationException; in lazy mode nothing is built until the first translate call.
     */
    public CommonNameTranslators() {
        if (!lazyLoad) {
            initRNT();
        }
    }

    /**
     * Collects the translation rules: Chinese rules, one rule per Java translator pair,
     * and, unless running in pure Java mode, the rules for the non-Java translators
     * (Arabic, Russian, Japanese, Korean and legacy Chinese). Rules whose source or target
     * language is disabled are skipped.
     *
     * @return a List<TranslationRule>
     */
    public static List<TranslationRule> collectAllRules() {

        // The rules are appended in this order: Chinese, then the Java pairs in map insertion
        // order, then the non-Java rules.
        List<TranslationRule> rules = new ArrayList<>();
        // Java translator pairs carry no options, so one shared empty list serves all of their
        // rules.
        List<Option<?>> emptyOptions = Collections.emptyList();

        // Handle Chinese scripts...
        for (int entityType : ENTITY_TYPES) {
            // Chinese rules are added even in pure Java mode, one set per entity type.
            registerChineseTranslators(rules, entityType);
        }
        // Handle translators implemented in java..
        Map<TranslationPair, Class<? extends BasicTranslator>> translators = createMapOfJavaTranslators();
        // The map is a LinkedHashMap, so the rules follow the order in which
        // createMapOfJavaTranslators inserted the pairs. Pairs with a disabled language are
        // already missing from it.
        Set<TranslationPair> pairs = translators.keySet();
        for (TranslationPair pair : pairs) {
            for (int entityType : ENTITY_TYPES) {
                // addRule checks the disabled languages again. Here that check only repeats the
                // filter the map already applied.
                addRule(rules, pair.getSource(), entityType, pair.getTarget(), emptyOptions);
            }
        }
        // Handle translators that are not implemented in Java.
        if (!PURE_JAVA) {
            registerNonJavaTranslators(rules);
        }
        return rules;
    }

    /**
     * Adds one rule per Han script (Hani, Hans and Hant), each from native Chinese to English
     * Latin in the HYPY scheme. All three rules share the same option list instance.
     */
    private static void registerChineseTranslators(List<TranslationRule> rules, int entityType) {
        List<Option<?>> zhoOptions = new ArrayList<>();
        zhoOptions.add(new SegmentOption(true));
        zhoOptions.add(new ForceTransliterationOption(true));
        zhoOptions.add(new SegmentOption(true));

        List<ISO15924> zhoScripts = new ArrayList<>();
        zhoScripts.add(ISO15924.Hani);
        zhoScripts.add(ISO15924.Hans);
        zhoScripts.add(ISO15924.Hant);

        for (ISO15924 script : zhoScripts) {
            addRule(rules,
                new TextDomain(script, LanguageCode.CHINESE, TransliterationScheme.NATIVE),
                entityType,
                new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HYPY),
                zhoOptions);
        }
    }

    /**
     * The option lists are built once and shared by every rule that uses them. A speed option that
     * does not match a TradeoffEnum constant makes valueOf throw here, which happens during
     * initRNT.
     */
    private static void registerNonJavaTranslators(List<TranslationRule> rules) {
        List<Option<?>> arabicOptions = new ArrayList<>();
        arabicOptions.add(new PerformanceTradeoff(TradeoffEnum.valueOf(PARAM.araSpeedOption)));
        arabicOptions.add(new CompleteOrthographyOption(true));

        List<Option<?>> jpnOptions = new ArrayList<>();
        jpnOptions.add(new PerformanceTradeoff(TradeoffEnum.valueOf(PARAM.jpnSpeedOption)));
        // The option is negated: asking for the extra katakana person readings sets
        // NoKanaPersonReadings to false.
        jpnOptions.add(new NoKanaPersonReadingsOption(!PARAM.includeExtraKatakanaPersonReadings));

        List<Option<?>> korOptions = new ArrayList<>();
        korOptions.add(new SegmentOption(true));
        korOptions.add(new PerformanceTradeoff(TradeoffEnum.valueOf(PARAM.korSpeedOption)));

        List<Option<?>> rusOptions = new ArrayList<>();
        rusOptions.add(new PerformanceTradeoff(TradeoffEnum.valueOf(PARAM.rusSpeedOption)));

        List<Option<?>> completeOrthoOption = new ArrayList<>();
        completeOrthoOption.add(new CompleteOrthographyOption(true));

        for (int entityType : ENTITY_TYPES) {
            // The Arabic and Russian source domains are built from the language alone, with no
            // script or scheme given.
            addRule(rules,
                new TextDomain(LanguageCode.ARABIC),
                entityType,
                new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.FBIS),
                arabicOptions);
            addRule(rules,
                new TextDomain(LanguageCode.RUSSIAN),
                entityType,
                new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.IC),
                rusOptions);

            // Hani appears in the Japanese, Korean and Chinese script lists. The rules tell them
            // apart only by the language of the source domain, so the caller's language picks
            // which reading the translator gives.
            List<ISO15924> jpnScripts = new ArrayList<>();
            jpnScripts.add(ISO15924.Hira);
            jpnScripts.add(ISO15924.Kana);
            jpnScripts.add(ISO15924.Hrkt);
            jpnScripts.add(ISO15924.Hani);
            jpnScripts.add(ISO15924.Jpan);
            for (ISO15924 script : jpnScripts) {
                addRule(rules,
                    new TextDomain(script, LanguageCode.JAPANESE, TransliterationScheme.NATIVE),
                    entityType,
                    new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HEBON),
                    jpnOptions);
            }

            List<ISO15924> korScripts = new ArrayList<>();
            korScripts.add(ISO15924.Hang);
            korScripts.add(ISO15924.Kore);
            korScripts.add(ISO15924.Hani);
            for (ISO15924 script : korScripts) {
                addRule(rules,
                    new TextDomain(script, LanguageCode.KOREAN, TransliterationScheme.NATIVE),
                    entityType,
                    new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.IC),
                    korOptions);
            }

            // With legacy Chinese, these rules carry ForceTransliteration and Segment options.
            // They are added on top of the rules from registerChineseTranslators, and the Java
            // Chinese pairs are left out of the map.
            if (PARAM.legacyNativeFunctionalityLanguages.contains(LanguageCode.CHINESE)) {
                List<Option<?>> zhoOptions = new ArrayList<>();
                zhoOptions.add(new ForceTransliterationOption(true));
                zhoOptions.add(new SegmentOption(true));

                List<ISO15924> zhoScripts = new ArrayList<>();
                zhoScripts.add(ISO15924.Hani);
                zhoScripts.add(ISO15924.Hans);
                zhoScripts.add(ISO15924.Hant);

                for (ISO15924 script : zhoScripts) {
                    addRule(rules,
                        new TextDomain(script, LanguageCode.CHINESE, TransliterationScheme.NATIVE),
                        entityType,
                        new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HYPY),
                        zhoOptions);
                }
            }
        }
    }

    /**
     * Returns without adding anything when either language is disabled. It does not check for
     * duplicates, so equal rules can appear more than once in the list.
     */
    private static void addRule(List<TranslationRule> rules,
                                TextDomain sourceDomain,
                                int entityType,
                                TextDomain targetDomain,
                                List<Option<?>> options) {
        if (PARAM.disabledLanguages.contains(sourceDomain.getLanguage())
            || PARAM.disabledLanguages.contains(targetDomain.getLanguage())) {
            return;
        }
        rules.add(new TranslationRule(sourceDomain,
                                      entityType,
                                      targetDomain,
                                      options));
    }

    /**
     * Creates a map of the Java translators.
     * @return the translator class for each translation pair
     */
    public static Map<TranslationPair, Class<? extends BasicTranslator>> createMapOfJavaTranslators() {
        // Insertion order is kept. A later put with an equal pair replaces the class but keeps the
        // pair's first position.
        Map<TranslationPair, Class<? extends BasicTranslator>> translators =
            new LinkedHashMap<>();

        // English to Russian is the only Java pair that goes from Latin into Cyrillic; the four
        // pairs after it go the other way.
        putTranslator(
            translators,
            new TranslationPair(
                new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                               TransliterationScheme.FOLK),
                new TextDomain(ISO15924.Cyrl, LanguageCode.RUSSIAN,
                               TransliterationScheme.NATIVE),
                new ArrayList<>(Arrays.asList(LanguageCode.RUSSIAN,
                                                  LanguageCode.ENGLISH))),
            EngRusTranslator.class);

        // The four Russian pairs differ only in the target scheme (IC, BGN, UND_BGN and
        // ISO9_1995), and RusEngTranslator serves all of them.
        putTranslator(
            translators,
            new TranslationPair(
                new TextDomain(ISO15924.Cyrl, LanguageCode.RUSSIAN,
                               TransliterationScheme.NATIVE),
                new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                               TransliterationScheme.IC),
                new ArrayList<>(Arrays.asList(LanguageCode.ENGLISH,
                                                  LanguageCode.RUSSIAN))),
            RusEngTranslator.class);

        putTranslator(
            translators,
            new TranslationPair(
                new TextDomain(ISO15924.Cyrl, LanguageCode.RUSSIAN,
                               TransliterationScheme.NATIVE),
                new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                               TransliterationScheme.BGN),
                new ArrayList<>(Arrays.asList(LanguageCode.ENGLISH,
                                                  LanguageCode.RUSSIAN))),
            RusEngTranslator.class);

        putTranslator(
            translators,
            new TranslationPair(
                new TextDomain(ISO15924.Cyrl, LanguageCode.RUSSIAN,
                               TransliterationScheme.NATIVE),
                new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                               TransliterationScheme.UND_BGN),
                new ArrayList<>(Arrays.asList(LanguageCode.ENGLISH,
                                                  LanguageCode.RUSSIAN))),
            RusEngTranslator.class);

        putTranslator(
            translators,
            new TranslationPair(
                new TextDomain(ISO15924.Cyrl, LanguageCode.RUSSIAN,
                               TransliterationScheme.NATIVE),
                new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                               TransliterationScheme.ISO9_1995),
                new ArrayList<>(Arrays.asList(LanguageCode.ENGLISH,
                                                  LanguageCode.RUSSIAN))),
            RusEngTranslator.class);

        // putEngTranslator adds one pair per scheme listed: three for Thai, and two each for
        // Burmese and Greek.
        putEngTranslator(translators, ISO15924.Thai, LanguageCode.THAI, ThaEngTranslator.class,
                         TransliterationScheme.ISO_11940_2, TransliterationScheme.ISO11940_2_2007,
                         TransliterationScheme.ICU);
        putEngTranslator(translators, ISO15924.Mymr, LanguageCode.BURMESE, BurEngTranslator.class,
                         TransliterationScheme.FOLK, TransliterationScheme.MLCTS);
        putEngTranslator(translators, ISO15924.Grek, LanguageCode.GREEK, EllEngTranslator.class,
                         TransliterationScheme.ISO843_1997, TransliterationScheme.ICU);

        // Native Hebrew is mapped to native Hebrew in the same script, so this pair stays in
        // Hebrew script.
        putTranslator(
            translators,
            new TranslationPair(
                new TextDomain(ISO15924.Hebr, LanguageCode.HEBREW,
                               TransliterationScheme.NATIVE),
                new TextDomain(ISO15924.Hebr, LanguageCode.HEBREW,
                               TransliterationScheme.NATIVE),
                new ArrayList<>(Arrays.asList(LanguageCode.HEBREW,
                                                  LanguageCode.HEBREW))),
            HebHebTranslator.class);

        // This whole block is skipped when Chinese is a legacy native language, leaving Chinese to
        // the non-Java rules.
        if (!PARAM.legacyNativeFunctionalityLanguages.contains(LanguageCode.CHINESE)) {
            putTranslator(
                translators,
                new TranslationPair(
                    new TextDomain(ISO15924.Hans, LanguageCode.CHINESE,
                                   TransliterationScheme.NATIVE),
                    new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                                   TransliterationScheme.CTC),
                    new ArrayList<>(Arrays.asList(LanguageCode.CHINESE,
                                                      LanguageCode.ENGLISH))),
                ZhoEngTransliterator.class);

            putTranslator(
                translators,
                new TranslationPair(
                    new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                                   TransliterationScheme.CTC),
                    new TextDomain(ISO15924.Hani, LanguageCode.CHINESE,
                                   TransliterationScheme.NATIVE),
                    new ArrayList<>(Arrays.asList(LanguageCode.ENGLISH,
                                                      LanguageCode.CHINESE))),
                ZhoEngTransliterator.class);

            putTranslator(
                translators,
                new TranslationPair(
                    new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                                   TransliterationScheme.CTC),
                    new TextDomain(ISO15924.Hant, LanguageCode.CHINESE,
                                   TransliterationScheme.NATIVE),
                    new ArrayList<>(Arrays.asList(LanguageCode.ENGLISH,
                                                      LanguageCode.CHINESE))),
                ZhoEngTransliterator.class);

            putTranslator(
                translators,
                new TranslationPair(
                    new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                                   TransliterationScheme.CTC),
                    new TextDomain(ISO15924.Hans, LanguageCode.CHINESE,
                                   TransliterationScheme.NATIVE),
                    new ArrayList<>(Arrays.asList(LanguageCode.ENGLISH,
                                                      LanguageCode.CHINESE))),
                ZhoEngTransliterator.class);

            putTranslator(
                translators,
                new TranslationPair(
                    new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                                   TransliterationScheme.FOLK),
                    new TextDomain(ISO15924.Hani, LanguageCode.CHINESE,
                                   TransliterationScheme.NATIVE),
                    new ArrayList<>(Arrays.asList(LanguageCode.ENGLISH,
                                                      LanguageCode.CHINESE))),
                EngZhoTranslator.class);

            // Each putZhTranslator call adds two pairs, one with a Chinese target and one with an
            // English target. The eighteen calls below add up to thirty-six pairs before
            // filtering.
            putZhTranslator(translators, ISO15924.Hani, ISO15924.Latn,
                            TransliterationScheme.HYPY);
            putZhTranslator(translators, ISO15924.Hani, ISO15924.Latn,
                            TransliterationScheme.HYPY_TONED);
            putZhTranslator(translators, ISO15924.Hani, ISO15924.Latn,
                            TransliterationScheme.WADE_GILES);

            putZhTranslator(translators, ISO15924.Hans, ISO15924.Latn,
                            TransliterationScheme.HYPY);
            putZhTranslator(translators, ISO15924.Hans, ISO15924.Latn,
                            TransliterationScheme.HYPY_TONED);
            putZhTranslator(translators, ISO15924.Hans, ISO15924.Latn,
                            TransliterationScheme.WADE_GILES);

            putZhTranslator(translators, ISO15924.Hant, ISO15924.Latn,
                            TransliterationScheme.HYPY);
            putZhTranslator(translators, ISO15924.Hant, ISO15924.Latn,
                            TransliterationScheme.HYPY_TONED);
            putZhTranslator(translators, ISO15924.Hant, ISO15924.Latn,
                            TransliterationScheme.WADE_GILES);

            putZhTranslator(translators, ISO15924.Hani, ISO15924.Latn,
                            TransliterationScheme.BGN);
            putZhTranslator(translators, ISO15924.Hans, ISO15924.Latn,
                            TransliterationScheme.BGN);
            putZhTranslator(translators, ISO15924.Hant, ISO15924.Latn,
                            TransliterationScheme.BGN);

            putZhTranslator(translators, ISO15924.Hani, ISO15924.Latn,
                            TransliterationScheme.UND_BGN);
            putZhTranslator(translators, ISO15924.Hans, ISO15924.Latn,
                            TransliterationScheme.UND_BGN);
            putZhTranslator(translators, ISO15924.Hant, ISO15924.Latn,
                            TransliterationScheme.UND_BGN);

            putZhTranslator(translators, ISO15924.Hani, ISO15924.Latn,
                            TransliterationScheme.IC);
            putZhTranslator(translators, ISO15924.Hans, ISO15924.Latn,
                            TransliterationScheme.IC);
            putZhTranslator(translators, ISO15924.Hant, ISO15924.Latn,
                            TransliterationScheme.IC);

            // These two native-to-native Chinese pairs, Hant to Hans and Hani to Hani, are also
            // served by ZhoEngTranslator.
            putTranslator(
                translators,
                new TranslationPair(
                    new TextDomain(ISO15924.Hant, LanguageCode.CHINESE,
                                   TransliterationScheme.NATIVE),
                    new TextDomain(ISO15924.Hans, LanguageCode.CHINESE,
                                   TransliterationScheme.NATIVE),
                    new ArrayList<>(Arrays.asList(LanguageCode.CHINESE,
                                                      LanguageCode.ENGLISH))),
                ZhoEngTranslator.class);

            putTranslator(
                translators,
                new TranslationPair(
                    new TextDomain(ISO15924.Hani, LanguageCode.CHINESE,
                                   TransliterationScheme.NATIVE),
                    new TextDomain(ISO15924.Hani, LanguageCode.CHINESE,
                                   TransliterationScheme.NATIVE),
                    new ArrayList<>(Arrays.asList(LanguageCode.CHINESE,
                                                      LanguageCode.ENGLISH))),
                ZhoEngTranslator.class);
        }

        // The Yue pairs, one for each Han script, are added only outside pure Java mode, even when
        // Chinese is a legacy language.
        if (!PURE_JAVA) {
            List<ISO15924> zhoScripts = new ArrayList<>();
            zhoScripts.add(ISO15924.Hani);
            zhoScripts.add(ISO15924.Hans);
            zhoScripts.add(ISO15924.Hant);
            for (ISO15924 script : zhoScripts) {
                putTranslator(
                    translators,
                    new TranslationPair(
                        new TextDomain(script, LanguageCode.YUE_CHINESE,
                                       TransliterationScheme.NATIVE),
                        new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                                       TransliterationScheme.JYUTPING),
                        new ArrayList<>(Arrays.asList(LanguageCode.ENGLISH,
                                                          LanguageCode.YUE_CHINESE))),
                    YueEngTranslator.class);
            }
        }
        return translators;
    }

    /**
     * Registers the same source script and scheme twice, once with Chinese and once with English
     * as the target language, both served by ZhoEngTranslator.
     */
    private static void putZhTranslator(
        Map<TranslationPair, Class<? extends BasicTranslator>> translators,
        ISO15924 sourceScript, ISO15924 targetScript, TransliterationScheme scheme) {

        putTranslator(
            translators,
            new TranslationPair(
                new TextDomain(sourceScript, LanguageCode.CHINESE, TransliterationScheme.NATIVE),
                new TextDomain(targetScript, LanguageCode.CHINESE, scheme),
                new ArrayList<>(Arrays.asList(LanguageCode.CHINESE, LanguageCode.ENGLISH))),
            ZhoEngTranslator.class);

        putTranslator(
            translators,
            new TranslationPair(
                new TextDomain(sourceScript, LanguageCode.CHINESE, TransliterationScheme.NATIVE),
                new TextDomain(targetScript, LanguageCode.ENGLISH, scheme),
                new ArrayList<>(Arrays.asList(LanguageCode.CHINESE, LanguageCode.ENGLISH))),
            ZhoEngTranslator.class);
    }

    /**
     * Registers one pair per scheme, from the native script of the language to English in Latin
     * script, all served by the given translator.
     */
    private static void putEngTranslator(
        Map<TranslationPair, Class<? extends BasicTranslator>> translators,
        ISO15924 script, LanguageCode language, Class<? extends BasicTranslator> translator,
        TransliterationScheme... schemes) {

        for (TransliterationScheme scheme : schemes) {
            putTranslator(
                translators,
                new TranslationPair(
                    new TextDomain(script, language, TransliterationScheme.NATIVE),
                    new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, scheme),
                    new ArrayList<>(Arrays.asList(LanguageCode.ENGLISH, language))),
                translator);
        }
    }

    /**
     * Shared by both builders through the generic value type. It skips the put when either side of
     * the pair has a disabled language.
     */
    private static <T> void putTranslator(Map<TranslationPair, T> translators, // CHECKSTYLE:OFF
                                          TranslationPair pair, T value) {
        if (PARAM.disabledLanguages.contains(pair.getSource().getLanguage()) ||
            PARAM.disabledLanguages.contains(pair.getTarget().getLanguage())) { // CHECKSTYLE:ON
            return;
        }
        translators.put(pair, value);
    }

    /**
     * Synchronized and guarded by initialized, so concurrent or repeated calls build everything
     * once. A failed attempt leaves initialized false, so a later call tries again from scratch.
     */
    private synchronized void initRNT() {
        if (!initialized) {
            // Clearing the fields first means releasePartial closes only the objects that this
            // attempt created.
            rntEnvironment = null;
            translator = null;
            zhEng = null;
            try {
                rntEnvironment = new RNTEnvironment();
                RNTEnvironment.setLicenseXML("<s>  ^A^@IWe   </s>");

                translator = new RuleSetTranslator();
                // For example, a translatorResultsToKeep of 10 becomes 6 here. The same limit
                // backs the assert in translate and the six-result arithmetic in mergeExtraResults
                // and tokenByTokenTranslation.
                translator.setMaximumResults(Math.min(PARAM.translatorResultsToKeep, 6)); // never more than 6!!
                // collectAllRules reads PARAM at this point, so the disabled and legacy languages
                // in force at initialization decide which rules exist.
                translator.setTranslatorRules(collectAllRules());

                if (!PURE_JAVA) {
                    initZhEng();
                }

                // Set only after every step has succeeded. The finally block relies on this, so
                // any exception, including unchecked ones, triggers releasePartial.
                initialized = true;
            } catch (RNTException e) {
                // Only RNTException is wrapped. Other exceptions pass through unchanged, but the
                // finally block still cleans up after them.
                throw new InitializationException("RNT failed to initialize", e);
            } finally {
                if (!initialized) {
                    releasePartial();
                }
            }
        }
    }

    /**
     * Releases whatever a failed initRNT managed to create.
     */
    private void releasePartial() {
        // Closes the objects in the reverse of their creation order and nulls each field, so a
        // retry starts from a clean state.
        if (zhEng != null) {
            zhEng.close();
            zhEng = null;
        }
        if (translator != null) {
            translator.close();
            translator = null;
        }
        if (rntEnvironment != null) {
            rntEnvironment.close();
            rntEnvironment = null;
        }
    }

    /**
     * Sets up the Chinese-to-English translator used for extra readings of Chinese names.
     */
    private void initZhEng() throws RNTException {
        // Reads native Han Chinese into English Latin in the HYPY scheme, with segmentation and
        // the configured speed. Its result count is not capped at six.
        zhEng = BasicTranslatorFactory.create(
            new TextDomain(ISO15924.Hani, LanguageCode.CHINESE, TransliterationScheme.NATIVE),
            new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HYPY));
        zhEng.setOption(new SegmentOption(true));
        zhEng.setOption(new PerformanceTradeoff(TradeoffEnum.valueOf(PARAM.zhoSpeedOption)));
        zhEng.setMaximumResults(PARAM.translatorResultsToKeep);
    }

    /**
     * Translate this name.
     * @param n the name
     * @throws ImpossibleNameContentException if the name fails content rules.
     */
    public void translate(Name n) throws ImpossibleNameContentException {
        // Fielded names get translated piece by piece, and will end up fielded.
        boolean fielded = null != n.getFieldedData();
        // A fielded name skips whole-string normalization; each of its fields is normalized and
        // translated separately.
        if (fielded) {
            translateFieldedName(n);
        } else {
            // The normalization results are always computed, even when normalized data already
            // exists, because the token spans and the translation need them.
            NormalizationResults normalizationResults =
                NameStringNormalizer.normalizationResults(n.getData(), n.getLanguage(),
                                                          n.getScript(), n.getEntityType());

            // Normalized data that is already stored on the name is kept and not overwritten.
            if (!n.haveNormalizedData()) {
                String normalizedNameString = normalizationResults.getNormalizedData();
                n.setNormalizedData(normalizedNameString);
            }

            // A name that already has Latin data is not translated. It only gets token spans, and
            // only if it has none.
            if (n.haveLatnData()) {
                // The name is already Latin; only assign token spans if missing.
                if (n.getTokenSpanAlternatives() == null) {
                    assert n.readLatnDataAlternatives().length == 1;
                    // Here the normalization is recomputed from the Name object rather than from
                    // the raw data, script and type used above.
                    normalizationResults = NameStringNormalizer.normalizationResults(n);
                    Span[][] tokenSpans = { NameStringNormalizer.findTokenSpans(normalizationResults) };
                    n.setTokenSpanAlternatives(tokenSpans);
                }
            } else {
                // this will write the token spans
                updateName(n, translate(n, n.getNormalizedData(), normalizationResults));
            }
        }
    }

    /**
     * Normalizes all fields at once, translates each field through a temporary Name, and writes
     * the parallel per-field arrays back onto the name.
     */
    private void translateFieldedName(Name n) throws ImpossibleNameContentException {
        String[] data = n.getFieldedData();

        // All three arrays are indexed by field, so entry i always belongs to data[i].
        String[] normalizedData = new String[data.length];
        String[] completedData = new String[data.length];
        String[] latnData = new String[data.length];

        NormalizationResults[] storedNormalizationResults =
            NameStringNormalizer.normalizationResults(data, n.getLanguage(),
                                                      n.getScript(), n.getEntityType());

        // may have been saved, which is why we still need to do the normalization in the above statement.
        if (n.haveNormalizedData()) {
            // Stored normalized data is reused as-is and is expected to have one entry per field.
            normalizedData = n.getFieldedNormalizedData();
        } else {
            for (int i = 0; i < data.length; ++i) {
                normalizedData[i] = storedNormalizationResults[i].getNormalizedData();
            }
            n.setFieldedNormalizedData(normalizedData);
        }

        // For Latin names, the normalized field values double as both the completed data and the
        // Latin data.
        if (n.haveLatnData()) {
            // already Latin: use the normalized data as completed and Latin data
            n.setFieldedCompletedData(normalizedData);
            n.setFieldedLatnData(normalizedData);
        } else {
            // Overwritten on every translated field, so the last non-wildcard field decides the
            // language of origin applied to the whole name.
            LanguageCode loo = null;
            for (int i = 0; i < data.length; ++i) {
                String fieldData = data[i];
                // wildcard fields are not translated
                if ("*?*".equals(fieldData)) {
                    // Fields exactly equal to "*?*" are copied through from their normalized form
                    // and do not change loo.
                    completedData[i] = normalizedData[i];
                    latnData[i] = normalizedData[i];
                    continue;
                }

                Name tempName = NameBuilder.data(fieldData)
                    .language(n.getLanguage())
                    .script(n.getScript())
                    .entityType(n.getEntityType())
                    .languageOfOrigin(n.getLanguageOfOrigin())
                    .build();
                tempName.setNormalizedData(normalizedData[i]);
                tempName.setCompletedData(completedData[i]);
                tempName.setLatnData(latnData[i]);
                // Each field is translated with its own stored normalization results, so spans and
                // completion stay relative to that field alone.
                Results nameResults = translate(tempName, normalizedData[i], storedNormalizationResults[i]);
                updateName(tempName, nameResults);
                // Reads back the values that updateName just wrote onto the temporary name.
                normalizedData[i] = tempName.getNormalizedData();
                latnData[i] = tempName.getLatnData();
                completedData[i] = tempName.getCompletedData();
                loo = tempName.derivedLanguageOfOrigin();
            }
            n.setFieldedNormalizedData(normalizedData);
            n.setFieldedCompletedData(completedData);
            n.setFieldedLatnData(latnData);
            // A null loo, for example when every field was a wildcard, leaves the name's language
            // of origin untouched.
            if (loo != null) {
                n.updateLanguageOfOrigin(loo);
            }
        }
    }

    //CHECKSTYLE:OFF
    /**
     * Translate a name or a piece of a name from its native script to Latin script.
     *
     * @param translatable the source for data, language, script and entity type.
     * @param normalized the normalized version of the data.
     * @param normalizationResults the normalization results, or null to compute them.
     * @return the collected results
     * @throws ImpossibleNameContentException if the name cannot be translated.
     */
    public Results translate(ITranslatable translatable, String normalized,
                             NormalizationResults normalizationResults)
        throws ImpossibleNameContentException {
        // In lazy mode every call enters the synchronized initRNT; after the first success it only
        // checks the flag.
        if (lazyLoad) {
            initRNT();
        }

        ISO15924 nameScript = translatable.getScript();
        int nameType = translatable.getEntityType();
        LanguageCode originalLanguage = translatable.getLanguage();

        // Persian is translated as Western Farsi.
        LanguageCode nameLang =
            originalLanguage == LanguageCode.PERSIAN ? LanguageCode.WESTERN_FARSI : originalLanguage;
        // Persian was already mapped to Western Farsi above, so the translators and every later
        // language check see WESTERN_FARSI.
        LanguageCode nameLoo = translatable.getLanguageOfOrigin();
        // The working copy carries the normalized string. Changing its language or language of
        // origin below leaves the caller's object untouched.
        SimpleTranslatable tempName = new SimpleTranslatable(normalized, nameScript, nameType, nameLang, nameLoo);

        // When set, the main translation is skipped and only the extra readings remain.
        boolean noTranslatorTranslate = false;
        List<LanguageCode> translatorOrigins = null;

        // These two lists are kept the same length, so origin i always belongs to extra result i.
        List<TranslationResult> extraTranslatorResults = new ArrayList<>();
        List<LanguageCode> extraTranslatorOrigins = new ArrayList<>();
        List<TranslationResult> translatorResults;
        // Call the translator and turn the output into Latin data.
        try {
            // For Japanese kana, Jpan or Hrkt names, a Japanese-origin reading is taken first. The
            // real language of origin is then restored, or identified when it is unknown, before
            // the main translation.
            if (nameLang == LanguageCode.JAPANESE && // CHECKSTYLE:OFF
                (nameScript == ISO15924.Kana || nameScript == ISO15924.Jpan ||
                 nameScript == ISO15924.Hrkt)) { //CHECKSTYLE:ON
                tempName.setLanguageOfOrigin(LanguageCode.JAPANESE);
                List<TranslationResult> res = translator.translate(tempName);
                LanguageCode newLoo = nameLoo;
                if (newLoo == LanguageCode.UNKNOWN) {
                    // The identifier runs only when the caller's language of origin is UNKNOWN.
                    newLoo = LanguageOfOriginIdentifier.getInstance().identifyLanguage(nameScript, nameType, normalized);
                }
                tempName.setLanguageOfOrigin(newLoo);
                if (null != res && !res.isEmpty()) {
                    // Only the first Japanese reading is kept. katakanaTransliterationsOnly then
                    // decides whether the main translation still runs.
                    noTranslatorTranslate = PARAM.katakanaTransliterationsOnly;
                    extraTranslatorResults.add(res.get(0));
                    extraTranslatorOrigins.add(LanguageCode.JAPANESE);
                }
            }
            // Main translation choice: none when skipped, token by token for Arabic script, and
            // otherwise a single call to the rule-set translator.
            if (noTranslatorTranslate) {
                translatorResults = new ArrayList<>();
            } else if (nameScript == ISO15924.Arab) {
                translatorResults = tokenByTokenTranslation(tempName, normalized);
            } else {
                translatorResults = translator.translate(tempName);
            }

            // Han-script names of unknown origin also get readings in the other Han languages.
            if (nameScript == ISO15924.Hani &&
                nameLoo == LanguageCode.UNKNOWN) {
                // Han names of unknown origin get the first reading in two other languages:
                // Chinese names get Japanese and Korean, Korean names get Japanese and Chinese,
                // and other languages get neither here.
                if (nameLang == LanguageCode.CHINESE) {
                    addAdditionalResultsForLang(tempName, LanguageCode.JAPANESE, extraTranslatorResults,
                        extraTranslatorOrigins);
                    addAdditionalResultsForLang(tempName, LanguageCode.KOREAN, extraTranslatorResults,
                        extraTranslatorOrigins);
                } else if (nameLang == LanguageCode.KOREAN) {
                    addAdditionalResultsForLang(tempName, LanguageCode.JAPANESE, extraTranslatorResults,
                        extraTranslatorOrigins);
                    addAdditionalResultsForLang(tempName, LanguageCode.CHINESE, extraTranslatorResults,
                        extraTranslatorOrigins);
                }
            }
            // Chinese names
            // CHECKSTYLE:OFF
            if (nameLang == LanguageCode.CHINESE) {
                // Every main Chinese result is tagged CHINESE; extra results are appended later
                // with their own origins.
                translatorOrigins = new ArrayList<>(Collections.nCopies(translatorResults.size(), LanguageCode.CHINESE));
                // The Yue reading goes through the rule-set translator with the language switched
                // to Yue, so it depends on the Yue pairs that exist only outside pure Java mode.
                if (PARAM.enableYueReadings) {
                    addAdditionalResultsForLang(tempName, LanguageCode.YUE_CHINESE, extraTranslatorResults,
                        extraTranslatorOrigins);
                }
                // zhEng is null in pure Java mode, so this branch never runs there. removeAll
                // drops readings equal to a main result; for example, if zhEng returns four
                // results and one matches, three remain and the first two are added.
                if (nameLoo != LanguageCode.CHINESE && zhEng != null) {
                    // Add up to 2 readings from zhEng that the main translator did not produce.
                    List<TranslationResult> tr = zhEng.translate(tempName);
                    tr.removeAll(translatorResults);
                    int trlen = Math.min(2, tr.size());
                    for (int i = 0; i < trlen; ++i) {
                        extraTranslatorResults.add(tr.get(i));
                        extraTranslatorOrigins.add(LanguageCode.ENGLISH); // English
                    }
                }
            }
            // Japanese Han names of unknown origin also get Chinese and Korean readings.
            if (nameLang == LanguageCode.JAPANESE &&
                (nameScript == ISO15924.Hani || nameScript == ISO15924.Jpan)
                && nameLoo == LanguageCode.UNKNOWN) {
                // Japanese Han or Jpan names of unknown origin get the first reading with origin
                // Chinese and then with origin Korean. tempName keeps the Korean origin for the
                // rest of this call.
                tempName.setLanguageOfOrigin(LanguageCode.CHINESE);
                List<TranslationResult> res = translator.translate(tempName);
                if (null != res && !res.isEmpty()) {
                    extraTranslatorResults.add(res.get(0));
                    extraTranslatorOrigins.add(LanguageCode.CHINESE);
                }
                tempName.setLanguageOfOrigin(LanguageCode.KOREAN);
                res = translator.translate(tempName);
                if (null != res && !res.isEmpty()) {
                    extraTranslatorResults.add(res.get(0));
                    extraTranslatorOrigins.add(LanguageCode.KOREAN);
                }
            }
            // CHECKSTYLE:ON
        } catch (UntranslatableException e) {
            // An untranslatable domain becomes UnsupportedNameDomainException. In pure Java mode
            // the message also names the Java-only version.
            String message = "Unable to translate name " + tempName.getData()
                             + " to Latin alphabet as " + nameLang.languageName();
            if (ImmutableProperties.get("PURE_JAVA", false)) {
                message += " in the Java-only version of RNI";
            }
            throw new UnsupportedNameDomainException(tempName, message, e);
        } catch (RNTException e) {
            // Any other translator failure becomes ImpossibleNameContentException, carrying the
            // working copy's data.
            String message = "Unable to translate name " + tempName.getData()
                             + " to Latin alphabet as " + nameLang.languageName();
            throw new ImpossibleNameContentException(tempName.getData(), message, e);
        }
        // the translator is limited to at most 6 results
        assert translatorResults.size() <= 6;

        // Merging happens only when there are extras. Non-Chinese main results get UNKNOWN
        // origins, so the two lists line up.
        if (!extraTranslatorResults.isEmpty()) {
            if (translatorOrigins == null) {
                translatorOrigins =
                    new ArrayList<>(Collections.nCopies(translatorResults.size(), LanguageCode.UNKNOWN));
            }

            mergeExtraResults(translatorResults, translatorOrigins,
                extraTranslatorResults, extraTranslatorOrigins);
        }

        // With no readings at all, the call fails unless allLanguageSupport is set.
        if (translatorResults.isEmpty() && !PARAM.allLanguageSupport) {
            throw new ImpossibleNameContentException(tempName.getData(),
                "Unable to transliterate string " + tempName.getData() + " as " + nameLang.languageName());
        }
        if (translatorResults.isEmpty()) {
            // Fall back to the original data as the only result.
            TranslationResult result = new TranslationResult();
            // The fallback uses the caller's data, not the normalized string. An UNKNOWN origin is
            // appended only when origins are tracked, which keeps the two lists the same length.
            result.setTranslation(translatable.getData());
            translatorResults.add(result);
            if (translatorOrigins != null) {
                translatorOrigins.add(LanguageCode.UNKNOWN);
            }
        }

        // The working copy is passed on, so processTranslatorResults sees the adjusted language,
        // for example WESTERN_FARSI for Persian.
        return processTranslatorResults(tempName, translatorResults, translatorOrigins,
                                        normalizationResults, normalized);

    }

    /**
     * Switches the language temporarily, keeps only the first result, and restores the original
     * language so later steps see it unchanged.
     */
    private void addAdditionalResultsForLang(SimpleTranslatable name, LanguageCode lang,
            List<TranslationResult> results, List<LanguageCode> origins) throws RNTException {
        LanguageCode originalLang = name.getLanguage();
        name.setLanguage(lang);
        List<TranslationResult> result = translator.translate(name);
        if (result != null && !result.isEmpty()) {
            results.add(result.get(0));
            origins.add(lang);
        }
        name.setLanguage(originalLang);
    }

    /**
     * Append the extra results from the second list onto the first list, placing an upper bound
     * on the total results.
     * @param translatorResults main translator results
     * @param translatorOrigins the language of origin for each result
     * @param extraTranslatorResults extra
     * @param extraTranslatorOrigins extra origins
     */
    private static void mergeExtraResults(List<TranslationResult> translatorResults,
                                          // CHECKSTYLE:OFF
                                          List<LanguageCode> translatorOrigins,
                                          // CHECKSTYLE:ON
                                          List<TranslationResult> extraTranslatorResults,
                                          List<LanguageCode> extraTranslatorOrigins) {
        // The total is held to six. With 5 main results and 3 extras, keep is 3, main results 3
        // and 4 are removed, and the 3 extras are appended for a total of 6. With 2 main results
        // and 1 extra nothing is trimmed, giving 3.
        int results = translatorResults.size();
        assert translatorOrigins != null;
        assert results == translatorOrigins.size();

        int extras = extraTranslatorResults.size();
        assert extraTranslatorOrigins != null;
        assert extras == extraTranslatorOrigins.size();
        // The branches in translate add at most five extras: for a Chinese Han name of unknown
        // origin, two other Han readings, one Yue and two from zhEng. That leaves keep at one or
        // more.
        assert extras < 6;

        int keep = 6 - extras;
        if (keep < results) {
            // The same tail is cleared from both lists so that results and origins stay aligned.
            translatorResults.subList(keep, results).clear();
            translatorOrigins.subList(keep, results).clear();
        }
        translatorResults.addAll(extraTranslatorResults);
        translatorOrigins.addAll(extraTranslatorOrigins);
    }

    /**
     * Translates an Arabic name token by token, using the tokens of the orthographically
     * completed form, and glues the token results back together.
     *
     * @param n native
     * @param normalized the normalized name
     * @return all results.
     * @throws RNTException on failure.
     */
    private List<TranslationResult> tokenByTokenTranslation(ITranslatable n, String normalized)
        throws RNTException { // CHECKSTYLE:OFF

        // The whole name is translated first. Its results are returned unchanged when there are
        // none, when the first carries no orthographic completion, or when no tokens can be
        // aligned.
        List<TranslationResult> allResults = translator.translate(n);
        if (allResults.isEmpty()) {
            return allResults;
        }
        TranslationResult result = allResults.get(0);
        OrthographyCompletionResult ocr = result.getAdditionalInformation(OrthographyCompletionResult.class);

        // no orthographic completion available
        if (ocr == null) {
            return allResults;
        }

        // Splits the normalized name into pieces that line up with the tokens of the completed
        // form, so each piece is translated by itself.
        List<String> completedTokens = originalTokens(normalized, ocr.getCompletedResult());

        if (completedTokens.isEmpty()) {
            return allResults;
        }

        int type = n.getEntityType();
        SimpleTranslatable tempName = new SimpleTranslatable(n);
        // The list starts with a single null so the first token's results, passed a null
        // predecessor, become the starting combinations.
        List<TBTTranslationResult> results = Collections.<TBTTranslationResult>singletonList(null);
        // translate each token and combine it with the results so far
        for (String completedToken : completedTokens) {
            tempName.setData(completedToken);
            List<TBTTranslationResult> nextResults = new ArrayList<>();
            // Every token result is combined with every combination so far. For example, 2 prior
            // combinations and 3 results give 6 candidates; 6 and 6 give 36, which the cut below
            // trims back to the best 6.
            for (TranslationResult tr : translator.translate(tempName)) {
                for (TBTTranslationResult tbtr : results) {
                    nextResults.add(new TBTTranslationResult(tbtr, tr, type));
                }
            }
            // Sorts by combined confidence, highest first, so the subList cut keeps the best six.
            Collections.sort(nextResults, (a, b) -> Double.compare(b.confidence, a.confidence));
            if (nextResults.size() > 6) {
                nextResults = nextResults.subList(0, 6);
            }
            results = nextResults;
        }

        // store the final results
        List<TranslationResult> rv = new ArrayList<>();
        for (TBTTranslationResult tbtr : results) {
            // Each combined result carries the whole name's completion, so
            // processTranslatorResults uses the completed form for every alternative.
            rv.add(tbtr.getResult(ocr));
        }
        return rv;
    }

    /**
     * An interim result of token-by-token translation.
     */
    static class TBTTranslationResult {
        /** All romanized tokens */
        final List<String> data;
        /** Language of origin of each token */
        final List<LanguageCode> origins;
        /** Combined confidence */
        final double confidence;
        /** common language of origin, or null if the tokens differ */
        final LanguageCode origin;

        /**
         * Each token's Latin text is normalized and its tokens are joined with no space, so it
         * becomes one word when getResult joins the tokens with spaces. A token's origin is the
         * first language the translator reports, or UNKNOWN.
         */
        TBTTranslationResult(TBTTranslationResult tbtr, TranslationResult tr, int type) { // CHECKSTYLE:OFF
            String latn = tr.getTranslation();
            latn = NameStringNormalizer.charNormalize(latn, LanguageCode.ENGLISH, ISO15924.Latn, type);
            latn = String.join("", NameStringNormalizer.tokenize(latn));
            LanguageOfOriginResult loor = tr.getAdditionalInformation(LanguageOfOriginResult.class);
            LanguageCode loo = LanguageCode.UNKNOWN;
            if (loor != null) {
                loo = loor.getLanguageOfOrigin().get(0);
            }
            if (tbtr == null) {
                data = Collections.singletonList(latn);
                origins = Collections.singletonList(loo);
                confidence = tr.getConfidence();
                origin = loo;
            } else {
                data = new ArrayList<>(tbtr.data);
                data.add(latn);
                origins = new ArrayList<>(tbtr.origins);
                origins.add(loo);
                // Confidences multiply. The first divergence in origin costs the penalty as well:
                // 0.8 times 0.5 is 0.4, and 0.38 after the penalty. Once the common origin is
                // null, later tokens always differ but pay no further penalty.
                double conf = tbtr.confidence * tr.getConfidence();
                if (tbtr.origin != loo) {
                    loo = null;
                    if (tbtr.origin != null) {
                        conf *= CROSS_ORIGIN_TRANSLATION_PENALTY;
                    }
                }
                confidence = conf;
                origin = loo;
            }
        }

        /**
         * Joins the tokens with single spaces. Per-token origins are attached unless every token
         * was UNKNOWN; a mixed result, whose origin is null, still gets them.
         */
        TranslationResult getResult(OrthographyCompletionResult ocr) {
            TranslationResult rv = new TranslationResult();
            rv.setTranslation(String.join(" ", data));
            rv.setConfidence(confidence);
            if (origin != LanguageCode.UNKNOWN) {
                rv.setAdditionalInformation(new LanguageOfOriginResult(null, origins));
            }
            // Attaching the whole-name completion lets processTranslatorResults take the completed
            // form from the combined result.
            rv.setAdditionalInformation(ocr);
            return rv;
        }
    }

    /**
     * Given the normalized form of a name and its orthographically completed form, find
     * the pieces of the normalized form that correspond to the tokens of the completed form.
     * Characters are matched through a longest common subsequence.
     *
     * @param normalized The original word
     * @param completed The completed word.
     * @return the list of tokens
     */
    static List<String> originalTokens(String normalized, String completed) {
        // Works in three steps: find the token boundaries in the completed form, map them into the
        // normalized form through the common subsequence, then trim the gaps between tokens to
        // their separators.
        int normalizedLen = normalized.length();
        int completedLen = completed.length();

        // first and last character positions of each token in the completed form
        Matcher matcher = NameStringNormalizer.getSplitRegex().matcher(completed);
        List<Integer> tokFirst = new ArrayList<>();
        List<Integer> tokLast = new ArrayList<>();
        int pos;
        // Text before each separator match is a token, with inclusive first and last positions.
        // For "ab cd", split on the space, the first token is 0..1 and the loop stops at pos 3;
        // the check below then adds 3..4. A separator at pos itself adds no token.
        for (pos = 0; pos < completedLen && matcher.find(pos); pos = matcher.end()) {
            int start = matcher.start();
            if (start > pos) {
                tokFirst.add(pos);
                tokLast.add(start - 1);
            }
        }
        if (pos < completedLen) {
            tokFirst.add(pos);
            tokLast.add(completedLen - 1);
        }

        // map[i] is read as the position in the normalized form matched by completed character i,
        // and as unmatched when it is negative.
        int tokCount = tokFirst.size();

        // map from positions in the completed form to positions in the normalized form
        int[] map = StringUtils.longestCommonSubsequence(completed.toCharArray(), normalized.toCharArray());

        // gaps between the mapped tokens in the normalized form
        List<Integer> gapStart = new ArrayList<>();
        List<Integer> gapEnd = new ArrayList<>();

        // The first gap starts at the beginning of the normalized form. Each mapped token closes
        // the current gap and opens the next one just after its last mapped character.
        gapStart.add(0);
        // Worked example: normalized "abcd" and completed "ab cd" map to [0,1,-1,2,3]. The gaps
        // come out as [0,0), [2,2) and [4,4), and the tokens as "ab" and "cd".
        for (int i = 0; i < tokCount; ++i) {
            int first = tokFirst.get(i);
            int last = tokLast.get(i);
            assert first <= last;
            // skip unmapped characters at both ends of the token
            for (; first <= last && map[first] < 0; ++first) { }
            // A token with no mapped characters adds no boundary, so its gap merges with the next
            // one and it yields no piece.
            if (first <= last) {
                // This stops without bounds checks because map[first] is already known to be
                // mapped and first is no greater than last.
                for (; map[last] < 0; --last) {  }
                gapEnd.add(map[first]);
                gapStart.add(map[last] + 1);
            }
        }

        // The last gap runs to the end of the normalized form, which gives gapCount equal to the
        // number of mapped tokens plus one.
        gapEnd.add(normalizedLen);

        int gapCount = gapStart.size();

        // shrink each gap to the separator characters found in it
        matcher.reset(normalized);
        // A gap with separators shrinks to the span from the first to the last separator match. A
        // gap without them collapses to its start, so its characters join the token after it, or
        // the token before it if it is the last gap.
        for (int i = 0; i < gapCount; ++i) {
            int start = gapStart.get(i);
            int end = gapEnd.get(i);
            if (start < end) {
                matcher.region(start, end);
                if (matcher.find()) {
                    gapStart.set(i, matcher.start());
                    gapEnd.set(i, matcher.end());
                    // Extending the end to the last separator match means the gap also covers any
                    // non-separator characters between its first and last separators.
                    while (matcher.find()) {
                        gapEnd.set(i, matcher.end());
                    }
                } else if (i + 1 < gapCount) {
                    gapEnd.set(i, start);
                } else {
                    gapStart.set(i, end);
                }
            }
        }

        // the tokens are the text between consecutive gaps
        List<String> rv = new ArrayList<>();
        // Takes the text between the end of one gap and the start of the next, giving one piece
        // per mapped token.
        for (int i = 1; i < gapCount; ++i) {
            rv.add(normalized.substring(gapEnd.get(i - 1), gapStart.get(i)));
        }

        return rv;
    }
    //CHECKSTYLE:ON

    /**
     * Turn {@link TranslationResult} items into latin strings, picking up the language of
     * origin, orthographic completion and segmentation.
     * @param translatable the thing we're transliterating
     * @param translatorResults all of the results
     * @param translatorOrigins the optional origins.
     * @param normalizationResults the normalization results for the token spans.
     * @param normalized the normalized versions.
     * @return the collected results
     */
    public Results processTranslatorResults(ITranslatable translatable,
                                            List<TranslationResult> translatorResults,
                                            List<LanguageCode> translatorOrigins,
                                            NormalizationResults normalizationResults,
                                            String normalized) {
        // translatorOrigins is optional. When present, it runs parallel to translatorResults.
        assert translatorOrigins == null || translatorResults.size() == translatorOrigins.size();
        // Missing normalization results are computed from the translatable itself.
        if (normalizationResults == null) {
            normalizationResults = NameStringNormalizer.normalizationResults(translatable);
        }
        // we want to extract a language of origin from the translator result and store it.
        LanguageCode newLanguageOfOrigin = null;

        List<String> latnDataAlternatives = new ArrayList<>();
        List<String> completedDataAlternatives = new ArrayList<>();
        List<Span[]> tokenSpanAlternatives = new ArrayList<>();
        List<LanguageCode> originAlternatives = translatorOrigins == null ? null : new ArrayList<>();

        // Japanese names don't take their language of origin from the translator.
        if (translatable.getLanguage() != LanguageCode.JAPANESE && !translatorResults.isEmpty()) {
            LanguageOfOriginResult loor = translatorResults.get(0).getAdditionalInformation(LanguageOfOriginResult.class);
            if (loor != null && !loor.getLanguageOfOrigin().isEmpty()) {
                newLanguageOfOrigin = loor.getLanguageOfOrigin().get(0);
            }
        }

        // Token spans come from normalization unless a result carries segmentation.
        Span[] defaultTokenSpans = NameStringNormalizer.findTokenSpans(normalizationResults);
        for (int i = 0; i < translatorResults.size(); ++i) {
            TranslationResult r = translatorResults.get(i);
            String latn = NameStringNormalizer.charNormalize(r.getTranslation(),
                    LanguageCode.ENGLISH, ISO15924.Latn, translatable.getEntityType());
            // Results that normalize to an empty string are dropped together with their origin, so
            // the output lists can be shorter than the input while staying aligned.
            if (latn.length() > 0) {
                // The completed form starts as the normalized string and is replaced by the
                // orthographic completion when there is one. Segmentation overrides both and is
                // normalized in turn; otherwise the completed form is normalized once more.
                String completed = normalized;
                Span[] tokenSpans = defaultTokenSpans;

                // Ortho completion replaces the completed form.
                OrthographyCompletionResult ocr = r.getAdditionalInformation(OrthographyCompletionResult.class);
                if (ocr != null) {
                    completed = ocr.getCompletedResult();
                }

                // Segmentation means that we need to find spans.
                SegmentationResult sr = r.getAdditionalInformation(SegmentationResult.class);
                if (sr != null) {
                    completed = NameStringNormalizer.normalize(sr.getSegmentedName(),
                                            translatable.getLanguage(), translatable.getScript());
                    // This returns an empty span array when a segmented token cannot be found in
                    // the normalized data.
                    tokenSpans = reconstructTokenSpans(normalizationResults, completed);
                } else {
                    completed = NameStringNormalizer.normalize(completed,
                                            translatable.getLanguage(), translatable.getScript());
                }

                latnDataAlternatives.add(latn);
                completedDataAlternatives.add(completed);
                tokenSpanAlternatives.add(tokenSpans);

                if (originAlternatives != null) {
                    originAlternatives.add(translatorOrigins.get(i));
                }
            } // skip results that normalize to nothing
        }

        // Results is an inner class, so each instance belongs to this CommonNameTranslators
        // object.
        return new Results(newLanguageOfOrigin, completedDataAlternatives,
                           latnDataAlternatives, tokenSpanAlternatives, originAlternatives);
    }

    /**
     * Apply the processed results to the name: language of origin, Latin and completed
     * alternatives, token spans and translation origins.
     * @param name the entity
     * @param results the set of results
     */
    public static void updateName(Name name, Results results) {
        // A null language of origin means none was found, and the name keeps its current one.
        if (results.languageOfOrigin != null) {
            name.updateLanguageOfOrigin(results.languageOfOrigin);
        }

        // With no alternatives the name gets empty Latin data and a single empty span alternative;
        // its completed data and origins are left unchanged.
        if (results.latnDataAlternatives.isEmpty()) {
            name.setLatnData("");
            name.setTokenSpanAlternatives(new Span[][] { new Span[0] });
        } else {
            // Alternative i in each array comes from the same translator result, so index i
            // matches across the Latin, completed, span and origin arrays.
            name.writeLatnDataAlternatives(results.latnDataAlternatives.toArray(new String[0]));
            name.writeCompletedDataAlternatives(results.completedDataAlternatives.toArray(new String[0]));
            name.setTokenSpanAlternatives(
                results.tokenSpanAlternatives.toArray(new Span[0][]));
            if (results.originAlternatives != null) {
                name.setTranslationOriginAlternatives(results.originAlternatives.toArray(new LanguageCode[0]));
            }
        }
    }

    @Override
    public synchronized void close() {
        // Does nothing unless initialized. Clearing the flag lets initRNT rebuild everything on
        // its next call.
        if (initialized) {
            rntEnvironment.close();
            translator.close();
            if (!PURE_JAVA) {
                zhEng.close();
            }
            initialized = false;
        }
    }

    /**
     * Builds a one-off Name without a language of origin, translates it through translate(Name),
     * and returns the name's Latin data.
     */
    public String translate(String data, int entityType, ISO15924 script, LanguageCode language)
        throws ImpossibleNameContentException {
        Name n = NameBuilder.data(data)
            .entityType(entityType)
            .language(language)
            .script(script)
            .build();
        translate(n);
        return n.getLatnData();
    }

    // Finds the spans of the tokens of the segmented form within the normalized data.
    private static Span[] reconstructTokenSpans(NormalizationResults nr, String completed) {
        // Each token is searched for after the end of the previous match, so the tokens must
        // appear in order. For "abcd" with tokens "ab" and "cd" the spans are 0..2 and 2..4,
        // mapped back through denormalizeSpan.
        String normalized = nr.getNormalizedData();
        String[] toks = NameStringNormalizer.tokenize(completed);
        int len = toks.length;
        Span[] rv = new Span[len];
        int end = 0;
        for (int i = 0; i < len; ++i) {
            int start = normalized.indexOf(toks[i], end);
            // token not found: return no spans
            if (start < 0) {
                return new Span[0];
            }
            end = start + toks[i].length();
            rv[i] = nr.denormalizeSpan(start, end);
        }
        return rv;
    }

    /**
     * The results of translating a name, collected so that they can be applied in one step.
     */
    public class Results {

       /**
        * The lists run parallel by alternative index. originAlternatives is null when no origins
        * were tracked, and languageOfOrigin is null when none was found.
        */
       final LanguageCode languageOfOrigin;
       final List<String> completedDataAlternatives;
       final List<String> latnDataAlternatives;
       final List<Span[]> tokenSpanAlternatives;
       final List<LanguageCode> originAlternatives;

       Results(LanguageCode languageOfOrigin,
               List<String> completedDataAlternatives,
               List<String> latnDataAlternatives,
               List<Span[]> tokenSpanAlternatives,
               List<LanguageCode> originAlternatives) {
           this.languageOfOrigin = languageOfOrigin;
           this.completedDataAlternatives = completedDataAlternatives;
           this.latnDataAlternatives = latnDataAlternatives;
           this.tokenSpanAlternatives = tokenSpanAlternatives;
           this.originAlternatives = originAlternatives;
       }

       public LanguageCode getLanguageOfOrigin() {
           return languageOfOrigin;
       }

       public List<String> getCompletedDataAlternatives() {
           return completedDataAlternatives;
       }

       public List<String> getLatnDataAlternatives() {
           return latnDataAlternatives;
       }

       public List<Span[]> getTokenSpanAlternatives() {
           return tokenSpanAlternatives;
       }

       public List<LanguageCode> getOriginAlternatives() {
           return originAlternatives;
       }
    }
}
