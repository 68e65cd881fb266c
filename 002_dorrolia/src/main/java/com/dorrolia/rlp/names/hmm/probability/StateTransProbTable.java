/*
 * Holds state transition probabilities within a cloud. The values sit in a three-dimensional table
 * indexed by cloud symbol id, source state index and destination state index.
 */
package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StateTransProbTable maps a cloud symbol and a pair of states
 * to the probability of that state transition.
 */
public class StateTransProbTable extends ThreeParamProbTable {
    private static final Logger LOG = LoggerFactory.getLogger(StateTransProbTable.class);

    public StateTransProbTable(int isize, int jsize, int ksize) {
        super(isize, jsize, ksize);
    }

    /**
     * Returns 0.0 when the symbol id is below 2 or either state index is negative. Argument order
     * is from, then to. The int overload skips these checks, so its callers must pass valid
     * indices.
     */
    public double getProbability(HMMCloud cl, HMMState from, HMMState to) {
        if ((cl.getSym().getId() >= 2) &&
            (from.getIndex() >= 0) &&
            (to.getIndex() >= 0)) {
          return table.get(cl.getSym().getId(), from.getIndex(), to.getIndex());
        } else {
            return 0.0;
        }    
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getProbability(int cloudSymId, int stateIndexA, int stateIndexB) {
        return table.get(cloudSymId, stateIndexA, stateIndexB);
    }
}
