package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

/**
 * Persian part of speech codes. The int value of each code is its ordinal plus POS_BASE.
 */
public enum PPOS {
    ADJ,
    ADV,
    CONJ,
    DET,
    EOS,
    INT,
    N,
    NON_FARSI,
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
    VERB,
    VINF,
    ;

    private static final int POS_BASE = 0x600;

    private final int value;

    /**
     * values() returns a new array on every call; caching it avoids that on each lookup.
     */
    private static final PPOS[] VALUES = values();

    private static final int POS_LIMIT = POS_BASE + VALUES.length;

    private PPOS() {
        // Codes are positional: ADJ is 0x600 and VINF is 0x613. Reordering or inserting constants
        // changes which code in dictionary data maps to which tag.
        this.value = this.ordinal() + POS_BASE;
    }

    /**
     * @return int value
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Turn an int back into an enum value. The int and enum values are in one to one correspondence.
     * @param x int to decode
     * @return enum value
     */

    public static PPOS intToPOS(int x) {
        // An explicit throw, so codes outside 0x600 to 0x613 fail even with assertions disabled;
        // POS_LIMIT is 0x614.
        if (x < POS_BASE || x >= POS_LIMIT) {
            throw new AssertionError();
        }
        return VALUES[x - POS_BASE];
    }
}
