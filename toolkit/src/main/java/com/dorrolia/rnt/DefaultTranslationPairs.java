/*
 * Builds, once at class load, a fixed table of translation pairs keyed by source and target ISO
 * 639-3 codes. Each pair joins a source text domain to a target text domain, each made of a
 * script, a language and a transliteration scheme. getTranslationPair looks up one pair by key and
 * throws when it is absent, while getDefaultTranslationPairs copies every value into a fresh list.
 * Both read the static map that the initializer fills before either call can run.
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
 * Define the default translation pairs.
 */
public final class DefaultTranslationPairs {
    /** Default translation pairs keyed by "source_target" ISO639-3 codes. */
    static Map<String, TranslationPair> xlatPairs;

    private DefaultTranslationPairs() {
    }

    public static TranslationPair getTranslationPair(LanguageCode source, LanguageCode target)
                throws UnsupportedBasicTranslatorException {
        // The key has the same shape as the table's keys, so ISO639_3 codes rus and eng give
        // rus_eng. Direction matters: only ell_eng is registered, so asking for English to Greek
        // throws.
        String langKey = source.ISO639_3() + "_" + target.ISO639_3();
        // containsKey guards the get because a missing key must reach the exception below rather
        // than return null.
        if (xlatPairs.containsKey(langKey))
            return xlatPairs.get(langKey);

        throw new UnsupportedBasicTranslatorException(
                "Unsupported language pair: " + source + " -> " + target);
    }

    /**
     * Get a list of (default) translation pairs.
     * @return List of translation pairs.
     */
    public static List<TranslationPair> getDefaultTranslationPairs() {
        // The list is presized to the map. Its order follows HashMap iteration, not the order of
        // the puts below. Each call returns a new list, so callers may change it without touching
        // the table.
        List<TranslationPair> defaults = new ArrayList<>(xlatPairs.size());
        for (String langKey : xlatPairs.keySet()) {
            defaults.add(xlatPairs.get(langKey));
        }
        return defaults;
    }

    static {
        xlatPairs = new HashMap<>();

        // The Latin-script English domains differ only in transliteration scheme, which is what
        // separates, for example, ara_eng (IC) from tha_eng (ISO 11940).
        TextDomain engFolk = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.FOLK);
        TextDomain engIC = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.IC);
        TextDomain engBGN = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.BGN);
        TextDomain engISO11940 = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ISO11940_2_2007);
        TextDomain engJyutping = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.JYUTPING);
        TextDomain engMLCTS = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.MLCTS);
        TextDomain engISO843 = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ISO843_1997);
        TextDomain engISO259 = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ISO259_2_1994);

        // Native-script domains set the script explicitly because Korean and Japanese each appear
        // in this table with more than one script.
        TextDomain araNative = new TextDomain(ISO15924.Arab, LanguageCode.ARABIC, TransliterationScheme.NATIVE);
        TextDomain pusNative = new TextDomain(ISO15924.Arab, LanguageCode.PUSHTO, TransliterationScheme.NATIVE);
        TextDomain prsNative = new TextDomain(ISO15924.Arab, LanguageCode.PERSIAN, TransliterationScheme.NATIVE);
        TextDomain urdNative = new TextDomain(ISO15924.Arab, LanguageCode.URDU, TransliterationScheme.NATIVE);
        TextDomain prdNative = new TextDomain(ISO15924.Arab, LanguageCode.DARI, TransliterationScheme.NATIVE);
        TextDomain pesNative = new TextDomain(ISO15924.Arab, LanguageCode.WESTERN_FARSI, TransliterationScheme.NATIVE);
        TextDomain korKoreNative = new TextDomain(ISO15924.Kore, LanguageCode.KOREAN, TransliterationScheme.NATIVE);
        TextDomain korHangNative = new TextDomain(ISO15924.Hang, LanguageCode.KOREAN, TransliterationScheme.NATIVE);
        TextDomain zhoNative = new TextDomain(ISO15924.Hani, LanguageCode.CHINESE, TransliterationScheme.NATIVE);
        TextDomain jpnHaniNative = new TextDomain(ISO15924.Hani, LanguageCode.JAPANESE, TransliterationScheme.NATIVE);
        TextDomain khmNative = new TextDomain(ISO15924.Khmr, LanguageCode.KHMER, TransliterationScheme.NATIVE);
        TextDomain rusNative = new TextDomain(ISO15924.Cyrl, LanguageCode.RUSSIAN, TransliterationScheme.NATIVE);
        TextDomain thaNative = new TextDomain(ISO15924.Thai, LanguageCode.THAI, TransliterationScheme.NATIVE);
        TextDomain mymNative = new TextDomain(ISO15924.Mymr, LanguageCode.BURMESE, TransliterationScheme.NATIVE);

        TextDomain undefArabic = new TextDomain(ISO15924.Arab, LanguageCode.UNKNOWN, TransliterationScheme.NATIVE);
        TextDomain ellNative = new TextDomain(ISO15924.Grek, LanguageCode.GREEK, TransliterationScheme.NATIVE);
        TextDomain hebNative = new TextDomain(ISO15924.Hebr, LanguageCode.HEBREW, TransliterationScheme.NATIVE);

        TextDomain yueNative = new TextDomain(ISO15924.Hani, LanguageCode.YUE_CHINESE, TransliterationScheme.NATIVE);

        // English sources use the FOLK scheme. Each put replaces any earlier value under the same
        // key, so every key here must stay distinct.
        xlatPairs.put("eng_ara", new TranslationPair(engFolk, araNative, null));
        xlatPairs.put("eng_kor", new TranslationPair(engFolk, korHangNative, null));
        xlatPairs.put("eng_rus", new TranslationPair(engFolk, rusNative, null));
        xlatPairs.put("eng_zho", new TranslationPair(engFolk, zhoNative, null));
        // eng_eng maps native Latin English to the IC scheme, so a same-language pair can still
        // change transliteration.
        xlatPairs.put("eng_eng", new TranslationPair(new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.NATIVE), engIC, null));

        xlatPairs.put("ara_ara", new TranslationPair(araNative, araNative, null));
        xlatPairs.put("ara_eng", new TranslationPair(araNative, engIC, null));
        xlatPairs.put("rus_eng", new TranslationPair(rusNative, engIC, null));
        xlatPairs.put("rus_rus", new TranslationPair(rusNative, rusNative, null));

        // kor_kor goes from Kore to Hang script, while kor_eng starts from Kore and targets the
        // MOCT scheme.
        xlatPairs.put("kor_kor", new TranslationPair(korKoreNative, korHangNative, null));
        xlatPairs.put("kor_eng", new TranslationPair(korKoreNative, new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.MOCT), null));

        xlatPairs.put("jpn_jpn", new TranslationPair(jpnHaniNative, jpnHaniNative, null));
        // jpn_eng takes Jpan-script input, unlike jpn_jpn, which uses Hani on both sides.
        xlatPairs.put("jpn_eng", new TranslationPair(new TextDomain(ISO15924.Jpan, LanguageCode.JAPANESE, TransliterationScheme.NATIVE), new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HEBON), null));

        xlatPairs.put("zho_zho", new TranslationPair(zhoNative, zhoNative, null));
        xlatPairs.put("zho_eng", new TranslationPair(zhoNative, new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.HYPY), null));

        // Pairs from here on have English targets only; their reverse directions are not
        // registered.
        xlatPairs.put("yue_eng", new TranslationPair(yueNative, engJyutping, null));
        xlatPairs.put("tha_eng", new TranslationPair(thaNative, engISO11940, null));
        xlatPairs.put("mya_eng", new TranslationPair(mymNative, engFolk, null));
        xlatPairs.put("ell_eng", new TranslationPair(ellNative, engISO843, null));
        xlatPairs.put("heb_eng", new TranslationPair(hebNative, engFolk, null));

    }

    
}
