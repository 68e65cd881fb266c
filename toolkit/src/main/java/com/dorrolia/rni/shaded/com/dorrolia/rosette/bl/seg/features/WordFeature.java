package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Feature for a complete word.
 * The full info is in the bigrams, but... partial credit eh?
 */
public class WordFeature extends UnigramFeatureTemplate {
    public WordFeature() {
        super(FeatureEnum.Word);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        // Hashes only the text, so the same word at any offset or in any array gets the same
        // parameter.
        int hash = baseHashSeed();
        hash = hashSeed * hash + hashChars(hashSeed, hypothesis.getData(), hypothesis.getStartOffset(),
                hypothesis.getEndOffset());
        return hash;
    }
}
