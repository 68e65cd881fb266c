package com.dorrolia.rnt.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An iterator over lists of objects. The input data is a list of ordered lists. The output is an {@link Iterator} over
 * all possible permutations of objects taken one from each of these ordered lists in the order established in the
 * lists. For example, if the input is [[1,2],[3,4]], the order is [[1,3],[2,3],[1,4],[2,4]].
 * <p>
 * NB: The order of the output is not the same as the order of a plain cartesian product. Instead the order is
 * breadth-first, producing lists with the first items from each list before producing lists with later items.
 * <p>
 * This is not thread-safe.
 *
 * @param <T>
 *            The type of object in the collections.
 */
public class BFSCartesianProductIterator<T> implements Iterator<List<T>> {
    /**
     * Each inner list must be non-empty, because every element of the first index list is 0 and
     * next() reads that position from each list.
     */
    private final List<List<T>> inputData;
    // A queue of sets of indices into the input data, visited in breadth-first order.
    private final LinkedList<List<Integer>> visitorQueue;
    // Index sets that have already been enqueued.
    private final HashSet<List<Integer>> visited = new HashSet<>();

    /**
     * Constructor.
     *
     * @param inputData
     *            the input data
     */
    public BFSCartesianProductIterator(List<List<T>> inputData) {
        this.inputData = inputData;
        this.visitorQueue = new LinkedList<>();
        // The first list to return contains elements from the first position in each list.
        List<Integer> first = new ArrayList<>();
        // With empty input data the first index list is empty, so the iterator returns one empty
        // list and then stops.
        for (int i = 0; i < inputData.size(); i++) {
            first.add(0);
        }
        visitorQueue.add(first);
    }

    @Override
    public boolean hasNext() {
        return !visitorQueue.isEmpty();
    }

    @Override
    public List<T> next() {
        if (visitorQueue.isEmpty()) {
            throw new RuntimeException("No more results");
        }
        List<Integer> indices = visitorQueue.poll();
        // Successors are enqueued before the result is built, so hasNext() already reflects them
        // when this call returns.
        for (int i = 0; i < indices.size(); i++) {
            // If the index is not the last in a list, enqueue an index pointing to the next entry in that list.
            if (indices.get(i) + 1 < inputData.get(i).size()) {
                ArrayList<Integer> next = new ArrayList<>(indices);
                next.set(i, indices.get(i) + 1);
                // Two parents can produce the same successor, e.g. [1,0] and [0,1] both lead to
                // [1,1]. The visited set keeps such a successor from being enqueued twice.
                if (!visited.contains(next)) {
                    visitorQueue.add(next);
                    visited.add(next);
                }
            }
        }
        List<T> ret = new ArrayList<T>();
        for (int i = 0; i < indices.size(); i++) {
            ret.add(inputData.get(i).get(indices.get(i)));
        }
        return ret;
    }
}
