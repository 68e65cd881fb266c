package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.thai;

/**
 * Classes of Thai characters, by their role in the syllable.
 */
final class ThaiCharacterType {
    static final int OTHER = 0;
    static final int CONSONANT = 1;
    /** Vowels written before the consonant (U+0E40-U+0E44). */
    static final int LEADING_VOWEL = 2;
    /** Vowels written after the consonant, on the line. */
    static final int FOLLOWING_VOWEL = 3;
    /** Vowels and signs written above or below the consonant. */
    static final int COMBINING_VOWEL = 4;
    static final int TONE_MARK = 5;
    /** Thanthakhat, nikhahit, yamakkan and the other signs. */
    static final int SIGN = 6;
    static final int DIGIT = 7;

    private ThaiCharacterType() {
    }

    static int typeOf(char c) {
        if (c >= '\u0e01' && c <= '\u0e2e') {
            return CONSONANT;
        }
        if (c >= '\u0e40' && c <= '\u0e44') {
            return LEADING_VOWEL;
        }
        if (c == '\u0e30' || c == '\u0e32' || c == '\u0e33' || c == '\u0e45') {
            return FOLLOWING_VOWEL;
        }
        if (c == '\u0e31' || (c >= '\u0e34' && c <= '\u0e3a') || c == '\u0e47') {
            return COMBINING_VOWEL;
        }
        if (c >= '\u0e48' && c <= '\u0e4b') {
            return TONE_MARK;
        }
        if (c >= '\u0e50' && c <= '\u0e59') {
            return DIGIT;
        }
        if (c == '\u0e2f' || c == '\u0e46' || (c >= '\u0e4c' && c <= '\u0e4f') || c == '\u0e5a' || c == '\u0e5b') {
            return SIGN;
        }
        return OTHER;
    }
}
