package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.FeatureUtils;

/**
 * Intended for Chinese idioms. Fires when the word being presented is
 * recognized as a Chinese idiom.
 */
public class ChineseIdiomFeature extends UnigramFeatureTemplate {

    public ChineseIdiomFeature() {
        super(FeatureEnum.ChineseIdiom);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        // Non-idioms return 0 rather than a hash of their characters.
        if (FeatureUtils.isChineseIdiom(hypothesis.word())) {
            int hash = baseHashSeed();
            // hashChars starts from 0, so the base seed is scaled once and the word's hash is
            // added.
            hash = hashSeed * hash + hashChars(hashSeed, hypothesis.getData(), hypothesis.getStartOffset(), hypothesis.getEndOffset());
            return hash;
        } else {
            return 0;
        }
    }
}
