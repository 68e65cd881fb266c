package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Cloud index start from 2 **/
public class CloudTransProbTable extends TwoParamProbTable {

    private static final Logger LOG = LoggerFactory.getLogger(CloudTransProbTable.class);

    public CloudTransProbTable(int isize2, int jsize2) {
        // Each dimension gets SPECIAL_CLOUD_NUM extra slots so sym ids up to isize2 + 1 and
        // jsize2 + 1 fit.
        super(isize2 + HMMGraph.SPECIAL_CLOUD_NUM, jsize2 + HMMGraph.SPECIAL_CLOUD_NUM);
    }


    /**
     * The cloud sym id start from 2; the table is sized with that offset.
     */
    public double getProbability(HMMCloud fromCloud, HMMCloud toCloud) {
        // Sym ids index the table directly, with no range guard.
        return data.get(fromCloud.getSym(), toCloud.getSym());
    }

}
