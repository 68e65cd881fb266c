package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.rosette.RosetteRuntimeException;

/**
 * Translate between Unicode characters for Arabic script and Unicode strings using
 * the characters represented by the Buckwalter scheme.
 *
 */
public class BuckwalterTransliterator {

    /**
     * Buckwalter codes lie in '$'..'~'. The toArabic table is indexed by code minus 0x24, giving
     * 91 slots (0..90).
     */
    private static final char MIN_LATIN = 0x24; // $
    private static final char MAX_LATIN = 0x7E; // ~

    /**
     * The fromArabic table is indexed by code point minus 0x621, giving 172 slots (0..0xAB); for
     * example, U+0628 sits at index 7.
     */
    private static final char MIN_ARABIC = 0x621; // u0621
    private static final char MAX_ARABIC = 0x6CC; // u06CC

    // Lookup tables indexed by offset from the minimum character of each range; 0 means unmapped.
    private char[] toArabic;
    /**
     * Both tables are filled once by the constructor and only read afterwards.
     */
    private char[] fromArabic;

    /**
     * Make a new transliterator. (No args).
     */
    public BuckwalterTransliterator() {
        initializeToArabic();
        initializeFromArabic();
    }

    private void initializeToArabic() {
        toArabic = new char[MAX_LATIN - MIN_LATIN + 1];
        for (int i = 0; i < toArabic.length; i++) {
            toArabic[i] = 0x0;
        }
        // Codes in range that get no entry here stay 0, and toArabic throws on them.
        toArabic[3] = 0x621;
        toArabic[26] = 0x623;
        toArabic[2] = 0x624;
        toArabic[24] = 0x625;
        toArabic[29] = 0x627;
        toArabic[62] = 0x628;
        toArabic[80] = 0x62A;
        toArabic[82] = 0x62B;
        toArabic[70] = 0x62C;
        toArabic[36] = 0x62D;
        toArabic[84] = 0x62E;
        toArabic[64] = 0x62F;
        toArabic[6] = 0x630;
        toArabic[78] = 0x631;
        toArabic[86] = 0x632;
        toArabic[79] = 0x633;
        toArabic[0] = 0x634;
        toArabic[47] = 0x635;
        toArabic[32] = 0x636;
        toArabic[48] = 0x637;
        toArabic[54] = 0x638;
        toArabic[33] = 0x639;
        toArabic[67] = 0x63A;
        toArabic[59] = 0x640;
        toArabic[66] = 0x641;
        toArabic[77] = 0x642;
        toArabic[71] = 0x643;
        toArabic[72] = 0x644;
        toArabic[73] = 0x645;
        toArabic[74] = 0x646;
        toArabic[76] = 0x629;
        toArabic[68] = 0x647;
        toArabic[83] = 0x648;
        toArabic[53] = 0x649;
        toArabic[85] = 0x64A;
        toArabic[75] = 0x652;
        toArabic[81] = 0x64F;
        toArabic[69] = 0x650;
        toArabic[34] = 0x64B;
        toArabic[42] = 0x64C;
        toArabic[39] = 0x64D;
        toArabic[61] = 0x64E;
        toArabic[90] = 0x651;
        toArabic[87] = 0x671;
        toArabic[49] = 0x6BA;
        toArabic[44] = 0x67E;
        toArabic[50] = 0x6A4;
        toArabic[38] = 0x686;
        toArabic[43] = 0x6C1;
        toArabic[45] = 0x6A9;
        toArabic[37] = 0x6CC;
        toArabic[88] = 0x622;
        toArabic[89] = 0x626;
        toArabic[60] = 0x670;
        toArabic[35] = 0x6AF;

    }

    private void initializeFromArabic() {
        fromArabic = new char[MAX_ARABIC - MIN_ARABIC + 1];
        for (int i = 0; i < fromArabic.length; i++) {
            fromArabic[i] = 0x0;
        }
        // Gaps such as indices 0x1A..0x1E (U+063B..U+063F) and most of 0x32..0xAB stay 0, so those
        // characters make fromArabic throw.
        fromArabic[0x0] = 0x27;
        fromArabic[0x01] = 0x7c;
        fromArabic[0x02] = 0x3e;
        fromArabic[0x03] = 0x26;
        fromArabic[0x04] = 0x3c;
        fromArabic[0x05] = 0x7d;
        fromArabic[0x06] = 0x41;
        fromArabic[0x07] = 0x62;
        fromArabic[0x08] = 0x70;
        fromArabic[0x09] = 0x74;
        fromArabic[0x0A] = 0x76;
        fromArabic[0x0B] = 0x6a;
        fromArabic[0x0C] = 0x48;
        fromArabic[0x0D] = 0x78;
        fromArabic[0x0E] = 0x64;
        fromArabic[0x0F] = 0x2a;
        fromArabic[0x10] = 0x72;
        fromArabic[0x11] = 0x7A;
        fromArabic[0x12] = 0x73;
        fromArabic[0x13] = 0x24;
        fromArabic[0x14] = 0x53;
        fromArabic[0x15] = 0x44;
        fromArabic[0x16] = 0x54;
        fromArabic[0x17] = 0x5A;
        fromArabic[0x18] = 0x45;
        fromArabic[0x19] = 0x67;
        fromArabic[0x1f] = 0x5f;
        fromArabic[0x20] = 0x66;
        fromArabic[0x21] = 0x71;
        fromArabic[0x22] = 0x6b;
        fromArabic[0x23] = 0x6c;
        fromArabic[0x24] = 0x6d;
        fromArabic[0x25] = 0x6e;
        fromArabic[0x26] = 0x68;
        fromArabic[0x27] = 0x77;
        fromArabic[0x28] = 0x59;
        fromArabic[0x29] = 0x79;
        fromArabic[0x2A] = 0x46;
        fromArabic[0x2B] = 0x4e;
        fromArabic[0x2C] = 0x4b;
        fromArabic[0x2D] = 0x61;
        fromArabic[0x2E] = 0x75;
        fromArabic[0x2F] = 0x69;
        fromArabic[0x30] = 0x7e;
        fromArabic[0x31] = 0x6f;
        fromArabic[0x4F] = 0x60;
        fromArabic[0x50] = 0x7b;
        fromArabic[0x5D] = 0x50;
        fromArabic[0x65] = 0x4a;
        fromArabic[0x83] = 0x56;
        fromArabic[0x88] = 0x51;
        fromArabic[0x8e] = 0x47;
        fromArabic[0x99] = 0x55;
        fromArabic[0xa0] = 0x4f;
        fromArabic[0xab] = 0x49;
    }


    /**
     * Maps each char through table at index c - min. It throws RosetteRuntimeException on the
     * first bad character and returns no partial result. An empty string gives an empty string. It
     * works per UTF-16 char, so each half of a surrogate pair is out of range.
     */
    private static String xlit(String s, char[] table, int min, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // This check must come before the lookup; otherwise c - min would index outside the
            // array.
            if (c < min || c > max) {
                String err = String.format("Character out of range: \\u%04X", (int) c);
                throw new RosetteRuntimeException(err);
            }
            char mapped = table[c - min];
            // No table entry holds U+0000, so 0 can only mean unmapped.
            if (mapped == 0) {
                String err = String.format("Character not mapped: \\u%04X", (int) c);
                throw new RosetteRuntimeException(err);
            }
            sb.append(mapped);
        }
        return sb.toString();
    }

    /**
     * Convert a Unicode string for Arabic script to Buckwalter notation string.
     *
     * @param s the Unicode string.
     * @return the Buckwalter string.
     */
    public String fromArabic(String s) {
        // Throws for any character outside U+0621..U+06CC or without an entry.
        return xlit(s, fromArabic, MIN_ARABIC, MAX_ARABIC);
    }

    /**
     * Convert a Buckwalter string to a string for Arabic script.
     *
     * @param s the Buckwalter string.
     * @return the Unicode equivalent.
     */
    public String toArabic(String s) {
        return xlit(s,toArabic, MIN_LATIN, MAX_LATIN);
    }

    /**
     * Test a Buckwalter string to be considered 'good'.
     * Good means that every character is a Buckwalter code that maps to Arabic.
     * @param line the input string.
     * @return true if good.
     */
    public boolean goodBuckwalterCodeP(String line) {
        // Same tests as toArabic but without throwing, so true means toArabic(line) succeeds. An
        // empty line counts as good.
        for (int i = 0; i < line.length(); i++) {
            if (!goodBuckwalterCodeP(line.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Test that a character is a valid Buckwalter code, i.e. one that maps to Arabic.
     * @param c the input.
     * @return true if good.
     */
    public boolean goodBuckwalterCodeP(char c) {
        if (c < MIN_LATIN || c > MAX_LATIN) {
            return false;
        } else {
            char mapped = toArabic[c - MIN_LATIN];
            return (mapped != 0);
        }
    }
}
