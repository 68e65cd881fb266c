/*
 * Builds a single unigram feature hash from the ending of a hypothesis, choosing how many trailing
 * characters to use from the word's length.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.korean;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.FeatureEnum;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.Hyp;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.UnigramFeatureTemplate;

/**
 * Korean suffix.
 */

public class KoreanSuffixFeature extends UnigramFeatureTemplate {

    public KoreanSuffixFeature() {
        super(FeatureEnum.KoreanSuffix);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hypLength = hypLength(hypothesis);
        // Words under three characters all collapse to baseHashSeed.
        if (hypLength < 3) {
            return baseHashSeed();
        }
        final int startSuffix;
        // Lengths 3 and 4 both hash the last two characters: start+1 for length 3 and start+2 for
        // length 4 each leave two before the end offset.
        if (hypLength == 3) {
            startSuffix = hypothesis.getStartOffset() + 1;
        } else if (hypLength == 4) {
            startSuffix = hypothesis.getStartOffset() + 2;
        } else {
            // From length 5 up, the last three characters are hashed: a word ending at offset 20
            // hashes 17, 18 and 19.
            startSuffix = hypothesis.getEndOffset() - 3;
        }

        int hash = baseHashSeed();
        hash = hashSeed * hash + hashChars(hashSeed, hypothesis.getData(), startSuffix, hypothesis.getEndOffset());
        return hash;
    }
}
