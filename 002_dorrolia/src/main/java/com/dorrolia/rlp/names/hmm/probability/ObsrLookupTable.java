/*
 * Gives the probability of an observation for a cloud symbol and a state. The values sit in a
 * three-dimensional table indexed by symbol id, state index and the observation's table index.
 */
package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rlp.names.hmm.topology.HMMState;

import java.util.List;

/**
 * ObsrLookupTable maps a cloud symbol and a state to the probability
 * of an observation
 */
public class ObsrLookupTable extends ThreeParamProbTable {

    public ObsrLookupTable(int isize, int jsize,
                           List<HMMObservation> obvStrTable) {
        super(isize, jsize, obvStrTable);
    }

    /**
     * Returns 0.0 for symbol ids below 2, for negative state or observation indices, or for a null
     * observation. The int overload reads the table directly without these checks, so its callers
     * must pass valid indices.
     */
    public double getProbability(HMMCloud cl, HMMState state, HMMObservation obv) {
        if ((cl.getSym().getId() >= 2) &&
            (state.getIndex() >= 0) &&
            (obv != null) &&
            (obv.tableIndex >= 0)) {
                return table.get(cl.getSym().getId(), state.getIndex(), obv.tableIndex);
            } else {
                return 0.0;
            }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getProbability(int cloudSymId, int stateIndex, int obvTableIndex) {
        return table.get(cloudSymId, stateIndex, obvTableIndex);
    }
}
