package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

/**
 * Distinguishes between the operations that may be performed by the linguistics modules of the
 * Base Linguistics product.
 */
public enum BaseLinguisticsFeature {
    /** Tokenization feature */
    TOKENIZATION,
    /** Analysis feature */
    ANALYSIS,
    /** CSC Analysis feature */
    CSCANALYSIS;
}
