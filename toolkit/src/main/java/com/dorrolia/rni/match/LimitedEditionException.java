package com.dorrolia.rni.match;

/**
 * This is an exception that is thrown when the user string is outside of the
 * limited edition of the SDK supported language.
 *
 */
public class LimitedEditionException extends RuntimeException {
    /**
     * Unchecked, so build() can throw it without declaring it.
     */
    public LimitedEditionException(String message) {
        super(message);
    }
}
