package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Features that look at character trigrams on this hypothesis. These
 * are are in a shared penfile, so are represented as long values. The long format
 * puts consecutive characters into successive 16 bit chunks.
 * 
 * TrigramPen consists of
 * c-3
 * c-3 c-2 c-1
 * c-2 c-1
 * c-2 c-1 c0
 * c-2
 * c-1
 * c-1 c0 c+1
 * c0 c+1
 * c0 c+1 +c2
 * c+1
 * c+2
 * 
 */
public class CharSlidingWindowFeature extends UnigramFeatureTemplate {
    /**
     * Up to eleven entries for the hyp last filled, rebuilt on each score or prepareToUpdate.
     */
    private long[] trigramPen = new long[1000];
    private int penCount;

    public CharSlidingWindowFeature() {
        super(FeatureEnum.CharSlidingWindow);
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

    public int hashOneTrigram(long trigram, int hashSeed) {
        // makeTrigram always leaves the low 16 bits zero, so only the top three chunks are hashed.
        int hash = hashSeed * baseHashSeed();
        hash = hashSeed * hash + (int)(trigram >> 48);
        hash = hashSeed * hash + ((int)(trigram  >> 32) & 0xffff);
        hash = hashSeed * hash + ((int)(trigram  >> 16) & 0xffff);
        return hash;
    }

    public int prepareToUpdate(Hyp h) {
        return fillTrigramPen(h);
    }

    /*
     * Trigram encoding.
     */
    private static long makeTrigram(char c1, char c2, char c3) {
        // Unlike CharSlidingWindow2Feature there is no index chunk: c1 is in bits 48-63, c2 in
        // 32-47, c3 in 16-31.
        long accumulator = ((long)c1) << 48;
        /* Widen to match. Java cares even though C doesn't. */
        long temp = ((long)c2) << 32;
        accumulator |= temp;
        temp = ((long)c3) << 16;
        accumulator |= temp;
        return accumulator;
    }

    private int fillTrigramPen(Hyp h) {
        penCount = 0;
        char[] data = h.getData();
        int start = h.getStartOffset();
        int limit = h.getEndOffset();
        int avail = limit - start; // number of characters for c0, pretty much.
        // Context before the word is read from the same buffer, only as far back as start allows.
        // Start 5 with a one-character word gives six entries; start 3 or more with three or more
        // characters gives eleven.
        if (start >= 3) {
            // Entries carry no position, so a single character before or after the word packs to
            // the same value.
            trigramPen[penCount++] = makeTrigram(data[start - 3], '\0', '\0');
            trigramPen[penCount++] = makeTrigram(data[start - 3], data[start - 2], data[start - 1]);
        }
        if (start >= 2) {
            trigramPen[penCount++] = makeTrigram(data[start - 2], data[start - 1], '\0');
            trigramPen[penCount++] = makeTrigram(data[start - 2], '\0', '\0');
            trigramPen[penCount++] = makeTrigram(data[start - 2], data[start - 1], data[start]);
        }
        if (start >= 1) {
            trigramPen[penCount++] = makeTrigram(data[start - 1], '\0', '\0');
            if (avail > 1) {
                trigramPen[penCount++] = makeTrigram(data[start - 1], data[start], data[start + 1]);
            }
        }
        if (avail > 1) {
            trigramPen[penCount++] = makeTrigram(data[start], data[start + 1], '\0');
            trigramPen[penCount++] = makeTrigram(data[start + 1], '\0', '\0');
        }
        if (avail > 2) {
            trigramPen[penCount++] = makeTrigram(data[start], data[start + 1], data[start + 2]);
            trigramPen[penCount++] = makeTrigram(data[start + 2], '\0', '\0');
        }
        return penCount;
    }

    @Override
    public int getActivationCount() {
        return penCount;
    }
}
