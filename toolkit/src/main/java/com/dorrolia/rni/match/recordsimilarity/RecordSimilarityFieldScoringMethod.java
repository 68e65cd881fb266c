/*
 * Names three field scoring modes; the shorthand field-info constructors pick STANDARD.
 */
package com.dorrolia.rni.match.recordsimilarity;

public enum RecordSimilarityFieldScoringMethod {
    STANDARD,
    ONLY_INCREASE,
    ONLY_DECREASE
}
