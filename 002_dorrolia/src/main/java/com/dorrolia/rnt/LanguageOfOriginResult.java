package com.dorrolia.rnt;

import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold language of origin result
 */
public class LanguageOfOriginResult {
    /**
     * Keeps the same order as the token list. The no-arg constructor leaves languageOfOrigin null.
     */
    private List<Integer> indices;
    private List<LanguageCode> languageOfOrigin;

    /**
     * Package private constructor.
     */
    LanguageOfOriginResult() {
        indices = new ArrayList<>();
    }

    /**
     * Allows language of origin to be set.
     * @param indices List of token indices in the same order as in the name.
     * @param langs List of languages of origin
     */
    public LanguageOfOriginResult(List<Integer> indices, List<LanguageCode> langs){
        // Stores the caller's lists as given, with no copy or check that indices and langs have
        // the same length.
        this.indices = indices;
        this.languageOfOrigin = langs;
    }

    /**
     * Set the indices, be careful of order
     *
     * @param indices token indices
     */
    public void setIndices(List<Integer> indices) {
        this.indices = indices;
    }

    /**
     * Get indices
     *
     * @return token indices
     */
    public List<Integer> getIndices() {
        return indices;
    }

    /**
     * Returns list of identified language of origin in same order as tokens in Name data.
     * @return list of language of origin.
     */
    public List<LanguageCode> getLanguageOfOrigin() {
        return languageOfOrigin;
    }

    /**
     * Set list of identified language of origin in same order as tokens in Name data.
     * @param langs list of language of origin
     */
    public void setLanguageOfOrigin(List<LanguageCode> langs) {
        // Must stay parallel to indices. Nothing here checks that the two lists match in size.
        languageOfOrigin = langs;
    }

    @Override
    public String toString() {
        return String.format("<origins: %s %s>", this.languageOfOrigin, this.indices);
    }
}
