package com.dorrolia.rosette.internal.take5;

/**
 * A Take5 dictionary cannot be read or cannot answer: the buffer holds no dictionary, an entry
 * point is unknown, or a match has no value of the kind asked for.
 */
public class Take5Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public Take5Exception(String message) {
        super(message);
    }
}
