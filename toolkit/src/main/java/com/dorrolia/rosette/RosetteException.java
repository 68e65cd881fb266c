package com.dorrolia.rosette;

/**
 * Checked exception of the Rosette components, for failures a caller is expected to handle, such
 * as unreadable data files.
 */
public class RosetteException extends Exception {

    /**
     * A fixed ID keeps serialized forms of this exception compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the exception message.
     */
    public RosetteException(final String message) {
        super(message);
    }

    /**
     * @param cause the cause; the message is derived from it.
     */
    public RosetteException(final Throwable cause) {
        super(cause);
    }

    /**
     * @param message the exception message.
     * @param cause the root cause of this exception.
     */
    public RosetteException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
