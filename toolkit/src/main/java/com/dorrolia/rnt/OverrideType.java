package com.dorrolia.rnt;

/**
 * Types of overrides.
 *
 */
public enum OverrideType {
    /**
     * Override the final result.
     */
    FULLNAME,

    /**
     * Override individual tokens.
     */
    TOKEN
}
