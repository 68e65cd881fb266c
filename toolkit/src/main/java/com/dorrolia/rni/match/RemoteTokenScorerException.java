package com.dorrolia.rni.match;

/**
 * Exception raised by a remote token scorer.
 *
 */
public class RemoteTokenScorerException extends NameMatchingException {

    /**
     * @param cause exception cause
     */
    public RemoteTokenScorerException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message exception message
     */
    public RemoteTokenScorerException(String message) {
        super(message);
    }

    /**
     * @param message exception message
     * @param cause exception cause
     */
    public RemoteTokenScorerException(String message, Throwable cause) {
        super(message, cause);
    }

}
