/*
 * Walks a memory-mapped Take5 dictionary. getStartMatch finds the entry for node token 0.
 * getNextLetters lists the matches that follow a match's state and index. lookup reads the double
 * stored at a match. A checked Take5Exception from either call is rethrown unchecked as a
 * RuntimeException.
 */
package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.operations.DictionaryBuilder;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.io.IOException;
import java.util.List;

public class DictCloudTransLookup extends Take5Lookup {

    List<Integer> stateAlph;

    public DictCloudTransLookup(String file, List<Integer> stateAlph) throws IOException, Take5Exception {
        super(file);
        this.stateAlph = stateAlph;
    }

    public Take5Match[] getNextLetters(Take5Match m) {
        try {
            return t5dict.nextLetters(m.state, m.index);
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
     * The returned match is the starting point that callers pass into getNextLetters.
     */
    public Take5Match getStartMatch() {
        Take5Match m = null;
        m = t5dict.matchExact(DictionaryBuilder.stringifyNodeToken(0));
        return m;
    }
}
