/*
 * Produces activations directly as int hashes. getActivationHashes hands a primitive IntArrayList
 * to the shared pairing walk in KoreanFeature. activate then hashes each pair on the spot with the
 * given seed, and the list comes back as an int array. The object-based getActivations is not
 * supported here.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.kor;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationActivation;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationHypothesis;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

public class RuntimeKoreanFeature extends KoreanFeature<Integer> {
    @Override
    protected void activate(List<Integer> activations,
                            KoreanFeatureComponent ft1,
                            KoreanFeatureComponent ft2,
                            Object fv1t,
                            Object fv2t,
                            int hashSeed) {
        // getActivationHashes passes an IntList, so the cast holds there; any other list type
        // fails it.
        IntList a = (IntList) activations;
        int hash = KoreanActivation.hash(ft1, ft2, fv1t, fv2t, this, hashSeed);
        a.add(hash);
    }

    @Override
    public List<DisambiguationActivation> getActivations(DisambiguationHypothesis hyp) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int[] getActivationHashes(DisambiguationHypothesis hyp, int hashSeed) {
        IntList result = new IntArrayList();
        getActivations(hyp, result, hashSeed);
        return result.toIntArray();
    }
}
