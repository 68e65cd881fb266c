/*
 * Hashes the text of the backtrace hypothesis and then the current hypothesis text as one
 * activation, so each adjacent word pair selects a weight.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.Constants;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.FeatureUtils;

/**
 * Feature for sequence of words.
 * Very big feature set.
 */
public class WordBigramFeature extends BigramFeatureTemplate {
    private static final char[] NUMBER_WORD = Constants.SPECIAL_NUMBER_WORD.toCharArray();
    private static final int NUMBER_WORD_END = NUMBER_WORD.length;
    /**
     * Off by default. When set, a previous word that FeatureUtils.reducibleNumber accepts is
     * replaced by the special number word, so pairs that follow different numbers share a hash.
     */
    private boolean reduceNumbers;

    public WordBigramFeature() {
        super(FeatureEnum.WordBigram);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        Hyp prevHypothesis = hypothesis.getBacktrace();
        if (reduceNumbers && FeatureUtils.reducibleNumber(prevHypothesis)) {
            hash = hashSeed * hash + hashChars(hashSeed, NUMBER_WORD, 0, NUMBER_WORD_END);
        } else {
            // This branch reads the backtrace's data, so the hypothesis must have a backtrace.
            hash = hashSeed * hash + hashChars(hashSeed, prevHypothesis.getData(), prevHypothesis.getStartOffset(), prevHypothesis.getEndOffset());
        }
        hash = hashSeed * hash + hashChars(hashSeed, hypothesis.getData(), hypothesis.getStartOffset(), hypothesis.getEndOffset());
        return hash;
    }

    public boolean isReduceNumbers() {
        return reduceNumbers;
    }

    public void setReduceNumbers(boolean reduceNumbers) {
        this.reduceNumbers = reduceNumbers;
    }
}
