package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * consecutive ends of words. The value is the value of the last character of the prior
 * word followed by the value of the last character of the this word.
 * C |B|
 */
public class ConsecEndCharsFeature extends BigramFeatureTemplate {

    public ConsecEndCharsFeature() {
        super(FeatureEnum.ConsecEndChars);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        // Needs a non-null, non-empty backtrace. The previous word's last character goes in before
        // this word's last character.
        hash = hashSeed * hash + hypLastChar(hypothesis.getBacktrace());
        hash = hashSeed * hash + hypLastChar(hypothesis);
        return hash;
    }
}
