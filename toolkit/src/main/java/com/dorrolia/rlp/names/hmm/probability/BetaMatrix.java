package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;

import java.util.List;

/**
 * Backward pass: starts at row target.size() and accumulates toward row 0.
 */
public class BetaMatrix extends AbstractTotalProbMatrix {

    public BetaMatrix(HMMGraph graph,
                      List<HMMObservation> target,
                      ObsrLookupTable oTable,
                      StateTransProbTable tTable) {

        super(graph, target, oTable, tTable, false);
    }

    /**
     * Normalized total probabilities of each suffix of the input string.
     */
    public double[] getSuffixProbsI(Operator forNorm, int sourceLen, int targetLen) {
        // With inverse set, row r is normalized with position target.size() - r.
        return getAffixI(forNorm, sourceLen, targetLen, true);
    }

    /**
     * For each string space position, the highest normalized probability
     * among the clouds ending at that position.
     */
    public double[] getSuffixProbsJ(Operator forNorm, int sourceLen, int targetLen) {
        return getAffixJ(forNorm, sourceLen, targetLen, true);
    }


}
