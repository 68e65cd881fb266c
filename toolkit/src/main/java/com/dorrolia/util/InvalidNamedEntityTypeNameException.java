package com.dorrolia.util;

/**
 * Thrown when a named entity type name is not known.
 */
public class InvalidNamedEntityTypeNameException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidNamedEntityTypeNameException(String message) {
        super(message);
    }
}
