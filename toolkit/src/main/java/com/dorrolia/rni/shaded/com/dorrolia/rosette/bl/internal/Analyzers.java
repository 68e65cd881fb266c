package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper methods for working with analyses.
 */
public final class Analyzers {
    /**
     * Throwing here also stops instantiation through reflection.
     */
    private Analyzers() {
       throw new UnsupportedOperationException();
    }

    /**
     * Add a new analysis to a token.
     * @param token -
     * @param newAnalysis -
     */
    public static void addOneAnalysis(Token token, Analysis newAnalysis) {
        if (token.getAnalyses() == null) {
            token.setAnalyses(new Analysis[]{newAnalysis});
        } else {
            // Builds a new array one slot longer, leaving the old array untouched, and puts the
            // new analysis last.
            Analysis[] allAnalyses = new Analysis[token.getAnalyses().length + 1];
            System.arraycopy(token.getAnalyses(), 0, allAnalyses, 0, token.getAnalyses().length);
            allAnalyses[allAnalyses.length - 1] = newAnalysis;
            token.setAnalyses(allAnalyses);
        }
    }
    /**
     * Add a set of analyses to a token, after any analyses it already has.
     * @param token token to add to
     * @param newAnalyses analyses to add to it.
     */
    public static void addAnalyses(Token token, List<? extends Analysis> newAnalyses) {
        List<? extends Analysis> allAnalyses;
        if (token.getAnalyses() == null) {
            // With no previous analyses, the given list alone becomes the token's array. An empty
            // list yields an empty array, not null.
            allAnalyses = newAnalyses;
        } else {
            Analysis[] oldAnalyses = token.getAnalyses();
            List<Analysis> analyses = new ArrayList<>(oldAnalyses.length + newAnalyses.size());
            Collections.addAll(analyses, oldAnalyses);
            analyses.addAll(newAnalyses);
            allAnalyses = analyses;

        }
        // The result always replaces the token's array, even when nothing was added.
        token.setAnalyses(allAnalyses.toArray(new Analysis[0]));
    }
}
