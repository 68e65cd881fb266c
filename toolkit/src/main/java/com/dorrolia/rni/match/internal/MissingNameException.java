package com.dorrolia.rni.match.internal;

/**
 * Thrown when a name is missing.
 */
public class MissingNameException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public MissingNameException(String msg) {
        super(msg);
    }
}
