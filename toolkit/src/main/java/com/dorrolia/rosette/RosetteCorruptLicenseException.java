package com.dorrolia.rosette;

/**
 * Thrown when the license text cannot be read as a license.
 */
public class RosetteCorruptLicenseException extends RosetteRuntimeException {

    /**
     * A fixed ID keeps serialized forms of this exception compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the exception message.
     */
    public RosetteCorruptLicenseException(final String message) {
        super(message);
    }
}
