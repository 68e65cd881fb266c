package com.dorrolia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Languages, with their ISO 639-1 and ISO 639-3 codes, a stable numeric ID, the English name and
 * the script they are most often written in.
 * <p>
 * The last constants are variants of a standard language. Some have no code of their own in ISO
 * 639 (uen, zhs, zht, and qkn and qks from the range reserved for local use); their ISO 639-1 code
 * is that of the language they belong to. {@link #normalizeNonStandard(LanguageCode)} maps the
 * variants that only change how text is written (upper case English, simplified and traditional
 * Chinese) to their standard language.
 */
public enum LanguageCode {
    UNKNOWN(0, "xx", "xxx", "Unknown", ISO15924.Zyyy),
    ENGLISH(1, "en", "eng", "English", ISO15924.Latn),
    ARABIC(2, "ar", "ara", "Arabic", ISO15924.Arab),
    CHINESE(3, "zh", "zho", "Chinese", ISO15924.Hani),
    JAPANESE(4, "ja", "jpn", "Japanese", ISO15924.Hani),
    KOREAN(5, "ko", "kor", "Korean", ISO15924.Hang),
    RUSSIAN(6, "ru", "rus", "Russian", ISO15924.Cyrl),
    BURMESE(7, "my", "mya", "Burmese", ISO15924.Mymr),
    CATALAN(8, "ca", "cat", "Catalan", ISO15924.Latn),
    CZECH(9, "cs", "ces", "Czech", ISO15924.Latn),
    DANISH(10, "da", "dan", "Danish", ISO15924.Latn),
    DUTCH(11, "nl", "nld", "Dutch", ISO15924.Latn),
    ESTONIAN(12, "et", "est", "Estonian", ISO15924.Latn),
    FINNISH(13, "fi", "fin", "Finnish", ISO15924.Latn),
    FRENCH(14, "fr", "fra", "French", ISO15924.Latn),
    GERMAN(15, "de", "deu", "German", ISO15924.Latn),
    GREEK(16, "el", "ell", "Greek", ISO15924.Grek),
    HEBREW(17, "he", "heb", "Hebrew", ISO15924.Hebr),
    HINDI(18, "hi", "hin", "Hindi", ISO15924.Deva),
    HUNGARIAN(19, "hu", "hun", "Hungarian", ISO15924.Latn),
    INDONESIAN(20, "id", "ind", "Indonesian", ISO15924.Latn),
    ITALIAN(21, "it", "ita", "Italian", ISO15924.Latn),
    KHMER(22, "km", "khm", "Khmer", ISO15924.Khmr),
    LATVIAN(23, "lv", "lav", "Latvian", ISO15924.Latn),
    NORWEGIAN(24, "no", "nor", "Norwegian", ISO15924.Latn),
    NORWEGIAN_BOKMAL(25, "nb", "nob", "Norwegian Bokmål", ISO15924.Latn),
    NORWEGIAN_NYNORSK(26, "nn", "nno", "Norwegian Nynorsk", ISO15924.Latn),
    PERSIAN(27, "fa", "fas", "Persian", ISO15924.Arab),
    POLISH(28, "pl", "pol", "Polish", ISO15924.Latn),
    PORTUGUESE(29, "pt", "por", "Portuguese", ISO15924.Latn),
    PUSHTO(30, "ps", "pus", "Pushto", ISO15924.Arab),
    ROMANIAN(31, "ro", "ron", "Romanian", ISO15924.Latn),
    SERBIAN(32, "sr", "srp", "Serbian", ISO15924.Cyrl),
    SLOVAK(33, "sk", "slk", "Slovak", ISO15924.Latn),
    SPANISH(34, "es", "spa", "Spanish", ISO15924.Latn),
    STANDARD_MALAY(35, "ms", "zsm", "Standard Malay", ISO15924.Latn),
    SWEDISH(36, "sv", "swe", "Swedish", ISO15924.Latn),
    TAGALOG(37, "tl", "tgl", "Tagalog", ISO15924.Latn),
    TAMIL(38, "ta", "tam", "Tamil", ISO15924.Taml),
    THAI(39, "th", "tha", "Thai", ISO15924.Thai),
    TURKISH(40, "tr", "tur", "Turkish", ISO15924.Latn),
    UKRAINIAN(41, "uk", "ukr", "Ukrainian", ISO15924.Cyrl),
    URDU(42, "ur", "urd", "Urdu", ISO15924.Arab),
    VIETNAMESE(43, "vi", "vie", "Vietnamese", ISO15924.Latn),
    DARI(44, "fa", "prs", "Dari", ISO15924.Arab),
    WESTERN_FARSI(45, "fa", "pes", "Western Farsi", ISO15924.Arab),
    YUE_CHINESE(46, "zh", "yue", "Yue Chinese", ISO15924.Hani),
    ENGLISH_UPPERCASE(47, "en", "uen", "English (upper case)", ISO15924.Latn),
    NORTH_KOREAN(48, "ko", "qkn", "North Korean", ISO15924.Hang),
    SOUTH_KOREAN(49, "ko", "qks", "South Korean", ISO15924.Hang),
    SIMPLIFIED_CHINESE(50, "zh", "zhs", "Simplified Chinese", ISO15924.Hans),
    TRADITIONAL_CHINESE(51, "zh", "zht", "Traditional Chinese", ISO15924.Hant);

    /** Codes to languages. A two-letter code shared by several languages finds the first one. */
    private static final Map<String, LanguageCode> BY_ISO639 = new HashMap<>();
    private static final Map<Integer, LanguageCode> BY_ID = new HashMap<>();

    static {
        for (LanguageCode language : values()) {
            BY_ISO639.putIfAbsent(language.iso639_1, language);
            BY_ISO639.putIfAbsent(language.iso639_3, language);
            BY_ID.put(language.languageID, language);
        }
    }

    private final int languageID;
    private final String iso639_1;
    private final String iso639_3;
    private final String languageName;
    private final ISO15924 defaultScript;

    LanguageCode(int languageID, String iso639_1, String iso639_3, String languageName, ISO15924 defaultScript) {
        this.languageID = languageID;
        this.iso639_1 = iso639_1;
        this.iso639_3 = iso639_3;
        this.languageName = languageName;
        this.defaultScript = defaultScript;
    }

    /**
     * @return the numeric ID; it never changes, so it may be stored
     */
    public int languageID() {
        return languageID;
    }

    /**
     * @return the two-letter ISO 639-1 code
     */
    public String ISO639_1() {
        return iso639_1;
    }

    /**
     * @return the three-letter ISO 639-3 code; "xxx" for UNKNOWN
     */
    public String ISO639_3() {
        return iso639_3;
    }

    /**
     * @return the English name
     */
    public String languageName() {
        return languageName;
    }

    /**
     * @return the script the language is most often written in; Zyyy for UNKNOWN
     */
    public ISO15924 getDefaultScript() {
        return defaultScript;
    }

    /**
     * Find a language by its two-letter ISO 639-1 or three-letter ISO 639-3 code, in lower case.
     * @param code the code
     * @return the language
     * @throws IllegalArgumentException for a code that names no language here
     */
    public static LanguageCode lookupByISO639(String code) {
        LanguageCode language = BY_ISO639.get(code);
        if (language == null) {
            throw new IllegalArgumentException("Unknown ISO 639 language code: " + code);
        }
        return language;
    }

    /**
     * Find a language by its numeric ID.
     * @param languageID the ID
     * @return the language
     * @throws IllegalArgumentException for an ID that names no language
     */
    public static LanguageCode lookupByLanguageID(int languageID) {
        LanguageCode language = BY_ID.get(languageID);
        if (language == null) {
            throw new IllegalArgumentException("Unknown language ID: " + languageID);
        }
        return language;
    }

    /**
     * Map a variant that only changes how the text is written to its standard language: upper
     * case English to English, simplified and traditional Chinese to Chinese. Every other
     * language, and null, is returned as given.
     * @param language the language
     * @return the standard language
     */
    public static LanguageCode normalizeNonStandard(LanguageCode language) {
        if (language == ENGLISH_UPPERCASE) {
            return ENGLISH;
        }
        if (language == SIMPLIFIED_CHINESE || language == TRADITIONAL_CHINESE) {
            return CHINESE;
        }
        return language;
    }
}
