/*
 * Reads three settings when setUp runs: two boolean flags and a double frequency rank bounded by
 * 0.0 and 10.0.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterSet;

public class NameFrequencyParameters extends ParameterSet {

    boolean useLM;
    boolean splitTokens;
    double unknownFieldFrequencyRank;

    @Override
    protected void setUp() {
        useLM = getBoolean("useLM");
        splitTokens = getBoolean("splitTokens");
        unknownFieldFrequencyRank = getDouble("unknownFieldFrequencyRank", 0.0, 10.0);
    }

}
