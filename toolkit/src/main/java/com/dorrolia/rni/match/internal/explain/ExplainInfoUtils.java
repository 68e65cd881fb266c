package com.dorrolia.rni.match.internal.explain;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.internal.explain.name.NameJsonExplainInfo;

import java.util.Arrays;

/**
 * Util class for all types of information in javascript compatible format.
 */
public final class ExplainInfoUtils {
    /**
     * Utility classes that contain only static methods should not have a public or default constructor.
     */
    private ExplainInfoUtils() {
    }

    /**
     * Create DebugInfo for result when left/right full name override was specified.
     *
     * @param leftFullname  The full name of left module.
     * @param rightFullname The full name of right module.
     * @param score         The similarity score of left/right modules
     * @return The DebugInfo for left/right
     */
    public static NameJsonExplainInfo getFullnameOverrideExplainInfo(Name leftFullname, Name rightFullname, double score) {
        NameJsonExplainInfo explainInfo = new NameJsonExplainInfo(leftFullname, rightFullname, score);
        // The full names form a single tuple, with the override score in both the isolation and
        // context slots. All four index arguments are -1.
        explainInfo.addTuple(score, score, leftFullname.getLatnData(), rightFullname.getLatnData(),
                true, SpanMatch.Reason.OVERRIDE, -1, -1, -1, -1);
        // Latin alternatives are recorded for both sides so that the override output still lists
        // them.
        explainInfo.getLeftInput().setAlternativeLatnData(Arrays.asList(leftFullname.readLatnDataAlternatives()));
        explainInfo.getRightInput().setAlternativeLatnData(Arrays.asList(rightFullname.readLatnDataAlternatives()));
        return explainInfo;
    }
}
