package com.dorrolia.rosette;

/**
 * Thrown when the license for the requested feature has expired.
 */
public class RosetteExpiredLicenseException extends RosetteRuntimeException {

    /**
     * A fixed ID keeps serialized forms of this exception compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the exception message.
     */
    public RosetteExpiredLicenseException(final String message) {
        super(message);
    }
}
