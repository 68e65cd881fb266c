/*
 * Integer constants for Chinese lexical codes, in three separate groups: part-of-speech flags,
 * type flags and rank flags. Within a group each value, apart from the zero "none" value, is a
 * single distinct bit, so values can be OR-ed into a mask and tested with AND;
 * createUnknownLexeme, for example, pairs POS_U with TYPE_UNKNOWN_HANZI.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

public final class ChineseLexcode {
    /**
     * Part-of-speech flags fill bits 0 to 24 and then bits 27 to 30; bits 25 and 26 are left
     * unused, and no flag uses the sign bit.
     */
    public static final int NO_POS = 0x00000000;
    public static final int POS_A = 0x00000001;
    public static final int POS_D = 0x00000002;
    public static final int POS_E = 0x00000004;
    public static final int POS_F = 0x00000008;
    public static final int POS_I = 0x00000010;
    public static final int POS_J = 0x00000020;
    public static final int POS_M = 0x00000040;
    public static final int POS_NA = 0x00000080;
    public static final int POS_NC = 0x00000100;
    public static final int POS_NM = 0x00000200;
    public static final int POS_NN = 0x00000400;
    public static final int POS_NP = 0x00000800;
    public static final int POS_NR = 0x00001000;
    public static final int POS_NT = 0x00002000;
    public static final int POS_OC = 0x00004000;
    public static final int POS_PL = 0x00008000;
    public static final int POS_PR = 0x00010000;
    public static final int POS_U = 0x00020000;
    public static final int POS_V = 0x00040000;
    public static final int POS_W = 0x00080000;
    public static final int POS_WL = 0x00100000;
    public static final int POS_WV = 0x00200000;
    public static final int POS_X = 0x00400000;
    public static final int POS_XP = 0x00800000;
    public static final int POS_XS = 0x01000000;
    public static final int POS_JOINED_NT = 0x08000000;
    public static final int POS_USER = 0x10000000;   // User dictionary
    public static final int POS_FOREIGN = 0x20000000;    // Unknown non-Hanzi foreign word
    public static final int POS_PUNCT = 0x40000000;  // Unknown punctuation
    public static final int COUNT_POS = 31;

    // These are not really parts of speech, but type flags used in bitmasks.
    public static final int NO_TYPE = 0x00000000;
    public static final int TYPE_N = 0x00000001;
    public static final int TYPE_O = 0x00000002;
    public static final int TYPE_P = 0x00000004;
    public static final int TYPE_W = 0x00000008;
    public static final int TYPE_WN = 0x00000010;
    /**
     * The two unknown types reuse the POS_FOREIGN and POS_PUNCT bits (29 and 30), well above
     * TYPE_WN's bit 4, so they never collide with the other type flags.
     */
    public static final int TYPE_UNKNOWN_OTHER = POS_FOREIGN;
    public static final int TYPE_UNKNOWN_HANZI = POS_PUNCT;
    public static final int COUNT_TYPE = 31;

    // Values for follow-on table having ranks of words.
    public static final int NO_RANK = 0x00;
    /**
     * Rank flags are bits 0 to 7, so any combination fits in one byte; there are eight of them,
     * matching COUNT_RANK.
     */
    public static final int RANK_A = 0x01;
    public static final int RANK_B = 0x02;
    public static final int RANK_C = 0x04;
    public static final int RANK_D = 0x08;
    public static final int RANK_X = 0x10;
    public static final int RANK_S1 = 0x20;
    public static final int RANK_S2 = 0x40;
    public static final int RANK_S3 = 0x80;
    public static final int COUNT_RANK = 8;

    /**
     * The private constructor keeps this constants-only class from being instantiated.
     */
    private ChineseLexcode() {
    }

}
