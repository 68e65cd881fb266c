/*
 * Gathers named char constants for Arabic-script letters, hamza and alif variants, diacritics,
 * digits, punctuation and invisible format characters, so the package's other code can test and
 * replace characters by name instead of by raw number. Every value lies in the Basic Multilingual
 * Plane, so each fits in one Java char. The class holds only package-private static fields and has
 * a private constructor, so it is never instantiated.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

/*
 * Hard coded characters used in the implementation.
 */
@SuppressWarnings("PMD.AtLeastOneConstructor")
final class ArabicCodepoints {
    static final char CP_ARABIC_COMMA = 0x060c;

    static final char CP_ARABIC_SIGN_MISRA = 0x060f;

    static final char CP_ARABIC_SEMICOLON = 0x061b;

    static final char CP_ARABIC_QUESTION_MARK = 0x061f;

    static final char CP_ARABIC_HAMZA = 0x621;

    static final char CP_ARABIC_ALIF_MADDA_ABOVE = 0x0622;

    static final char CP_ARABIC_ALIF_HAMZA_ABOVE = 0x0623;

    static final char CP_ARABIC_WAAW_HAMZA_ABOVE = 0x0624;

    static final char CP_ARABIC_ALIF_HAMZA_BELOW = 0x0625;

    static final char CP_ARABIC_YEH_HAMZA_ABOVE = 0x0626;

    static final char CP_ARABIC_ALIF_WASLA = 0x0671;

    static final char CP_ARABIC_ALIF = 0x0627;

    static final char CP_ARABIC_BEH = 0x628;

    static final char CP_ARABIC_TAA_MARBUUTA = 0x629;

    static final char CP_ARABIC_TEH = 0x62A;

    static final char CP_ARABIC_REH = 0x631;

    static final char CP_ARABIC_AIN = 0x0639;

    static final char CP_ARABIC_FEH = 0x0641;

    // Arabic Letter Kaf
    static final char CP_ARABIC_KAF = 0x643;

    static final char CP_ARABIC_PERCENT_SIGN = 0x066a;

    static final char CP_ARABIC_KEHEH = 0x6a9;

    /**
     * Arabic letter swash kaf.
     */
    static final char CP_ARABIC_SWASH_KAF = 0x06AA;

    /**
     * Shares its value with CP_ARABIC_ALIF_MAQSURA below, so the two are interchangeable in
     * comparisons, but both cannot appear as case labels in one switch because the labels would be
     * duplicates.
     */
    static final char CP_ARABIC_ALIF_MAKSUURA = 0x649;

    /**
     * Same code point as {@link #CP_ARABIC_ALIF_MAKSUURA}.
     */
    static final char CP_ARABIC_ALIF_MAQSURA = 0x649;

    static final char CP_ARABIC_YEH = 0x64A;

    static final char CP_ARABIC_FARSI_YEH = 0x6cc;

    static final char CP_ARABIC_HEH = 0x647;

    static final char CP_ARABIC_HEH_GOAL = 0x06c1;

    static final char CP_ARABIC_TEH_MARBUTA_GOAL = 0x06c3;

    static final char CP_ARABIC_AE = 0x06d5;

    static final char CP_ARABIC_HEH_DOACHASHMEE = 0x06be;

    static final char CP_ARABIC_KASHIDA = 0x640;

    static final char CP_ARABIC_LAM = 0x644;

    static final char CP_ARABIC_WAAW = 0x648;

    // Diacritics
    static final char CP_ARABIC_FATHATAN = 0x0064B;
    /**
     * With FATHATAN just above, the eight marks through SUKUN take consecutive values from 0x064B
     * to 0x0652; the extra leading zero in these hex literals does not change the value.
     */
    static final char CP_ARABIC_DAMMATAN = 0x0064C;
    static final char CP_ARABIC_KASRATAN = 0x0064D;
    static final char CP_ARABIC_FATHA = 0x0064E;
    static final char CP_ARABIC_DAMMA = 0x0064F;
    static final char CP_ARABIC_KASRA = 0x00650;
    static final char CP_ARABIC_SHADDA = 0x00651;
    static final char CP_ARABIC_SUKUN = 0x00652;

    /**
     * Zero and nine bound a run of ten consecutive digit values, so a digit's numeric value is its
     * distance from zero; for example 0x0665 minus 0x0660 gives 5.
     */
    static final char CP_ARABIC_DIGIT_ZERO = 0x660;

    static final char CP_ARABIC_DIGIT_NINE = 0x669;

    static final char CP_ARABIC_SUPERSCRIPT_ALEF = 0x670;

    /**
     * Arabic decimal separator.
     */
    static final char CP_ARABIC_DECIMAL_SEP = 0x066B;

    static final char CP_ARABIC_THOUSANDS_SEP = 0x066C;

    static final char CP_ARABIC_FULL_STOP = 0x06d4;

    static final char CP_SOFT_HYPHEN = 0x00AD;

    /**
     * The extended digits form a separate run of ten, from 0x06F0 to 0x06F9, so a range check
     * against the plain Arabic digits above does not cover them.
     */
    static final char CP_EXTENDED_ARABIC_DIGIT_ZERO = 0x06f0;

    static final char CP_EXTENDED_ARABIC_DIGIT_NINE = 0x06f9;

    /**
     * The joiner, non-joiner, direction markers and byte order mark below have no visible glyph of
     * their own, so text that contains them can look identical to text without them.
     */
    static final char CP_ZERO_WIDTH_NON_JOINER = 0x200c;

    static final char CP_ZERO_WIDTH_JOINER = 0x200d;

    static final char CP_LEFT_TO_RIGHT_MARKER = 0x200e;

    static final char CP_RIGHT_TO_LEFT_MARKER = 0x200f;

    static final char CP_BYTE_ORDER_MARKER = 0xfeff;

    /**
     * No break space.
     */
    static final char CP_NO_BREAK_SPACE = 0x00a0;

    static final char CP_ARABIC_HEH_WITH_HAMZA = 0x06c0;

    static final char CP_ARABIC_HEH_GOAL_WITH_HAMZA = 0x06c2;

    static final char CP_ARABIC_ALIF_WAVY_HAMZA_ABOVE = 0x0672;

    static final char CP_ARABIC_ALIF_WAVY_HAMZA_BELOW = 0x0673;

    static final char CP_ARABIC_HIGH_HAMZA_ALIF = 0x00675;

    static final char CP_ARABIC_HIGH_HAMZA_WAW = 0x00676;

    static final char CP_ARABIC_U_HAMZA_WAW = 0x00677;

    /**
     * These three combining marks take consecutive values, MADDA at 0x0653 followed by the two
     * hamza marks, unlike the precomposed alif and waaw forms declared earlier.
     */
    static final char CP_ARABIC_HAMZA_ABOVE = 0x0654;

    static final char CP_ARABIC_HAMZA_BELOW = 0x0655;

    static final char CP_ARABIC_MADDA_ABOVE = 0x0653;

    static final char CP_ARABIC_HIGH_DOTLESS_KHAH = 0x6E1;

    static final char CP_SPACE = ' ';

    private ArabicCodepoints() {
    }
}
