package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.Constants;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.FeatureUtils;

/**
 * Score a hypothesis based on its Japanese address weight.
 * The weight scales the hash of the special address word.
 */
public class JapaneseAddressFeature extends UnigramFeatureTemplate {
    /**
     * Every address hyp hashes the same special word's chars; only the weight makes the hashes
     * differ.
     */
    private static final char[] ADDRESS_WORD = Constants.SPECIAL_ADDRESS_WORD.toCharArray();
    private static final int ADDRESS_WORD_END = ADDRESS_WORD.length;

    public JapaneseAddressFeature() {
        super(FeatureEnum.JapaneseAddress);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int weight = FeatureUtils.getJapaneseAddressWeight(hypothesis.getData(),
                hypothesis.getStartOffset(), hypothesis.getEndOffset());
        // if there's no address weight, the hash is 0.
        if (weight > 0) {
            // The weight is mixed into the hash, so each weight value gets its own parameter
            // bucket.
            return hashSeed * baseHashSeed() * weight + hashChars(hashSeed, ADDRESS_WORD, 0, ADDRESS_WORD_END);
        }
        // 0 marks no activation; single-activation scoring turns it into 0.0.
        return 0;
    }
}
