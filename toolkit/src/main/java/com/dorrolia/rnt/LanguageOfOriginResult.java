package com.dorrolia.rnt;

import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;

/**
 * This class captures the indices of an input string at which the language of origin of the
 * input text is expected to change, as well as the language of origin for the section starting
 * at each index.
 */
public class LanguageOfOriginResult {
    /**
     * Parallel lists: indices.get(k) is where the section in languageOfOrigin.get(k) starts.
     */
    private List<Integer> indices;
    private List<LanguageCode> languageOfOrigin;

    /**
     * Creates a result with an empty list of indices.
     */
    LanguageOfOriginResult() {
        // languageOfOrigin stays null here, so its getter returns null and toString prints null
        // until it is set.
        indices = new ArrayList<>();
    }

    /**
     * Constructor for language of origin detection methods that may yield multiple indices
     * and language codes.
     *
     * @param indices the indices for which multiple language codes hold.
     * @param langs the language codes that hold for each index.
     */
    public LanguageOfOriginResult(List<Integer> indices, List<LanguageCode> langs) {
        // Both lists are kept by reference. Later changes by the caller show through this object.
        this.indices = indices;
        this.languageOfOrigin = langs;
    }

    /**
     * Setter for the {@code indices} member.
     *
     * @param indices the value for {@code indices}.
     */
    public void setIndices(List<Integer> indices) {
        this.indices = indices;
    }

    /**
     * Getter for the {@code indices} member.
     *
     * @return the value of the {@code indices} member.
     */
    public List<Integer> getIndices() {
        // Returns the stored list itself, not a copy.
        return indices;
    }

    /**
     * Getter for languageOfOrigin.
     *
     * @return the value of languageOfOrigin.
     */
    public List<LanguageCode> getLanguageOfOrigin() {
        return languageOfOrigin;
    }

    /**
     * Setter for languageOfOrigin.
     *
     * @param langs the value of languageOfOrigin.
     */
    public void setLanguageOfOrigin(List<LanguageCode> langs) {
        this.languageOfOrigin = langs;
    }

    /**
     * Generate a human-presentable display of a LanguageOfOriginResult object.
     *
     * @return A String representation of a LanguageOfOriginResult.
     */
    @Override
    public String toString() {
        return String.format("<origins: %s %s>", languageOfOrigin, indices);
    }
}
