/*
 * Builds a single unigram feature hash from the Thai character types of a hypothesis's first three
 * characters, or of fewer when the word is shorter.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.thai;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.FeatureEnum;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.Hyp;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.UnigramFeatureTemplate;

/**
 * Thai word character types: the types of the first (up to) three characters of the word.
 */
public class ThaiWordCharTypesSegFeature extends UnigramFeatureTemplate {

    public ThaiWordCharTypesSegFeature() {
        super(FeatureEnum.ThaiWordCharTypes);
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        int hash = baseHashSeed();
        char[] data = hypothesis.getData();
        // The loop ends at three characters or the end offset: a two-character word hashes two
        // types, and an empty word leaves just baseHashSeed.
        for (int left = 3, x = hypothesis.getStartOffset(); x < hypothesis.getEndOffset() && left > 0; left--, x++) {
            int ct = ThaiCharacterType.typeOf(data[x]);
            hash = hashSeed * hash + ct;
        }
        return hash;
    }


    @Override
    public int getActivationCount() {
        return 1;
    }
}
