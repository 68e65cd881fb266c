/*
 * Builds a single unigram feature hash from the first three characters of a hypothesis, or
 * baseHashSeed alone for shorter ones.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.korean;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.FeatureEnum;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.Hyp;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.UnigramFeatureTemplate;

/**
 * Korean prefix: the first three characters of a word of at least three characters.
 */
public class KoreanPrefixFeature extends UnigramFeatureTemplate {

    public KoreanPrefixFeature() {
        super(FeatureEnum.KoreanPrefix);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash;
        // Every word of zero, one or two characters gets the same hash, so they all share one
        // feature.
        if (hypLength(hypothesis) < 3) {
            hash = baseHashSeed();
        } else {
            hash = baseHashSeed();
            // The end bound is exclusive: with start offset 4, characters 4, 5 and 6 are hashed.
            hash = hashSeed * hash + hashChars(hashSeed, hypothesis.getData(), hypothesis.getStartOffset(), hypothesis.getStartOffset() + 3);
        }
        return hash;
    }
}
