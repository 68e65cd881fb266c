/*
 * Defines four independent families of single-bit int codes, told apart by the prefixes e_POS_,
 * e_SUBPOS_, e_CONJUG_ and e_FLAGS_. Several codes of one family can be OR-ed into one int
 * bitfield. Each family ends with a MAX entry one bit above its last member, which its trailing
 * comment marks for range checks. JapanesePosData reads these fields by reflection and maps each
 * to its name after the prefix, so other code relies on the prefixes, the field names and the
 * static int type of every field.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

/** Constants for JLA. */
@SuppressWarnings("checkstyle:MagicNumber")
public final class JapaneseLexcode {
    private JapaneseLexcode() { }

    /**
     * Each e_POS_ code is a distinct power of two, from bit 0 here to bit 26 for e_POS_UNKNOWN. A
     * new one belongs before e_POS_MAX, which must then move up a bit.
     */
    public static final int e_POS_AA = 0x00000001;
    public static final int e_POS_AJ = 0x00000002;
    public static final int e_POS_AN = 0x00000004;
    public static final int e_POS_D = 0x00000008;
    public static final int e_POS_FP = 0x00000010;
    public static final int e_POS_FS = 0x00000020;
    public static final int e_POS_HP = 0x00000040;
    public static final int e_POS_HS = 0x00000080;
    public static final int e_POS_I = 0x00000100;
    public static final int e_POS_J = 0x00000200;
    public static final int e_POS_NC = 0x00000400;
    public static final int e_POS_NE = 0x00000800;
    public static final int e_POS_NN = 0x00001000;
    public static final int e_POS_NP = 0x00002000;
    public static final int e_POS_NR = 0x00004000;
    public static final int e_POS_NU = 0x00008000;
    public static final int e_POS_O = 0x00010000;
    public static final int e_POS_PL = 0x00020000;
    public static final int e_POS_V = 0x00040000;
    public static final int e_POS_V1 = 0x00080000;
    public static final int e_POS_V5 = 0x00100000;
    public static final int e_POS_VN = 0x00200000;
    public static final int e_POS_VS = 0x00400000;
    public static final int e_POS_VX = 0x00800000;
    public static final int e_POS_WP = 0x01000000;
    public static final int e_POS_WS = 0x02000000;
    public static final int e_POS_UNKNOWN = 0x04000000;
    /**
     * Bit 27, which no part of speech uses; JapanesePosData passes it as the bound when turning a
     * POS bitfield into names. Because of its prefix, it is also put into the name map as MAX.
     */
    public static final int e_POS_MAX = 0x08000000;     // 範囲チェック用

    /**
     * Subpart-of-speech bits are not grouped by prefix: e_SUBPOS_FS_I takes bit 12, after the PL
     * entries, so read the hex values rather than the order to find a free bit.
     */
    public static final int e_SUBPOS_AN_NONE = 0x00000001;
    public static final int e_SUBPOS_FP_NONE = 0x00000002;
    public static final int e_SUBPOS_FP_P = 0x00000004;
    public static final int e_SUBPOS_FS_NONE = 0x00000008;
    public static final int e_SUBPOS_FS_M = 0x00000010;
    public static final int e_SUBPOS_FS_S = 0x00000020;
    public static final int e_SUBPOS_WS_NONE = 0x00000040;
    public static final int e_SUBPOS_WS_A = 0x00000080;
    public static final int e_SUBPOS_WS_M = 0x00000100;
    public static final int e_SUBPOS_PL_NONE = 0x00000200;
    public static final int e_SUBPOS_PL_0 = 0x00000400;
    public static final int e_SUBPOS_PL_2 = 0x00000800;
    public static final int e_SUBPOS_FS_I = 0x00001000;

    public static final int e_SUBPOS_UNKNOWN_0 = 0x00002000;
    public static final int e_SUBPOS_UNKNOWN_1 = 0x00004000;
    public static final int e_SUBPOS_UNKNOWN_2 = 0x00008000;
    public static final int e_SUBPOS_UNKNOWN_3 = 0x00010000;
    public static final int e_SUBPOS_UNKNOWN_4 = 0x00020000;
    public static final int e_SUBPOS_UNKNOWN_AUX = 0x00040000;
    public static final int e_SUBPOS_NP_P = 0x00080000;
    public static final int e_SUBPOS_NP_G = 0x00100000;
    public static final int e_SUBPOS_NP_S = 0x00200000;
    public static final int e_SUBPOS_NP_SG = 0x00400000;
    public static final int e_SUBPOS_NP_O = 0x00800000;
    public static final int e_SUBPOS_NP_W_P = 0x01000000;
    /**
     * 0x2000000 is bit 25, the same value as 0x02000000; the shorter spelling does not change it.
     */
    public static final int e_SUBPOS_NP_W_G = 0x2000000;
    public static final int e_SUBPOS_NP_W_S = 0x4000000;
    public static final int e_SUBPOS_AN_TARU = 0x08000000;
    public static final int e_SUBPOS_WS_NP_P = 0x10000000;
    public static final int e_SUBPOS_WS_V = 0x20000000;
    /**
     * Bit 30; the subpart-of-speech codes use bits 0 to 29, so only the sign bit is left above
     * this bound.
     */
    public static final int e_SUBPOS_MAX = 0x40000000;         // 範囲チェック用

    /**
     * Conjugation codes take bits 0 to 24, each bit once.
     */
    public static final int e_CONJUG_B = 0x00000001;
    public static final int e_CONJUG_G = 0x00000002;
    public static final int e_CONJUG_K = 0x00000004;
    public static final int e_CONJUG_M = 0x00000008;
    public static final int e_CONJUG_N = 0x00000010;
    public static final int e_CONJUG_R = 0x00000020;
    public static final int e_CONJUG_S = 0x00000040;
    public static final int e_CONJUG_T = 0x00000080;
    public static final int e_CONJUG_W = 0x00000100;
    public static final int e_CONJUG_Z = 0x00000200;
    public static final int e_CONJUG_K1 = 0x00000400;
    public static final int e_CONJUG_K2 = 0x00000800;
    public static final int e_CONJUG_R1 = 0x00001000;
    public static final int e_CONJUG_R2 = 0x00002000;
    public static final int e_CONJUG_R3 = 0x00004000;
    public static final int e_CONJUG_R4 = 0x00008000;
    public static final int e_CONJUG_V1 = 0x00010000;
    public static final int e_CONJUG_AJ = 0x00020000;
    public static final int e_CONJUG_SURU = 0x00040000;
    public static final int e_CONJUG_ZURU = 0x00080000;
    public static final int e_CONJUG_F = 0x00100000;
    public static final int e_CONJUG_AN = 0x00200000;
    public static final int e_CONJUG_TARU = 0x00400000;
    public static final int e_CONJUG_NOT_TARU = 0x00800000;
    public static final int e_CONJUG_KA = 0x01000000;
    /**
     * Bit 25, the bound JapanesePosData passes for conjugation bitfields.
     */
    public static final int e_CONJUG_MAX = 0x02000000;          // 範囲チェック用

    /**
     * Flag bits: e_FLAGS_CMPD is bit 0 and the six frequency codes are bits 1 to 6; nothing in
     * this class makes the frequency codes exclusive of one another.
     */
    public static final int e_FLAGS_CMPD = 0x00000001;
    public static final int e_FLAGS_VERY_HIGH_FREQUENCY = 0x00000002;
    public static final int e_FLAGS_HIGH_FREQUENCY = 0x00000004;
    public static final int e_FLAGS_MEDIUM_FREQUENCY = 0x00000008;
    public static final int e_FLAGS_LOW_FREQUENCY = 0x00000010;
    public static final int e_FLAGS_VERY_LOW_FREQUENCY = 0x00000020;
    public static final int e_FLAGS_UNKNOWN_FREQUENCY = 0x00000040;
    /**
     * Bit 7, the bound for flag bitfields.
     */
    public static final int e_FLAGS_MAX = 0x00000080;                // 範囲チェック用
}
