/*
 * Builds a single bigram feature hash from the Thai character type of the current hypothesis's
 * first character, then the types of the three preceding characters, walked backwards across the
 * backtrace chain. Because only types are hashed, different characters of the same type yield the
 * same feature.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.thai;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.BigramFeatureTemplate;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.FeatureEnum;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.Hyp;

/**
 * Thai character types across segments: the type of the first character of the current word
 * and the types of the last three characters before it.
 */
public class ThaiCharTypeInterSegFeature extends BigramFeatureTemplate {

    public ThaiCharTypeInterSegFeature() {
        super(FeatureEnum.ThaiCharTypeInterSeg);
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        // The immediate predecessor must exist, since its data array is read before the null check
        // in the loop.
        Hyp prevHypothesis = hypothesis.getBacktrace();
        int hash = baseHashSeed();
        hash = hashSeed * hash + ThaiCharacterType.typeOf(hypFirstChar(hypothesis));
        // Fetched once and used for every hypothesis the loop walks back into.
        char[] prevData = prevHypothesis.getData();
        int left = 3;
        // Ends after three types or when the backtrace chain runs out; a chain with two characters
        // in total contributes just two types.
        while (left > 0 && prevHypothesis != null) {
            for (int x = prevHypothesis.getEndOffset() - 1; x >= prevHypothesis.getStartOffset() && left > 0; left--, x--) {
                // Each character is mapped to its type before mixing, so the hash depends only on
                // the sequence of types.
                int ct = ThaiCharacterType.typeOf(prevData[x]);
                hash = hashSeed * hash + ct;
            }
            // Moves to the earlier hypothesis only while characters are still needed.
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
