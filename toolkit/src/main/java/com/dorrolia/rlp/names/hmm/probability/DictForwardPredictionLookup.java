/*
 * Reads per-observation probabilities from a Take5 dictionary: each match stores one double per
 * observation in obs order, indexed by the observation's position in that list. Callers start from
 * getStartMatch and step with advanceByChar.
 */
package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.operations.DictionaryBuilder;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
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

public class DictForwardPredictionLookup extends Take5Lookup {

    private static final Logger LOG = LoggerFactory.getLogger(DictForwardPredictionLookup.class);

    List<HMMObservation> obs;

    Map<Integer, Integer> obshash;

    public DictForwardPredictionLookup(String file, List<HMMObservation> obs) throws IOException, Take5Exception {
        super(file);
        this.obs = obs;
        obshash = new HashMap<>();
        for (int i = 0; i < obs.size(); i++) {
            // Maps codepoint to list position; if a codepoint repeats, its last position wins.
            obshash.put(obs.get(i).codepoint, i);
        }
    }

    public double lookup(Take5Match m, HMMObservation o) {
        if (m != null) {
            try {
                // Reads obs.size() doubles from the match; a codepoint missing from obs, or a null
                // match, gives 0.0.
                ByteBuffer bb = m.getComplexData(Double.BYTES * obs.size());
                if(!obshash.containsKey(o.codepoint))
                    return 0;
                else
                    return bb.asDoubleBuffer().get(obshash.get(o.codepoint));
            } catch (Take5Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            return 0.0;
        }
    }

    public Take5Match getStartMatch() {
        Take5Match m = t5dict.matchExact(DictionaryBuilder.stringifyNodeToken(HMMGraph.INDEX_START_CLOUD));
        return m;
    }
    public Take5Match advanceByChar(Take5Match match, char c) {
        // A null match stays null, so a walk that has fallen off the dictionary keeps returning
        // null.
        if (match == null) return null;
        Take5Match m = null;
        try {
            m = t5dict.advanceByChar(match, c);
        } catch (Take5Exception e) {
            // A failed step is logged and returns null, so it looks the same to callers as an
            // absent path.
            LOG.error("Unable to advance by char in Take5Dict", e);
        }
        return m;
    }

}
