package com.dorrolia.rni.match;

/**
 * Thrown when a matching resource (a data file, dictionary or table) fails to load. Unchecked,
 * so scorers and translators that load their resources in constructors need not declare it.
 */
public class InitializationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
