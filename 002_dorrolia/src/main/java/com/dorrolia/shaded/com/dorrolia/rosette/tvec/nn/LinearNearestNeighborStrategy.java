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

    /**
     * Find the k nearest neighbors of the given input vector.
     *
     * @param input vector to find neighbors for.
     * @param k     number of nearest neighbors to return.
     * @return list of k nearest neighbors, starting with the closest.
     */
    @Override
    public List<Integer> nearest(Vector input, int k) {

        // Use a priority queue to keep track of the top k closest words - as we add one that is farther away than the
        // ones we've seen, the farthest one will be evicted, so only the k closest remain.

        // With the reversed ordering the head of the queue is the entry with the largest distance,
        // so each poll() removes the farthest one.
        PriorityQueue<ClosestData> eq = new PriorityQueue<>(k, Collections.reverseOrder());

        // Every vocabulary word is scored, so each query costs one similarity per word; fewer than
        // k results come back when the vocabulary is small.
        Iterator<String> words = vocabulary.words();
        while (words.hasNext()) {
            String other = words.next();
            nearestHelper(input, k, other, eq);
        }

        List<Integer> ret = Lists.newArrayList();
        // Iterating a PriorityQueue gives no order, so the contents are copied and sorted
        // ascending by distance to put the closest first.
        ClosestData[] outArr = eq.toArray(new ClosestData[0]);
        Arrays.sort(outArr);
        for (ClosestData data : outArr) {
            ret.add(data.idx);
        }
        return ret;
    }

    /**
     * Keeps at most k entries in the queue: after each add, the farthest is polled, so memory
     * stays bounded by k plus one.
     */
    private void nearestHelper(Vector input, int k, String other, PriorityQueue<ClosestData> eq) {
        Vector wvec2 = embedding.lookupWord(other);
        // Any vocabulary word whose vector equals the input is skipped, so duplicate vectors of
        // other words are dropped too.
        if (wvec2.equals(input)) {
            // k nearest neighbors shouldn't include the input itself
            return;
        }

        double sim = input.angularSimilarity(wvec2);

        // The ordinal is what the caller receives; the word is kept only for toString.
        eq.add(new ClosestData(other, embedding.getWordOrdinal(other), sim));
        if (eq.size() > k) {
            eq.poll();
        }
    }

    /**
     * Class that wraps a nearest neighbor's index, similarity, and corresponds to a neighbor word of an input word.
     */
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
            // closer is less than farther
            return Double.compare(getDistance(), other.getDistance());
        }

        @Override
        public String toString() {
            return word + ' ' + similarity;
        }

        public String getWord() {
            return word;
        }

        /**
         * Distance derived from the similarity, so that a smaller number means closer.
         *
         * @return 1 minus the similarity
         */
        private double getDistance() {
            // Example: similarity 0.8 gives distance 0.2, similarity 0.3 gives 0.7, so the first
            // sorts earlier.
            return 1 - similarity;
        }
    }
}
