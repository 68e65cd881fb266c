/*
 * Answers approximate k-nearest-neighbor queries from an Annoy index file that the constructor
 * opens once, and sends exact queries to a separately supplied strategy. The index is read with
 * the given dimension count. An IOException while opening it is rethrown unchecked as
 * RosetteRuntimeException.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec.nn;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;
import com.dorrolia.shaded.com.spotify.annoy.ANNIndex;
import com.dorrolia.shaded.com.spotify.annoy.AnnoyIndex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public class AnnoyNearestNeighborStrategy implements NearestNeighborStrategy {
    private final AnnoyIndex index;
    private final NearestNeighborStrategy exactStrategy;

    public AnnoyNearestNeighborStrategy(int dimensions, Path indexFile, NearestNeighborStrategy exactStrategy) {
        try {
            index = new ANNIndex(dimensions, indexFile.toString());
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
        this.exactStrategy = exactStrategy;
    }

    @Override
    public List<Integer> nearest(Vector input, int k) {
        return index.getNearest(input.toArray(), k);
    }

    @Override
    public List<Integer> nearestExact(Vector input, int k) {
        // Exact queries never touch the Annoy index; they depend entirely on the strategy passed
        // in.
        return exactStrategy.nearestExact(input, k);
    }
}
