/*
 * Holds the part of speech, type, rank and decomposition array of one dictionary entry, filled in
 * field by field through setters.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

/**
 * One entry of a {@link ChineseDictionary} payload.
 */
public class DictionaryEntry {
    private int partOfSpeech;
    private int type;
    private int rank;
    private int[] decompositions;

    public int getPartOfSpeech() {
        return partOfSpeech;
    }

    public void setPartOfSpeech(int partOfSpeech) {
        this.partOfSpeech = partOfSpeech;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Keeps a reference to the caller's array, not a copy, so later changes to that array show
     * through here.
     */
    public void setDecompositions(int[] decompositions) {
        this.decompositions = decompositions;
    }
}
