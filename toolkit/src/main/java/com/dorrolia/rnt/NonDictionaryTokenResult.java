package com.dorrolia.rnt;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores information about tokens of a translation result that were not found in the dictionary.
 */
public class NonDictionaryTokenResult {
    /**
     * Holds start/end pairs, two entries per token, so numTokens is expected to be half its size.
     */
    private List<Integer> indices;
    private int numTokens;

    NonDictionaryTokenResult() {
        indices = new ArrayList<>();
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show through.
     */
    public NonDictionaryTokenResult(List<Integer> indices, int numTokens) {
        this.indices = indices;
        this.numTokens = numTokens;
    }

    /**
     * Setter for indices.
     *
     * @param indices the start and end indices for each untranslatable token that appears in the corresponding
     *                translation result.
     */
    public void setIndices(List<Integer> indices) {
        this.indices = indices;
    }

    /**
     * Getter for indices.
     *
     * @return the start and end indices for each untranslatable token that appears in the corresponding
     * translation result
     */
    public List<Integer> getIndices() {
        return indices;
    }

    /**
     * Getter for the number of tokens.
     *
     * @return the number of tokens that were considered not translatable
     */
    public int getNumTokens() {
        return numTokens;
    }

    /**
     * Setter for the number of tokens.
     *
     * @param numTokens how many tokens were considered not translatable
     */
    public void setNumTokens(int numTokens) {
        this.numTokens = numTokens;
    }
}
