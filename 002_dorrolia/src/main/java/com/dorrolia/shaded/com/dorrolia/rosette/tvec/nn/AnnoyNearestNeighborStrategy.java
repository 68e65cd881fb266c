/*
 * Answers approximate nearest-neighbor queries from a prebuilt Annoy index file that is opened at
 * construction, and hands exact queries to a separately supplied strategy. The constructor opens
 * the index with the given dimensions and path, rethrowing any IOException as a
 * RosetteRuntimeException. nearest passes the input's array and count straight to the index.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec.nn;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;
import com.spotify.annoy.ANNIndex;
import com.spotify.annoy.AnnoyIndex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public class AnnoyNearestNeighborStrategy implements NearestNeighborStrategy {

    private final AnnoyIndex index;
    private final NearestNeighborStrategy exactStrategy;

    //Path passed on construction must already exist, since it declares a Annoy Index
    //of the dimensions of a certain Embedding.
    public AnnoyNearestNeighborStrategy(int dimensions, Path inputPath, NearestNeighborStrategy exactStrategy) {
        try {
            this.index = new ANNIndex(dimensions, inputPath.toString());
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
        this.exactStrategy = exactStrategy;
    }
    @Override
    public List<Integer> nearest(Vector input, int n) {
            return index.getNearest(input.toArray(), n);
    }

    @Override
    public List<Integer> nearestExact(Vector input, int n) {
        // The Annoy index is not consulted here, so exact results depend only on the strategy
        // supplied at construction.
        return exactStrategy.nearestExact(input, n);
    }
}
