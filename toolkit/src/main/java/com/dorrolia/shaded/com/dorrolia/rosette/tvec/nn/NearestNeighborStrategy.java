package com.dorrolia.shaded.com.dorrolia.rosette.tvec.nn;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;

import java.util.List;

/**
 * k-nearest neighbor interface.
 */
public interface NearestNeighborStrategy {
    /**
     * Nearest with an approximation.
     * @param input query
     * @param k number of nearest neighbors
     * @return indices
     */
    default List<Integer> nearest(Vector input, int k) {
        // Strategies with no approximate index answer with the exact search.
        return nearestExact(input, k);
    }

    /**
     * Exact k-nearest neighbor
     * @param input query
     * @param k number of neighbors
     * @return indices
     */
    List<Integer> nearestExact(Vector input, int k);
}
