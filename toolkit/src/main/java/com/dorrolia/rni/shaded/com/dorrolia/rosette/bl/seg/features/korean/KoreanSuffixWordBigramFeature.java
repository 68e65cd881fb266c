/*
 * Builds a single bigram feature hash from the previous hypothesis's last three characters, when
 * it has more than three, followed by every character of the current hypothesis.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.korean;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.BigramFeatureTemplate;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.FeatureEnum;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.Hyp;

/**
 * Final 3 characters of the previous word (if it is longer than 3) and the current word.
 */

public class KoreanSuffixWordBigramFeature extends BigramFeatureTemplate {

    public KoreanSuffixWordBigramFeature() {
        super(FeatureEnum.KoreanSuffixWordBigram);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }


    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        Hyp prevHypothesis = hypothesis.getBacktrace();
        int prevLength = hypLength(prevHypothesis);
        // A previous word of three or fewer characters adds nothing, so all such words give the
        // same hash for a given current word; the backtrace must be non-null for hypLength to read
        // it.
        if (prevLength > 3) {
            hash = hashSeed * hash + hashChars(hashSeed, prevHypothesis.getData(), prevHypothesis.getEndOffset() - 3, prevHypothesis.getEndOffset());
        }
        // Runs for every hypothesis, so the current word's characters are always part of the hash.
        hash = hashSeed * hash + hashChars(hashSeed, hypothesis.getData(), hypothesis.getStartOffset(), hypothesis.getEndOffset());
        return hash;
    }

}
