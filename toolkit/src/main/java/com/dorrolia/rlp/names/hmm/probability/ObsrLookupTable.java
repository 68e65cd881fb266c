package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rlp.names.hmm.topology.HMMState;

import java.util.List;

/** Cloud index start from 2 **/
public class ObsrLookupTable extends ThreeParamProbTable {

    /**
     * The third dimension is sized by the observation list.
     */
    public ObsrLookupTable(int isize, int jsize, List<HMMObservation> obvStrTable) {
        super(isize, jsize, obvStrTable);
    }

    /**
     * The cloud sym id start from 2, and state index start from 0
     */
    public double getProbability(HMMCloud cl, HMMState a, HMMObservation obv) {
        // Sym ids below SPECIAL_CLOUD_NUM, negative state or observation indexes and a null
        // observation score 0.0 without touching the table.
        if (cl.getSym()< HMMGraph.SPECIAL_CLOUD_NUM || a.getIndex()<0 || obv == null || obv.tableIndex<0) {
            return 0.0;
        }

        return table.get(cl.getSym(), a.getIndex(), obv.tableIndex);
    }

    @Override
    public double getProbability(int cloudSymId, int stateIndex, int observationId) {
        return table.get(cloudSymId, stateIndex, observationId);
    }
}
