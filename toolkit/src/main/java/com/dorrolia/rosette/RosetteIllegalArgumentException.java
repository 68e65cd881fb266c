package com.dorrolia.rosette;

/**
 * Thrown when an option, configuration value or argument passed to a Rosette component is invalid.
 */
public class RosetteIllegalArgumentException extends RosetteRuntimeException {

    /**
     * A fixed ID keeps serialized forms of this exception compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the exception message.
     */
    public RosetteIllegalArgumentException(final String message) {
        super(message);
    }

    /**
     * @param cause the cause; the message is derived from it.
     */
    public RosetteIllegalArgumentException(final Throwable cause) {
        super(cause);
    }

    /**
     * @param message the exception message.
     * @param cause the root cause of this exception.
     */
    public RosetteIllegalArgumentException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
