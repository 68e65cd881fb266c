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

/**
 * Holds the map of supported text domains and the domains each one can be
 * matched against. This is used by both the high-level and low-level APIs.
 *
 */
public final class SupportedDomainPairs {
    /**
     * Filled once in the static initializer. getMapOfSupportedTextDomainPairs returns this same
     * mutable map.
     */
    static Map<TextDomain, Set<TextDomain>> domainMap = new HashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger(SupportedDomainPairs.class);

    /**
     * In pure Java mode the Arabic, CJK and Cyrillic domains are never registered.
     */
    private static final boolean PURE_JAVA = ImmutableProperties.get("PURE_JAVA", false);

    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    static {
        Map<ISO15924, List<LanguageCode>> scrLangMap = new HashMap<>();
        Map<LanguageCode, List<LanguageCode>> additionalMappings = new HashMap<>();

        // These domains are only available when not running in pure Java mode
        if (!PURE_JAVA) {
            // We intentionally use List instead of Set to preserve element order
            addLanguages(scrLangMap, ISO15924.Arab, LanguageCode.ARABIC, LanguageCode.PERSIAN, LanguageCode.WESTERN_FARSI, LanguageCode.DARI, LanguageCode.PUSHTO, LanguageCode.URDU);
            addLanguages(scrLangMap, ISO15924.Hang, LanguageCode.KOREAN);
            addLanguages(scrLangMap, ISO15924.Kore, LanguageCode.KOREAN);
            addLanguages(scrLangMap, ISO15924.Hans, LanguageCode.CHINESE);
            addLanguages(scrLangMap, ISO15924.Hant, LanguageCode.CHINESE);
            addLanguages(scrLangMap, ISO15924.Hani, LanguageCode.CHINESE, LanguageCode.JAPANESE, LanguageCode.KOREAN);
            addLanguages(scrLangMap, ISO15924.Kana, LanguageCode.JAPANESE);
            addLanguages(scrLangMap, ISO15924.Hira, LanguageCode.JAPANESE);
            addLanguages(scrLangMap, ISO15924.Hrkt, LanguageCode.JAPANESE);
            addLanguages(scrLangMap, ISO15924.Jpan, LanguageCode.JAPANESE);
            addLanguages(scrLangMap, ISO15924.Cyrl, LanguageCode.RUSSIAN);

            // Once a language is listed as a key in this map,
            // any languages set as it's value will be included in the
            // the domain set for the languages that it maps to
            addLanguages(additionalMappings, LanguageCode.CHINESE, LanguageCode.JAPANESE, LanguageCode.KOREAN);
            addLanguages(additionalMappings, LanguageCode.JAPANESE, LanguageCode.CHINESE, LanguageCode.KOREAN);
            addLanguages(additionalMappings, LanguageCode.KOREAN, LanguageCode.CHINESE, LanguageCode.JAPANESE);
        }

        addLanguages(scrLangMap, ISO15924.Thai, LanguageCode.THAI);
        addLanguages(scrLangMap, ISO15924.Mymr, LanguageCode.BURMESE);
        addLanguages(scrLangMap, ISO15924.Grek, LanguageCode.GREEK);
        addLanguages(scrLangMap, ISO15924.Hebr, LanguageCode.HEBREW);
        addLanguages(scrLangMap, ISO15924.Latn, LanguageCode.ENGLISH, LanguageCode.FRENCH, LanguageCode.GERMAN, LanguageCode.ITALIAN, LanguageCode.PORTUGUESE, LanguageCode.SPANISH, LanguageCode.HUNGARIAN, LanguageCode.VIETNAMESE);


        // All domains use the unknown transliteration scheme.
        final TransliterationScheme trans = TransliterationScheme.UNKNOWN;
        // Latin-script English is always a target domain
        final TextDomain latnEn = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, trans);

        // construct map for comparing a (script, language) pair to additional domain pairs
        for (ISO15924 scr : scrLangMap.keySet()) {
            // for each script + each language, we can query the index for that domain.
            for (LanguageCode lang : scrLangMap.get(scr)) {
                TextDomain key = new TextDomain(scr, lang, trans);
                Set<TextDomain> value = new HashSet<>();

                // for each (script, language) pair in this script, check every other script
                for (ISO15924 otherScript : scrLangMap.keySet()) {
                    // if the other script supports the language of this script, or the additional mappings
                    // map would map it in, then add the pair
                    List<LanguageCode> otherLangs = scrLangMap.get(otherScript);

                    // Latin-script English maps to every enabled script/language domain.
                    if (scr == ISO15924.Latn && lang == LanguageCode.ENGLISH) {
                        for (LanguageCode otherLang : otherLangs) {
                            value.add(new TextDomain(otherScript, otherLang, trans));
                        }
                    } else if (otherLangs.contains(lang)) {
                        value.add(new TextDomain(otherScript, lang, trans));
                    }

                    // If there are any additional mappings other than self for this language
                    // And the other script contains a language that this language maps to on the same script
                    if (additionalMappings.containsKey(lang)) {
                        for (LanguageCode targetLang : additionalMappings.get(lang)) {
                            if (otherLangs.contains(targetLang)) {
                                value.add(new TextDomain(otherScript, targetLang, trans));
                            }
                        }
                    }
                }

                // If en is not already included in this domain, add it
                if (!value.contains(latnEn)) {
                    value.add(latnEn);
                }

                domainMap.put(key, value);
            }
        }

        for (TextDomain domain : domainMap.keySet()) {
            LOG.debug("{}:", domain);
            for (TextDomain d : domainMap.get(domain)) {
                LOG.debug("    {}", d);
            }
        }
    }

    /** Static parameters.
     *
     */
    public static class Params extends StaticParameterSet {
        Set<LanguageCode> disabledLanguages;

        @Override
        protected void setUp() {
            disabledLanguages = getLanguageSet("disabledLanguages");
        }
    }

    private SupportedDomainPairs() {
        // static utility
    }

    /**
     * Small helper method to put the enabled languages under a key in a map.
     * Makes sure the input arguments are sane; disabled languages are
     * dropped, and nothing is put if no language remains.
     */
    private static <T> void addLanguages(Map<T, List<LanguageCode>> map, T key, LanguageCode ... langs) {
        assert map != null;
        assert key != null;
        assert langs != null;

        List<LanguageCode> enabled = new ArrayList<>(Arrays.asList(langs));
        // Languages disabled in the static parameters are removed. A script whose languages are
        // all disabled gets no entry, so its domains are unsupported.
        enabled.removeAll(PARAM.disabledLanguages);

        if (enabled.size() > 0) {
            map.put(key, enabled);
        }
    }

    /**
     * Is this domain a supported domain?
     *
     * @param domain the domain.
     * @return true if it's supported.
     */
    public static boolean isDomainSupported(TextDomain domain) {
        return domainMap.containsKey(domain);
    }

    /**
     * Determine whether a language on a script is supported.
     *
     * @param script name script
     * @param language query name language
     * @return true if provided query name language and script is supported, false if not
     */
    public static boolean isScriptLanguageSupported(ISO15924 script, LanguageCode language) {
        TextDomain domain = new TextDomain(script, language, TransliterationScheme.UNKNOWN);
        return isDomainSupported(domain);
    }

    /**
     * Get the complete map of supported {@link TextDomain} and sets
     * of {@link TextDomain} for which query names can find index names.
     *
     * @return the map of text domain pairs.
     *
     * @see #isDomainSupported(TextDomain)
     */
    public static Map<TextDomain, Set<TextDomain>> getMapOfSupportedTextDomainPairs() {
        // The returned map is the live internal one, not a copy.
        return domainMap;
    }
}
