/*
 * Builds, once when the class loads, a fixed table of TranslationPair objects keyed by
 * "source_target" ISO 639-3 code strings. Each pair joins a source TextDomain (script, language,
 * transliteration scheme) to a target TextDomain. getTranslationPair builds the same key from two
 * LanguageCode values and returns the stored pair or throws. getDefaultTranslationPairs copies
 * every stored value into a new list. The table is static and package-visible, so every caller
 * shares the same pair objects.
 */
package com.dorrolia.rnt;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * factory class for obtaining the default <code>TranslationPair</code> objects.
 *
 */
public final class DefaultTranslationPairs {

    /**
     * Keys have the form "<source ISO 639-3>_<target ISO 639-3>", which is exactly the string
     * getTranslationPair builds. This is a plain HashMap with no locking, filled by the static
     * initializer below.
     */
    static Map<String, TranslationPair> xlatPairs;

    static {
        xlatPairs = new HashMap<>();
        // These English Latin domains differ only by transliteration scheme, so the scheme is all
        // that tells one pair's English side from another's.
        TextDomain engFolk = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.FOLK);
        TextDomain engIC = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.IC);
        TextDomain engBGN = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.BGN);
        TextDomain engISO11940_2 = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ISO11940_2_2007);
        @SuppressWarnings("unused")
        TextDomain engMLCTS = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.MLCTS);
        TextDomain engISO843 = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ISO843_1997);
        @SuppressWarnings("unused")
        TextDomain engISO259b = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ISO259_2_1994);
        // Several native domains share the Arab script and differ only by language code, so pairs
        // are told apart by language and not by script.
        TextDomain araNative = new TextDomain(ISO15924.Arab, LanguageCode.ARABIC, TransliterationScheme.NATIVE);
        TextDomain pusNative = new TextDomain(ISO15924.Arab, LanguageCode.PUSHTO, TransliterationScheme.NATIVE);
        TextDomain fasNative = new TextDomain(ISO15924.Arab, LanguageCode.PERSIAN, TransliterationScheme.NATIVE);
        TextDomain urdNative = new TextDomain(ISO15924.Arab, LanguageCode.URDU, TransliterationScheme.NATIVE);
        TextDomain prsNative = new TextDomain(ISO15924.Arab, LanguageCode.DARI, TransliterationScheme.NATIVE);
        TextDomain pesNative = new TextDomain(ISO15924.Arab, LanguageCode.WESTERN_FARSI, TransliterationScheme.NATIVE);
        // Korean has two native domains. The kor_kor pair below maps Kore text to Hang text, and
        // eng_kor targets Hang.
        TextDomain korKoreNative = new TextDomain(ISO15924.Kore, LanguageCode.KOREAN, TransliterationScheme.NATIVE);
        TextDomain korHangNative = new TextDomain(ISO15924.Hang, LanguageCode.KOREAN, TransliterationScheme.NATIVE);
        TextDomain zhoNative = new TextDomain(ISO15924.Hani, LanguageCode.CHINESE, TransliterationScheme.NATIVE);
        TextDomain jpnHaniNative = new TextDomain(ISO15924.Hani, LanguageCode.JAPANESE, TransliterationScheme.NATIVE);
        TextDomain rusNative = new TextDomain(ISO15924.Cyrl, LanguageCode.RUSSIAN, TransliterationScheme.NATIVE);
        TextDomain thaThaiNative = new TextDomain(ISO15924.Thai, LanguageCode.THAI, TransliterationScheme.NATIVE);
        TextDomain myaMymrNative = new TextDomain(ISO15924.Mymr, LanguageCode.BURMESE, TransliterationScheme.NATIVE);
        TextDomain xxxAraNative = new TextDomain(ISO15924.Arab, LanguageCode.UNKNOWN, TransliterationScheme.NATIVE);
        TextDomain ellGrekNative = new TextDomain(ISO15924.Grek, LanguageCode.GREEK, TransliterationScheme.NATIVE);
        TextDomain hebHebrNative = new TextDomain(ISO15924.Hebr, LanguageCode.HEBREW, TransliterationScheme.NATIVE);
        // English-to-X pairs take Folk-scheme English as their source, except eng_fas and eng_urd,
        // which use BGN. A second put with an existing key would silently replace the earlier
        // pair.
        xlatPairs.put("eng_ara", new TranslationPair(engFolk, araNative, null));
        xlatPairs.put("eng_pus", new TranslationPair(engFolk, pusNative, null));
        xlatPairs.put("eng_prs", new TranslationPair(engFolk, prsNative, null));
        xlatPairs.put("eng_pes", new TranslationPair(engFolk, pesNative, null));
        xlatPairs.put("eng_kor", new TranslationPair(engFolk, korHangNative, null));
        xlatPairs.put("eng_rus", new TranslationPair(engFolk, rusNative, null));
        xlatPairs.put("eng_zho", new TranslationPair(engFolk, zhoNative, null));
        xlatPairs.put("eng_fas", new TranslationPair(engBGN, fasNative, null));
        xlatPairs.put("eng_urd", new TranslationPair(engBGN, urdNative, null));
        // Unlike the other same-language pairs, eng_eng is not one domain on both sides: its
        // source is native-scheme English and its target is IC-scheme English.
        xlatPairs.put("eng_eng", new TranslationPair(new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.NATIVE),
            engIC, null));
        // Same-language pairs such as ara_ara pass the very same TextDomain object as both source
        // and target.
        xlatPairs.put("ara_ara", new TranslationPair(araNative, araNative, null));
        xlatPairs.put("ara_eng", new TranslationPair(araNative, engIC, null));
        xlatPairs.put("pus_pus", new TranslationPair(pusNative, pusNative, null));
        xlatPairs.put("pus_eng", new TranslationPair(pusNative, engIC, null));
        xlatPairs.put("fas_eng", new TranslationPair(fasNative, engBGN, null));
        xlatPairs.put("urd_urd", new TranslationPair(urdNative, urdNative, null));
        xlatPairs.put("urd_eng", new TranslationPair(urdNative, engIC, null));
        xlatPairs.put("prs_prs", new TranslationPair(prsNative, prsNative, null));
        xlatPairs.put("prs_eng", new TranslationPair(prsNative, engIC, null));
        xlatPairs.put("pes_pes", new TranslationPair(pesNative, pesNative, null));
        xlatPairs.put("pes_eng", new TranslationPair(pesNative, engIC, null));
        xlatPairs.put("rus_eng", new TranslationPair(rusNative, engIC, null));
        xlatPairs.put("rus_rus", new TranslationPair(rusNative, rusNative, null));
        // kor_kor is the only same-language pair whose script changes, from Kore to Hang.
        xlatPairs.put("kor_kor", new TranslationPair(korKoreNative, korHangNative, null));
        xlatPairs.put("kor_eng",
                new TranslationPair(korKoreNative, new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.MOCT), null));
        xlatPairs.put("hin_eng",
                new TranslationPair(new TextDomain(ISO15924.Deva, LanguageCode.HINDI, TransliterationScheme.NATIVE), engIC, null));
        xlatPairs.put("jpn_jpn", new TranslationPair(jpnHaniNative, jpnHaniNative,
            null));
        // jpn_eng takes its source from a Jpan-script domain, while jpn_jpn uses the Hani domain,
        // so the two Japanese pairs start from different source domains.
        xlatPairs.put("jpn_eng",
                new TranslationPair(new TextDomain(ISO15924.Jpan, LanguageCode.JAPANESE, TransliterationScheme.NATIVE),
                        new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HEBON), null));
        xlatPairs.put("tha_tha", new TranslationPair(thaThaiNative, thaThaiNative, null));
        xlatPairs.put("tha_eng", new TranslationPair(thaThaiNative, engISO11940_2, null));
        xlatPairs.put("mya_mya", new TranslationPair(myaMymrNative, myaMymrNative, null));
        xlatPairs.put("mya_eng", new TranslationPair(myaMymrNative, engFolk, null));
        xlatPairs.put("zho_zho", new TranslationPair(zhoNative, zhoNative, null));
        xlatPairs.put("zho_eng",
                new TranslationPair(zhoNative, new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HYPY), null));
        xlatPairs.put("ell_ell", new TranslationPair(ellGrekNative, ellGrekNative, null));
        xlatPairs.put("ell_eng", new TranslationPair(ellGrekNative, engISO843, null));
        xlatPairs.put("heb_heb", new TranslationPair(hebHebrNative, hebHebrNative, null));
        xlatPairs.put("heb_eng", new TranslationPair(hebHebrNative, engFolk, null));
        // These xxx keys are reached only if a LanguageCode's ISO639_3() yields "xxx". The source
        // is Arab-script text of unknown language, and both targets use the MELTS scheme: one with
        // unknown language, one with English.
        xlatPairs.put("xxx_xxx",
                new TranslationPair(xxxAraNative, new TextDomain(ISO15924.Latn, LanguageCode.UNKNOWN, TransliterationScheme.MELTS), null));
        xlatPairs.put("xxx_eng",
                new TranslationPair(xxxAraNative, new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.MELTS), null));
    }

    /**
     * The private constructor leaves only the static members for use.
     */
    private DefaultTranslationPairs() {
    }

    /**
     * Get translation pair for source and target language codes.
     *
     * @param source source
     * @param target target
     * @return TranslationPair
     * @throws UnsupportedBasicTranslatorException When the source and target language are unsupported
     */
    public static TranslationPair getTranslationPair(LanguageCode source, LanguageCode target) throws UnsupportedBasicTranslatorException {
        // Example: a source with ISO639_3() "ara" and a target with "eng" give the key "ara_eng",
        // which returns the pair from native Arabic to IC English. A null source or target throws
        // NullPointerException here.
        String langKey = source.ISO639_3() + "_" + target.ISO639_3();
        // Any key missing from the table raises the exception and never returns null. For example,
        // "fas_fas" has no entry even though "fas_eng" does, and a reversed direction is only
        // found if it has its own key.
        if (xlatPairs.containsKey(langKey)) {
            return xlatPairs.get(langKey);
        } else {
            throw new UnsupportedBasicTranslatorException("Unsupported language pair: " + source + " -> " + target);
        }
    }

    /**
     * Get the supported <code>TranslationPair</code> objects.
     *
     * @return list of TranslationPair
     */
    public static List<TranslationPair> getDefaultTranslationPairs() {
        // The order follows HashMap key iteration, not insertion order, so it may differ from the
        // order in the initializer. Each call builds a fresh list the caller may change, but its
        // elements are the shared pair objects.
        List<TranslationPair> defaults = new ArrayList<>(xlatPairs.size());
        for (String langKey : xlatPairs.keySet()) {
            defaults.add(xlatPairs.get(langKey));
        }
        return defaults;
    }

}
