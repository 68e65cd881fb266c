package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.FeatureUtils;

/**
 * given character types a and b, give a feature based on ab. exclude 'other' since
 * those often represent hyp boundaries where selection pressure elsewhere in facts
 * prohibits stitching together.
 */
public class CharTypeBigramInterSegFeature extends BigramFeatureTemplate {

    public CharTypeBigramInterSegFeature() {
        super(FeatureEnum.CharTypeBigramInterSeg);
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        int previous = FeatureUtils.characterType(hypLastChar(hypothesis.getBacktrace()));
        int current = FeatureUtils.characterType(hypFirstChar(hypothesis));
        // If either side is of type OTHER, the hash is 0 instead of a pair value.
        if (current == FeatureUtils.CHARACTER_TYPE_OTHER || previous == FeatureUtils.CHARACTER_TYPE_OTHER) {
            return 0;
        }
        // The product ignores order, so types a,b and b,a give the same feature.
        hash = hashSeed * hash + FeatureUtils.hashInt(previous * current);
        return hash;
    }

    @Override
    public int getActivationCount() {
        return 1;
    }
}
