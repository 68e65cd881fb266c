package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Features that look at character trigrams on the previous and this hypothesis. These
 * are are in a shared penfile, so are represented as long values. The long format
 * puts consecutive characters into successive 16 bit chunks.
 *
 * TrigramPen consists of
 * (s-1)c-1 c0
 * (s-2)c-1 c0 c+1
 * (s-3)c-1 c0 c+1 c+2
 * c-1 c0
 * c-1 c0 c+1
 * c0 c+1
 * c0 c+1 +c2
 *
 */
public class CharSlidingWindow2Feature extends BigramFeatureTemplate {
    /**
     * Entries for the hyp last filled. score and prepareToUpdate refill it before hash reads it.
     */
    private long[] trigramPen = new long[1000];
    private int penCount;

    public CharSlidingWindow2Feature() {
        super(FeatureEnum.CharSlidingWindow2);
    }

    @Override
    public double score(HashedRuntimePerceptron perceptron, Hyp hypothesis) {
        fillTrigramPen(hypothesis);
        return perceptron.getParameter(this, hypothesis);
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        if (index >= penCount) {
            throw new IllegalArgumentException("impossible index " + index + " penCount " + penCount);
        }
        return hashOneTrigram(trigramPen[index], hashSeed);
    }

    int hashOneTrigram(long trigram, int hashSeed) {
        int hash = hashSeed * baseHashSeed();
        // The top chunk is the slot index, so equal characters in different slots hash apart.
        hash = hashSeed * hash + (int)(trigram >> 48);
        hash = hashSeed * hash + ((int)(trigram  >> 32) & 0xffff);
        hash = hashSeed * hash + ((int)(trigram  >> 16) & 0xffff);
        hash = hashSeed * hash + ((int)(trigram) & 0xffff);
        return hash;
    }

    @Override
    public int prepareToUpdate(Hyp h) {
        return fillTrigramPen(h);
    }

    /*
     * Trigram encoding: the index in the top 16 bits, then the three characters.
     */
    long makeTrigram(short index, char c1, char c2, char c3) {
        // Layout is index in bits 48-63, c1 in 32-47, c2 in 16-31 and c3 in 0-15. For example,
        // index 1 with 'a','b','c' is 0x0001006100620063.
        long accumulator = ((long)index) << 48;
        /* Widen to match. Java cares even though C doesn't. */
        long temp = ((long)c1) << 32;
        accumulator |= temp;
        temp = ((long)c2) << 16;
        accumulator |= temp;
        accumulator |= (long)c3;
        return accumulator;
    }

    private int fillTrigramPen(Hyp h) {
        penCount = 0;
        // first three features are based on the prior Hyp.
        int index = 0;
        if (h.getBacktrace() != null) {
            Hyp prev = h.getBacktrace();
            int prevLastIndex = prev.getEndOffset() - 1;
            char[] prevData = prev.getData();
            int prevLength = hypLength(prev);
            assert prevLength != 0;
            // A prior length of 2 yields one entry from the prior hyp, and 3 or more yields two;
            // default falls through into case 2.
            switch (prevLength) {
            case 1:
                // hit nothing.
                break;
            default:
                // (s-2)c-1 c0
                // s-1 since remember this is the hyp if applied to the prior.
                trigramPen[penCount++] = makeTrigram((short)index++, prevData[prevLastIndex - 2],
                        prevData[prevLastIndex - 1], prevData[prevLastIndex]);
                //FALLTHROUGH
            case 2:
                // (s-3)c-1 c0 c+1
                trigramPen[penCount++] = makeTrigram((short)index++, prevData[prevLastIndex - 1],
                        prevData[prevLastIndex], h.getData()[h.getStartOffset()]);
                break;
            }
            // (s-4)c-1 c0 c+1 c+2
            if (hypLength(h) > 1) {
                trigramPen[penCount++] = makeTrigram((short)index++, prevData[prevLastIndex], h.getData()[h.getStartOffset()], h.getData()[h.getStartOffset() + 1]);
            } else {
                trigramPen[penCount++] = makeTrigram((short)index++, prevData[prevLastIndex], h.getData()[h.getStartOffset()], '\0');
            }
        }
        // the rest are based on this one, up to its first three characters
        char[] data = h.getData();
        // Looks at no more than the first three characters, and slots past the limit are '\0'. For
        // example, "abcd" gives abc, bc\0 and c\0\0, so there are at most six entries in all.
        int limit = Math.min(h.getStartOffset() + 3, h.getEndOffset());
        for (int cx = h.getStartOffset(); cx < limit; cx++) {
            char c1 = data[cx];
            char c2 = '\0';
            if (cx + 1 < limit) {
                c2 = data[cx + 1];
            }
            char c3 = '\0';
            if (cx + 2 < limit) {
                c3 = data[cx + 2];
            }
            trigramPen[penCount++] = makeTrigram((short)index++, c1, c2, c3);
        }
        return penCount;
    }

    long getTrigramChar(int index) {
        return trigramPen[index];
    }

    @Override
    public int getActivationCount() {
        return penCount;
    }
}
