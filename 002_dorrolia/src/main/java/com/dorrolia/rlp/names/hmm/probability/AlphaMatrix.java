package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.hmm.topology.HMMCloudSet;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;

import java.util.List;

/**
 * AlphaMatrix implements the forward matrix.
 *
 * Entry (j, i) for j >in (0 < j < len(t)] and i in [0 < i < len(s)]
 * is the probability of the prefix of the canonized target characters
 * up to the jth char and ending at state i in the graph, GIVEN the
 * characters (s1 .. si) up to index i in the source.
 *
 * An entry in the matrix is the product of:
 * 1) the probability of the observation emananting from the given 
 *    state, given the particular source character (or SUB-source?)
 * 2) the sum of all possible states from which transition
 *    to the current state is possible, given the prior char of the source
 *    against the state transition.
 * 3) the tranition probability from every possible prior state
 *    to the current state
 *
 * data[j][i] 
 *   = P(c1..cj | s1..si) 
 *   = Prob of prefix of target c1..cj matching
 *                    any possible prefix of s where the prefix
 *                    ends at index i (and is of length i), and ends
 *                    at state j in the model.
 *   = probability that the first j target chars will match the prefix
 *     of source with length i in the model as it ends at state i.
 *
 */
public class AlphaMatrix extends AbstractTotalProbMatrix {
    /**
     * Instantiation of this class builds the probability matrix.
     *
     * @param graph  the input graph
     * @param target the sequence of HMMObservations to consider
     * @param oTable observation lookup table
     * @param tTable state transition table
     */
    public AlphaMatrix(HMMGraph graph, List<HMMObservation> target, ObsrLookupTable oTable,
                       StateTransProbTable tTable) {
        // Builds the forward table, from row 0 to row target.size().
        super(graph, target, oTable, tTable, true);
    }

    /**
     * P(c1..cj* | s1..si*) / (P(c1..cj | s1..si)), result in entry
     * corresponding to the canonized substring length.
     */
    public double[] getPrefixProbsI(Operator forNorm, int sourceLen, int targetLen) {
        // Returns one normalized super-sink value per target prefix length, from 0 to targetLen.
        return getAffixI(forNorm, sourceLen, targetLen, false);
    }

    /**
     * P(s1..si* | c1..cj*) / (P(s1..si | c1..cj)), result in entry
     * corresponding to the canonized substring length.
     */
    public double[] getPrefixProbsJ(Operator forNorm, int sourceLen, int targetLen, HMMCloudSet cs) {
        // The cloud set argument is not used; the result is the best normalized value for each
        // source string position.
        return getAffixJ(forNorm, sourceLen, targetLen, false);
    }

}
