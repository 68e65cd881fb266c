package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Cloud index start from 2 **/
public class StateTransProbTable extends ThreeParamProbTable {

    private static final Logger LOG = LoggerFactory.getLogger(StateTransProbTable.class);

    public StateTransProbTable(int isize, int jsize, int ksize) {
        super(isize, jsize, ksize);
    }

    /**
     * The cloud sym id start from 2, and state index start from 0
     */
    public double getProbability(HMMCloud cl, HMMState a, HMMState b) {
        // Sym ids below SPECIAL_CLOUD_NUM or negative state indexes score 0.0 without touching the
        // table.
        if (cl.getSym()< HMMGraph.SPECIAL_CLOUD_NUM || a.getIndex()<0 || b.getIndex()<0) {
            return 0.0;
        }

        return table.get(cl.getSym(), a.getIndex(), b.getIndex());
    }

    @Override
    public double getProbability(int cloudSymId, int stateIndexA, int stateIndexB) {
        return table.get(cloudSymId, stateIndexA, stateIndexB);
    }
}
