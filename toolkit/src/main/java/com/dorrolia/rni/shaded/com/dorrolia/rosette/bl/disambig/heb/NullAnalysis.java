package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.heb;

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
        // Each call returns a fresh instance, so callers may modify it.
        Analysis nullAnalysis = new AnalysisX();

        nullAnalysis.setPartOfSpeech("NULL");
        nullAnalysis.setStem("NONE");
        nullAnalysis.setNormalizedToken("");

        return nullAnalysis;
    }
}
