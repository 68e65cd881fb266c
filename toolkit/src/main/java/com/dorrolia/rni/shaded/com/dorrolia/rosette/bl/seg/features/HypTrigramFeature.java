/*
 * Turns the characters around and inside a hypothesis into up to four packed trigrams and scores
 * each one as an activation. score and prepareToUpdate refill the shared trigramPen and penCount.
 * The perceptron then calls getActivationCount and hash for indexes below penCount, so a fill must
 * come before hashing for the same hypothesis.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Trigram is three characters either before, after, or containing the hypothesis.
 * This is basic generic trigram.
 */
public class HypTrigramFeature extends UnigramFeatureTemplate {
    /**
     * Holds the trigrams from the latest fill; only the first four slots are ever written.
     */
    private long[] trigramPen = new long[1000];
    private int penCount;

    public HypTrigramFeature() {
        super(FeatureEnum.HypTrigram);
    }

    @Override
    public double score(HashedRuntimePerceptron perceptron, Hyp hypothesis) {
        fillTrigramPen(hypothesis);
        return perceptron.getParameter(this, hypothesis);
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        if (index >= penCount) {
            throw new IllegalArgumentException("impossible index");
        }
        return hashOneTrigram(trigramPen[index], hashSeed);
    }

    /**
     * XOR folds the upper 32 bits onto the lower: 'a','b','c' packs to 0x0061006200630000, which
     * folds to 0x00020062.
     */
    public int hashOneTrigram(long trigram, int hashSeed) {
        int hash = hashSeed * baseHashSeed();
        hash = hashSeed * hash + (int) (trigram ^ (trigram >>> 32));
        return hash;
    }

    @Override
    public int prepareToUpdate(Hyp h) {
        return fillTrigramPen(h);
    }

    /**
     * The characters occupy bits 48-63, 32-47 and 16-31; the low 16 bits stay zero.
     */
    private static long makeTrigram(char c1, char c2, char c3) {
        long accumulator = ((long) c1) << 48;
        long temp = ((long) c2) << 32;
        accumulator |= temp;
        temp = ((long) c3) << 16;
        accumulator |= temp;
        return accumulator;
    }

    /**
     * With start 2 and end 5, the first case is skipped and three trigrams are stored: the two
     * characters before plus the first, one before plus the first two, and the first three inside.
     */
    private int fillTrigramPen(Hyp h) {
        penCount = 0;
        char[] data = h.getData();
        int start = h.getStartOffset();
        int limit = h.getEndOffset();
        int avail = limit - start;

        // up to four trigrams: take them in order.
        if (start >= 3) {
            trigramPen[penCount++] = makeTrigram(data[start - 3], data[start - 2], data[start - 1]);
        }
        if (start >= 2) {
            trigramPen[penCount++] = makeTrigram(data[start - 2], data[start - 1], data[start]);
        }
        if (start >= 1 && avail > 1) {
            trigramPen[penCount++] = makeTrigram(data[start - 1], data[start], data[start + 1]);
        }
        if (avail > 2) {
            trigramPen[penCount++] = makeTrigram(data[start], data[start + 1], data[start + 2]);
        }
        return penCount;
    }

    @Override
    public int getActivationCount() {
        return penCount;
    }
}
