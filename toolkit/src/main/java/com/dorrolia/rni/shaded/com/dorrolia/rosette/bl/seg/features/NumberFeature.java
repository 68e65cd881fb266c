/*
 * Fires one activation when FeatureUtils.isNumber accepts the hypothesis span and otherwise hashes
 * to 0, a value that getSingleActivationParameter turns into a zero score.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.Constants;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.FeatureUtils;

/**
 * Checking for a number is pretty easy, though the rules vary somewhat.
 */
public class NumberFeature extends UnigramFeatureTemplate {
    private static final char[] NUMBER_WORD = Constants.SPECIAL_NUMBER_WORD.toCharArray();
    private static final int NUMBER_WORD_END = NUMBER_WORD.length;

    public NumberFeature() {
        super(FeatureEnum.Number);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        if (FeatureUtils.isNumber(hypothesis.getData(), hypothesis.getStartOffset(),
                hypothesis.getEndOffset())) {
            // Every number hashes the special number word rather than its own digits, so for a
            // given seed all numbers share one weight.
            return hashSeed * baseHashSeed() + hashChars(hashSeed, NUMBER_WORD, 0, NUMBER_WORD_END);
        }
        return 0;
    }
}
