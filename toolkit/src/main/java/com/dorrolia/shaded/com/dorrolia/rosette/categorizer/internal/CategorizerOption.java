package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

/**
 * Options a client can enable per categorizer.
 */
public enum CategorizerOption {
    /**
     * Clients set this to enable the computation of explanation sets.
     */
    EXPLANATIONS,
    /**
     * Clients set this to enable the computation of confidence scores.
     */
    CONFIDENCE
}
