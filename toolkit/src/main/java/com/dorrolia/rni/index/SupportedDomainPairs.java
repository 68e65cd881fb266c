package com.dorrolia.rni.index;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.ImmutableProperties;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dorrolia.util.LanguageCode.ARABIC;
import static com.dorrolia.util.LanguageCode.CHINESE;
import static com.dorrolia.util.LanguageCode.ENGLISH;
import static com.dorrolia.util.LanguageCode.JAPANESE;
import static com.dorrolia.util.LanguageCode.KOREAN;
import static com.dorrolia.util.LanguageCode.RUSSIAN;
import static com.dorrolia.util.LanguageCode.YUE_CHINESE;

/**
 * Map of supported comparison pairs.
 *
 */
@SuppressWarnings("PMD.UseUtilityClass")
public final class SupportedDomainPairs {
    /**
     * Filled once in the static block. getMapOfSupportedTextDomainPairs hands out this same
     * mutable map, so a change made through it alters every later lookup.
     */
    static Map<TextDomain, Set<TextDomain>> domainMap = new HashMap<>();
    private static final Logger LOG = LoggerFactory.getLogger(SupportedDomainPairs.class);

    /**
     * When set, only Latin is registered, so the map holds at most the Latin/English domain.
     */
    private static final boolean PURE_JAVA = ImmutableProperties.get("PURE_JAVA", false);

    static public class Params extends StaticParameterSet {
        Set<LanguageCode> disabledLanguages;

        @Override
        protected void setUp() {
            disabledLanguages = getLanguageSet("disabledLanguages");
        }
    }

    /**
     * Must be initialized before the static block below, because addLanguages reads the disabled
     * languages and static initializers run in textual order.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /** Languages supported by the Limited Edition. */
    private static final Set<LanguageCode> LIMITED_EDITION_LANGUAGES = new HashSet<>(Arrays.asList(
            LanguageCode.ENGLISH, LanguageCode.CHINESE, LanguageCode.YUE_CHINESE, LanguageCode.JAPANESE,
            LanguageCode.KOREAN, LanguageCode.RUSSIAN, LanguageCode.ARABIC));

    static {
        Map<ISO15924, List<LanguageCode>> scrLangMap = new HashMap<>();
        Map<LanguageCode, List<LanguageCode>> additionalMappings = new HashMap<>();

        if (!PURE_JAVA) {
            addLanguages(scrLangMap, ISO15924.Arab, ARABIC);
            addLanguages(scrLangMap, ISO15924.Hang, KOREAN);
            addLanguages(scrLangMap, ISO15924.Kore, KOREAN);
            addLanguages(scrLangMap, ISO15924.Hans, CHINESE);
            addLanguages(scrLangMap, ISO15924.Hant, CHINESE);
            // Han script is shared by several languages, so each of them gets its own Hani domain.
            addLanguages(scrLangMap, ISO15924.Hani, CHINESE, JAPANESE, KOREAN, YUE_CHINESE);
            addLanguages(scrLangMap, ISO15924.Kana, JAPANESE);
            addLanguages(scrLangMap, ISO15924.Hira, JAPANESE);
            addLanguages(scrLangMap, ISO15924.Hrkt, JAPANESE);
            addLanguages(scrLangMap, ISO15924.Jpan, JAPANESE);
            addLanguages(scrLangMap, ISO15924.Cyrl, RUSSIAN);
            // Lets CJK languages match each other, not only their own language, across every
            // script that carries them.
            addLanguages(additionalMappings, CHINESE, JAPANESE, KOREAN);
            addLanguages(additionalMappings, JAPANESE, CHINESE, KOREAN);
            addLanguages(additionalMappings, KOREAN, CHINESE, JAPANESE);
        }

        addLanguages(scrLangMap, ISO15924.Latn, ENGLISH);

        // All domains use unknown transliteration.
        TransliterationScheme trans = TransliterationScheme.UNKNOWN;

        // Every key's set ends up containing this domain, even when English is disabled and has no
        // key of its own.
        TextDomain latnEn = new TextDomain(ISO15924.Latn, ENGLISH, trans);

        // Build the map of domain pairs.
        for (ISO15924 scr : scrLangMap.keySet()) {
            for (LanguageCode lang : scrLangMap.get(scr)) {
                TextDomain key = new TextDomain(scr, lang, trans);
                Set<TextDomain> value = new HashSet<>();
                for (ISO15924 otherScript : scrLangMap.keySet()) {
                    List<LanguageCode> otherLangs = scrLangMap.get(otherScript);
                    // The Latin/English key may be compared with every registered domain.
                    if (scr == ISO15924.Latn && lang == ENGLISH) {
                        // Special case for latin/english which all other
                        // script/languages can be compared to.
                        for (LanguageCode otherLang : otherLangs) {
                            value.add(new TextDomain(otherScript, otherLang, trans));
                        }
                    } else {
                        // Only can compare language when they appear under both scripts
                        if (otherLangs.contains(lang)) {
                            value.add(new TextDomain(otherScript, lang, trans));
                        }
                    }

                    // Add additional languages which language can be compared to.
                    // CJK languages can be compared to each other
                    if (additionalMappings.containsKey(lang)) {
                        for (LanguageCode targetLang : additionalMappings.get(lang)) {
                            if (otherLangs.contains(targetLang)) {
                                value.add(new TextDomain(otherScript, targetLang, trans));
                            }
                        }
                    }
                }

                // Ensure that this supports comparisons with English Latin language.
                if (!value.contains(latnEn)) {
                    value.add(latnEn);
                }

                // All mappings must have a domain and associated values
                domainMap.put(key, value);
            }
        }

        // Trace map once it has been constructed.
        for (TextDomain domain : domainMap.keySet()) {
            LOG.debug("{}:", domain);
            for (TextDomain d : domainMap.get(domain)) {
                LOG.debug("    {}", d);
            }
        }
    }

    private SupportedDomainPairs() { }

    private static <T> void addLanguages(Map<T, List<LanguageCode>> map, T key, LanguageCode... enabledLangs) {
        assert map != null;
        assert key != null;
        assert enabledLangs != null;

        // Only enabled languages which are not disabled
        // will be included. If there are no enabled languages
        // then nothing is added.
        List<LanguageCode> enabled = new ArrayList<>(Arrays.asList(enabledLangs));
        // A key whose languages are all disabled is left out entirely, so that script never
        // appears in the map.
        enabled.removeAll(PARAM.disabledLanguages);
        if (!enabled.isEmpty()) {
            // Repeated calls for one key append to its existing list.
            if (map.containsKey(key)) {
                // when key is present add the languages to its list of languages
                map.get(key).addAll(enabled);
            } else {
                // map to newly created list of enabled languages
                map.put(key, enabled);
            }
        }
    }

    /**
     * Check whether specified text domain is supported.
     * @param domain text domain
     * @return whether text domain is supported. Result is false when domain is null.
     */
    public static boolean isDomainSupported(TextDomain domain) {
        // A null domain gives false, since looking up a null key in a HashMap simply finds
        // nothing.
        return domainMap.containsKey(domain);
    }

    /**
     * Check whether specified text domains are comparable.
     * @param domain1 text domain 1
     * @param domain2 text domain 2
     * @return whether both domains are supported. Returns false when
     * domain1 or domain2 is null or when they are not comparable.
     */
    public static boolean isDomainPairSupported(TextDomain domain1, TextDomain domain2) {
        // The containsKey check keeps get() from returning null for an absent key before
        // contains() is called.
        return domainMap.containsKey(domain1) && domainMap.get(domain1).contains(domain2);
    }

    /**
     * Check whether specified script/language is supported.
     * @param script script to test
     * @param language language to test
     * @return whether specified script and language exists in map of domain pairs.
     */
    public static boolean isScriptLanguageSupported(ISO15924 script, LanguageCode language) {
        // Keys are built only with UNKNOWN transliteration, so lookups must use it too.
        TextDomain domain = new TextDomain(script, language, TransliterationScheme.UNKNOWN);
        return isDomainSupported(domain);
    }

    /** Get the package private map of {@link TextDomain}s to a set of (compatible) {@link TextDomain}s.
     *
     * @return the package private map of {@link TextDomain}s to a set of (compatible) {@link TextDomain}s.
     */
    public static Map<TextDomain, Set<TextDomain>> getMapOfSupportedTextDomainPairs() {
        return domainMap;
    }

    /**
     * Indicates whether a language is supported by the Name Index Filter
     * Limited Edition product.
     *
     * @param language to test
     * @return true if this language is supported in Limited Edition.
     */
    public static boolean isLanguageSupportedInLimitedEdition(LanguageCode language) {
        // This fixed set does not depend on PURE_JAVA or on the disabled languages.
        return LIMITED_EDITION_LANGUAGES.contains(language);
    }
}
