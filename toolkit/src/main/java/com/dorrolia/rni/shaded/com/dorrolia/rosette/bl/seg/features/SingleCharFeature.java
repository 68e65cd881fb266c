/*
 * Hashes the first character of a one-character hypothesis and returns 0 for any other length, so
 * each single character gets a weight of its own.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Feature for a hypothesis that is a single character.
 */
public class SingleCharFeature extends UnigramFeatureTemplate {

    public SingleCharFeature() {
        super(FeatureEnum.SingleChar);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        if (hypLength(hypothesis) == 1) {
            int hash = baseHashSeed();
            hash = hashSeed * hash + hypFirstChar(hypothesis);
            return hash;
        }
        return 0;
    }
}
