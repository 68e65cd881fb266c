/*
 * An RNTException subtype that carries only a message string.
 */
package com.dorrolia.rnt;

public class UntranslatableException extends RNTException {

    private static final long serialVersionUID = -6497057087523556027L;

    public UntranslatableException(String message) {
        super(message);
    }
}
