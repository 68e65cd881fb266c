/*
 * Builds a single bigram feature hash from the current hypothesis's length followed by the
 * characters of the hypothesis reached through getBacktrace.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Length of the current word combined with the characters of the previous word.
 */
public class WordLengthAndPreviousFeature extends BigramFeatureTemplate {

    public WordLengthAndPreviousFeature() {
        super(FeatureEnum.WordLengthAndPrevious);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        // Dereferenced without a null check, so every hypothesis scored here must have a
        // backtrace.
        Hyp prevHypothesis = hypothesis.getBacktrace();

        hash = hashSeed * hash + hypLength(hypothesis);
        hash = hashSeed * hash + hashChars(hashSeed, prevHypothesis.getData(), prevHypothesis.getStartOffset(), prevHypothesis.getEndOffset());
        return hash;
    }
}
