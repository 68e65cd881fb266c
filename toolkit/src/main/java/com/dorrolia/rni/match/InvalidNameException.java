package com.dorrolia.rni.match;

/**
 * Thrown when name data cannot make a valid name, e.g. an empty name or fields that do not match
 * their field types.
 */
public class InvalidNameException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so NameBuilder.build() can throw it without declaring it.
     */
    public InvalidNameException(String message) {
        super(message);
    }
}
