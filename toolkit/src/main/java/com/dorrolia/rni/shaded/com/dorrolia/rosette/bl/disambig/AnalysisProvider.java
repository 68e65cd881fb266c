package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;

import java.util.List;

/**
 * Supplies candidate analyses for a sequence of tokens. The result is false when this provider
 * offers none.
 */
public interface AnalysisProvider {

    void clearMeters();
    void reportMeters();

    /**
     * @param tokens the tokens whose analyses should be added
     * @return true if should be added, false if provider is not proffering any things.
     */
    boolean provideAnalyses(List<Token> tokens);
}
