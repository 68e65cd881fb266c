package com.dorrolia.rlp.names.hmm;

import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;

import java.util.List;

/**
 * An HMMCachedToken is a {@code String} and a graph, such that
 * the graph has been constructed from the String using a RegExTransformer.
 *
 */
public class HMMCachedToken {
    /**
     * The score is the constrained self-probability of the string; 0.0 means no path, and callers
     * treat it as "do not divide".
     */
    private final double score;
    private final HMMGraph graph;
    private final String string;
    /**
     * Null for tokens built from the string itself; set to the decoded best source when Viterbi
     * rescaling won.
     */
    private final String bestSource;
    /**
     * Null when the token came from findOptimalSource, so callers must check before use.
     */
    private final List<HMMObservation> obsArray;
    
    /**
     * Create a new {@code HMMCachedToken}.
     */
    public HMMCachedToken(HMMGraph graph, List<HMMObservation> obsArray, double score,
            String string, String bestSource) {
        this.graph = graph;
        this.score = score;
        this.string = string;
        this.obsArray = obsArray;
        this.bestSource = bestSource;
    }

    /**
     * @return the score
     */
    public double getScore() {
        return score;
    }
        
    /**
     * @return the constructed graph
     */
    public HMMGraph getGraph() {
        return graph;
    }

    /**
     * @return the name
     */
    public String getString() {
        return string;
    }
    
    /**
     * @return the constructed observation array
     */
    public List<HMMObservation> getObsArray() {
        return obsArray;
    }
    
    /**
     * @return the bestSource string
     */
    public String getBestSource() {
        return bestSource;
    }
}
