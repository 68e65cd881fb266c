/*
 * Hashes a hypothesis by its length and its last character as one activation, so words of equal
 * length that end in the same character share a weight.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * The word length together with its last character.
 */
public class LastLengthFeature extends UnigramFeatureTemplate {

    public LastLengthFeature() {
        super(FeatureEnum.LastLength);
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        hash = hashSeed * hash + hypLength(hypothesis);
        hash = hashSeed * hash + hypLastChar(hypothesis);
        return hash;
    }

    @Override
    public int getActivationCount() {
        return 1;
    }
}
