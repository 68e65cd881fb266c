/*
 * A checked exception raised by name-index operations. Its four constructors pass an optional
 * message and cause straight to Exception.
 */
package com.dorrolia.rni.index;

/**
 * An exception raised by name index operations.
 */
public class NameIndexException extends Exception {

    private static final long serialVersionUID = 3511684710904313131L;

    public NameIndexException() {
    }

    public NameIndexException(String message) {
        super(message);
    }

    public NameIndexException(Throwable cause) {
        super(cause);
    }

    public NameIndexException(String message, Throwable cause) {
        super(message, cause);
    }

}
