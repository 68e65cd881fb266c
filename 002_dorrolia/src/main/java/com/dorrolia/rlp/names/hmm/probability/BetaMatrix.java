package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.hmm.topology.HMMCloudSet;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;

import java.util.List;

/**
 * BetaMatrix  implements the backward matrix.
 * 
 * Entry (j, i) for j >in (0 < j < len(t)] and i in [0 < i < len(s)]
 * is the probability of the prefix of the canonized target characters
 * up to the jth char and ending at state i in the graph, GIVEN the
 * characters (s(len(s)) .. s(i+1)) up to index i in the source.
 * 
 * Note that the convention is 1-index, i.e. the first observation
 * will use actual index 0 in the Beta matrix, but we implement
 * it as index 1, and so on.
 * 
 * An entry in the matrix is the product of:
 * 1) the probability of the observation emananting from the given 
 *    state, given the next character of the string 
 * 2) the sum of all possible states to which transition
 *    is possible, given the next char of the source
 *    against the state transition.
 * 3) the transition probability from every possible transition
 *    state to the current state
 * 
 * data[j][i] 
 *   = P(C1..Cj | s1..si) 
 *   = Prob of suffix of target C1..Cj matching every possible suffix of s 
 *                    where s is of length i and ends at state j in the model
 *   = probability that the last i target chars will match the suffix
 *     of source with length i in the model as it begins at state i.
 *
 * @see AlphaMatrix
 * 
 */

public class BetaMatrix extends AbstractTotalProbMatrix {
    /**
     * Instantiation of this class builds the probability matrix.
     *
     * @param graph  the input graph
     * @param target the sequence of HMMObservations to consider
     * @param oTable observation lookup table
     * @param tTable state transition table
     */
    public BetaMatrix( HMMGraph graph, List<HMMObservation> target, ObsrLookupTable oTable,
                       StateTransProbTable tTable, CloudTransProbTable ctTable) {
        // Builds the backward table, from row target.size() down to row 0. The cloud transition
        // table argument is not used.
        super(graph,target,oTable,tTable,false);
    }

    public double[] getSuffixProbsI(Operator forNorm, int sourceLen, int targetLen) {
        // Positions are mirrored, so slot r is normalized with position lastRow-1-r, which is the
        // length of the suffix.
        return getAffixI(forNorm, sourceLen, targetLen, true);
    }

    public double[] getSuffixProbsJ(Operator forNorm, int sourceLen, int targetLen, HMMCloudSet cs) {
        // Source positions are mirrored as sourceLen+1-p before normalization. The cloud set
        // argument is not used.
        return getAffixJ(forNorm, sourceLen, targetLen, true);
    }
}
