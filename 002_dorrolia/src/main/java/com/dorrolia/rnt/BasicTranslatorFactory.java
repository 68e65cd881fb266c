package com.dorrolia.rnt;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.ImmutableProperties;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.match.internal.CommonNameTranslators;
import com.dorrolia.rnt.options.AlOption;
import com.dorrolia.rnt.options.CompleteOrthographyOption;
import com.dorrolia.rnt.options.ForceTransliterationOption;
import com.dorrolia.rnt.options.KorGeographyOption;
import com.dorrolia.rnt.options.MinimizeOrthographyOption;
import com.dorrolia.rnt.options.NoKanaPersonReadingsOption;
import com.dorrolia.rnt.options.NormalizeOption;
import com.dorrolia.rnt.options.PerformanceTradeoff;
import com.dorrolia.rnt.options.RegionOption;
import com.dorrolia.rnt.options.SegmentOption;
import com.dorrolia.rnt.options.StatisticalMethodsOption;
import com.dorrolia.rnt.options.VariantSpellingOption;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The factory class for all basic translation pairs: All translation pairs which transliterators can transliterate from into their native forms.
 */
public final class BasicTranslatorFactory {
    /**
     * Translators that are implemented in Java only
     */
    private static final Map<TranslationPair, Class<? extends BasicTranslator>> JAVA_ONLY_TRANSLATORS;
    /**
     * A {@link SortedMap} of all supported, non-deprecated translation pairs, keyed by source domain
     */
    private static final SortedMap<TextDomain, List<TranslationPair>> SUPPORTED_TRANSLATION_PAIRS;
    /**
     * A {@link List} of all supported translation pairs; this is a flattened version of {@link #SUPPORTED_TRANSLATION_PAIRS}, including only supported
     * non-deprecated translators
     */
    private static final List<TranslationPair> LIST_OF_SUPPORTED_TRANSLATION_PAIRS;
    /**
     * A {@link Map} of all deprecated translation pairs, keyed by source domain
     */
    private static final Map<TextDomain, List<TranslationPair>> DEPRECATED_SUPPORTED_TRANSLATION_PAIRS;
    /**
     * A {@link List} of all deprecated translators. This is a flattened version of {@link #DEPRECATED_SUPPORTED_TRANSLATION_PAIRS}
     */
    private static final List<TranslationPair> LIST_OF_DEPRECATED_SUPPORTED_TRANSLATION_PAIRS;
    /**
     * A {@link Map} of supported options that exist in one or more supported translation pair; the options are the {@link Map}'s keys and the translation
     * pairs that support that option are grouped into a list
     */
    private static final Map<Class<?>, List<TranslationPair>> SUPPORTED_OPTIONS;

    /**
     * Static parameters are read once; the disabled language set is consulted while the pair maps
     * are built, so changing it later has no effect on the tables.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Static parameters; lists the languages whose translation pairs are disabled.
     */
    public static class Params extends StaticParameterSet {
        Set<LanguageCode> disabledLanguages;

        @Override
        protected void setUp() {
            disabledLanguages = getLanguageSet("disabledLanguages");
        }
    }

    static {
        // The same XML string is parsed twice, once for supported pairs and once for deprecated
        // pairs, so both tables agree on one snapshot of the native data.
        String xmlForPairs;

        /*
         * The native pairs come from the JNI layer as XML. The pure Java version, enabled by the
         * property PURE_JAVA, has no native pairs, so an empty pair list is parsed instead.
         */
        if (ImmutableProperties.get("PURE_JAVA", false)) {
            xmlForPairs = "<pairs></pairs>";
        } else {
            xmlForPairs = JNI.getAllSupportedTranslationPairsInXML();
        }

        // Must be set before the supported map is built, because Java-only pairs are merged into
        // that map.
        JAVA_ONLY_TRANSLATORS = Collections.unmodifiableMap(CommonNameTranslators.createMapOfJavaTranslators());

        // Order matters: the flattened lists must exist before createMapOfSupportedOptions runs,
        // since it reads them through the public getters and would otherwise see null.
        SUPPORTED_TRANSLATION_PAIRS = Collections.unmodifiableSortedMap(createMapOfSupportedTranslationPairs(xmlForPairs, JAVA_ONLY_TRANSLATORS));
        LIST_OF_SUPPORTED_TRANSLATION_PAIRS = Collections.unmodifiableList(translationPairMapToList(SUPPORTED_TRANSLATION_PAIRS));

        DEPRECATED_SUPPORTED_TRANSLATION_PAIRS = Collections.unmodifiableMap(createMapOfDeprecatedTranslationPairs(xmlForPairs));
        LIST_OF_DEPRECATED_SUPPORTED_TRANSLATION_PAIRS = Collections.unmodifiableList(translationPairMapToList(DEPRECATED_SUPPORTED_TRANSLATION_PAIRS));

        // Built last because it walks both the supported and the deprecated lists; moving it
        // earlier would fail when those lists are read.
        SUPPORTED_OPTIONS = Collections.unmodifiableMap(createMapOfSupportedOptions());
    }

    /**
     * Deprecated; all members of this class are static.
     */
    @Deprecated
    public BasicTranslatorFactory() { };

    void makeCheckstyleHappy() { };

    /**
     * The create method is the BasicTranslatorFactory's main functionality. Using this method, clients can create a BasicTranslator
     * that can transliterate from the specified source to the specified target. A TextDomain is composed of a script, language, and scheme.
     * Missing parts of the domains are filled in as follows:
     * <ol>
     * <li> If the source script is unspecified or {@link ISO15924#Zyyy}, it becomes {@link ISO15924#Latn} for English, and the source script of the
     * default translation pair into English for any other known language
     * <li> If the source scheme is unspecified or unknown, it becomes {@link TransliterationScheme#FOLK} for English, and
     * {@link TransliterationScheme#NATIVE} for any other known language
     * <li> If the target scheme is unspecified or unknown and the target language is not English, it becomes {@link TransliterationScheme#NATIVE}
     * </ol>
     * There is no language detection performed by this method.
     * @param fromDomain The domain from which you want to transliterate.
     * @param toDomain The domain to which you want to transliterate.
     * @return A translator from the specified source to specified target
     * @throws RNTException if no translator for the specified source and target can be found
     */
    public static BasicTranslator create(TextDomain fromDomain, TextDomain toDomain) throws RNTException {
        // The license is checked on every create call before any lookup, so an unlicensed caller
        // fails even for pairs that exist.
        LicenseChecker.checkLicenseRNT();

        // Non-standard language codes are normalized first so that the English and unknown checks
        // below compare canonical values.
        LanguageCode fromLanguage = LanguageCode.normalizeNonStandard(fromDomain.getLanguage());
        ISO15924 fromScript = fromDomain.getScript();
        // An unknown source language leaves the script unspecified; the pair lookup below then
        // fails unless a pair exists with that exact domain.
        if (fromScript == null || fromScript == ISO15924.Zyyy) {
            if (fromLanguage == LanguageCode.ENGLISH) {
                fromScript = ISO15924.Latn;
            } else if (fromLanguage != LanguageCode.UNKNOWN) {
                // Takes only the script from the default pair into English; the scheme is filled
                // separately below.
                fromScript = DefaultTranslationPairs.getTranslationPair(fromLanguage, LanguageCode.ENGLISH).getSource().getScript();
            }
        }
        TransliterationScheme fromScheme = fromDomain.getTransliterationScheme();
        if (fromScheme == null || fromScheme == TransliterationScheme.UNKNOWN) {
            if (fromLanguage == LanguageCode.ENGLISH) {
                fromScheme = TransliterationScheme.FOLK;
            } else if (fromLanguage != LanguageCode.UNKNOWN) {
                fromScheme = TransliterationScheme.NATIVE;
            }
        }
        fromDomain = new TextDomain(fromScript, fromLanguage, fromScheme);

        // An unspecified target scheme means native form, except for English targets.
        TransliterationScheme toScheme = toDomain.getTransliterationScheme();
        LanguageCode toLanguage = LanguageCode.normalizeNonStandard(toDomain.getLanguage());
        // The UNKNOWN test adds nothing, since UNKNOWN is already not ENGLISH; an unknown target
        // language with no scheme also becomes NATIVE, while an English target keeps a null or
        // UNKNOWN scheme.
        if ((toLanguage != LanguageCode.ENGLISH || toLanguage == LanguageCode.UNKNOWN)
                && (toScheme == null || toScheme == TransliterationScheme.UNKNOWN)) {
            toScheme = TransliterationScheme.NATIVE;
        }
        toDomain = new TextDomain(toDomain.getScript(), toLanguage, toScheme);

        // Languages of origin are null here; the lookups below depend on TranslationPair equality
        // matching the stored pairs that carry lists of origin languages.
        TranslationPair tp = new TranslationPair(fromDomain, toDomain, null);
        // Options are taken from the requested pair, so a pair that is not supported gets an empty
        // option list.
        List<Class<?>> supportedOptions = getSupportedOptions(tp);

        // Java-only translators take precedence over native translators for the same pair.
        if (JAVA_ONLY_TRANSLATORS.containsKey(tp)) {
            Class<? extends BasicTranslator> translatorClass = JAVA_ONLY_TRANSLATORS.get(tp);
            try {
                // Each Java-only translator class must have a public constructor taking
                // (TextDomain, TextDomain, List); any reflection failure becomes an unchecked
                // RuntimeException, not an RNTException.
                return translatorClass
                        .getConstructor(TextDomain.class, TextDomain.class, List.class)
                        .newInstance(fromDomain, toDomain, supportedOptions);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Deprecated pairs are not in this list, so create rejects them even though they are
        // reported as supported elsewhere.
        if (LIST_OF_SUPPORTED_TRANSLATION_PAIRS.contains(tp)) {
            // Japanese sources use a dedicated translator; every other native pair shares the
            // generic native translator.
            if (fromDomain.getLanguage() == LanguageCode.JAPANESE) {
                return new JpnEngTranslator(fromDomain, toDomain, supportedOptions);
            } else {
                return new NativeTranslator(fromDomain, toDomain, supportedOptions);
            }
        }

        // The pure Java build has no native pairs, so the message tells the caller why a pair that
        // may exist natively is missing.
        if (ImmutableProperties.get("PURE_JAVA", false)) {
            throw new UnsupportedBasicTranslatorException("This translation pair is not supported in the Java-only version of RNT: " + fromDomain + " -> " + toDomain);
        }

        throw new UnsupportedBasicTranslatorException("Unsupported translation pair: " + fromDomain + " -> " + toDomain);
    }

    /**
     * This function returns the translator for the default translation pair between the two given languages.
     * @param fromLanguage The language you want to translate from
     * @param toLanguage The language you want to translate to
     * @return The translator for the default translation pair
     */
    public static BasicTranslator create(LanguageCode fromLanguage, LanguageCode toLanguage) throws RNTException {
        // Throws or fails in the same way create does for pairs that are not supported; no
        // defaults beyond those of the default pair are applied here.
        TranslationPair xlatPair = DefaultTranslationPairs.getTranslationPair(fromLanguage, toLanguage);
        return create(xlatPair.getSource(), xlatPair.getTarget());
    }

    /**
     * This function returns a translator between the given languages using the specified target scheme.
     * @param fromLanguage The source language of the translation
     * @param toLanguage The target language of the translation
     * @param targetScheme The transliteration scheme to use
     * @return The native-to-specified scheme translator
     */
    public static BasicTranslator create(LanguageCode fromLanguage, LanguageCode toLanguage, TransliterationScheme targetScheme) throws RNTException {
        // Keep the default pair's target script but use the requested scheme.
        TranslationPair xlatPair = DefaultTranslationPairs.getTranslationPair(fromLanguage, toLanguage);
        // Keeps the default pair's target script while replacing its scheme; the resulting pair
        // must still be in the tables or create throws.
        TextDomain newToDomain = new TextDomain(xlatPair.getTarget().getScript(), toLanguage, targetScheme);
        return create(xlatPair.getSource(), newToDomain);
    }

    /**
     * Create a basic translator for a pre-built {@link TranslationPair}.
     * @param pair the pair.
     * @return a translator for the pair.
     * @throws RNTException -- typically if the pair is not supported.
     */
    public static BasicTranslator create(TranslationPair pair) throws RNTException {
        return create(pair.getSource(), pair.getTarget());
    }

    private static int getIntAttribute(Element e, String name) {
        // A missing attribute yields an empty string, which makes parseInt throw
        // NumberFormatException; that escapes the catch clauses of the callers and aborts class
        // initialization.
        return Integer.parseInt(e.getAttribute(name));
    }

    /**
     * Returns all supported translation pairs in a list. This is a flattened version of {@link #getMapOfSupportedTranslationPairs()}, including only supported
     * non-deprecated translators.
     * @return a list of supported translation pairs, excluding deprecated translation pairs
     */
    public static List<TranslationPair> getListOfSupportedTranslationPairs() {
        return LIST_OF_SUPPORTED_TRANSLATION_PAIRS;
    }

    /**
     * Returns all deprecated translation pairs in a list. This is a flattened version of {@link #getMapOfDeprecatedSupportedTranslationPairs()}.
     * @return a list of supported deprecated translation pairs
     */
    public static List<TranslationPair> getListOfDeprecatedTranslationPairs() {
        return LIST_OF_DEPRECATED_SUPPORTED_TRANSLATION_PAIRS;
    }

    /**
     * Flattens an input translation pair map into a list sorted by translation pairs
     * @param translationPairMap the input map of translation pairs
     * @return the flattened, sorted list
     */
    private static List<TranslationPair> translationPairMapToList(Map<TextDomain, List<TranslationPair>> translationPairMap) {
        List<TranslationPair> pairs = new ArrayList<TranslationPair>();

        for (List<TranslationPair> value : translationPairMap.values()) {
            pairs.addAll(value);
        }

        // Sorting relies on TranslationPair's natural ordering; the result does not depend on map
        // iteration order, which matters for the HashMap of deprecated pairs.
        Collections.sort(pairs);

        return pairs;
    }

    /**
     * Returns a list of the option classes supported by a given {@link TranslationPair}
     * @param pair the translation pair to query
     * @return a list of the option classes supported by the supplied translation pair
     */
    public static List<Class<?>> getSupportedOptions(TranslationPair pair) {
        List<Class<?>> supportedOptionsList = new ArrayList<Class<?>>();
        // Runs in time proportional to the total number of option entries; the result order
        // follows HashMap key order and is not stable between runs.
        for (Class<?> option : SUPPORTED_OPTIONS.keySet()) {
            if (SUPPORTED_OPTIONS.get(option).contains(pair)) {
                supportedOptionsList.add(option);
            }
        }
        return supportedOptionsList;
    }

    /**
     * Returns a map of supported options and the translation pairs that support them. The key is the option class and the value is a list of translation
     * pairs that support that option
     * @return a map of supported options and the translation pairs that support them
     */
    public static Map<Class<?>, List<TranslationPair>> getMapOfSupportedOptions() {
        return SUPPORTED_OPTIONS;
    }

    /**
     * Return a map of all supported, non-deprecated translation pairs, keyed by source domain. The map and each of its lists are sorted.
     * @return a map of all supported translation pairs
     */
    public static SortedMap<TextDomain, List<TranslationPair>> getMapOfSupportedTranslationPairs() {
        return SUPPORTED_TRANSLATION_PAIRS;
    }

    /**
     * Returns the map of deprecated translation pairs
     * @return the map of deprecated translation pairs
     * @see #getMapOfSupportedTranslationPairs()
     */
    public static Map<TextDomain, List<TranslationPair>> getMapOfDeprecatedSupportedTranslationPairs() {
        return DEPRECATED_SUPPORTED_TRANSLATION_PAIRS;
    }

    /**
     * Returns a sorted map of supported translation {@link TextDomain}s and the pairs they support
     * @param xmlForPairs the XML to turn into a sorted map
     * @param javaOnlyTranslators the Java-only translators
     * @return a sorted map of supported translation pairs
     */
    private static SortedMap<TextDomain, List<TranslationPair>> createMapOfSupportedTranslationPairs(String xmlForPairs,
            Map<TranslationPair, Class<? extends BasicTranslator>> javaOnlyTranslators) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // An empty string for these properties forbids all external DTD and schema access, so the
        // parser reads only the given XML string.
        documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

        try {
            SortedMap<TextDomain, List<TranslationPair>> results = new TreeMap<TextDomain, List<TranslationPair>>();
            documentBuilderFactory.setNamespaceAware(false);
            documentBuilderFactory.setValidating(false);
            documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            StringReader reader = new StringReader(xmlForPairs);
            InputSource inputSource = new InputSource(reader);
            Document document = documentBuilder.parse(inputSource);

            NodeList pairs = document.getElementsByTagName("pair");
            for (int px = 0; px < pairs.getLength(); px++) {
                Node item = pairs.item(px);
                // getElementsByTagName returns only elements, so this test is defensive.
                if (item instanceof Element) {
                    Element e = (Element) item;
                    // extract script, language, and scheme for both from and to
                    ISO15924 fromScript = ISO15924.lookupByNumeric(getIntAttribute(e, "sscript"));
                    LanguageCode fromLanguage = LanguageCode.lookupByLanguageID(getIntAttribute(e, "slang"));
                    TransliterationScheme fromScheme = TransliterationScheme.getObjectByBT_Xlit_Scheme(getIntAttribute(e, "sscheme"));

                    ISO15924 toScript = ISO15924.lookupByNumeric(getIntAttribute(e, "tscript"));
                    LanguageCode toLanguage = LanguageCode.lookupByLanguageID(getIntAttribute(e, "tlang"));
                    TransliterationScheme toScheme = TransliterationScheme.getObjectByBT_Xlit_Scheme(getIntAttribute(e, "tscheme"));

                    TextDomain fromDomain = new TextDomain(fromScript, fromLanguage, fromScheme);
                    TextDomain toDomain = new TextDomain(toScript, toLanguage, toScheme);

                    // Each languageOfOrigin element's text must be an integer language ID;
                    // surrounding whitespace makes parseInt fail.
                    List<LanguageCode> langsOfOrigin = new ArrayList<LanguageCode>();

                    NodeList langNodes = e.getElementsByTagName("languageOfOrigin");
                    for (int lx = 0; lx < langNodes.getLength(); lx++) {
                        langsOfOrigin.add(LanguageCode.lookupByLanguageID(Integer.parseInt(langNodes.item(lx).getTextContent())));
                    }

                    // A pair is dropped if either side is a disabled language, after it has been
                    // fully parsed.
                    if (PARAM.disabledLanguages.contains(fromLanguage) || PARAM.disabledLanguages.contains(toLanguage)) {
                        continue;
                    }

                    // Only the translation pairs that are in or out of English should exit this method;
                    // other translation pairs in Latin (e.g. Spanish to French) should not make it
                    if ((fromScript != ISO15924.Latn || fromLanguage == LanguageCode.ENGLISH || fromLanguage == LanguageCode.UNKNOWN)
                            && (toScript != ISO15924.Latn || toLanguage == LanguageCode.ENGLISH || toLanguage == LanguageCode.UNKNOWN)) {
                        List<TranslationPair> toList = results.get(fromDomain);
                        if (toList == null) {
                            // LinkedList is used so that pairs can be appended; the lists are
                            // sorted after all pairs are gathered.
                            toList = new LinkedList<TranslationPair>();
                            results.put(fromDomain, toList);
                        }
                        toList.add(new TranslationPair(fromDomain, toDomain, langsOfOrigin));
                    }

                }
            }

            // Java-only pairs are added without the Latin or disabled-language filters, and they
            // may duplicate a native pair already present for the same domains.
            for (TranslationPair pair : javaOnlyTranslators.keySet()) {
                List<TranslationPair> toList = results.get(pair.getSource());
                if (toList == null) {
                    toList = new LinkedList<TranslationPair>();
                    results.put(pair.getSource(), toList);
                }
                toList.add(pair);
            }

            // Each per-source list is sorted so that callers see a sorted map of sorted lists.
            for (Map.Entry<TextDomain, List<TranslationPair>> entries : results.entrySet()) {
                Collections.sort(entries.getValue());
            }

            return results;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Parser failures are raised as Error, so a malformed XML string from the native layer
            // makes the class unusable by failing static initialization.
            throw new Error("Problem parsing XML using standard JDK facilities.", e);
        }
    }

    /**
     * Returns supported, deprecated {@link TextDomain}s and the pairs they support
     * @param xmlForPairs the XML to deserialize
     * @return a map of deprecated TextDomains and the translation pairs they support
     */
    private static Map<TextDomain, List<TranslationPair>> createMapOfDeprecatedTranslationPairs(String xmlForPairs) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

        try {
            // Sets remove duplicate deprecated pairs, so each appears only once per source domain;
            // the order of the resulting lists is unspecified.
            Map<TextDomain, Set<TranslationPair>> tempDepr = new HashMap<TextDomain, Set<TranslationPair>>();
            documentBuilderFactory.setNamespaceAware(false);
            documentBuilderFactory.setValidating(false);
            documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            StringReader reader = new StringReader(xmlForPairs);
            InputSource inputSource = new InputSource(reader);
            Document document = documentBuilder.parse(inputSource);

            NodeList pairs = document.getElementsByTagName("pair");
            for (int px = 0; px < pairs.getLength(); px++) {
                Node item = pairs.item(px);
                if (item instanceof Element) {
                    Element e = (Element) item;
                    // extract script, language, and scheme for both from and to
                    ISO15924 fromScript = ISO15924.lookupByNumeric(getIntAttribute(e, "sscript"));
                    LanguageCode fromLanguage = LanguageCode.lookupByLanguageID(getIntAttribute(e, "slang"));
                    TransliterationScheme fromScheme = TransliterationScheme.getObjectByBT_Xlit_Scheme(getIntAttribute(e, "sscheme"));

                    ISO15924 toScript = ISO15924.lookupByNumeric(getIntAttribute(e, "tscript"));
                    LanguageCode toLanguage = LanguageCode.lookupByLanguageID(getIntAttribute(e, "tlang"));
                    TransliterationScheme toScheme = TransliterationScheme.getObjectByBT_Xlit_Scheme(getIntAttribute(e, "tscheme"));

                    TextDomain fromDomain = new TextDomain(fromScript, fromLanguage, fromScheme);
                    TextDomain toDomain = new TextDomain(toScript, toLanguage, toScheme);

                    List<LanguageCode> langsOfOrigin = new ArrayList<LanguageCode>();

                    NodeList langNodes = e.getElementsByTagName("languageOfOrigin");
                    for (int lx = 0; lx < langNodes.getLength(); lx++) {
                        langsOfOrigin.add(LanguageCode.lookupByLanguageID(Integer.parseInt(langNodes.item(lx).getTextContent())));
                    }

                    if (PARAM.disabledLanguages.contains(fromLanguage) || PARAM.disabledLanguages.contains(toLanguage)) {
                        continue;
                    }

                    // Latin-script pairs where the Latin side is neither English nor unknown are deprecated
                    if ((fromScript == ISO15924.Latn && fromLanguage != LanguageCode.ENGLISH && fromLanguage != LanguageCode.UNKNOWN)
                            || (toScript == ISO15924.Latn && toLanguage != LanguageCode.ENGLISH && toLanguage != LanguageCode.UNKNOWN)) {
                        Set<TranslationPair> toSet = tempDepr.get(fromDomain);
                        if (toSet == null) {
                            toSet = new HashSet<TranslationPair>();
                        }
                        toSet.add(new TranslationPair(fromDomain, toDomain, langsOfOrigin));
                        tempDepr.put(fromDomain, toSet);
                    }
                }
            }
            Map<TextDomain, List<TranslationPair>> rv = new HashMap<TextDomain, List<TranslationPair>>();
            for (Map.Entry<TextDomain, Set<TranslationPair>> entry: tempDepr.entrySet()) {
                rv.put(entry.getKey(), new ArrayList<TranslationPair>(entry.getValue()));
            }
            return rv;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new Error("Problem parsing XML using standard JDK facilities.", e);
        }
    }

    /**
     * Find a map of all supported options. Operates for all supported translation pairs, including both regular and deprecated pairs.
     */
    private static Map<Class<?>, List<TranslationPair>> createMapOfSupportedOptions() {
        Map<Class<?>, List<TranslationPair>> map = new HashMap<Class<?>, List<TranslationPair>>();

        map.put(CompleteOrthographyOption.class, new ArrayList<TranslationPair>());
        map.put(MinimizeOrthographyOption.class, new ArrayList<TranslationPair>());
        map.put(SegmentOption.class, new ArrayList<TranslationPair>());
        map.put(VariantSpellingOption.class, new ArrayList<TranslationPair>());
        map.put(RegionOption.class, new ArrayList<TranslationPair>());
        map.put(NormalizeOption.class, new ArrayList<TranslationPair>());
        map.put(PerformanceTradeoff.class, new ArrayList<TranslationPair>());
        map.put(StatisticalMethodsOption.class, new ArrayList<TranslationPair>());
        map.put(ForceTransliterationOption.class, new ArrayList<TranslationPair>());
        map.put(NoKanaPersonReadingsOption.class, new ArrayList<TranslationPair>());
        map.put(KorGeographyOption.class, new ArrayList<TranslationPair>());
        map.put(AlOption.class, new ArrayList<TranslationPair>());

        List<TranslationPair> pairs = new ArrayList<TranslationPair>();
        pairs.addAll(getListOfSupportedTranslationPairs());
        pairs.addAll(getListOfDeprecatedTranslationPairs());

        for (TranslationPair pair : pairs) {
            // Arabic-script sources cover Arabic and Pushto as well as any other language written
            // in that script.
            if (pair.getSource().getScript() == ISO15924.Arab) {
                map.get(CompleteOrthographyOption.class).add(pair);
                if (pair.getTarget().getScript() == ISO15924.Arab) {
                    map.get(MinimizeOrthographyOption.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.ARABIC) {
                    map.get(NormalizeOption.class).add(pair);
                    map.get(StatisticalMethodsOption.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.PUSHTO) {
                    map.get(NormalizeOption.class).add(pair);
                }
            }
            if (pair.getSource().getScript() == ISO15924.Hebr) {
                map.get(CompleteOrthographyOption.class).add(pair);
            }
            // Options keyed to the source language apply only when the source is in native form;
            // romanized sources do not get them.
            if (pair.getSource().getTransliterationScheme() == TransliterationScheme.NATIVE) {
                if (pair.getSource().getLanguage() == LanguageCode.ARABIC
                        || pair.getSource().getLanguage() == LanguageCode.JAPANESE
                        || pair.getSource().getLanguage() == LanguageCode.RUSSIAN
                        || pair.getSource().getLanguage() == LanguageCode.CHINESE
                        || pair.getSource().getLanguage() == LanguageCode.KOREAN) {
                    map.get(PerformanceTradeoff.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.CHINESE
                        || pair.getSource().getLanguage() == LanguageCode.JAPANESE
                        || pair.getSource().getLanguage() == LanguageCode.KOREAN) {
                    map.get(SegmentOption.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.CHINESE
                        || pair.getSource().getLanguage() == LanguageCode.JAPANESE
                        ) {
                    // Arabic and Pushto pairs may also be added to NormalizeOption earlier, so one
                    // pair can appear in an option list twice.
                    map.get(NormalizeOption.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.CHINESE) {
                    map.get(ForceTransliterationOption.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.JAPANESE) {
                    map.get(NoKanaPersonReadingsOption.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.PUSHTO && pair.getTarget().getScript() == ISO15924.Latn) {
                    map.get(VariantSpellingOption.class).add(pair);
                    map.get(RegionOption.class).add(pair);
                }
                // A pair that is native on both sides with Korean involved may be added to
                // KorGeographyOption twice, here and in the target check below.
                if (pair.getSource().getLanguage() == LanguageCode.KOREAN || pair.getTarget().getLanguage() == LanguageCode.KOREAN) {
                    map.get(KorGeographyOption.class).add(pair);
                }
            }
            if (pair.getTarget().getTransliterationScheme() == TransliterationScheme.NATIVE) {
                if (pair.getTarget().getLanguage() == LanguageCode.KOREAN) {
                    map.get(KorGeographyOption.class).add(pair);
                }
                // Only folk-romanized sources into native Russian get PerformanceTradeoff; Russian
                // sources get it above.
                if (pair.getSource().getTransliterationScheme() == TransliterationScheme.FOLK
                        && pair.getTarget().getLanguage() == LanguageCode.RUSSIAN) {
                    map.get(PerformanceTradeoff.class).add(pair);
                }
            }
            // Applies to any Latin-script source, English or not, including deprecated pairs.
            if (pair.getSource().getScript() == ISO15924.Latn && pair.getTarget().getScript() == ISO15924.Arab) {
                map.get(AlOption.class).add(pair);
                map.get(StatisticalMethodsOption.class).add(pair);
            }
        }

        return map;
    }
}
