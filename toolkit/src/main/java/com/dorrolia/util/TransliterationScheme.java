package com.dorrolia.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Transliteration schemes: how a name is written in a script, NATIVE for the way the language
 * itself writes it. Each has a name, by which users and data files give it, and a stable native
 * code, by which the native translators and stored names give it.
 */
public enum TransliterationScheme {
    /** Not known, or not given. */
    UNKNOWN(0),
    /** The language's own writing. */
    NATIVE(1),
    BASIS(2),
    BASIS_DIA(3),
    /** BGN/PCGN romanization. */
    BGN(4),
    /** Chinese Telegraph Code. */
    CTC(5),
    FBIS(6),
    /** Spelling in common use. */
    FOLK(7),
    /** Hepburn romanization of Japanese. */
    HEBON(8),
    /** Hanyu Pinyin, without tones. */
    HYPY(9),
    /** Hanyu Pinyin, with tones. */
    HYPY_TONED(10),
    /** Intelligence Community standard. */
    IC(11),
    /** ICU transliteration. */
    ICU(12),
    /** ISO 11940-2:2007, Thai. */
    ISO11940_2_2007(13),
    /** ISO 259-2:1994, Hebrew. */
    ISO259_2_1994(14),
    /** ISO 843:1997, Greek. */
    ISO843_1997(15),
    /** ISO 9:1995, Cyrillic. */
    ISO9_1995(16),
    /** ISO 11940-2, Thai. */
    ISO_11940_2(17),
    /** Jyutping romanization of Cantonese. */
    JYUTPING(18),
    MELTS(19),
    /** Myanmar Language Commission Transcription System. */
    MLCTS(20),
    /** Revised Romanization of Korean (Ministry of Culture and Tourism). */
    MOCT(21),
    /** BGN/PCGN romanization for an undetermined language. */
    UND_BGN(22),
    /** Wade-Giles romanization of Chinese. */
    WADE_GILES(23);

    private static final Map<Integer, TransliterationScheme> BY_NATIVE_CODE = new HashMap<>();

    static {
        for (TransliterationScheme scheme : values()) {
            BY_NATIVE_CODE.put(scheme.nativeCode, scheme);
        }
    }

    private final int nativeCode;

    TransliterationScheme(int nativeCode) {
        this.nativeCode = nativeCode;
    }

    /**
     * @return the name, as {@link #getObjectByName(String)} takes it, e.g. "HYPY_TONED"
     */
    public String getName() {
        return name();
    }

    /**
     * @return the native code
     */
    public int getNativeCode() {
        return nativeCode;
    }

    /**
     * Find a scheme by its name, in any case.
     * @param name the name
     * @return the scheme
     * @throws IllegalArgumentException for a name that names no scheme
     */
    public static TransliterationScheme getObjectByName(String name) {
        return valueOf(name.toUpperCase(Locale.ROOT));
    }

    /**
     * Find a scheme by its native code.
     * @param nativeCode the code
     * @return the scheme
     * @throws IllegalArgumentException for a code that names no scheme
     */
    public static TransliterationScheme getObjectByBT_Xlit_Scheme(int nativeCode) {
        TransliterationScheme scheme = BY_NATIVE_CODE.get(nativeCode);
        if (scheme == null) {
            throw new IllegalArgumentException("Unknown transliteration scheme code: " + nativeCode);
        }
        return scheme;
    }
}
