package com.dorrolia.rni.match.internal;

/**
 * Indicator enum that tells which data fields, if any, should be matched versus each other.
 */
public enum DataTargetType {
    /**
     * Only consider non-transliterated data.
     */
    ORIGINAL,

    /**
     * Only consider transliterated data.
     */
    TRANSLITERATED,
    
    /**
     * Consider both transliterated and non-transliterated data.
     */
    BOTH,
}
