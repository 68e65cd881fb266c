/*
 * Holds one HMM observation: a codepoint, its index in a table, and an optional position in a
 * string. Equality compares codepoint and table index, while the hash uses the codepoint alone.
 */
package com.dorrolia.rlp.names.hmm.topology;

public class HMMObservation {
 
	public int codepoint = -1;
	public int tableIndex = -1;
	public int stringPos = -1;

	public HMMObservation(int codepoint, int tableIndex)
	{
		this.codepoint = codepoint;
		this.tableIndex = tableIndex;
	}
	
	public String toString()
	{
		String s = "";
		s += codepoint;
		return s;
	}

    public boolean equals(Object o) {
        if(o instanceof HMMObservation) {
            HMMObservation obs = (HMMObservation) o;
            return codepoint == obs.codepoint
                    && tableIndex == obs.tableIndex;
        }
        return false;
    }
    
    public int hashCode() {
    	return codepoint;
    }
}
