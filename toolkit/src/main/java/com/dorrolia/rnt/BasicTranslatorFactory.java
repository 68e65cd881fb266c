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
import com.dorrolia.rnt.options.PartialNameOption;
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
 * Factory class for the creation and general management of {@code BasicTranslator} objects.  This class also provides
 * several methods for comprehensive reporting on which translation pairs are supported and on which options are
 * supported for each translation pair.
 */
public final class BasicTranslatorFactory {

    private static final Map<TranslationPair, Class<? extends BasicTranslator>> JAVA_ONLY_TRANSLATORS;
    private static final SortedMap<TextDomain, List<TranslationPair>> SUPPORTED_TRANSLATION_PAIRS;
    private static final List<TranslationPair> LIST_OF_SUPPORTED_TRANSLATION_PAIRS;
    private static final Map<TextDomain, List<TranslationPair>> DEPRECATED_SUPPORTED_TRANSLATION_PAIRS;
    private static final List<TranslationPair> LIST_OF_DEPRECATED_SUPPORTED_TRANSLATION_PAIRS;
    private static final Map<Class<?>, List<TranslationPair>> SUPPORTED_OPTIONS;

    /**
     * This must stay declared above the static block. Static initializers run in textual order,
     * and the pair maps built there read PARAM.disabledLanguages, which would still be null if
     * this came later.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Static parameters used by the factory.
     */
    public static class Params extends StaticParameterSet {

       Set<LanguageCode> disabledLanguages;

       boolean mixedScriptDetection;

       Set<LanguageCode> legacyNativeFunctionalityLanguages;

       @Override
       protected void setUp() {
          disabledLanguages = getLanguageSet("disabledLanguages");
          mixedScriptDetection = getBoolean("mixedScriptDetection");
          legacyNativeFunctionalityLanguages = getLanguageSet("legacyNativeFunctionalityLanguages");
       }
    }

    static {
        // Each step depends on the one before. The supported-pairs map needs
        // JAVA_ONLY_TRANSLATORS, and each flattened list needs its map. SUPPORTED_OPTIONS must be
        // built last, because createMapOfSupportedOptions reads both flattened lists through their
        // getters and would hit null fields if moved earlier.
        String xmlForPairs;
        // With PURE_JAVA set, the native library is never called and no XML pairs are listed, so
        // only the Java-only translators are supported.
        if (ImmutableProperties.get("PURE_JAVA", false)) {
             xmlForPairs = "<pairs></pairs>";
        } else {
            xmlForPairs = JNI.getAllSupportedTranslationPairsInXML();
        }

        JAVA_ONLY_TRANSLATORS = Collections.unmodifiableMap(CommonNameTranslators.createMapOfJavaTranslators());
        SUPPORTED_TRANSLATION_PAIRS = Collections.unmodifiableSortedMap(createMapOfSupportedTranslationPairs(xmlForPairs, JAVA_ONLY_TRANSLATORS));
        LIST_OF_SUPPORTED_TRANSLATION_PAIRS = Collections.unmodifiableList(translationPairMapToList(SUPPORTED_TRANSLATION_PAIRS));
        DEPRECATED_SUPPORTED_TRANSLATION_PAIRS = Collections.unmodifiableMap(createMapOfDeprecatedTranslationPairs(xmlForPairs));
        LIST_OF_DEPRECATED_SUPPORTED_TRANSLATION_PAIRS = Collections.unmodifiableList(translationPairMapToList(DEPRECATED_SUPPORTED_TRANSLATION_PAIRS));
        SUPPORTED_OPTIONS = Collections.unmodifiableMap(createMapOfSupportedOptions());
    }

    /**
     * Create this factory.
     * 
     * @deprecated the methods on the factory are static, so instantiation is not needed.
     */
    @Deprecated(forRemoval = true, since = "7.39.0")
    public  BasicTranslatorFactory() {
    }

    void makeCheckstyleHappy() {
    }

    /**
     * Create a {@code BasicTranslator} object, checking for mixed scripts.
     * 
     * If mixed-script detection is enabled and the target language is English, the returned translator is a
     * wrapper that checks the input for mixed scripts; otherwise this is the same as
     * {@link #create(TextDomain, TextDomain)}.
     *
     * @param fromDomain {@link TextDomain}, contains all the information about the source language
     * @param toDomain {@link TextDomain}, contains all the information about the target language
     * @return {@link BasicTranslator} that translates from the source language to the target language
     * @throws RNTException
     */
    public static BasicTranslator createAndCheckForMixedScript(TextDomain fromDomain, TextDomain toDomain) throws RNTException {
        LicenseChecker.checkLicenseRNT();
        // Mixed-script wrapping applies only to English targets when the parameter is on. The
        // options are looked up for the domains as passed, without the defaulting that create
        // applies.
        if (PARAM.mixedScriptDetection && toDomain.getLanguage() == LanguageCode.ENGLISH) {
            // The wrapper is built directly, so this branch does not go through create.
            return new MixedScriptDetectionWrapperTranslator(fromDomain, toDomain, getSupportedOptions(new TranslationPair(fromDomain,toDomain, null)));
        } else {
            return create(fromDomain, toDomain);
        }
    }

    /**
     * Create a mixed-script {@code BasicTranslator} object.
     * 
     * @param fromLanguage {@link LanguageCode} that represents the source language in the {@code TranslationPair}
     * @param toLanguage {@link LanguageCode} that represents the target language in the {@code TranslationPair}
     * @return {@link BasicTranslator} that translates input representing the source language to output representing the target language
     * @throws RNTException
     */
    public static BasicTranslator createAndCheckForMixedScript(LanguageCode fromLanguage, LanguageCode toLanguage) throws RNTException{
        // This resolves the default script and scheme for each language before delegating.
        TranslationPair xlatPair = DefaultTranslationPairs.getTranslationPair(fromLanguage, toLanguage);
        return createAndCheckForMixedScript(xlatPair.getSource(), xlatPair.getTarget());
    }

    /**
     * Create a mixed-script {@code BasicTranslator} object.
     * 
     * @param fromLanguage {@link LanguageCode} that represents the source language in the {@code TranslationPair}
     * @param toLanguage {@link LanguageCode} that represents the target language in the {@code TranslationPair}
     * @param targetScheme {@link TransliterationScheme} used
     * @return {@link BasicTranslator} that translates input representing the source language to output representing the target language
     * @throws RNTException
     */
    public static BasicTranslator createAndCheckForMixedScript(LanguageCode fromLanguage, LanguageCode toLanguage,
                                     TransliterationScheme targetScheme) throws RNTException {
        TranslationPair xlatPair = DefaultTranslationPairs.getTranslationPair(fromLanguage, toLanguage);
        // The target script comes from the default pair, while the language and scheme come from
        // the caller. For example, a caller's scheme replaces the default pair's target scheme but
        // keeps its target script.
        TextDomain newToDomain = new TextDomain(xlatPair.getTarget().getScript(), toLanguage, targetScheme);
        return createAndCheckForMixedScript(xlatPair.getSource(), newToDomain);
    }

    /**
     * Create a {@code BasicTranslator} object.
     * 
     * @param fromDomain {@link TextDomain}, contains all the information about the source language
     * @param toDomain {@link TextDomain}, contains all the information about the target language
     * @return {@link BasicTranslator} that translates from the source language to the target language
     * @throws RNTException
     */
    public static BasicTranslator create(TextDomain fromDomain, TextDomain toDomain) throws RNTException {
        LicenseChecker.checkLicenseRNT();

        // The language is normalized first, so the defaults below and the pair lookup see the
        // standard code.
        LanguageCode fromLanguage = LanguageCode.normalizeNonStandard(fromDomain.getLanguage());

        ISO15924 fromScript = fromDomain.getScript();
        // A missing or common script is filled in only when the language is known. For UNKNOWN,
        // the script stays null or Zyyy and the lookup below has to match that as is.
        if (fromScript == null || fromScript == ISO15924.Zyyy) {
            if (fromLanguage  == LanguageCode.ENGLISH) {
                fromScript = ISO15924.Latn;
            } else if (fromLanguage != LanguageCode.UNKNOWN) {
                // The default script comes from the language's default pair to English, whatever
                // the requested target is.
                fromScript = DefaultTranslationPairs.getTranslationPair(fromLanguage, LanguageCode.ENGLISH).getSource().getScript();
            }
        }

        TransliterationScheme fromScheme = fromDomain.getTransliterationScheme();
        // For a missing scheme, English defaults to FOLK and any other known language to NATIVE.
        // UNKNOWN keeps the missing scheme.
        if (fromScheme == null || fromScheme == TransliterationScheme.UNKNOWN) {
            if (fromLanguage  == LanguageCode.ENGLISH) {
                fromScheme = TransliterationScheme.FOLK;
            } else if (fromLanguage != LanguageCode.UNKNOWN) {
                fromScheme = TransliterationScheme.NATIVE;
            }
        }

        // The rebuilt domain, not the caller's, is what gets passed to the translator. Translators
        // therefore always see the defaults applied here.
        fromDomain = new TextDomain(fromScript, fromLanguage, fromScheme);

        TransliterationScheme toScheme = toDomain.getTransliterationScheme();
        LanguageCode toLanguage = LanguageCode.normalizeNonStandard(toDomain.getLanguage());
        // For any target language other than English, a missing scheme becomes NATIVE. An English
        // target keeps null or UNKNOWN.
        if ((toLanguage != LanguageCode.ENGLISH || toLanguage == LanguageCode.UNKNOWN) &&
            (toScheme == null || toScheme == TransliterationScheme.UNKNOWN)) {
            toScheme = TransliterationScheme.NATIVE;
        }

        // The target script is never defaulted; the caller's value goes into the lookup unchanged.
        toDomain = new TextDomain(toDomain.getScript(), toLanguage, toScheme);

        // The lookup pair carries no languages of origin, while stored pairs carry the list read
        // from the XML.
        TranslationPair tp = new TranslationPair(fromDomain, toDomain, null);
        List<Class<?>> supportedOptions = getSupportedOptions(tp);

        // This check must come before the supported-list check. Java-only pairs are also added to
        // the supported map, so testing the list first would hand them to NativeTranslator instead
        // of their own class.
        if (JAVA_ONLY_TRANSLATORS.containsKey(tp)) {
            Class<? extends BasicTranslator> translatorClass = JAVA_ONLY_TRANSLATORS.get(tp);
            try {
                // Each Java-only translator class needs a public constructor taking (TextDomain,
                // TextDomain, List). Any reflective failure is rethrown unchecked rather than as
                // RNTException.
                return translatorClass.getConstructor(TextDomain.class, TextDomain.class, List.class)
                    .newInstance(fromDomain, toDomain, supportedOptions);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (LIST_OF_SUPPORTED_TRANSLATION_PAIRS.contains(tp)) {
            // Any Japanese source goes to JpnEngTranslator whatever the target. The Chinese branch
            // applies only when the target is English.
            if (fromDomain.getLanguage() == LanguageCode.JAPANESE) {
                return new JpnEngTranslator(fromDomain, toDomain, supportedOptions);
            } else if (fromDomain.getLanguage() == LanguageCode.CHINESE && toDomain.getLanguage() == LanguageCode.ENGLISH) {
                // Listing CHINESE in legacyNativeFunctionalityLanguages selects the older native
                // translator for Chinese to English.
                return PARAM.legacyNativeFunctionalityLanguages.contains(LanguageCode.CHINESE)
                        ? new ZhoEngNativeTranslator(fromDomain, toDomain, supportedOptions)
                        : new ZhoEngTranslator(fromDomain, toDomain, supportedOptions);
            }
            return new NativeTranslator(fromDomain, toDomain, supportedOptions);
        }

        // This gives a separate message when the pair might exist in the native library but
        // PURE_JAVA left it out of the supported list.
        if (ImmutableProperties.get("PURE_JAVA", false)) {
            throw new UnsupportedBasicTranslatorException("This translation pair is not supported in the Java-only " +
                    "version of RNT: " + fromDomain + " -> " + toDomain);
        }

        throw new UnsupportedBasicTranslatorException("Unsupported translation pair: " + fromDomain + " -> " + toDomain);
    }

    /**
     * Create a {@code BasicTranslator} object.
     * 
     * @param fromLanguage {@link LanguageCode} that represents the source language in the {@code TranslationPair}
     * @param toLanguage {@link LanguageCode} that represents the target language in the {@code TranslationPair}
     * @return {@link BasicTranslator} that translates input representing the source language to output representing the target language
     * @throws RNTException
     */
    public static BasicTranslator create(LanguageCode fromLanguage, LanguageCode toLanguage) throws RNTException {
        TranslationPair xlatPair = DefaultTranslationPairs.getTranslationPair(fromLanguage, toLanguage);
        return create(xlatPair.getSource(), xlatPair.getTarget());
    }

    /**
     * Create a {@code BasicTranslator} for the source and target languages specified.
     * 
     * @param fromLanguage {@link LanguageCode} that represents the source language in the {@code TranslationPair}
     * @param toLanguage {@link LanguageCode} that represents the target language in the {@code TranslationPair}
     * @param targetScheme The name which specifies the transliteration scheme to be used by the returned {@link BasicTranslator}
     * @return {@link BasicTranslator} that translates input representing the source language to output representing the target language
     * @throws RNTException
     */
    public static BasicTranslator create(LanguageCode fromLanguage, LanguageCode toLanguage,
                                         TransliterationScheme targetScheme) throws RNTException {
        TranslationPair xlatPair = DefaultTranslationPairs.getTranslationPair(fromLanguage, toLanguage);
        // As in the overload above, only the target scheme is taken from the caller; the script
        // still comes from the default pair.
        TextDomain newToDomain = new TextDomain(xlatPair.getTarget().getScript(), toLanguage, targetScheme);
        return create(xlatPair.getSource(), newToDomain);
    }

    /**
     * Create a {@code BasicTranslator} from a {@code TranslationPair}.
     * 
     * @param pair {@link TranslationPair}
     * @return {@link BasicTranslator} that translates input representing the source language to output representing the target language
     * @throws RNTException
     */
    public static BasicTranslator create(TranslationPair pair) throws RNTException {
        return create(pair.getSource(), pair.getTarget());
    }

    private static int getIntAttribute(Element e, String name) {
        // A missing or non-integer attribute throws NumberFormatException. The parser catch blocks
        // below do not handle it, so it escapes static initialization.
        return Integer.parseInt(e.getAttribute(name));
    }

    /**
     * Get a sorted list containing all the supported {@code TranslationPair} objects.
     *
     * @return List&lt;{@link TranslationPair}&gt;, a list containing all the supported {@code TranslationPair} objects
     */
    public static List<TranslationPair> getListOfSupportedTranslationPairs() {
        // The same unmodifiable list is shared by all callers.
        return LIST_OF_SUPPORTED_TRANSLATION_PAIRS;
    }

    /**
     * Get a sorted list containing all the deprecated {@code TranslationPair} objects.
     *
     * @return List&lt;{@link TranslationPair}&gt;, a list containing all the deprecated {@code TranslationPair} objects
     */
    public static List<TranslationPair> getListOfDeprecatedTranslationPairs() {
        return LIST_OF_DEPRECATED_SUPPORTED_TRANSLATION_PAIRS;
    }

    private static List<TranslationPair> translationPairMapToList(Map<TextDomain, List<TranslationPair>> translationPairMap) {
        List<TranslationPair> pairs = new ArrayList<>();
        for (List<TranslationPair> value : translationPairMap.values()) {
            pairs.addAll(value);
        }
        // The lists are sorted as a whole, not per source. This gives one ordering across all
        // sources even for the deprecated map, whose keys have no order.
        Collections.sort(pairs);

        return pairs;
    }

    /**
     * Get a list of the options that are supported by the given {@link TranslationPair}.
     *
     * @param pair {@link TranslationPair}
     * @return List&lt;Class&lt;?&gt;&gt; listing each option class that is supported by the given {@link TranslationPair}
     */
    public static List<Class<?>> getSupportedOptions(TranslationPair pair) {
        // A new mutable list is returned on each call. Its order follows the HashMap key order, so
        // it is unspecified.
        List<Class<?>> supportedOptionsList = new ArrayList<>();
        for (Class<?> option : SUPPORTED_OPTIONS.keySet()) {
            // The list contains test is a linear scan, and it relies on TranslationPair equality
            // with the stored pairs.
            if (SUPPORTED_OPTIONS.get(option).contains(pair)) {
                supportedOptionsList.add(option);
            }
        }

        return supportedOptionsList;
    }

    /**
     * Get a map which maps each option class to its list of supported {@code TranslationPair} objects.
     *
     * @return Map&lt;Class&lt;?&gt;,List&lt;TranslationPair&gt;&gt; Maps each option class to its list of supported {@code TranslationPair} objects
     */
    public static Map<Class<?>, List<TranslationPair>> getMapOfSupportedOptions() {
        return SUPPORTED_OPTIONS;
    }

    /**
     * Get a map of {@code TranslationPair} objects.
     * 
     * Enumerate all of the supported {@link TranslationPair} objects and
     * store them in a map that associates each {@link TextDomain} that is the source of at
     * least one {@code TranslationPair} with all of the {@code TranslationPair} objects that have that
     * source.
     * 
     * Each list of {@code TranslationPair} objects is sorted.
     *
     * @return Map&lt;{@link TextDomain},List&lt;{@link TranslationPair}&gt;&gt; Maps each source {@code TextDomain} to its list of {@code TranslationPair} objects
     */
    public static SortedMap<TextDomain, List<TranslationPair>> getMapOfSupportedTranslationPairs() {
        return SUPPORTED_TRANSLATION_PAIRS;
    }

    /**
     * Get a map of deprecated {@code TranslationPair} objects.
     * 
     * Enumerate all of the supported, deprecated {@link TranslationPair} objects
     * and store them in a map that associates each {@link TextDomain} that is the source of at
     * least one deprecated {@code TranslationPair} with all of the deprecated {@code TranslationPair}
     * objects that have that source.
     * 
     * The order of the lists of {@code TranslationPair} objects is unspecified.
     *
     * @return Map&lt;{@link TextDomain},List&lt;{@link TranslationPair}&gt;&gt; Maps each source {@code TextDomain} to its list of deprecated {@code TranslationPair} objects
     */
    public static Map<TextDomain, List<TranslationPair>> getMapOfDeprecatedSupportedTranslationPairs() {
        return DEPRECATED_SUPPORTED_TRANSLATION_PAIRS;
    }

    /**
     * Returns a map of the supported translation pairs.
     *
     * Enumerate all of the supported {@link TranslationPair} objects and
     * store them in a map that associates each {@link TextDomain} that is the source of at
     * least one {@code TranslationPair} with all of the {@code TranslationPair} objects that have that
     * source.
     *
     * @param xmlForPairs an XML string containing translation pairs.
     * @param javaOnlyTranslators a map of translation pairs to {@link BasicTranslator}s.
     * @return Map&lt;{@link TextDomain},List&lt;{@link TranslationPair}&gt;&gt; Maps each source {@code TextDomain} to its list of {@code TranslationPair} objects
     */
    private static SortedMap<TextDomain, List<TranslationPair>> createMapOfSupportedTranslationPairs(String xmlForPairs, Map<TranslationPair, Class<? extends BasicTranslator>> javaOnlyTranslators) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
        documentBuilderFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

        try {

            // Sorted by source domain.
            SortedMap<TextDomain, List<TranslationPair>> results = new TreeMap<>();
            DocumentBuilder documentBuilder;

            documentBuilderFactory.setNamespaceAware(false);
            documentBuilderFactory.setValidating(false);
            documentBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);

            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            StringReader reader = new StringReader(xmlForPairs);
            InputSource inputSource = new InputSource(reader);
            Document document = documentBuilder.parse(inputSource);
            NodeList pairs = document.getElementsByTagName("pair");

            // Java-only pairs go in without the disabled-language or Latin-script filters applied
            // below, so disabling a language does not remove them.
            for (TranslationPair pair : javaOnlyTranslators.keySet()) {
                List<TranslationPair> toList = results.get(pair.getSource());
                if (toList == null) {
                    toList = new LinkedList<>();
                    results.put(pair.getSource(), toList);
                }
                toList.add(pair);
            }

            for (int px = 0; px < pairs.getLength(); px++) {
                Node item = pairs.item(px);
                if (!(item instanceof Element)) {
                    continue;
                }
                Element e = (Element)item;
                ISO15924 fromScript = ISO15924.lookupByNumeric(getIntAttribute(e, "sscript"));
                LanguageCode fromLanguage = LanguageCode.lookupByLanguageID(getIntAttribute(e, "slang"));
                TransliterationScheme fromScheme = TransliterationScheme.getObjectByBT_Xlit_Scheme(getIntAttribute(e, "sscheme"));
                ISO15924 toScript = ISO15924.lookupByNumeric(getIntAttribute(e, "tscript"));
                LanguageCode toLanguage = LanguageCode.lookupByLanguageID(getIntAttribute(e, "tlang"));
                TransliterationScheme toScheme =  TransliterationScheme.getObjectByBT_Xlit_Scheme(getIntAttribute(e, "tscheme"));

                TextDomain fromDomain = new TextDomain(fromScript, fromLanguage, fromScheme);
                TextDomain toDomain = new TextDomain(toScript, toLanguage, toScheme);

                List<LanguageCode> langsOfOrigin = new ArrayList<>();
                // This collects languageOfOrigin elements anywhere under the pair element, in
                // document order.
                NodeList langNodes = e.getElementsByTagName("languageOfOrigin");
                for (int lx = 0; lx < langNodes.getLength(); lx++) {
                    langsOfOrigin.add(LanguageCode.lookupByLanguageID(Integer.parseInt(langNodes.item(lx).getTextContent())));
                }

                // Disabled languages are checked only after the attributes are parsed. A malformed
                // entry for a disabled language still fails the whole load.
                if (PARAM.disabledLanguages.contains(fromLanguage) || PARAM.disabledLanguages.contains(toLanguage)) {
                    continue;
                }
                // skip pairs with a Latin-script side in a language other than English or unknown
                if ((fromScript == ISO15924.Latn && fromLanguage != LanguageCode.ENGLISH && fromLanguage != LanguageCode.UNKNOWN)
                       || (toScript == ISO15924.Latn && toLanguage != LanguageCode.ENGLISH && toLanguage != LanguageCode.UNKNOWN)) {
                       continue;
                }

                List<TranslationPair> toList = results.get(fromDomain);
                if (toList == null) {
                    toList = new LinkedList<>();
                    results.put(fromDomain, toList);
                }
                TranslationPair newPair = new TranslationPair(fromDomain, toDomain, langsOfOrigin);
                // This keeps one entry per equal pair, including an XML pair equal to a Java-only
                // pair added above. Removing it would let duplicates into the flattened list.
                if (!toList.contains(newPair)) {
                    toList.add(newPair);
                }
            }

            // sort each list of pairs
            for (Map.Entry<TextDomain, List<TranslationPair>> entries : results.entrySet()) {
                // The per-source lists are sorted once here, after all pairs are in. Pairs are
                // appended unsorted above.
                Collections.sort(entries.getValue());
            }
            return results;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // A parse failure here happens during class initialization. It leaves the factory
            // class unusable for the life of the class loader rather than failing a single call.
            throw new Error("Problem parsing XML using standard JDK facilities.", e);
        }
    }

    /**
     * Returns a map of the supported deprecated translation pairs.
     *
     * @param xmlForPairs an XML string containing translation pairs.
     * @return Map&lt;{@link TextDomain},List&lt;{@link TranslationPair}&gt;&gt; Maps each source {@code TextDomain} to its list of {@code TranslationPair} objects
     */
    private static Map<TextDomain, List<TranslationPair>> createMapOfDeprecatedTranslationPairs(String xmlForPairs) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
        documentBuilderFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

        try {

            Map<TextDomain, Set<TranslationPair>> tempDepr = new HashMap<>();

            DocumentBuilder documentBuilder;

            documentBuilderFactory.setNamespaceAware(false);
            documentBuilderFactory.setValidating(false);
            documentBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);

            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            StringReader reader = new StringReader(xmlForPairs);
            InputSource inputSource = new InputSource(reader);
            Document document = documentBuilder.parse(inputSource);
            NodeList pairs = document.getElementsByTagName("pair");

            for (int px = 0; px < pairs.getLength(); px++) {
                Node item = pairs.item(px);
                if (!(item instanceof Element)) {
                    continue;
                }
                Element e = (Element)item;
                ISO15924 fromScript = ISO15924.lookupByNumeric(getIntAttribute(e, "sscript"));
                LanguageCode fromLanguage = LanguageCode.lookupByLanguageID(getIntAttribute(e, "slang"));
                TransliterationScheme fromScheme =  TransliterationScheme.getObjectByBT_Xlit_Scheme(getIntAttribute(e, "sscheme"));
                ISO15924 toScript = ISO15924.lookupByNumeric(getIntAttribute(e, "tscript"));
                LanguageCode toLanguage = LanguageCode.lookupByLanguageID(getIntAttribute(e, "tlang"));
                TransliterationScheme toScheme =  TransliterationScheme.getObjectByBT_Xlit_Scheme(getIntAttribute(e, "tscheme"));

                TextDomain fromDomain = new TextDomain(fromScript, fromLanguage, fromScheme);
                TextDomain toDomain = new TextDomain(toScript, toLanguage, toScheme);

                List<LanguageCode> langsOfOrigin = new ArrayList<>();
                NodeList langNodes = e.getElementsByTagName("languageOfOrigin");
                for (int lx = 0; lx < langNodes.getLength(); lx++) {
                    langsOfOrigin.add(LanguageCode.lookupByLanguageID(Integer.parseInt(langNodes.item(lx).getTextContent())));
                }

                if (PARAM.disabledLanguages.contains(fromLanguage) || PARAM.disabledLanguages.contains(toLanguage)) {
                    continue;
                }

                // only collect pairs with a Latin-script side in a language other than English or unknown
                if (!((fromScript == ISO15924.Latn && fromLanguage != LanguageCode.ENGLISH && fromLanguage != LanguageCode.UNKNOWN)
                       || (toScript == ISO15924.Latn && toLanguage != LanguageCode.ENGLISH && toLanguage != LanguageCode.UNKNOWN))) {
                       continue;
                }

                // The HashSet removes equal pairs, so the per-source lists built from it have no
                // fixed order, as getMapOfDeprecatedSupportedTranslationPairs documents.
                Set<TranslationPair> toSet = tempDepr.get(fromDomain);
                if (toSet == null) {
                    toSet = new HashSet<>();
                }
                toSet.add(new TranslationPair(fromDomain, toDomain, langsOfOrigin));
                tempDepr.put(fromDomain, toSet);
            }

            Map<TextDomain, List<TranslationPair>> rv = new HashMap<>();
            for (Map.Entry<TextDomain, Set<TranslationPair>> entry : tempDepr.entrySet()) {
                rv.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            return rv;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new Error("Problem parsing XML using standard JDK facilities.", e);
        }
    }

    /**
     * Returns a map of supported options.
     *
     * @return Map&lt;Class&lt;?&gt;,List&lt;TranslationPair&gt;&gt; A map where a list of the translation pairs associated with each option are keyed by
     * the appropriate class.
     */
    private static Map<Class<?>, List<TranslationPair>> createMapOfSupportedOptions() {
        Map<Class<?>, List<TranslationPair>> map = new HashMap<>();
        map.put(CompleteOrthographyOption.class, new ArrayList<>());
        map.put(MinimizeOrthographyOption.class, new ArrayList<>());
        map.put(SegmentOption.class, new ArrayList<>());
        map.put(VariantSpellingOption.class, new ArrayList<>());
        map.put(RegionOption.class, new ArrayList<>());
        map.put(NormalizeOption.class, new ArrayList<>());
        map.put(PerformanceTradeoff.class, new ArrayList<>());
        map.put(StatisticalMethodsOption.class, new ArrayList<>());
        map.put(ForceTransliterationOption.class, new ArrayList<>());
        map.put(NoKanaPersonReadingsOption.class, new ArrayList<>());
        map.put(KorGeographyOption.class, new ArrayList<>());
        map.put(AlOption.class, new ArrayList<>());
        map.put(PartialNameOption.class, new ArrayList<>());
        // Options are assigned to deprecated pairs as well as supported ones.
        List<TranslationPair> pairs = new ArrayList<>();
        pairs.addAll(getListOfSupportedTranslationPairs());
        pairs.addAll(getListOfDeprecatedTranslationPairs());

        for (TranslationPair pair : pairs) {

            // Arabic-script sources all accept CompleteOrthographyOption.
            // MinimizeOrthographyOption needs an Arabic-script target as well, and NormalizeOption
            // and StatisticalMethodsOption need the Arabic language itself.
            if (pair.getSource().getScript() == ISO15924.Arab) {
                map.get(CompleteOrthographyOption.class).add(pair);
                if (pair.getTarget().getScript() == ISO15924.Arab) {
                    map.get(MinimizeOrthographyOption.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.ARABIC) {
                    map.get(NormalizeOption.class).add(pair);
                    map.get(StatisticalMethodsOption.class).add(pair);
                }
            }

            // The options in this block apply only to sources in native script, not to romanized
            // input.
            if (pair.getSource().getTransliterationScheme() == TransliterationScheme.NATIVE) {
                if (pair.getSource().getLanguage() == LanguageCode.ARABIC ||
                        pair.getSource().getLanguage() == LanguageCode.JAPANESE ||
                        pair.getSource().getLanguage() == LanguageCode.RUSSIAN || 
                        pair.getSource().getLanguage() == LanguageCode.CHINESE || 
                        pair.getSource().getLanguage() == LanguageCode.KOREAN) {
                    map.get(PerformanceTradeoff.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.CHINESE ||
                        pair.getSource().getLanguage() == LanguageCode.JAPANESE ||
                        pair.getSource().getLanguage() == LanguageCode.KOREAN) {
                    map.get(SegmentOption.class).add(pair);
                }
                
                if (pair.getSource().getLanguage() == LanguageCode.CHINESE ||
                        pair.getSource().getLanguage() == LanguageCode.JAPANESE) {
                    map.get(NormalizeOption.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.CHINESE) {
                    map.get(ForceTransliterationOption.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.JAPANESE) {
                    map.get(NoKanaPersonReadingsOption.class).add(pair);
                    map.get(PartialNameOption.class).add(pair);
                }
                if (pair.getSource().getLanguage() == LanguageCode.KOREAN ||
                        pair.getTarget().getLanguage() == LanguageCode.KOREAN) {
                    map.get(KorGeographyOption.class).add(pair);
                }
            }

            // This block covers the reverse direction, from a romanized or English source to a
            // native-script target.
            if (pair.getTarget().getTransliterationScheme() == TransliterationScheme.NATIVE) {
                if (pair.getTarget().getLanguage() == LanguageCode.KOREAN) {
                    map.get(KorGeographyOption.class).add(pair);
                }
                // PerformanceTradeoff applies here only to FOLK-scheme input going to native
                // Russian.
                if ((pair.getSource().getTransliterationScheme() == TransliterationScheme.FOLK)
                        && pair.getTarget().getLanguage() == LanguageCode.RUSSIAN) {
                    map.get(PerformanceTradeoff.class).add(pair);
                }
            }

            // Latin to Arabic pairs get AlOption and StatisticalMethodsOption. The Arabic-source
            // branch above covers the other direction.
            if (pair.getSource().getScript() == ISO15924.Latn && pair.getTarget().getScript() == ISO15924.Arab) {
                map.get(AlOption.class).add(pair);
                map.get(StatisticalMethodsOption.class).add(pair);
            }
        }

        return map;
    }
}
