package com.dorrolia.rni.index;

/**
 * Thrown when an index directory exists but does not hold a valid index, e.g. its sentinel file is
 * missing or corrupt.
 */
public class InvalidIndexException extends NameIndexStoreException {
    private static final long serialVersionUID = 1L;

    public InvalidIndexException(String message) {
        super(message);
    }

    public InvalidIndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
