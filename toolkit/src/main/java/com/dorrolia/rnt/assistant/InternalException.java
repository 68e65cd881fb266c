package com.dorrolia.rnt.assistant;

/**
 * Thrown when a language assistant fails inside, e.g. a translator it uses cannot be created or
 * fails on a segment.
 */
public class InternalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
