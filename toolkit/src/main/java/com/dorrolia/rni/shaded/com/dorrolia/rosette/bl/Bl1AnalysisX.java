package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import java.util.Map;

/**
 * Corresponds to {@link Bl1Analysis}, even though that one is deprecated.
 */
@Deprecated
public final class Bl1AnalysisX extends Bl1Analysis implements DelegatingMap {

    @Override
    public Map<String, Object> getDelegate() {
        // Adds posSymbol to the entries from AnalysisX.toMap; put only succeeds if that map is
        // mutable.
        Map<String, Object> x = AnalysisX.toMap(this);
        x.put("posSymbol", getPosSymbol());
        return x;

    }
}
