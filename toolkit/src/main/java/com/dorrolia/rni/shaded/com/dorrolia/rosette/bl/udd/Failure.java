package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

/**
 * Signals an invalid user dictionary entry, or a failure building the user dictionary.
 */
public class Failure extends Exception {
    private static final long serialVersionUID = 1L;

    public Failure(String message) {
        super(message);
    }

    public Failure(String message, Throwable cause) {
        super(message, cause);
    }
}
