/*
 * Gives each Urdu part-of-speech constant an integer code of 1536 plus its ordinal, so ADJ is 1536
 * and VERB is 1554, and intToPOS maps such a code back. Reordering constants changes every code
 * after that point, and codes outside 1536 to 1554 throw AssertionError.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

/**
 *
 *   Parts-of-speech for Urdu
 */

public enum UPOS {
    ADJ,
    ADV,
    CONJ,
    DET,
    EOS,
    INT,
    N,
    NON_URDU,
    NO_FUNC,
    NPROP,
    NUM,
    PART,
    PREP,
    PRO,
    PUNC,
    Pref_0,
    Suff_0,
    UNK,
    VERB;
    private static final int POS_BASE = 1536;
    private static final UPOS[] VALUES;
    private static final int POS_LIMIT;

    static {
        VALUES = values();
        POS_LIMIT = POS_BASE + VALUES.length;
    }

    private final int value = POS_BASE + ordinal();

    public int getValue() {
        return value;
    }

    public static UPOS intToPOS(int x) {
        if (x >= POS_BASE && x < POS_LIMIT) {
            return VALUES[x - POS_BASE];
        }
        throw new AssertionError();
    }
}
