/*
 * Wraps the Take5 dictionary inherited from Take5Lookup for stepwise reads: getStartMatch looks up
 * the start-cloud token, getNextLetters returns what t5dict.nextLetters gives for a match, and
 * lookup reads the double stored at a match.
 */
package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.operations.DictionaryBuilder;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.io.IOException;

public class DictCloudTransLookup extends Take5Lookup {
    public DictCloudTransLookup(String file) throws IOException, Take5Exception {
        super(file);
    }

    public Take5Match[] getNextLetters(Take5Match m) {
        try {
            return t5dict.nextLetters(m);
        } catch (Take5Exception e) {
            throw new RuntimeException(e);
        }
    }

    public double lookup(Take5Match m) {
        try {
            return m.getDoubleValue();
        } catch (Take5Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keyed by the token for node INDEX_START_CLOUD; the match may be null when that key is absent.
     */
    public Take5Match getStartMatch() {
        Take5Match m = t5dict.matchExact(DictionaryBuilder.stringifyNodeToken(HMMGraph.INDEX_START_CLOUD));
        return m;
    }
}
