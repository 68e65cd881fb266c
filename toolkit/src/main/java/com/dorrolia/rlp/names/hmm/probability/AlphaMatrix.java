package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;

import java.util.List;

/**
 * Forward pass: starts at row 0 and accumulates toward row target.size().
 */
public class AlphaMatrix extends AbstractTotalProbMatrix {

    public AlphaMatrix(HMMGraph graph,
                      List<HMMObservation> target,
                      ObsrLookupTable oTable,
                      StateTransProbTable tTable) {

        super(graph, target, oTable, tTable, true);
    }

    /**
     * Normalized total probabilities of each prefix of the input string.
     */
    public double[] getPrefixProbsI(Operator forNorm, int sourceLen, int targetLen) {
        // Rows and normalization positions ascend together.
        return getAffixI(forNorm, sourceLen, targetLen, false);
    }

    /**
     * For each string space position, the highest normalized probability
     * among the clouds ending at that position.
     */
    public double[] getPrefixProbsJ(Operator forNorm, int sourceLen, int targetLen) {
        return getAffixJ(forNorm, sourceLen, targetLen, false);
    }

}
