/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package com.dorrolia.rni.index;

/**
 * RNI License exception.
 *
 */
public class RNILicenseException extends Exception {
    private static final long serialVersionUID = -1800443654628957554L;

    /**
     * Keeps the underlying failure as the cause so its stack trace stays reachable.
     */
    public RNILicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public RNILicenseException(String message) {
        super(message);
    }
}
