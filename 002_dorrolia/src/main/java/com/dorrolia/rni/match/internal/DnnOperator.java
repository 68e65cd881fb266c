package com.dorrolia.rni.match.internal;

/**
 * Operates a <i>DNN</i> (<i>Deep Neural Network</i>) which scores pairs of
 * strings given to it.
 */
public interface DnnOperator {

    /**
     * Scores the similarity of two strings
     * @param left One string
     * @param right The other string
     * @param includeDebugInfo Whether to include debug information
     * @return The result of scoring
     */
    ScoredTokenData score(String left, String right, boolean includeDebugInfo);
}
