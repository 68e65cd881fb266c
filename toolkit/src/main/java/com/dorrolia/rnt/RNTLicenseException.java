/*
 * Checked exception carrying a message, optionally with a cause, which callers must catch or
 * declare.
 */
package com.dorrolia.rnt;

public class RNTLicenseException extends Exception
{
    private static final long serialVersionUID = -1800443654628957554L;

    /**
     * Chains the underlying failure so its stack trace appears after this one.
     */
    public RNTLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public RNTLicenseException(String message) {
        super(message);
    }
}
