/*
 * Builds a single bigram feature hash by folding the length of the backtrace hypothesis and then
 * the characters of the current hypothesis into baseHashSeed.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Length of the previous word combined with the characters of the current word.
 */
public class WordLengthAndNextFeature extends BigramFeatureTemplate {

    public WordLengthAndNextFeature() {
        super(FeatureEnum.WordLengthAndNext);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();

        // Each step multiplies the running hash by hashSeed before adding, so the order of these
        // two lines is part of the feature's value.
        hash = hashSeed * hash + hypLength(hypothesis.getBacktrace());
        hash = hashSeed * hash + hashChars(hashSeed, hypothesis.getData(), hypothesis.getStartOffset(), hypothesis.getEndOffset());
        return hash;
    }
}
