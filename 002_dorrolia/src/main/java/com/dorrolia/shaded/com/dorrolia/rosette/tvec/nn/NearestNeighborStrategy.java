package com.dorrolia.shaded.com.dorrolia.rosette.tvec.nn;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;

import java.util.List;

/**
 * Results are word ordinals, closest first.
 */
public interface NearestNeighborStrategy {

    /**
     * Find the k nearest neighbors of the given input vector.
     *
     * @param input vector to find neighbors for.
     * @param n     number of nearest neighbors to return.
     * @return ordered list of n nearest neighbors, starting with the closest.
     */
    List<Integer> nearest(Vector input, int n);

    /**
     * Find the k nearest neighbors of the given input vector, guaranteeing an exact
     * answer, if possible. This is only relevant for approximate strategies,
     * for which {@link #nearest(Vector, int)} is far cheaper.
     *
     * @param input vector to find neighbors for.
     * @param n     number of nearest neighbors to return.
     * @return ordered list of n nearest neighbors, starting with the closest.
     */
    default List<Integer> nearestExact(Vector input, int n) {
        // Strategies that are already exact need not override this; approximate ones should, or
        // exact calls silently return approximate results.
        return nearest(input, n);
    }
}
