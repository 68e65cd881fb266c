package com.dorrolia.rni.match;

/**
 * Thrown when an address matching object fails to load.
 */
public class AddressMatchingException
        extends NameMatchingException {

    /**
     * Create an exception with no detail message.
     */
    public AddressMatchingException() {
    }

    /**
     * Create an exception with a cause.
     *
     * @param cause the cause
     */
    public AddressMatchingException(Throwable cause) {
        // Because this class extends NameMatchingException, callers that catch that type also
        // receive address failures; the cause is kept for chained stack traces.
        super(cause);
    }

    /**
     * Create an exception with a detail message.
     *
     * @param note the detail message
     */
    public AddressMatchingException(String note) {
        super(note);
    }

    /**
     * Create an exception with a detail message and a cause.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public AddressMatchingException(String message, Throwable cause) {
        // Both message and cause are passed unchanged to the parent constructor.
        super(message, cause);
    }

}
