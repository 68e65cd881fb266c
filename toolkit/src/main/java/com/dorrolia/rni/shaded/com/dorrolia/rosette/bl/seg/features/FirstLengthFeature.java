package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * implement the 'firstLength' (flen) feature: the length of the word
 * together with its first character.
 * C |B|
 */
public class FirstLengthFeature extends UnigramFeatureTemplate {

    public FirstLengthFeature() {
        super(FeatureEnum.FirstLength);
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        // Length goes in before the first character. A 3-character word starting with 'a' hashes
        // base*s*s + 3*s + 97.
        hash = hashSeed * hash + hypLength(hypothesis);
        hash = hashSeed * hash + hypFirstChar(hypothesis);
        return hash;
    }

    @Override
    public int getActivationCount() {
        return 1;
    }
}
