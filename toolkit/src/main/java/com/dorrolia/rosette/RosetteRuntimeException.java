package com.dorrolia.rosette;

/**
 * Base of the unchecked exceptions thrown by the Rosette components.
 */
public class RosetteRuntimeException extends RuntimeException {

    /**
     * A fixed ID keeps serialized forms of this exception compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor with no message and no cause.
     */
    public RosetteRuntimeException() {
        super();
    }

    /**
     * @param message the exception message.
     */
    public RosetteRuntimeException(final String message) {
        super(message);
    }

    /**
     * @param cause the cause; the message is derived from it.
     */
    public RosetteRuntimeException(final Throwable cause) {
        super(cause);
    }

    /**
     * @param message the exception message.
     * @param cause the root cause of this exception.
     */
    public RosetteRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
