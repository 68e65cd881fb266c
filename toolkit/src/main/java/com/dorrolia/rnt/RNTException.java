/*
 * Checked exception for RNT failures. Its constructors are package-private, so only code in this
 * package creates it.
 */
package com.dorrolia.rnt;

/**
 * A generic exception for an RNT error.
 */

public class RNTException extends Exception {
    private static final long serialVersionUID = 5884978677097416876L;

    RNTException(Throwable cause) {
        super(cause);
    }

    RNTException(String note) {
        super(note);
    }

    RNTException(String note, Throwable cause) {
        super(note, cause);
    }

}
