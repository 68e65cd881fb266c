/*
 * Turns name strings in many scripts into ranked Latin alternatives and writes them back onto Name
 * objects. The constructor builds translation rules, dropping any whose source or target language
 * is disabled. initRNT then creates the RNT environment, a rule-set translator over those rules
 * and, outside PURE_JAVA, a separate Chinese-to-Latin translator; this happens at once or on the
 * first translation, depending on the lazy-load setting. translate(Name) normalizes the name (one
 * field at a time for fielded names), gathers primary and extra results, caps them at six and
 * hands them to processTranslatorResults, which stores Latin, completed and token-span
 * alternatives. close releases the engine objects, and finalize calls it if the caller forgot.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.CloseableThrowsNothing;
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
import com.dorrolia.rnt.internal.BurEngTranslator;
import com.dorrolia.rnt.internal.EllEngTranslator;
import com.dorrolia.rnt.internal.EngRusTranslator;
import com.dorrolia.rnt.internal.HebEngTranslator;
import com.dorrolia.rnt.internal.HebHebTranslator;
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

/**
 * Encapsulates creating translator objects and applying them to names.
 *
 * This object is expensive due to RNT.
 *
 * It is expected that you create one instance, translate one or more names,
 * and then call close() when you are done.
 *
 */
public class CommonNameTranslators implements CloseableThrowsNothing {
    
    /**
     * Used only by finalize, to report an instance that was garbage collected while still
     * initialized.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CommonNameTranslators.class);

    /**
     * Read once when the class loads, default false. When set, it leaves out the native-only
     * rules, skips the Chinese translator and forces lazy loading.
     */
    private static final boolean PURE_JAVA = ImmutableProperties.get("PURE_JAVA", false);
    /**
     * System property name. Only the value "Yes", in any letter case, turns lazy loading on; an
     * absent property defaults to "No".
     */
    private static final String LAZY_LOAD_RNT = "lazyLoadRNT";
    /**
     * Confidence penalty applied when token-by-token results combine
     * different languages of origin.
     * 
     */
    private static final double CROSS_ORIGIN_TRANSLATION_PENALTY = 0.95;

    // The PURE_JAVA variant always lazy loads RNT
    private static boolean lazyLoad;

    /**
     * Loaded once per class. It supplies the speed options and result limit read by the
     * constructor, initRNT and initZhEng, the katakana flag read by translate, and the
     * disabled-language set read by addRule and putTranslator.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    static {
        // PURE_JAVA takes priority, so the system property is consulted only when it is false.
        if (PURE_JAVA) {
            lazyLoad = true;
        } else {
            String lazyLoadSettting = System.getProperty(LAZY_LOAD_RNT, "No");
            // equalsIgnoreCase makes "yes" and "YES" count too; any other value, including the
            // default "No", leaves RNT to be loaded eagerly in the constructor.
            lazyLoad = lazyLoadSettting.equalsIgnoreCase("Yes");
        }
    }

    /**
     * Named settings read once through setUp. The five speed options are later passed to
     * TradeoffEnum.valueOf in the constructor and initZhEng, so their strings must be values it
     * accepts, or construction or initialization stops there.
     */
    public static class Params extends StaticParameterSet {
        int translatorResultsToKeep;
        String araSpeedOption;
        String jpnSpeedOption;
        String korSpeedOption;
        String rusSpeedOption;
        String zhoSpeedOption;
        Set<LanguageCode> disabledLanguages;
        boolean includeExtraKatakanaPersonReadings;
        boolean katakanaTransliterationsOnly;
        @Override
        protected void setUp() {
            // Defaults to 0 when missing. The same value caps both the rule-set translator and the
            // Chinese translator through setMaximumResults.
            translatorResultsToKeep = getInt("translatorResultsToKeep", 0);
            araSpeedOption = getString("araRNISpeedOption");
            jpnSpeedOption = getString("jpnRNISpeedOption");
            korSpeedOption = getString("korRNISpeedOption");
            rusSpeedOption = getString("rusRNISpeedOption");
            zhoSpeedOption = getString("zhoRNISpeedOption");
            // addRule and putTranslator both check it, so a language listed here removes every
            // rule or Java translator pair that has it as source or target.
            disabledLanguages = getLanguageSet("disabledLanguages");
            // Passed inverted to NoKanaPersonReadingsOption, so true here means that option is
            // built with false.
            includeExtraKatakanaPersonReadings = getBoolean("includeExtraKatakanaPersonReadings");
            // When true and the Japanese katakana pass finds a result, the main translation is
            // skipped and that single result is all the name gets.
            katakanaTransliterationsOnly = getBoolean("katakanaTransliterationsOnly");
        }
    }

    /**
     * A boxed flag that is null until the end of the constructor. It is set to false before
     * initRNT can first run, becomes true only after every engine object is built, and returns to
     * false in close. initRNT, close and finalize all unbox it.
     */
    private Boolean initialized;
    /**
     * Filled only by addRule during construction and handed to the translator in initRNT, so every
     * rule has to be added before initRNT runs.
     */
    private List<TranslationRule> rules = new ArrayList<TranslationRule>();
    /**
     * The rule-set translator built in initRNT. All rule-based translation in this class goes
     * through it.
     */
    private RuleSetTranslator translator;
    private RNTEnvironment rntEnvironment;
    /**
     * Chinese Han-to-Latin translator used as a last resort for Chinese names. It stays null in
     * PURE_JAVA and after a failed initRNT.
     */
    private BasicTranslator zhEng;

    /**
     * Builds the translation rules and, unless lazy loading, initializes RNT.
     */
    public CommonNameTranslators() {
                
        // Each language gets its own option list, which is attached to every rule that language
        // produces below.
        List<Option<?>> arabicOptions = new ArrayList<Option<?>>();
        arabicOptions.add(new PerformanceTradeoff(TradeoffEnum.valueOf(PARAM.araSpeedOption)));
        arabicOptions.add(new CompleteOrthographyOption(true));

        List<Option<?>> jpnOptions = new ArrayList<Option<?>>();
        jpnOptions.add(new PerformanceTradeoff(
                TradeoffEnum.valueOf(PARAM.jpnSpeedOption)));
        // The parameter is negated: including extra katakana person readings means the "no kana
        // readings" option is false.
        jpnOptions.add(new NoKanaPersonReadingsOption(
                !PARAM.includeExtraKatakanaPersonReadings));
        
        List<Option<?>> zhoOptions = new ArrayList<Option<?>>();
        zhoOptions.add(new ForceTransliterationOption(true));
        zhoOptions.add(new SegmentOption(true));
        List<Option<?>> korOptions = new ArrayList<Option<?>>();
        korOptions.add(new SegmentOption(true));
        korOptions.add(new PerformanceTradeoff(
                TradeoffEnum.valueOf(PARAM.korSpeedOption)));
        
        List<Option<?>> rusOptions = new ArrayList<Option<?>>();
        rusOptions.add(new PerformanceTradeoff(
                TradeoffEnum.valueOf(PARAM.rusSpeedOption)));
        
        // Rules for the Java translator pairs carry no options.
        List<Option<?>> emptyOptions = Collections.emptyList();
        
        List<Option<?>> completeOrthoOption = new ArrayList<Option<?>>();
        completeOrthoOption.add(new CompleteOrthographyOption(true));

        // This is the array of int entity types we wish to provide translation rules for. Entity Types are generic
        // identifiers for 'kinds' of names, so it can be useful to create different sets of translation rules
        // based on the entity type.
        // For now, just using these two.
        int numTypes = 2;
        // Every rule is added once for each of these two entity type values, so each language pair
        // yields two rules.
        int[] types = new int[numTypes];
        types[0] = 65536;
        types[1] = 0;
        
        // Only the keys of this map are used here; each pair becomes an option-less rule for both
        // entity types, giving up to 24 rules from the 12 pairs it can hold.
        Map<TranslationPair, Class<? extends BasicTranslator>> translators = createMapOfJavaTranslators();
        Set<TranslationPair> pairs = translators.keySet();

        for (TranslationPair pair : pairs) {
            for (int i = 0; i < numTypes; i++) {
                addRule(pair.getSource(), types[i], pair.getTarget(), emptyOptions);
            }
        }

        // These rules are not available in the PURE_JAVA variant, so they are excluded there.
        if (!PURE_JAVA) {
            for (int i = 0; i < numTypes; i++) {
                // Arabic is the only language here whose options combine a speed trade-off with
                // complete orthography. tokenByTokenTranslation relies on the orthography
                // completion result attached to translations of Arabic-script text.
                addRule(new TextDomain(LanguageCode.ARABIC),
                        types[i],
                        new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.FBIS),
                        arabicOptions);

                addRule(new TextDomain(LanguageCode.RUSSIAN),
                        types[i],
                        new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.IC),
                        rusOptions);

                // Yes, we transliterate, not translate, these 4 languages.
                addRule(new TextDomain(LanguageCode.WESTERN_FARSI),
                        types[i],
                        new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.IC),
                        completeOrthoOption);

                addRule(new TextDomain(LanguageCode.DARI),
                        types[i],
                        new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.IC),
                        completeOrthoOption);

                addRule(new TextDomain(LanguageCode.URDU),
                        types[i],
                        new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.IC),
                        completeOrthoOption);

                addRule(new TextDomain(LanguageCode.PUSHTO),
                        types[i],
                        new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.BGN),
                        completeOrthoOption);

                // The script list is rebuilt on every pass of the entity-type loop. Each of the
                // five scripts gets a Japanese rule with the same Hepburn-style target and
                // options.
                List<ISO15924> jpnScripts = new ArrayList<ISO15924>();
                jpnScripts.add(ISO15924.Hira);
                jpnScripts.add(ISO15924.Kana);
                jpnScripts.add(ISO15924.Hrkt);
                jpnScripts.add(ISO15924.Hani);
                jpnScripts.add(ISO15924.Jpan);
                for (ISO15924 script : jpnScripts) {
                    addRule(new TextDomain(script, LanguageCode.JAPANESE, TransliterationScheme.NATIVE),
                            types[i],
                            new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HEBON),
                            jpnOptions);
                }
                
                // Korean can arrive in Hangul, the mixed Korean script or plain Han characters,
                // and each of the three gets a rule.
                List<ISO15924> korScripts = new ArrayList<ISO15924>();
                korScripts.add(ISO15924.Hang);
                korScripts.add(ISO15924.Kore);
                korScripts.add(ISO15924.Hani);
                for (ISO15924 script : korScripts) {
                    addRule(new TextDomain(script, LanguageCode.KOREAN, TransliterationScheme.NATIVE),
                            types[i],
                            new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.IC),
                            korOptions);
                }
                
                // The three Han script codes share the Chinese options, which force
                // transliteration and segmentation.
                List<ISO15924> zhoScripts = new ArrayList<ISO15924>();
                zhoScripts.add(ISO15924.Hani);
                zhoScripts.add(ISO15924.Hans);
                zhoScripts.add(ISO15924.Hant);
                for (ISO15924 script : zhoScripts) {
                    addRule(new TextDomain(script, LanguageCode.CHINESE, TransliterationScheme.NATIVE),
                        types[i],
                        new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HYPY),
                        zhoOptions);
                }
            }
        }

        // Setting the flag before initRNT is required because initRNT unboxes it; leaving it null
        // would throw a NullPointerException there.
        initialized = false;
        // In lazy mode the engine objects are not built here; the private translate method calls
        // initRNT on its first use.
        if (!lazyLoad) {
            initRNT();
        }
    }

    /**
     * Sets up the RNT environment and translators once.
     */
    private synchronized void initRNT() {
        // The method is synchronized and checks the flag, so concurrent or repeated calls build
        // the engine objects at most once per successful initialization.
        if (!initialized) {
            // The fields are cleared first, so releasePartial closes only what this attempt
            // created and never objects from an earlier session.
            this.rntEnvironment = null;
            this.translator = null;
            this.zhEng = null;
            try {
                this.rntEnvironment = new RNTEnvironment();

                // Load the RNT license
                RNTEnvironment.setLicenseXML("<s>  ^A^@IWe   </s>");

                this.translator = new RuleSetTranslator();
                // The limit is set before the rules are installed, using translatorResultsToKeep,
                // which defaults to 0.
                this.translator.setMaximumResults(PARAM.translatorResultsToKeep);
                this.translator.setTranslatorRules(this.rules);

                if (!PURE_JAVA) {
                    initZhEng();
                }
                // This is the last statement of the try block, so any exception before it, checked
                // or unchecked, leaves the flag false and makes the finally block clean up.
                initialized = true;
            } catch (RNTException e) {
                // Callers see an InitializationException: the constructor in eager mode, or the
                // first translate call in lazy mode.
                throw new InitializationException("RNT failed to initialize", e);
            } finally {
                if (!initialized) {
                    // Runs on every failed attempt, including RuntimeExceptions that pass through
                    // without being wrapped.
                    releasePartial();
                }
            }
        }
    }

    /**
     * Releases whatever a failed initRNT managed to create.
     */
    private void releasePartial() {
        // Releases objects in the reverse order of their creation: the Chinese translator, then
        // the rule-set translator, then the environment. Each field is nulled so a later close or
        // retry does not touch it again.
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

    private void initZhEng() throws RNTException {
        // Builds a separate translator from Han Chinese to Hanyu Pinyin Latin, outside the rule
        // set. The private translate method asks it only for Chinese names whose origin is not
        // already Chinese.
        this.zhEng = BasicTranslatorFactory.create(new TextDomain(ISO15924.Hani, LanguageCode.CHINESE, TransliterationScheme.NATIVE),
                new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HYPY));
        zhEng.setOption(new SegmentOption(true));
        zhEng.setOption(new PerformanceTradeoff(
                TradeoffEnum.valueOf(PARAM.zhoSpeedOption)));
        // Uses the same result cap as the rule-set translator.
        zhEng.setMaximumResults(PARAM.translatorResultsToKeep);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Only an instance that is still initialized needs work here; a closed one, or one
            // never initialized, only reaches super.finalize.
            if (initialized) {
                LOG.debug("GCing an unclosed {} ({}).\n"
                        + "         Closing this one, but any instances which are not finalized before GC are leaking native resources.\n",
                        getClass().toString(), toString());
                close(); // call this even though the caller did not, so that the bug is partly mitigated.
                         // still loses other resources.
            }
        } finally {
            // Runs in the finally block, so the superclass finalizer executes even if logging or
            // close throws.
            super.finalize();
        }
    }


    /**
     * Fills in normalized, completed and Latin data on n. Fielded names are handled one field at a
     * time through temporary Names, and plain names are handled directly. Existing normalized or
     * Latin data is kept rather than recomputed.
     */
    public void translate(Name n) throws ImpossibleNameContentException {
                
        // A name counts as fielded exactly when getFieldedData returns a non-null array.
        boolean fielded = (null != n.getFieldedData());
                
        if (fielded) {
            // we will need these below, collect them once
            String[] data = n.getFieldedData();
            String[] normalizedData = new String[data.length];
            String[] completedData = new String[data.length];
            String[] latnData = new String[data.length];
            // Normalization results for all fields are computed once here; they are needed both
            // for the normalized strings and for each field's call to the private translate.
            NormalizationResults[] storedNormalizationResults = NameStringNormalizer.normalizationResults(data, n.getLanguage(), n.getScript(), n.getEntityType());
                        
            // Normalized data already cached on n takes priority over a fresh normalization.
            if (n.haveNormalizedData()) {
                normalizedData = n.getFieldedNormalizedData();
            } else {    
                for (int i = 0; i < data.length; i++) {
                    // grab the normalizations from the cnt
                    NormalizationResults tnr = storedNormalizationResults[i];
                    normalizedData[i] = tnr.getNormalizedData();
                }
                // and cache them
                n.setFieldedNormalizedData(normalizedData);
            }
                        
            // If Latin data already exists, nothing is translated: the normalized strings are
            // stored as both the completed and the Latin data of every field.
            if (n.haveLatnData()) {
                // claim normalized data was completed....
                n.setFieldedCompletedData(normalizedData);
                // and that it was transliterated.
                n.setFieldedLatnData(normalizedData);
            } else {
                // Only the last non-null origin derived from a field survives. For example, if
                // field 0 derives ARABIC and field 2 derives URDU, n is updated to URDU.
                LanguageCode loo = null;
                for (int i = 0; i < data.length; i++) {
                    String fieldData = data[i];
                    // skip placeholder fields
                    if (!"*?*".equals(fieldData)) {
                        // Each field gets its own temporary Name with the parent's language,
                        // script, entity type and language of origin, so fields are translated one
                        // at a time.
                        Name tempName = NameBuilder.data(fieldData).language(n.getLanguage())
                                .script(n.getScript())
                                .entityType(n.getEntityType())
                                .languageOfOrigin(n.getLanguageOfOrigin()).build();
                                                
                        tempName.setNormalizedData(normalizedData[i]);
                        // These array entries are still null at this point, because the arrays are
                        // created empty above and filled only as each field finishes.
                        tempName.setCompletedData(completedData[i]);
                        tempName.setLatnData(latnData[i]);
                                                
                        // The private translate writes Latin, completed and span data onto
                        // tempName, and the next lines copy those values back into the per-field
                        // arrays.
                        translate(tempName, normalizedData[i], storedNormalizationResults[i]);
                        normalizedData[i] = tempName.getNormalizedData();
                        latnData[i] = tempName.getLatnData();
                        completedData[i] = tempName.getCompletedData();
                        LanguageCode fieldLoo = tempName.derivedLanguageOfOrigin();
                        if (fieldLoo != null) {
                            loo = fieldLoo;
                        }
                    } else {
                        completedData[i] = normalizedData[i];
                        latnData[i] = normalizedData[i];
                    }
                }
                n.setFieldedNormalizedData(normalizedData);
                n.setFieldedCompletedData(completedData);
                n.setFieldedLatnData(latnData);
                if (loo != null) {
                    n.updateLanguageOfOrigin(loo);
                }
            }
        } else {
            // Normalization results are computed even when normalized data is already cached,
            // because the private translate needs them to build token spans.
            NormalizationResults normalizationResults = NameStringNormalizer.normalizationResults(n.getData(), n.getLanguage(), n.getScript(), n.getEntityType());
            if (!n.haveNormalizedData()) {
                String normalizedNameString = normalizationResults.getNormalizedData();
                n.setNormalizedData(normalizedNameString);
            }
                        
            if (n.haveLatnData()) {
                // but the tokenization could be null.
                if (n.getTokenSpanAlternatives() == null) {
                    assert n.readLatnDataAlternatives().length == 1;
                    normalizationResults = NameStringNormalizer.normalizationResults(n);
                    Span[][] tokenSpans = { NameStringNormalizer.findTokenSpans(normalizationResults) };
                    n.setTokenSpanAlternatives(tokenSpans);
                }
            } else {
                // Translates from the normalized data that was either cached on n or set just
                // above.
                translate(n, n.getNormalizedData(), normalizationResults);
            }
        }
    }

    /**
     * Here's some internal detail: RNT translation takes a Name, which has to wrap one or more data strings
     * with a type and a domain, and then twiddles the latnData.  For fields all call here with just the
     * data where the type/domain are consistent.  Writing this as an internal routine lets the top level
     * get normalization results and pass them both top and bottom.
     * Care has to be taken to destructively update the 'normalized' field on the name, which is done in
     * the calling code.
     * @param n name; updating n.latnData.
     * @param normalized normalized data in the same script etc as the original.
     */
    private void translate(Name n, String normalized, NormalizationResults normalizationResults) throws ImpossibleNameContentException {
        // In lazy mode the first translation builds the RNT objects. Later calls return at once
        // from the synchronized initRNT because initialized is already true.
        if (lazyLoad) { 
            // this will set up for RNT
            initRNT();
        }

        // The RNT calls below work on tempName and change its data, language and origin; n itself
        // is passed only to processTranslatorResults at the end.
        Name tempName = new Name(n);
        LanguageCode originalLanguage = n.getLanguage();
        // PERSIAN input is translated as WESTERN_FARSI because none of the rules built in the
        // constructor names PERSIAN as a source language.
        LanguageCode effectiveLanguage = originalLanguage == LanguageCode.PERSIAN ? LanguageCode.WESTERN_FARSI : originalLanguage;

        tempName.setData(normalized);
        tempName.setLanguage(effectiveLanguage);

        ISO15924 nameScript = tempName.getScript();
        LanguageCode nameLang = tempName.getLanguage();
        // The caller's language of origin is saved here so the temporary origin overrides below
        // can be measured against it and restored.
        LanguageCode nameLoo = tempName.getLanguageOfOrigin();
        boolean noTranslatorTranslate = false;

        List<TranslationResult> translatorResults;
        List<LanguageCode> translatorOrigins = null;
        List<TranslationResult> extraTranslatorResults = new ArrayList<TranslationResult>();
        List<LanguageCode> extraTranslatorOrigins = new ArrayList<LanguageCode>();
        try {
            // add katakana results when targeting ja if available
            if (nameLang == LanguageCode.JAPANESE &&
                (nameScript == ISO15924.Kana ||
                 nameScript == ISO15924.Jpan ||
                 nameScript == ISO15924.Hrkt)) {
                tempName.setLanguageOfOrigin(LanguageCode.JAPANESE);
                List<TranslationResult> res = translator.translate(tempName);
                tempName.setLanguageOfOrigin(nameLoo);
                if (null != res && !res.isEmpty()) {
                    // With katakanaTransliterationsOnly set, finding a katakana result suppresses
                    // the main translation, leaving only that extra result.
                    noTranslatorTranslate = PARAM.katakanaTransliterationsOnly;
                    extraTranslatorResults.add(res.get(0));
                    extraTranslatorOrigins.add(LanguageCode.JAPANESE);
                }
            }
                        
            // When the main translation is suppressed, an empty primary list is used, so only the
            // extra results reach the merge below.
            if (noTranslatorTranslate) {
                translatorResults = new ArrayList<TranslationResult>();
            } else if (nameScript == ISO15924.Arab) {
                // Any name in Arabic script, whatever its language, goes through token-by-token
                // translation rather than a single whole-string call.
                translatorResults = tokenByTokenTranslation(tempName, normalized);
            } else {
                translatorResults = translator.translate(tempName);
            }
                        
            // if Chinese or Korean Han text with "unknown" origin, try to translate it as the other CJK languages
            if (nameScript == ISO15924.Hani &&
                nameLoo == LanguageCode.UNKNOWN) {
                if (nameLang == LanguageCode.CHINESE) {
                    addAdditionalResultsForLang(tempName, LanguageCode.JAPANESE, extraTranslatorResults, extraTranslatorOrigins);
                    addAdditionalResultsForLang(tempName, LanguageCode.KOREAN, extraTranslatorResults, extraTranslatorOrigins);
                } else if (nameLang == LanguageCode.KOREAN) { 
                    addAdditionalResultsForLang(tempName, LanguageCode.JAPANESE, extraTranslatorResults, extraTranslatorOrigins);
                    addAdditionalResultsForLang(tempName, LanguageCode.CHINESE, extraTranslatorResults, extraTranslatorOrigins);
                }
            }

            // use ZHENG translations only as a last resort
            if (nameLang == LanguageCode.CHINESE) {
                // Only Chinese names get an origins list at this point, with every primary result
                // tagged CHINESE.
                translatorOrigins = new ArrayList<LanguageCode>(Collections.nCopies(translatorResults.size(), LanguageCode.CHINESE));
                // The Chinese translator is consulted only when the origin is not already CHINESE
                // and the translator exists, which is never the case in PURE_JAVA.
                if (nameLoo != LanguageCode.CHINESE &&
                    zhEng != null) {
                    List<TranslationResult> tr = zhEng.translate(tempName);
                    // removeAll drops any result equal to a primary one. At most two of the rest
                    // are added, tagged ENGLISH; for example, three results with one duplicate
                    // leave two, and both are added.
                    tr.removeAll(translatorResults);
                    int trlen = Math.min(2, tr.size());
                    for (int i = 0; i < trlen; ++i) {
                        extraTranslatorResults.add(tr.get(i));
                        extraTranslatorOrigins.add(LanguageCode.ENGLISH);
                    }
                }
            }
                        
            // for Japanese names of unknown origin, also try transliterating as Chinese and Korean
            if (nameLang == LanguageCode.JAPANESE &&
                (nameScript == ISO15924.Hani || nameScript == ISO15924.Jpan) &&
                nameLoo == LanguageCode.UNKNOWN) {
                                
                // transliterate using Mandarin
                tempName.setLanguageOfOrigin(LanguageCode.CHINESE);
                List<TranslationResult> res = translator.translate(tempName);
                if (null != res && !res.isEmpty()) {
                    extraTranslatorResults.add(res.get(0));
                    extraTranslatorOrigins.add(LanguageCode.CHINESE);
                }
                                
                // transliterate using Korean
                tempName.setLanguageOfOrigin(LanguageCode.KOREAN);
                res = translator.translate(tempName);
                if (null != res && !res.isEmpty()) {
                    extraTranslatorResults.add(res.get(0));
                    extraTranslatorOrigins.add(LanguageCode.KOREAN);
                }
            }
        } catch (UntranslatableException e) {
            String message = "Unable to translate name " + tempName.getData() + " to Latin alphabet as " + effectiveLanguage.languageName();
            if (ImmutableProperties.get("PURE_JAVA", false)) {
                message += " in the Java-only version of RNI";
            }
            throw new UnsupportedNameDomainException(tempName, message, e);
        } catch (RNTException e) {
            String message = "Unable to translate name " + tempName.getData() + " to Latin alphabet as " + effectiveLanguage.languageName();
            throw new ImpossibleNameContentException(tempName.getData(), message, e);
        }
                
        // The primary translator is expected to return at most six results, the same cap that
        // mergeExtraResults and tokenByTokenTranslation use.
        assert translatorResults.size() <= 6;
                
        if (!extraTranslatorResults.isEmpty()) {
            // Names other than Chinese have no origins list yet, so their primary results are
            // tagged UNKNOWN before the extra results are appended.
            if (translatorOrigins == null) {
                translatorOrigins = new ArrayList<LanguageCode>(Collections.nCopies(translatorResults.size(), LanguageCode.UNKNOWN));
            }
            mergeExtraResults(translatorResults, translatorOrigins,
                    extraTranslatorResults, extraTranslatorOrigins);
        }
                
        // The check comes after the merge, so a name with no primary results can still succeed
        // through extra results alone.
        if (translatorResults.isEmpty()) {
            throw new ImpossibleNameContentException(
                    tempName.getData(),
                    "Unable to transliterate string " + tempName.getData() + " as " + effectiveLanguage.languageName());
        }

        // translatorOrigins is still null when there were no extras and the name is not Chinese;
        // processTranslatorResults then records no origin alternatives.
        processTranslatorResults(n, translatorResults, translatorOrigins, normalizationResults, normalized);
    }

    /**
     * The language is set on the name only for this call and restored afterwards, so later steps
     * see the original language; the top result, if any, is appended with the tried language as
     * its origin.
     */
    private void addAdditionalResultsForLang(Name name, LanguageCode lang, List<TranslationResult> results, List<LanguageCode> origins) throws RNTException {
        LanguageCode originalLang = name.getLanguage();
        name.setLanguage(lang);
        List<TranslationResult> result = translator.translate(name);
        if (result != null &&
            !result.isEmpty()) {
            results.add(result.get(0));
            origins.add(lang);
        }
        name.setLanguage(originalLang);
    }

    /**
     * Caps the combined list at six. Extra results are always kept and placed last, and primary
     * results are cut to make room. For example, 5 primary and 3 extra keep the first 3 primary
     * results, followed by the 3 extras.
     */
    private static void mergeExtraResults(
            List<TranslationResult> translatorResults,
            List<LanguageCode> translatorOrigins, 
            List<TranslationResult> extraTranslatorResults,
            List<LanguageCode> extraTranslatorOrigins) {
        int results = translatorResults.size();
        assert translatorOrigins != null;
        assert (results == translatorOrigins.size());
        int extras = extraTranslatorResults.size();
        assert extraTranslatorOrigins != null;
        assert (extras == extraTranslatorOrigins.size());
        assert (extras < 6);
        // Requires fewer than six extras, so at least one primary slot remains; keep is six minus
        // the number of extras.
        int keep = 6 - extras;
        if (keep < results) {
            // The origins list is trimmed over the same range, so result i and origin i keep
            // referring to the same entry.
            translatorResults.subList(keep, results).clear();
            translatorOrigins.subList(keep, results).clear();
        }
        translatorResults.addAll(extraTranslatorResults);
        translatorOrigins.addAll(extraTranslatorOrigins);
    }

    /**
     * A beam search over tokens. The whole string is translated once to get its orthography
     * completion, the completed text is split back into normalized tokens, and each token is
     * translated alone. Token results are combined with the paths built so far, and only the six
     * best paths survive each step.
     */
    private List<TranslationResult> tokenByTokenTranslation(Name n, String normalized) throws RNTException {
        List<TranslationResult> allResults = this.translator.translate(n);
        // Falls back to the whole-string results when they are empty, lack a completion result, or
        // yield no tokens.
        if (allResults.isEmpty()) {
            return allResults;
        }
        TranslationResult result = allResults.get(0); // we could handle more than one
        // get the completion data
        OrthographyCompletionResult ocr = result.getAdditionalInformation(OrthographyCompletionResult.class);
        if (ocr == null) {
            return allResults;
        }
        // originalTokens maps each completed token back to its span in the normalized input, so
        // each token is translated from the original characters.
        List<String> completedTokens = originalTokens(normalized, ocr.getCompletedResult());
        if (completedTokens.isEmpty()) {
            return allResults;
        }
        // The entity type is passed to each path so TBTTranslationResult can normalize its Latin
        // text with it.
        int type = n.getEntityType();
        Name tempName = new Name(n);
        // The single null entry seeds the search, so the first token starts one new path per
        // translation result.
        List<TBTTranslationResult> results = Collections.singletonList((TBTTranslationResult)null);
        // produce the translated token paths
        for (String completedToken : completedTokens) {
            tempName.setData(completedToken);
            tempName.setNormalizedData(completedToken);
            List<TBTTranslationResult> nextResults = new ArrayList<TBTTranslationResult>();
            // Every translation of the current token extends every surviving path. For example, 6
            // paths and 4 results give 24 candidates before trimming, and a token with no results
            // empties the beam.
            for (TranslationResult tr : this.translator.translate(tempName)) {
                for (TBTTranslationResult tbtr : results) {
                    nextResults.add(new TBTTranslationResult(tbtr, tr, type));
                }
            }
            // sort and trim the results
            nextResults.sort((a, b) -> Double.compare(b.confidence, a.confidence));
            if (nextResults.size() > 6) {
                nextResults = nextResults.subList(0, 6);
            }
            results = nextResults;
        }
        List<TranslationResult> rv = new ArrayList<TranslationResult>();
        for (TBTTranslationResult tbtr : results) {
            // Every returned result carries the whole-string completion, so
            // processTranslatorResults derives the completed text from it.
            rv.add(tbtr.getResult(ocr));
        }
        return rv;
    }

    /**
     * One token path: the Latin text and origin of each token, the product of their confidences,
     * and a shared origin that becomes null once tokens disagree.
     */
    static class TBTTranslationResult {
        final List<String> data;
        final List<LanguageCode> origins;
        final double confidence;
        final LanguageCode origin;

        TBTTranslationResult(TBTTranslationResult tbtr, TranslationResult tr, int type) {
            String latn = tr.getTranslation();
            // The token's Latin text is character-normalized as English and its tokens are joined
            // without spaces, so each source token contributes exactly one word.
            latn = NameStringNormalizer.charNormalize(latn, LanguageCode.ENGLISH, ISO15924.Latn, type);
            latn = String.join("", NameStringNormalizer.tokenize(latn));
            LanguageOfOriginResult loor = tr.getAdditionalInformation(LanguageOfOriginResult.class);
            LanguageCode loo = LanguageCode.UNKNOWN;
            if (loor != null) {
                // Only the first origin listed in the result is used; a result without origin
                // information counts as UNKNOWN.
                loo = loor.getLanguageOfOrigin().get(0);
            }
            if (tbtr == null) {
                this.data = Collections.singletonList(latn);
                this.origins = Collections.singletonList(loo);
                this.confidence = tr.getConfidence();
                this.origin = loo;
            } else {
                this.data = new ArrayList<String>(tbtr.data);
                this.data.add(latn);
                this.origins = new ArrayList<LanguageCode>(tbtr.origins);
                this.origins.add(loo);
                // Confidences multiply, and the cross-origin penalty applies once, at the first
                // disagreement. For example, ARABIC at 0.8 followed by URDU at 0.9 gives 0.72 ×
                // 0.95 = 0.684 with a null origin; a third token at 0.5 gives 0.342 with no
                // further penalty, since the previous origin is already null.
                double conf = tbtr.confidence * tr.getConfidence();
                if (tbtr.origin != loo) {
                    loo = null;
                    if (tbtr.origin != null) {
                        conf *= CROSS_ORIGIN_TRANSLATION_PENALTY;
                    }
                }
                this.confidence = conf;
                this.origin = loo;
            }
        }

        /**
         * Builds the result for a finished path: the token texts joined by single spaces, the
         * path's confidence, and the shared completion.
         */
        TranslationResult getResult(OrthographyCompletionResult ocr) {
            TranslationResult rv = new TranslationResult();
            rv.setTranslation(String.join(" ", this.data));
            rv.setConfidence(this.confidence);
            // if the origin is known, add LanguageOfOriginResult
            if (this.origin != LanguageCode.UNKNOWN) {
                rv.setAdditionalInformation(new LanguageOfOriginResult(null, this.origins));
            }
            // expose the ocr
            rv.setAdditionalInformation(ocr);
            return rv;
        }
    }

    /**
     * 
     * @param normalized normalized tokens separated by spaces
     * @param completed completed tokens separated by spaces.
     * @return the original tokens (that is, subsequences of the normalized tokens that do
     * not contain whitespace) in the correct order.
     */
    static List<String> originalTokens(String normalized, String completed) {
        final int normalizedLen = normalized.length();
        final int completedLen = completed.length();
        Matcher matcher = NameStringNormalizer.getSplitRegex().matcher(completed);
        // for each token between separators in the completed text, record the matched region
        List<Integer> tokFirst = new ArrayList<Integer>();
        List<Integer> tokLast = new ArrayList<Integer>();
        int pos;
        int start;
        int end;
        // Each find restarts at pos. Text between the previous separator and the next match is
        // recorded as a token only if it is not empty, so leading or repeated separators add
        // nothing.
        for (pos = 0; pos < completedLen && matcher.find(pos); pos = end) {
            start = matcher.start();
            end = matcher.end();
            if (start > pos) {
                tokFirst.add(Integer.valueOf(pos));
                tokLast.add(Integer.valueOf(start - 1));
            }
        }
        // the completed text may or may not end with separators. If it does not,
        // record the remaining characters in the completed text as a region.
        if (pos < completedLen) {
            tokFirst.add(Integer.valueOf(pos));
            tokLast.add(Integer.valueOf(completedLen - 1));
        }
        final int tokCount = tokFirst.size();
        // construct the mapping from characters in the completed text into characters in the
        // normalized text
        int[] map = StringUtils.longestCommonSubsequence(completed.toCharArray(), normalized.toCharArray());
        List<Integer> gapStart = new ArrayList<Integer>();
        List<Integer> gapEnd = new ArrayList<Integer>();
        // gapStart begins at 0 and gapEnd ends at normalizedLen. Each token that keeps at least
        // one mapped character closes one gap at its first mapped position and opens the next just
        // after its last one.
        gapStart.add(Integer.valueOf(0));
        for (int i = 0; i < tokCount; ++i) {
            int first = tokFirst.get(i).intValue();
            int last = tokLast.get(i).intValue();
            assert(first <= last);
            // trim characters that are not in the normalized text from the token. These
            // characters are represented with -1 in the mapping array, while other entries
            // give the index of the same character in the normalized string.
            while (first <= last && map[first] < 0) {
                ++first;
            }
            // if the entire token was inserted, 'first' will be greater than 'last' and there is
            // no gap around the inserted characters.
            if (first <= last) {
                // This loop needs no bounds check, because map[first] is already known to be
                // non-negative, so the scan stops at first at the latest.
                while (map[last] < 0) {
                    --last;
                }
                gapEnd.add(Integer.valueOf(map[first]));
                gapStart.add(Integer.valueOf(map[last] + 1));
            }
        }
        // Records the end of the normalized text as the final gapEnd.
        gapEnd.add(Integer.valueOf(normalizedLen));
        final int gapCount = gapStart.size();
        // At this point, all segments of gapStart and gapEnd are well-ordered and also
        // separated, although if gapStart.get(i) == gapEnd.get(i), there is no gap.
        
        // narrow each gap to the separator characters it contains
        matcher.reset(normalized);
        // Each gap is narrowed from its first separator match to the end of its last one, so
        // characters without a matching completed token are attached to a neighbouring token and
        // not dropped.
        for (int i = 0; i < gapCount; ++i) {
            start = gapStart.get(i);
            end = gapEnd.get(i);
            if (start < end) {
                matcher.region(start, end);
                if (matcher.find()) {
                    gapStart.set(i, matcher.start());
                    gapEnd.set(i, matcher.end());
                    while (matcher.find()) {
                        gapEnd.set(i, matcher.end());
                    }
                } else if (i + 1 < gapCount) {
                    // A gap with no separator shrinks to nothing at its start, so the characters in
                    // it join the token that follows.
                    gapEnd.set(i, start);
                } else {
                    // The last gap has no token after it, so its characters join the last token.
                    gapStart.set(i, end);
                }
            }
        }
        List<String> rv = new ArrayList<String>();
        // Token i − 1 runs from the end of gap i − 1 to the start of gap i, so n gaps produce n −
        // 1 tokens.
        for (int i = 1; i < gapCount; ++i) {
            rv.add(normalized.substring(gapEnd.get(i - 1), gapStart.get(i)));
        }
        return rv;
    }

    /**
     * The {@code translatorResults} are converted to Name strings in {@code
     * name} and the resulting tokenSpans are treated as if they were aligned
     * with the normalized data. 
     * @param name
     * @param translatorResults
     * @param translatorOrigins
     * @param normalizationResults 
     */
    public void processTranslatorResults(Name name, List<TranslationResult> translatorResults,
            List<LanguageCode> translatorOrigins, NormalizationResults normalizationResults, 
            String normalized) {
        // Converts each result into three parallel alternatives, the Latin string, the normalized
        // completed string and the token spans, plus an origin when origins were supplied. Results
        // whose Latin text normalizes to empty are skipped, together with their origin, so all the
        // lists stay aligned.
        assert translatorOrigins == null || translatorResults.size() == translatorOrigins.size();
        
        if (normalizationResults == null) {
            // When called without normalization results, they are computed from the name itself.
            normalizationResults = NameStringNormalizer.normalizationResults(name);
        }
        List<String> latnDataAlternatives = new ArrayList<String>();
        List<String> completedDataAlternatives = new ArrayList<String>();
        List<Span[]> tokenSpanAlternatives = new ArrayList<Span[]>();
        List<LanguageCode> originAlternatives = (translatorOrigins == null) ? null : new ArrayList<LanguageCode>();

        // for non-Japanese names, take the language of origin from the first result
        if (name.getLanguage() != LanguageCode.JAPANESE) {
            LanguageOfOriginResult loor =
                translatorResults.get(0).getAdditionalInformation(LanguageOfOriginResult.class);
            if (loor != null) {
                LanguageCode loo = loor.getLanguageOfOrigin().get(0);
                name.updateLanguageOfOrigin(loo);
            }
        }

        // if the translations do not provide a segmentation, then use the full normalized string.
        Span[] defaultTokenSpans = NameStringNormalizer.findTokenSpans(normalizationResults);
        for (int i = 0; i < translatorResults.size(); ++i) {
            TranslationResult r = translatorResults.get(i);
            String latn = NameStringNormalizer.charNormalize(r.getTranslation(), LanguageCode.ENGLISH, ISO15924.Latn, name.getEntityType());
            // A result whose Latin text is empty after normalization is skipped, origin included.
            if (latn.length() > 0) {
                String completed = normalized;
                Span[] tokenSpans = defaultTokenSpans;
                OrthographyCompletionResult ocr =
                    r.getAdditionalInformation(OrthographyCompletionResult.class);
                if (ocr != null) {
                    completed = ocr.getCompletedResult();
                }
                SegmentationResult sr =
                    r.getAdditionalInformation(SegmentationResult.class);
                // A segmented result supplies its own completed text, whose tokens are located in
                // the normalized data to rebuild the spans.
                if (sr != null) {
                    // use the segmented name, normalized, and rebuild the token spans from it.
                    completed = NameStringNormalizer.normalize(sr.getSegmentedName(), name.getLanguage(), name.getScript());
                    tokenSpans = reconstructTokenSpans(normalizationResults, completed);
                } else {
                    // NOTE: It is essential that the completed string be normalized. The string denormalization
                    // code requires that all of the token delimiter characters in the normalized name also appear in
                    // the completed string.
                    completed = NameStringNormalizer.normalize(completed, name.getLanguage(), name.getScript());
                }
                
                latnDataAlternatives.add(latn);
                completedDataAlternatives.add(completed);
                tokenSpanAlternatives.add(tokenSpans);
                if (originAlternatives != null) {
                    originAlternatives.add(translatorOrigins.get(i));
                }
            }
        }
        // When every result was skipped, the name gets empty Latin data and a single empty span
        // set, rather than no spans at all.
        if (latnDataAlternatives.isEmpty()) {
            name.setLatnData("");
            name.setTokenSpanAlternatives(new Span[][] {new Span[0]});
        } else {
            name.writeLatnDataAlternatives(latnDataAlternatives.toArray(new String[latnDataAlternatives.size()]));
            name.writeCompletedDataAlternatives(completedDataAlternatives.toArray(new String[completedDataAlternatives.size()]));
            name.setTokenSpanAlternatives(tokenSpanAlternatives.toArray(new Span[tokenSpanAlternatives.size()][]));
            if (originAlternatives != null) {
                name.setTranslationOriginAlternatives(originAlternatives.toArray(new LanguageCode[originAlternatives.size()]));
            }
        }
    }

    
    /**
     * close all resources.
    **/
    @Override
    public synchronized void close() {
        // Only an initialized instance is closed, so repeated calls do nothing. In lazy mode, a
        // translate after close runs initRNT again and builds new objects.
        if (initialized) {
            rntEnvironment.close();
            translator.close();
            // zhEng is never built in PURE_JAVA, so it is skipped there.
            if (!PURE_JAVA) {
                zhEng.close();
            }
            initialized = false;
        }
    }

    /**
     * Translates a name string and returns its Latin data.
     * @throws ImpossibleNameContentException
     */
    public String translate(
            String data,
            int entityType,
            ISO15924 script,
            LanguageCode language) throws ImpossibleNameContentException {
        // The name has data, entity type, language and script, but no language of origin is set.
        Name n = NameBuilder.data(data)
                            .entityType(entityType)
                            .language(language)
                            .script(script)
                            .build();
        translate(n);
        // Returns the Latin data that translate(n) left on the name.
        return n.getLatnData();
    }
    
    /**
     * Finds each completed token in the normalized text, searching left to right from the end of
     * the previous match, and converts the range to original-text positions with denormalizeSpan.
     * For example, normalized "abcdef" and completed "abc def" give the ranges 0–3 and 3–6.
     */
    private static Span[] reconstructTokenSpans(NormalizationResults nr, String completed) {
        String normalized = nr.getNormalizedData();
        String[] toks = NameStringNormalizer.tokenize(completed);
        int len = toks.length;
        Span[] rv = new Span[len];
        int end = 0;

        for (int i = 0; i < len; ++i) {
            int start = normalized.indexOf(toks[i], end);
            if (start < 0) {
                // If any token cannot be found in order, the method returns no spans at all rather
                // than a partial set.
                return new Span[0];
            }
            end = start + toks[i].length();
            rv[i] = nr.denormalizeSpan(start, end);
        }
        return rv;
    }
    
    /**
     * Designate a mapping function to associate implementation classes
     * with source and target language/script.
     */
    public static Map<TranslationPair, Class<? extends BasicTranslator>> createMapOfJavaTranslators() {
        // A LinkedHashMap keeps insertion order, so the constructor adds the pair rules in the
        // order they are listed here. Pairs involving a disabled language are left out by
        // putTranslator.
        Map<TranslationPair, Class<? extends BasicTranslator>> translators = new LinkedHashMap<TranslationPair, Class<? extends BasicTranslator>>();

        {
            // ENGLISH-CYRILLIC

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.FOLK);
            TextDomain targetTextDomain = new TextDomain(ISO15924.Cyrl, LanguageCode.RUSSIAN, TransliterationScheme.NATIVE);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.RUSSIAN, LanguageCode.ENGLISH));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = EngRusTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        {
            // THAI-ENGLISH

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Thai, LanguageCode.THAI, TransliterationScheme.NATIVE);
            TextDomain targetTextDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ISO_11940_2);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.ENGLISH, LanguageCode.THAI));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = ThaEngTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        {
            // THAI-ENGLISH

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Thai, LanguageCode.THAI, TransliterationScheme.NATIVE);
            // The same source is mapped under three Latin schemes, all handled by
            // ThaEngTranslator; the pairs differ only in their target scheme.
            TextDomain targetTextDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
                    TransliterationScheme.ISO11940_2_2007);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.ENGLISH, LanguageCode.THAI));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = ThaEngTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        {
            // THAI-ENGLISH

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Thai, LanguageCode.THAI, TransliterationScheme.NATIVE);
            TextDomain targetTextDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ICU);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.ENGLISH, LanguageCode.THAI));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = ThaEngTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        {
            // BURMESE-ENGLISH

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Mymr, LanguageCode.BURMESE, TransliterationScheme.NATIVE);
            TextDomain targetTextDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.FOLK);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.ENGLISH, LanguageCode.BURMESE));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = BurEngTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        {
            // BURMESE-ENGLISH

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Mymr, LanguageCode.BURMESE, TransliterationScheme.NATIVE);
            TextDomain targetTextDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.MLCTS);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.ENGLISH, LanguageCode.BURMESE));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = BurEngTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        {
            // Greek-ENGLISH

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Grek, LanguageCode.GREEK, TransliterationScheme.NATIVE);
            TextDomain targetTextDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ISO843_1997);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.ENGLISH, LanguageCode.GREEK));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = EllEngTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        {
            // Greek-ENGLISH

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Grek, LanguageCode.GREEK, TransliterationScheme.NATIVE);
            TextDomain targetTextDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ICU);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.ENGLISH, LanguageCode.GREEK));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = EllEngTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        {
            // Hebrew-ENGLISH

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Hebr, LanguageCode.HEBREW, TransliterationScheme.NATIVE);
            TextDomain targetTextDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.FOLK);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.ENGLISH, LanguageCode.HEBREW));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = HebEngTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        {
            // Hebrew-ENGLISH

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Hebr, LanguageCode.HEBREW, TransliterationScheme.NATIVE);
            TextDomain targetTextDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ISO259_2_1994);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.ENGLISH, LanguageCode.HEBREW));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = HebEngTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        {
            // Hebrew-ENGLISH

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Hebr, LanguageCode.HEBREW, TransliterationScheme.NATIVE);
            TextDomain targetTextDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ICU);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.ENGLISH, LanguageCode.HEBREW));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = HebEngTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        {
            // Hebrew-Hebrew

            TextDomain sourceTextDomain = new TextDomain(ISO15924.Hebr, LanguageCode.HEBREW, TransliterationScheme.NATIVE);
            // The source and target domains are identical, and the filter lists HEBREW twice.
            TextDomain targetTextDomain = new TextDomain(ISO15924.Hebr, LanguageCode.HEBREW, TransliterationScheme.NATIVE);
            List<LanguageCode> languageFilters = new ArrayList<LanguageCode>(Arrays.asList(LanguageCode.HEBREW, LanguageCode.HEBREW));
            TranslationPair pair = new TranslationPair(sourceTextDomain, targetTextDomain, languageFilters);
            Class<? extends BasicTranslator> translatorClassToUse = HebHebTranslator.class;
            putTranslator(translators, pair, translatorClassToUse);
        }

        return translators;
    }

    private void addRule(TextDomain sourceDomain, int entityType,
            TextDomain targetDomain, List<Option<?>> options) {
        // A rule is kept only if neither its source language nor its target language is disabled.
        if (!PARAM.disabledLanguages.contains(sourceDomain.getLanguage()) &&
            !PARAM.disabledLanguages.contains(targetDomain.getLanguage())) {
            rules.add(new TranslationRule(sourceDomain, entityType,
                    targetDomain, options));
        }
    }

    private static <T> void putTranslator(
            Map<TranslationPair, T> translators,
            TranslationPair pair, T value) {
        // The same disabled-language filter addRule uses, applied to map entries.
        if (!PARAM.disabledLanguages.contains(pair.getSource().getLanguage()) &&
            !PARAM.disabledLanguages.contains(pair.getTarget().getLanguage())) {
            translators.put(pair, value);
        }
    }
}
