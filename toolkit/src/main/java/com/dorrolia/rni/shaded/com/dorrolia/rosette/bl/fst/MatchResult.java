/*
 * One distinct match from Lookup: its up symbol ids, where non-positive ones are negated global
 * ids, plus the matcher's index map.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.Int2IntMap;

public class MatchResult {
    public final int [] matchSymbols;
    public final Int2IntMap indexMap;

    public MatchResult(int [] matchSymbols, Int2IntMap indexMap) {
        this.matchSymbols = matchSymbols;
        this.indexMap = indexMap;
    }
}
