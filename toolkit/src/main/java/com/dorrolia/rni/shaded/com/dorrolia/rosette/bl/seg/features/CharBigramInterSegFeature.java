/*
 * Bigram feature for the boundary between two words: the last character of the previous word and
 * the first character of this word, mixed into one hash with the feature's base seed.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * C BB.
 */
public class CharBigramInterSegFeature extends BigramFeatureTemplate {

    public CharBigramInterSegFeature() {
        super(FeatureEnum.CharBigramInterSeg);
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        // Needs a non-null backtrace, since hypLastChar reads the prior word's data directly.
        hash = hashSeed * hash + hypLastChar(hypothesis.getBacktrace());
        hash = hashSeed * hash + hypFirstChar(hypothesis);
        return hash;
    }

    @Override
    public int getActivationCount() {
        return 1;
    }
}
