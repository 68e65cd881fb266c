package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.jpn;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisX;

/**
 * This is the null morphological analysis for a deleted token.
 */
public final class NullAnalysis {

    /**
     * prevent construction.
     */
    private NullAnalysis() {

    }

    /**
     * Factory method for <code>Analysis</code> to represent a deleted token.
     * 
     * @return The deleted token analysis
     */
    public static Analysis newNullAnalysis() {
        // Marks a deleted token with part of speech NULL, stem NONE and an empty normalized token.
        // A new instance is built on every call, so callers may change it.
        Analysis nullAnalysis = new AnalysisX();

        nullAnalysis.setPartOfSpeech("NULL");
        nullAnalysis.setStem("NONE");
        nullAnalysis.setNormalizedToken("");

        return nullAnalysis;
    }
}
