/*
 * Reads per-observation probabilities from a memory-mapped Take5 dictionary. The constructor maps
 * each observation's codepoint to its position in the list. lookup reads a match's data as
 * obs.size() doubles and returns the one at that position. Callers begin with getStartMatch, step
 * through the dictionary with advanceByChar, then call lookup on the match they reach.
 */
package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.operations.DictionaryBuilder;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DictForwardPredictionLookup looks up, in a Take5Dictionary, the probability of going
 * from a given cloud in the graph to an observation. Each matched node holds a
 * ByteBuffer of doubles, one per observation, indexed by the observation's position
 * in the observation list.
 */
public class DictForwardPredictionLookup extends Take5Lookup {
    private static final Logger LOG = LoggerFactory.getLogger(DictForwardPredictionLookup.class);

    List<HMMObservation> obs;
    /**
     * Maps codepoint to list index; if two observations share a codepoint, put keeps the later
     * index.
     */
    Map<Integer, Integer> obshash;

    public DictForwardPredictionLookup(String file, List<HMMObservation> obs) throws IOException, Take5Exception {
        super(file);
        this.obs = obs;
        this.obshash = new HashMap<Integer, Integer>();
        for (int i = 0; i < obs.size(); i++) {
            obshash.put(obs.get(i).codepoint, i);
        }
    }

    public double lookup(Take5Match m, HMMObservation o) {
        if (m != null) {
            try {
                // Each double takes 8 bytes, so with 3 observations 24 bytes are read and viewed
                // as three doubles.
                ByteBuffer bb = m.getComplexData(8*obs.size());
                // An unknown codepoint gives 0.0 instead of an error, as does a null match below.
                if (!this.obshash.containsKey(o.codepoint)) 
                    return 0.0f;
                else
                       return bb.asDoubleBuffer().get(obshash.get(o.codepoint));                
            } catch (Take5Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            return 0.0f;
        }
    }

    public Take5Match getStartMatch() {
        Take5Match m = t5dict.matchExact(DictionaryBuilder.stringifyNodeToken(0));
        return m;
    }

    /**
     * A null match stays null. A Take5Exception is logged and also yields null, so a later lookup
     * on it returns 0.0.
     */
    public Take5Match advanceByChar(Take5Match match, char c) {
        if (match == null) return null;
        Take5Match m = null;
        try {
            m = t5dict.advanceByChar(match, c);
        } catch (Take5Exception e) {
            LOG.error("Unable to advance by char in Tak55Dict", e);
        }
        return m;
    }
}
