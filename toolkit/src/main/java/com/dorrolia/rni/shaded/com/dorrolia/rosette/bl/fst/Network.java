package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import java.util.Map;

public interface Network {
    boolean isFlagDiacritic(int symbolId);

    FlagDiacritic flagForId(int symbolId);

    int getEpsilonId();

    int getIdentityId();

    int getLargestSymbolId();

    /**
     * Translates a symbol ID into the symbol string.
     */
    String symbolForId(int symbolId);

    int idForSymbol(String sym);

    /**
     * The matcher relies on -1 being returned for an unknown symbol.
     */
    int idForSymbol(char sym);

    /**
     * The matcher treats state 0 as the start state.
     */
    boolean isFinalState(int stateId);

    boolean isDeterministicState(int stateId);

    /**
     * As the matcher uses it, this returns the next arc after arcId (or the first when arcId is
     * -1) leaving stateId that accepts inputId, or -1 when none is left.
     */
    int nextUp(int stateId, int arcId, int inputId);

    /**
     * Fills arc with the data of the arc with the given ID.
     */
    void getArc(int arcId, Arc arc);

    /**
     * Returns a map from symbol strings to symbol IDs.
     */
    Map<String, Integer> makeSigmaMap();
}
