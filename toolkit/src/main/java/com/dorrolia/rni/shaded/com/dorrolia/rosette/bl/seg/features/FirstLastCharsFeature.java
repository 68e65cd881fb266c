/*
 * Unigram feature that fires once per word, keyed on its first then last character; a
 * one-character word mixes that same character in twice.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * unigram with the first and last characters together
 * C |B|
 */
public class FirstLastCharsFeature extends UnigramFeatureTemplate {

    public FirstLastCharsFeature() {
        super(FeatureEnum.FirstLastChars);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        hash = hashSeed * hash + hypFirstChar(hypothesis);
        hash = hashSeed * hash + hypLastChar(hypothesis);
        return hash;
    }
}
