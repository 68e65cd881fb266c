package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * implement the 'charbeforeword' (chbw) feature. The feature is
 * the the character preceeding the word along with the word itself.
 * C B
 */
public class CharBeforeWordFeature extends BigramFeatureTemplate {

    public CharBeforeWordFeature() {
        super(FeatureEnum.CharBeforeWord);
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        char[] data = hypothesis.getData();
        int hash = baseHashSeed();
        // Needs a non-null, non-empty backtrace. Its last character is mixed in first, then each
        // character of this word in order.
        hash = hashSeed * hash + hypLastChar(hypothesis.getBacktrace());
        for (int x = hypothesis.getStartOffset(); x < hypothesis.getEndOffset(); x++) {
            hash = hashSeed * hash + data[x];
        }
        return hash;
    }

    @Override
    public int getActivationCount() {
        return 1;
    }
}
