/*
 * Hashes the length of the backtrace hypothesis and then the current hypothesis length as one
 * activation, so each pair of adjacent word lengths selects one weight.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Combinations of lengths.
 */
public class LengthBigramFeature extends BigramFeatureTemplate {

    public LengthBigramFeature() {
        super(FeatureEnum.LengthBigram);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        hash = hashSeed * hash + hypLength(hypothesis.getBacktrace());
        hash = hashSeed * hash + hypLength(hypothesis);
        return hash;
    }
}
