package com.dorrolia.rosette;

/**
 * Thrown when no valid license is available for the requested operation.
 */
public class RosetteNoLicenseException extends RosetteRuntimeException {

    /**
     * A fixed ID keeps serialized forms of this exception compatible.
     */
    private static final long serialVersionUID = -3713850013360029009L;

    /**
     * Constructor. Sets the {@code RosetteRuntimeException} message to null.
     */
    public RosetteNoLicenseException() {
        // No message and no cause.
        super();
    }

    /**
     * Constructor. Sets the {@code RosetteRuntimeException} message to the passed in value.
     * @param message Set the exception message.
     */
    public RosetteNoLicenseException(final String message) {
        super(message);
    }


    /**
     * Constructor. Initialize a new {@code RosetteNoLicenseException} exception with the specific
     * cause.
     * @param cause The cause for this exception.
     */
    public RosetteNoLicenseException(final Throwable cause) {
        // The message is derived from the cause, following the usual RuntimeException rules.
        super(cause);
    }

    /**
     * Set the exception message and cause.
     * @param message The exception message
     * @param cause The root cause of this exception.
     */
    public RosetteNoLicenseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
