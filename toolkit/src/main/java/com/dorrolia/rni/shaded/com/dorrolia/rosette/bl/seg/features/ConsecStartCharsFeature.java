package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * consecutive starts of words. The value is the first character of the prior
 * word followed by the first character of this word.
 * C |B|
 */
public class ConsecStartCharsFeature extends BigramFeatureTemplate {

    public ConsecStartCharsFeature() {
        super(FeatureEnum.ConsecStartChars);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        // Needs a non-null, non-empty backtrace. The previous word's first character goes in
        // before this word's first character.
        hash = hashSeed * hash + hypFirstChar(hypothesis.getBacktrace());
        hash = hashSeed * hash + hypFirstChar(hypothesis);
        return hash;
    }

}
