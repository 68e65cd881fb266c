package com.dorrolia.rni.index.internal;

/**
 * RNI couldn't initialize because the license isn't valid.
 *
 */
public class RNILicenseException extends Exception {
    private static final long serialVersionUID = -1800443654628957554L;

    /**
     * Constructors are package-private, so only this package raises it.
     */
    RNILicenseException(String message, Throwable cause) {
        super(message, cause);
    }
    RNILicenseException(String message) {
        super(message);
    }

}
