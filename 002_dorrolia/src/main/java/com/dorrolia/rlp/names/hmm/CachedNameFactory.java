/*
 * Builds CachedName objects whose caches are bounded by the HMMPairCacheSize parameter, read here
 * as an int, and pre-sized from it.
 */
package com.dorrolia.rlp.names.hmm;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;

import java.util.ArrayList;

/**
 * Instantiates CachedName instances of the appropriate size.
 */
public class CachedNameFactory {
    private static final Params PARAM = ParameterProfile.getDefaultParameterSet(Params.class);


    /**
     * Params for the per-name score cache.
     */
    public static class Params extends ParameterSet {
        int cacheSize;

        @Override
        protected void setUp() {
            cacheSize = getInt("HMMPairCacheSize", 0);
        }
    }

    /**
     * Works out to 2 * cacheSize + 1, e.g. 100 gives ceil(200) + 1 = 201, and the default 0 gives
     * 1.
     */
    private int cacheInitCapacity = ((int)Math.ceil(PARAM.cacheSize / 0.5f)) + 1;

    public CachedName makeCachedName(HMMGraph graph, ArrayList<HMMObservation> obsArray, double score, String source) {
        // Both caches of the new CachedName get the same bound and initial capacity.
        return new CachedName(graph, obsArray, score, source, PARAM.cacheSize, cacheInitCapacity);
    }

}
