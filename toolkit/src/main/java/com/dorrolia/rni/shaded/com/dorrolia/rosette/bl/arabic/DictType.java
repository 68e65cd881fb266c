package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

/**
 * Just a value type for controlling the dictionary lookup operations.
 */
public enum DictType {
    /** Prefix table. */
    PREFIX(0),
    /** Stem table. */
    STEM(1),
    /** Suffix table. */
    SUFFIX(2),
    /** Always points to the type slot after the last one. */
    MAX_DT(3),
    /** Voc cookies (sense id) look up, can be applied upon. */
    VOCS(3),
    /** Gloss cookies look up, can be applied upon. */
    GLOSSES(4),
    /** lemma cookies look up, can be applied upon. */
    LEMMAS(5),
    /** Roots cookies look up, can be applied upon. */
    ROOTS(6);

    private int value;
    /**
     * DictionaryEntry shifts this value left 30 bits into each cookie, and ExtInfoDictionary reads
     * those bits back to pick a file offset entry. The numbers are therefore part of the data
     * format. MAX_DT and VOCS share 3.
     */
    DictType(int v) {
        value = v;
    }
    /**
     *
     * @return enum of value
     */
    public int getValue() {
        return value;
    }
}
