package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import java.util.HashMap;

/**
 * Term frequencies for individual documents, and total in the given document.
 */
public final class TermFrequencies {
    private final HashMap<String, Long> frequencies;
    private Long allTerms;

    /**
     * Calculate term frequencies for a single document.
     * @param input document content
     */
    public TermFrequencies(CategorizerInput input) {
        frequencies = new HashMap<>();
        allTerms = 0L;
        for (Token tok : input.getTokens()) {
            // Counts exact token text, so tokens differing in case are separate terms.
            frequencies.put(tok.getText(), (frequencies.getOrDefault(tok.getText(), 0L) + 1));
            ++allTerms;
        }
    }

    public Long getFrequency() {
        return allTerms;
    }

    /**
     * Gets frequency of a particular term.
     * @param term to look up
     * @return frequency of term in document
     */
    public Long getFrequency(String term) {
        // An absent term returns null, not 0; unboxing it to long throws NullPointerException.
        return frequencies.get(term);
    }
}
