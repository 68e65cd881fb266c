/*
 * Gives names to code points in the Arabic block, U+060C through U+06F9, as char constants, so
 * text-handling code can test or build characters by name instead of by raw number. Fields
 * declared in an interface are implicitly public, static and final, so any class can read them
 * through the interface or by implementing it. Each value is a compile-time constant, which means
 * the compiler copies the number into every class that uses it; if a value here changes, those
 * classes must be recompiled to see the change. Every value lies below 0xFFFF, so each one fits in
 * a single Java char.
 */
package com.dorrolia.util.internal;

/**
 * Unicode code points, somewhat based on names from Unicode but simplified.
 *
 */
public interface ArabicCodePoints {

    /**
     * The three punctuation marks sit apart from the letters, at 0x060c, 0x061b and 0x061f. Code
     * that checks for Arabic punctuation has to compare against each of them, not test a single
     * range.
     */
    char ARABIC_COMMA = 0x060c;
    char ARABIC_SEMICOLON = 0x061b;
    char ARABIC_QUESTION_MARK = 0x061f;
    /**
     * The basic letters run without a break from 0x0621 to 0x063a, which is 26 values. Because of
     * that, a range check such as c >= ARABIC_LETTER_HAMZA && c <= ARABIC_LETTER_GHAIN covers all
     * of them. The next defined value is tatweel at 0x0640, so no constant here falls in 0x063b to
     * 0x063f.
     */
    char  ARABIC_LETTER_HAMZA = 0x0621;
    char  ARABIC_LETTER_ALEF_WITH_MADDA_ABOVE = 0x0622;
    char  ARABIC_LETTER_ALEF_WITH_HAMZA_ABOVE = 0x0623;
    char  ARABIC_LETTER_WAW_WITH_HAMZA_ABOVE = 0x0624;
    char  ARABIC_LETTER_ALEF_WITH_HAMZA_BELOW = 0x0625;
    char  ARABIC_LETTER_YEH_WITH_HAMZA_ABOVE = 0x0626;
    char  ARABIC_LETTER_ALEF = 0x0627;
    char  ARABIC_LETTER_BEH = 0x0628;
    char  ARABIC_LETTER_TEH_MARBUTA = 0x0629;
    char  ARABIC_LETTER_TEH = 0x062a;
    char  ARABIC_LETTER_THEH = 0x062b;
    char  ARABIC_LETTER_JEEM = 0x062c;
    char  ARABIC_LETTER_HAH = 0x062d;
    char  ARABIC_LETTER_KHAH = 0x062e;
    char  ARABIC_LETTER_DAL = 0x062f;
    char  ARABIC_LETTER_THAL = 0x0630;
    char  ARABIC_LETTER_REH = 0x0631;
    char  ARABIC_LETTER_ZAIN = 0x0632;
    char  ARABIC_LETTER_SEEN = 0x0633;
    char  ARABIC_LETTER_SHEEN = 0x0634;
    char  ARABIC_LETTER_SAD = 0x0635;
    char  ARABIC_LETTER_DAD = 0x0636;
    char  ARABIC_LETTER_TAH = 0x0637;
    char  ARABIC_LETTER_ZAH = 0x0638;
    char  ARABIC_LETTER_AIN = 0x0639;
    char  ARABIC_LETTER_GHAIN = 0x063a;

    /**
     * Also known as kashida, used for justification.
     */
    char  ARABIC_TATWEEL = 0x0640;

    /**
     * The letters pick up again straight after tatweel and run to YEH at 0x064a. A check for all
     * basic letters therefore needs two ranges, 0x0621..0x063a and 0x0641..0x064a, with tatweel
     * falling between them.
     */
    char  ARABIC_LETTER_FEH = 0x0641;
    char  ARABIC_LETTER_QAF = 0x0642;
    char  ARABIC_LETTER_KAF = 0x0643;
    char  ARABIC_LETTER_LAM = 0x0644;
    char  ARABIC_LETTER_MEEM = 0x0645;
    char  ARABIC_LETTER_NOON = 0x0646;
    char  ARABIC_LETTER_HEH = 0x0647;
    char  ARABIC_LETTER_WAW = 0x0648;
    char  ARABIC_LETTER_ALEF_MAKSURA = 0x0649;
    char  ARABIC_LETTER_YEH = 0x064a;
    /**
     * The vowel and related marks from FATHATAN to SUKUN run with no gap from 0x064b to 0x0652,
     * which is eight values. A range test over them tells these marks apart from the base letters
     * that come just before.
     */
    char  ARABIC_FATHATAN = 0x064b;
    char  ARABIC_DAMMATAN = 0x064c;
    char  ARABIC_KASRATAN = 0x064d;
    char  ARABIC_FATHA = 0x064e;
    char  ARABIC_DAMMA = 0x064f;
    char  ARABIC_KASRA = 0x0650;
    char  ARABIC_SHADDA = 0x0651;
    char  ARABIC_SUKUN = 0x0652;
    char  ARABIC_MADDAH_ABOVE = 0x0653;
    char  ARABIC_HAMZA_ABOVE = 0x0654;
    char  ARABIC_HAMZA_BELOW = 0x0655;
    /**
     * The constant below shares this value, 0x0656. A switch statement that used both names as
     * case labels would not compile, because two case labels would be the same constant.
     */
    char  ARABIC_LETTER_SUBSCRIPT_ALEF = 0x0656;

    /**
     * Same code point as {@link #ARABIC_LETTER_SUBSCRIPT_ALEF}.
     */
    char  ARABIC_SUBSCRIPT_ALEF = 0x0656;

    /**
     * The marks continue one value at a time from 0x0657 to 0x065e. The digits start at 0x0660, so
     * no constant here is 0x065f.
     */
    char  ARABIC_INVERTED_DAMMA = 0x0657;
    char  ARABIC_MARK_NOON_GHUNNA = 0x0658;
    char  ARABIC_ZWARAKAY = 0x0659;
    char  ARABIC_VOWEL_SIGN_SMALL_V_ABOVE = 0x065a;
    char  ARABIC_VOWEL_SIGN_INVERTED_SMALL_V_ABOVE = 0x065b;
    char  ARABIC_VOWEL_SIGN_DOT_BELOW = 0x065c;
    char  ARABIC_VOWEL_SIGN_REVERSED_DAMMA = 0x065d;
    char  ARABIC_FATHA_WITH_TWO_DOTS = 0x065e;
    /**
     * The ten digits run from 0x0660 to 0x0669 in order, so subtracting ARABIC_INDIC_DIGIT_ZERO
     * from a digit gives its numeric value. For example, 0x0663 - 0x0660 = 3, which is THREE. A
     * result outside 0 to 9 shows the char was not one of these digits.
     */
    char  ARABIC_INDIC_DIGIT_ZERO = 0x0660;
    char  ARABIC_INDIC_DIGIT_ONE = 0x0661;
    char  ARABIC_INDIC_DIGIT_TWO = 0x0662;
    char  ARABIC_INDIC_DIGIT_THREE = 0x0663;
    char  ARABIC_INDIC_DIGIT_FOUR = 0x0664;
    char  ARABIC_INDIC_DIGIT_FIVE = 0x0665;
    char  ARABIC_INDIC_DIGIT_SIX = 0x0666;
    char  ARABIC_INDIC_DIGIT_SEVEN = 0x0667;
    char  ARABIC_INDIC_DIGIT_EIGHT = 0x0668;
    char  ARABIC_INDIC_DIGIT_NINE = 0x0669;
    /**
     * These separators and the percent sign come straight after the digits, at 0x066a to 0x066c. A
     * number formatter can use the decimal and thousands separators together with the digit run
     * above.
     */
    char  ARABIC_PERCENT_SIGN = 0x066a;
    char  ARABIC_DECIMAL_SEPARATOR = 0x066b;
    char  ARABIC_THOUSANDS_SEPARATOR = 0x066c;
    char  ARABIC_FIVE_POINTED_STAR = 0x066d;
    char  ARABIC_LETTER_DOTLESS_BEH = 0x066e;
    char  ARABIC_LETTER_DOTLESS_QAF = 0x066f;
    /**
     * SUPERSCRIPT_ALEF carries the word LETTER in its name, but its value 0x0670 sits between the
     * digit-area symbols and the extended letters. It is a separate constant, not part of any
     * range defined above.
     */
    char  ARABIC_LETTER_SUPERSCRIPT_ALEF = 0x0670;
    /**
     * The extended letters start at 0x0671 and run in order up to 0x06d3, except for a few values.
     * The values 0x06b8, 0x06b9, 0x06bf and 0x06cf have no constant here. A check that loops over
     * this span by number will therefore meet values that none of these names match.
     */
    char  ARABIC_LETTER_ALEF_WASLA = 0x0671;
    char  ARABIC_LETTER_ALEF_WITH_WAVY_HAMZA_ABOVE = 0x0672;
    char  ARABIC_LETTER_ALEF_WITH_WAVY_HAMZA_BELOW = 0x0673;
    char  ARABIC_LETTER_HIGH_HAMZA = 0x0674;
    char  ARABIC_LETTER_HIGH_HAMZA_ALEF = 0x0675;
    char  ARABIC_LETTER_HIGH_HAMZA_WAW = 0x0676;
    char  ARABIC_LETTER_U_WITH_HAMZA_ABOVE = 0x0677;
    char  ARABIC_LETTER_HIGH_HAMZA_YEH = 0x0678;
    char  ARABIC_LETTER_TTEH = 0x0679;
    char  ARABIC_LETTER_TTEHEH = 0x067a;
    char  ARABIC_LETTER_BEEH = 0x067b;
    char  ARABIC_LETTER_TEH_WITH_RING = 0x067c;
    char  ARABIC_LETTER_TEH_WITH_THREE_DOTS_ABOVE_DOWNWARDS = 0x067d;
    char  ARABIC_LETTER_PEH = 0x067e;
    char  ARABIC_LETTER_TEHEH = 0x067f;
    char  ARABIC_LETTER_BEHEH = 0x0680;
    char  ARABIC_LETTER_HAH_WITH_HAMZA_ABOVE = 0x0681;
    char  ARABIC_LETTER_HAH_WITH_TWO_DOTS_VERTICAL_ABOVE = 0x0682;
    char  ARABIC_LETTER_NYEH = 0x0683;
    char  ARABIC_LETTER_DYEH = 0x0684;
    char  ARABIC_LETTER_HAH_WITH_THREE_DOTS_ABOVE = 0x0685;
    char  ARABIC_LETTER_TCHEH = 0x0686;
    char  ARABIC_LETTER_TCHEHEH = 0x0687;
    char  ARABIC_LETTER_DDAL = 0x0688;
    char  ARABIC_LETTER_DAL_WITH_RING = 0x0689;
    char  ARABIC_LETTER_DAL_WITH_DOT_BELOW = 0x068a;
    char  ARABIC_LETTER_DAL_WITH_DOT_BELOW_AND_SMALL_TAH = 0x068b;
    char  ARABIC_LETTER_DAHAL = 0x068c;
    char  ARABIC_LETTER_DDAHAL = 0x068d;
    char  ARABIC_LETTER_DUL = 0x068e;
    char  ARABIC_LETTER_DAL_WITH_THREE_DOTS_ABOVE_DOWNWARDS = 0x068f;
    char  ARABIC_LETTER_DAL_WITH_FOUR_DOTS_ABOVE = 0x0690;
    char  ARABIC_LETTER_RREH = 0x0691;
    char  ARABIC_LETTER_REH_WITH_SMALL_V = 0x0692;
    char  ARABIC_LETTER_REH_WITH_RING = 0x0693;
    char  ARABIC_LETTER_REH_WITH_DOT_BELOW = 0x0694;
    char  ARABIC_LETTER_REH_WITH_SMALL_V_BELOW = 0x0695;
    char  ARABIC_LETTER_REH_WITH_DOT_BELOW_AND_DOT_ABOVE = 0x0696;
    char  ARABIC_LETTER_REH_WITH_TWO_DOTS_ABOVE = 0x0697;
    char  ARABIC_LETTER_JEH = 0x0698;
    char  ARABIC_LETTER_REH_WITH_FOUR_DOTS_ABOVE = 0x0699;
    char  ARABIC_LETTER_SEEN_WITH_DOT_BELOW_AND_DOT_ABOVE = 0x069a;
    char  ARABIC_LETTER_SEEN_WITH_THREE_DOTS_BELOW = 0x069b;
    char  ARABIC_LETTER_SEEN_WITH_THREE_DOTS_BELOW_AND_THREE_DOTS_ABOVE = 0x069c;
    char  ARABIC_LETTER_SAD_WITH_TWO_DOTS_BELOW = 0x069d;
    char  ARABIC_LETTER_SAD_WITH_THREE_DOTS_ABOVE = 0x069e;
    char  ARABIC_LETTER_TAH_WITH_THREE_DOTS_ABOVE = 0x069f;
    char  ARABIC_LETTER_AIN_WITH_THREE_DOTS_ABOVE = 0x06a0;
    char  ARABIC_LETTER_DOTLESS_FEH = 0x06a1;
    char  ARABIC_LETTER_FEH_WITH_DOT_MOVED_BELOW = 0x06a2;
    char  ARABIC_LETTER_FEH_WITH_DOT_BELOW = 0x06a3;
    char  ARABIC_LETTER_VEH = 0x06a4;
    char  ARABIC_LETTER_FEH_WITH_THREE_DOTS_BELOW = 0x06a5;
    char  ARABIC_LETTER_PEHEH = 0x06a6;
    char  ARABIC_LETTER_QAF_WITH_DOT_ABOVE = 0x06a7;
    char  ARABIC_LETTER_QAF_WITH_THREE_DOTS_ABOVE = 0x06a8;
    char  ARABIC_LETTER_KEHEH = 0x06a9;
    char  ARABIC_LETTER_SWASH_KAF = 0x06aa;
    char  ARABIC_LETTER_KAF_WITH_RING = 0x06ab;
    char  ARABIC_LETTER_KAF_WITH_DOT_ABOVE = 0x06ac;
    char  ARABIC_LETTER_NG = 0x06ad;
    char  ARABIC_LETTER_KAF_WITH_THREE_DOTS_BELOW = 0x06ae;
    char  ARABIC_LETTER_GAF = 0x06af;
    char  ARABIC_LETTER_GAF_WITH_RING = 0x06b0;
    char  ARABIC_LETTER_NGOEH = 0x06b1;
    char  ARABIC_LETTER_GAF_WITH_TWO_DOTS_BELOW = 0x06b2;
    char  ARABIC_LETTER_GUEH = 0x06b3;
    char  ARABIC_LETTER_GAF_WITH_THREE_DOTS_ABOVE = 0x06b4;
    char  ARABIC_LETTER_LAM_WITH_SMALL_V = 0x06b5;
    char  ARABIC_LETTER_LAM_WITH_DOT_ABOVE = 0x06b6;
    char  ARABIC_LETTER_LAM_WITH_THREE_DOTS_ABOVE = 0x06b7;
    char  ARABIC_LETTER_NOON_GHUNNA = 0x06ba;
    char  ARABIC_LETTER_RNOON = 0x06bb;
    char  ARABIC_LETTER_NOON_WITH_RING = 0x06bc;
    char  ARABIC_LETTER_NOON_WITH_THREE_DOTS_ABOVE = 0x06bd;
    char  ARABIC_LETTER_HEH_DOACHASHMEE = 0x06be;
    char  ARABIC_LETTER_HEH_WITH_YEH_ABOVE = 0x06c0;
    char  ARABIC_LETTER_HEH_GOAL = 0x06c1;
    char  ARABIC_LETTER_HEH_GOAL_WITH_HAMZA_ABOVE = 0x06c2;
    char  ARABIC_LETTER_TEH_MARBUTA_GOAL = 0x06c3;
    char  ARABIC_LETTER_WAW_WITH_RING = 0x06c4;
    char  ARABIC_LETTER_KIRGHIZ_OE = 0x06c5;
    char  ARABIC_LETTER_OE = 0x06c6;
    char  ARABIC_LETTER_U = 0x06c7;
    char  ARABIC_LETTER_YU = 0x06c8;
    char  ARABIC_LETTER_KIRGHIZ_YU = 0x06c9;
    char  ARABIC_LETTER_WAW_WITH_TWO_DOTS_ABOVE = 0x06ca;
    char  ARABIC_LETTER_VE = 0x06cb;
    char  ARABIC_LETTER_FARSI_YEH = 0x06cc;
    char  ARABIC_LETTER_YEH_WITH_TAIL = 0x06cd;
    char  ARABIC_LETTER_YEH_WITH_SMALL_V = 0x06ce;
    char  ARABIC_LETTER_E = 0x06d0;
    char  ARABIC_LETTER_YEH_WITH_THREE_DOTS_BELOW = 0x06d1;
    char  ARABIC_LETTER_YEH_BARREE = 0x06d2;
    char  ARABIC_LETTER_YEH_BARREE_WITH_HAMZA_ABOVE = 0x06d3;
    /**
     * FULL_STOP at 0x06d4 comes in the middle of the extended letters, between
     * YEH_BARREE_WITH_HAMZA_ABOVE and AE. A range test over 0x0671..0x06d5 would count this
     * punctuation mark as a letter.
     */
    char  ARABIC_FULL_STOP = 0x06d4;
    char  ARABIC_LETTER_AE = 0x06d5;
    /**
     * The small high and low signs and the stop marks run from 0x06d6 to 0x06ed. A number of them
     * have names that begin with SMALL, but that shared word does not mark a single contiguous
     * range.
     */
    char  ARABIC_SMALL_HIGH_LIGATURE_SAD_WITH_LAM_WITH_ALEF_MAKSURA = 0x06d6;
    char  ARABIC_SMALL_HIGH_LIGATURE_QAF_WITH_LAM_WITH_ALEF_MAKSURA = 0x06d7;
    char  ARABIC_SMALL_HIGH_MEEM_INITIAL_FORM = 0x06d8;
    char  ARABIC_SMALL_HIGH_LAM_ALEF = 0x06d9;
    char  ARABIC_SMALL_HIGH_JEEM = 0x06da;
    char  ARABIC_SMALL_HIGH_THREE_DOTS = 0x06db;
    char  ARABIC_SMALL_HIGH_SEEN = 0x06dc;
    char  ARABIC_END_OF_AYAH = 0x06dd;
    char  ARABIC_START_OF_RUB_EL_HIZB = 0x06de;
    char  ARABIC_SMALL_HIGH_ROUNDED_ZERO = 0x06df;
    char  ARABIC_SMALL_HIGH_UPRIGHT_RECTANGULAR_ZERO = 0x06e0;
    char  ARABIC_SMALL_HIGH_DOTLESS_HEAD_OF_KHAH = 0x06e1;
    char  ARABIC_SMALL_HIGH_MEEM_ISOLATED_FORM = 0x06e2;
    char  ARABIC_SMALL_LOW_SEEN = 0x06e3;
    char  ARABIC_SMALL_HIGH_MADDA = 0x06e4;
    char  ARABIC_SMALL_WAW = 0x06e5;
    char  ARABIC_SMALL_YEH = 0x06e6;
    char  ARABIC_SMALL_HIGH_YEH = 0x06e7;
    char  ARABIC_SMALL_HIGH_NOON = 0x06e8;
    char  ARABIC_PLACE_OF_SAJDAH = 0x06e9;
    char  ARABIC_EMPTY_CENTRE_LOW_STOP = 0x06ea;
    char  ARABIC_EMPTY_CENTRE_HIGH_STOP = 0x06eb;
    char  ARABIC_ROUNDED_HIGH_STOP_WITH_FILLED_CENTRE = 0x06ec;
    char  ARABIC_SMALL_LOW_MEEM = 0x06ed;
    /**
     * The extended digits run from 0x06f0 to 0x06f9 in the same order as the first digit set.
     * Subtracting EXTENDED_ARABIC_INDIC_DIGIT_ZERO gives the numeric value; for example, 0x06f4 -
     * 0x06f0 = 4. Adding 0x90 to any digit in the first set gives the matching digit here, as
     * 0x0664 + 0x90 = 0x06f4 shows.
     */
    char  EXTENDED_ARABIC_INDIC_DIGIT_ZERO = 0x06f0;
    char  EXTENDED_ARABIC_INDIC_DIGIT_ONE = 0x06f1;
    char  EXTENDED_ARABIC_INDIC_DIGIT_TWO = 0x06f2;
    char  EXTENDED_ARABIC_INDIC_DIGIT_THREE = 0x06f3;
    char  EXTENDED_ARABIC_INDIC_DIGIT_FOUR = 0x06f4;
    char  EXTENDED_ARABIC_INDIC_DIGIT_FIVE = 0x06f5;
    char  EXTENDED_ARABIC_INDIC_DIGIT_SIX = 0x06f6;
    char  EXTENDED_ARABIC_INDIC_DIGIT_SEVEN = 0x06f7;
    char  EXTENDED_ARABIC_INDIC_DIGIT_EIGHT = 0x06f8;
    char  EXTENDED_ARABIC_INDIC_DIGIT_NINE = 0x06f9;

}
