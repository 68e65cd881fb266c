/*
 * Unigram feature that fires once per word and hashes only its first character with the base seed,
 * so words sharing a first character share one parameter.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Feature on the first character of the word
 */
public class FirstCharFeature extends UnigramFeatureTemplate {

    public FirstCharFeature() {
        super(FeatureEnum.FirstChar);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        hash = hashSeed * hash + hypFirstChar(hypothesis);
        return hash;
    }
}
