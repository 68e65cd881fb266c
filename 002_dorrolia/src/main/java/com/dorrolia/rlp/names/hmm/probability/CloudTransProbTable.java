/*
 * Stores cloud-to-cloud transition probabilities in a two-dimensional table keyed by the symbol
 * ids of the two clouds.
 */
package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.topology.HMMCloud;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CloudTransProbTable implements the probability of state transition to another cloud
 */
public class CloudTransProbTable extends TwoParamProbTable {
    private static final Logger LOG = LoggerFactory.getLogger(CloudTransProbTable.class);

    public CloudTransProbTable(int isize2, int jsize2) {
        // Each dimension gets two extra slots, so a request for 5 by 5 builds a 7 by 7 table.
        super(isize2+2, jsize2+2);
    }

    public double getProbability(HMMCloud cloud1, HMMCloud cloud2) {
        // Clouds with the same symbol id share one transition probability.
        return data.get(cloud1.getSym().getId(), cloud2.getSym().getId());
        
    }
}
