package com.dorrolia.rlp.names.hmm.topology;

/**
 * An observation emitted as an output by one of the hidden states in the Hmm model.
 * Currently, an observation is the same as a code point.
 */
public class HMMObservation {
    /**
     * -1 marks an unset value. The constructor never sets stringPos.
     */
    public int codepoint = -1;
    public int tableIndex = -1;
    public int stringPos = -1;

    /**
     * class initializer.
     * @param codepoint the codepoint
     * @param tableIndex the table index
     */
    public HMMObservation(int codepoint, int tableIndex) {
        this.codepoint = codepoint;
        this.tableIndex = tableIndex;
    }

    /**
     * Stringize.
     * @return the stringized observation.
     */
    public String toString() {
        String s = "";
        s += codepoint;
        return s;
    }

    /**
     * Compare two observations for equality.
     * @param o the other one.
     * @return true if they are equal.
     */
    public boolean equals(Object o) {
        if (o instanceof HMMObservation) {
            HMMObservation obs = (HMMObservation) o;
            // stringPos is ignored. hashCode uses only codepoint, which stays consistent with
            // this, but the same code point in different tables shares a hash.
            return codepoint == obs.codepoint && tableIndex == obs.tableIndex;
        } else {
            return false;
        }
    }

    /**
     * Return a simple hash code
     *
     * @return the codepoint
     */
    public int hashCode() {
        return codepoint;
    }
}
