/*
 * Builds a single bigram feature hash from the first character of the current hypothesis followed
 * by the three characters just before it, read backwards and crossing into earlier hypotheses
 * through the backtrace chain when the previous word is shorter than three.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.thai;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.BigramFeatureTemplate;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.FeatureEnum;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.Hyp;

/**
 * Thai character across segments: the first character of the current word
 * and the last three characters before it.
 */
public class ThaiCharInterSegFeature extends BigramFeatureTemplate {

    public ThaiCharInterSegFeature() {
        super(FeatureEnum.ThaiCharInterSeg);
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        hash = hashSeed * hash + hypFirstChar(hypothesis);
        Hyp prevHypothesis = hypothesis.getBacktrace();
        // Read once from the immediate predecessor and reused for earlier hypotheses, so the walk
        // relies on the chain indexing the same array.
        char[] prevData = prevHypothesis.getData();
        int left = 3;
        // Stops when three characters are taken or the chain ends, in which case fewer are hashed.
        while (left > 0 && prevHypothesis != null) {
            // Scans from the last character backwards; for current ← "xy" ← "abc" it hashes y, x,
            // then c.
            for (int x = prevHypothesis.getEndOffset() - 1; x >= prevHypothesis.getStartOffset() && left > 0; left--, x--) {
                hash = hashSeed * hash + prevData[x];
            }
            // Steps back only when this hypothesis had too few characters, which includes an empty
            // one.
            if (left > 0) {
                prevHypothesis = prevHypothesis.getBacktrace();
            }
        }
        return hash;
    }

    @Override
    public int getActivationCount() {
        return 1;
    }
}
