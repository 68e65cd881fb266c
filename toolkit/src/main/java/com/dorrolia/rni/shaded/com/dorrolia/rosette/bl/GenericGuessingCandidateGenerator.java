package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import java.util.List;

/**
 * Delegates to the base generator; this doesn't do much
 * besides ignore isStartOfSentence.
 */
public class GenericGuessingCandidateGenerator implements CandidateGenerator {
    private final CandidateGenerator base;

    GenericGuessingCandidateGenerator(CandidateGenerator base) {
        this.base = base;
    }

    @Override
    public List<Analysis> generate(String word) {
        return base.generate(word);
    }

    /**
     * isStartOfSentence is ignored, so both overloads return exactly what the base generator
     * returns.
     */
    @Override
    public List<Analysis> generate(String word, boolean isStartOfSentence) {
        return generate(word);
    }

}
