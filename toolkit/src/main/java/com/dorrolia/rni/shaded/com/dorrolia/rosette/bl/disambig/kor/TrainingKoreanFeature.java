/*
 * Produces KoreanActivation objects that keep each pair's components and values, so the hash can
 * be computed later with whatever seed the caller gives to KoreanActivation.hash.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.kor;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationActivation;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationHypothesis;

import java.util.ArrayList;
import java.util.List;

public class TrainingKoreanFeature extends KoreanFeature<DisambiguationActivation> {
    @Override
    protected void activate(List<DisambiguationActivation> activations,
                            KoreanFeatureComponent t1,
                            KoreanFeatureComponent t2,
                            Object o1,
                            Object o2,
                            int hashSeed) {
        // hashSeed is not used here; the activation keeps the raw values instead of a hash.
        activations.add(new KoreanActivation(t1, t2, o1, o2, this));
    }

    @Override
    public List<DisambiguationActivation> getActivations(DisambiguationHypothesis hyp) {
        List<DisambiguationActivation> outList = new ArrayList<>();
        // The seed 0 only reaches activate, which ignores it.
        return getActivations(hyp, outList, 0);
    }
}
