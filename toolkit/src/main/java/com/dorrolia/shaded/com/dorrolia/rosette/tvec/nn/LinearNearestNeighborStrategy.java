/*
 * Finds exact nearest neighbors by brute force. Each vocabulary word's vector is compared to the
 * query by angular similarity, and a bounded priority queue keeps the k closest seen so far. The
 * survivors are sorted closest first and returned as embedding ordinals. Approximate queries fall
 * back to this same scan through the interface default.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec.nn;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Embedding;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vocabulary;
import com.dorrolia.shaded.com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

 public class LinearNearestNeighborStrategy implements NearestNeighborStrategy {

    private final Embedding embedding;
    private final Vocabulary vocabulary;

    public LinearNearestNeighborStrategy(Embedding embedding, Vocabulary vocabulary) {
        this.embedding = embedding;
        this.vocabulary = vocabulary;
    }

        @Override
    public List<Integer> nearestExact(Vector input, int k) {
        // Reverse order makes the queue head the farthest entry, so polling drops the worst one. k
        // must be at least 1, because PriorityQueue rejects an initial capacity below 1.
        PriorityQueue<ClosestData> eq = new PriorityQueue<ClosestData>(k, Collections.<ClosestData>reverseOrder());

        final Iterator<String> words = vocabulary.words();
        while (words.hasNext()) {
            final String other = words.next();
            nearestHelper(input, k, other, eq);
        }

        final List<Integer> ret = Lists.newArrayList();
        ClosestData[] outArr = eq.toArray(new ClosestData[0]);
        // The queue's array is in heap order, not sorted, and this sort puts the smallest distance
        // first. Example with k=2 and distances 0.1, 0.4, 0.2: the third add overflows the queue,
        // poll removes 0.4, and the result lists the 0.1 word and then the 0.2 word.
        Arrays.sort(outArr);
        for (ClosestData data : outArr) {
            ret.add(data.idx);
        }
        return ret;
    }

    private void nearestHelper(Vector input, int k, String other, PriorityQueue<ClosestData> eq) {
        final Vector wvec2 = embedding.lookupWord(other);     
        final double sim = input.angularSimilarity(wvec2);

        // add this new word
        eq.add(new ClosestData(other, embedding.getWordOrdinal(other), sim));

        // prioritize and discard extra entries
        if (eq.size() > k) {
            eq.poll();
        }
    }

    static class ClosestData implements Comparable<ClosestData> {
        private final double similarity;
        private final String word;
        private final int idx;

        ClosestData(String word, int idx, double similarity) {
            this.similarity = similarity;
            this.idx = idx;
            this.word = word;
        }

        @Override
        public int compareTo(ClosestData other) {
            // Distance is 1 minus similarity, so natural order ranks the most similar entry first.
            return Double.compare(getDistance(), other.getDistance());
        }

        @Override
        public String toString() {
            return word + " " + similarity;
        }

        public String getWord() {
            return word;
        }

        private double getDistance() {
            return 1 - similarity;
        }
    }
    }
