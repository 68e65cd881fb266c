package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.rosette.RosetteRuntimeException;

/**
 * Thrown when dictionary data does not match what is requested of it.
 */
public class IncompatibleDictionaryException extends RosetteRuntimeException {
    /**
     * Create an exception.
     */
    public IncompatibleDictionaryException() {

    }

    /**
     * Create an exception.
     * @param message the message
     * @param cause a cause
     */
    public IncompatibleDictionaryException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create an exception.
     * @param message the message
     */
    public IncompatibleDictionaryException(String message) {
        // LookupSharedData.stringToTag throws this with a message when a non-null tag name has no
        // global id in the loaded stacks.
        super(message);
    }

    /**
     * Create an exception.
     * @param cause a cause.
     */
    public IncompatibleDictionaryException(Throwable cause) {
        super(cause);
    }
}
