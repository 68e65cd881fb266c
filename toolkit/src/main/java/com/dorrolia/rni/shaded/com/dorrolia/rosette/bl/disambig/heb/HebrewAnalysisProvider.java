/*
 * Checks, without adding anything, whether every token in a list already carries at least one
 * analysis. Initialization and the meter methods do nothing, because no state is kept.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.heb;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.AnalysisProvider;

import jakarta.annotation.PostConstruct;

import java.util.List;

/**
 * An incredibly stupid analysis provider that assumes that analyses have
 * always been provided.
 *
 */
public class HebrewAnalysisProvider implements AnalysisProvider {
    /**
     * Annotated PostConstruct.
     */
    @PostConstruct
    public void initialize() {
    }

    @Override
    public void clearMeters() {
    }

    @Override
    public boolean provideAnalyses(List<Token> toks) {
        for (Token t : toks) {
            Analysis[] originalAnalyses = t.getAnalyses();
            // The scan stops at the first token whose analysis array is null or empty and returns
            // false, while an empty token list returns true.
            if (originalAnalyses != null && originalAnalyses.length != 0) {
                continue;
            }
            return false;
        }
        return true;
    }

    @Override
    public void reportMeters() {
    }
}
