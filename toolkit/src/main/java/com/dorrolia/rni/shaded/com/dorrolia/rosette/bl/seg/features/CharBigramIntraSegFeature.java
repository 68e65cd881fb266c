/*
 * Unigram feature whose activations are the distinct unordered character pairs inside one word,
 * taken over all pairs of positions and not only adjacent ones. A call to score or prepareToUpdate
 * first fills the shared bigramPen buffer and sets penCount, and hash and getActivationCount then
 * read that state, so the fill must come first for each hypothesis.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Intra segment feature. Its active count is the number of distinct character bigrams in the word.
 */
public class CharBigramIntraSegFeature extends UnigramFeatureTemplate {
    /**
     * Reused scratch buffer of packed pairs with a fixed capacity, overwritten on every fill; only
     * the first penCount entries are valid.
     */
    private int[] bigramPen = new int[10000];
    private int penCount;

    public CharBigramIntraSegFeature() {
        super(FeatureEnum.CharBigramIntraSeg);
    }

    @Override
    public double score(HashedRuntimePerceptron perceptron, Hyp hypothesis) {
        // The parameter lookup depends on bigramPen and penCount, so they are refreshed here
        // before it runs.
        fillBigramPen(hypothesis);
        return perceptron.getParameter(this, hypothesis);
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        if (index >= penCount) {
            throw new IllegalArgumentException("impossible index");
        }
        return hashOneBigram(bigramPen[index], hashSeed);
    }

    public int hashOneBigram(int bigram, int hashSeed) {
        // Unlike the single-activation features, the base seed is multiplied by hashSeed before
        // the pair is mixed in.
        int hash = hashSeed * baseHashSeed();
        hash = hashSeed * hash + bigram;
        return hash;
    }

    public int prepareToUpdate(Hyp h) {
        return fillBigramPen(h);
    }

    private int fillBigramPen(Hyp h) {
        penCount = 0;
        // Words shorter than two characters have no pairs, so they produce zero activations.
        if (h.getEndOffset() - h.getStartOffset() < 2) {
            return 0;
        }
        // create a symmetric signature of the lower and upper chars.
        char[] data = h.getData();
        int start = h.getStartOffset();
        int end = h.getEndOffset();
        penCount = 0;
        for (int cx = start ; cx < end; cx++) {
            char ch1 = data[cx];
            for (int j = cx + 1; j < end; j++) {
                char ch2 = data[j];
                int val;
                // Smaller character goes in the high 16 bits, so the pair is symmetric: for "aba"
                // the pairs (a,b), (a,a) and (b,a) pack to just two values, leaving penCount at 2.
                if (ch2 < ch1) {
                    val = ch2 << 16 | ch1;
                } else {
                    val = ch1 << 16 | ch2;
                }
                boolean duplicate = false;
                // Linear scan over the pairs kept so far drops repeats, so each distinct pair is
                // counted once.
                for (int x = 0; x < penCount; x++) {
                    if (val == bigramPen[x]) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    bigramPen[penCount++] = val;
                }
            }
        }
        return penCount;
    }

    @Override
    public int getActivationCount() {
        return penCount;
    }

}
