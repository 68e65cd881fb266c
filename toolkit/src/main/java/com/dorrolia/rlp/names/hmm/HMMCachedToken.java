/*
 * Immutable value holding an HMM graph, its observation list, a score, a string and a best-source
 * label, all set once in the constructor and read through Lombok-generated getters.
 */
package com.dorrolia.rlp.names.hmm;

import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;

import java.util.List;

import lombok.Getter;

public class HMMCachedToken {
    @Getter
    private final double score;
    @Getter
    private final HMMGraph graph;
    @Getter
    private final String string;
    @Getter
    private final String bestSource;
    @Getter
    private final List<HMMObservation> obsArray;

    /**
     * The list reference is stored as given, so later changes by the caller show through
     * getObsArray.
     */
    public HMMCachedToken(HMMGraph graph, List<HMMObservation> obsArray, double score, String string, String bestSource) {
        this.graph = graph;
        this.score = score;
        this.string = string;
        this.obsArray = obsArray;
        this.bestSource = bestSource;
    }
}
