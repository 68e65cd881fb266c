package com.dorrolia.rnt;

/**
 * Checked exception, so callers must catch or declare it. All four constructors pass straight
 * through to Exception, and a null message or cause is allowed.
 */
public class InvalidNameContentException extends Exception {

    /**
     * Constructs the exception.
     */
    public InvalidNameContentException() {
    }

    /**
     * Constructs the exception.
     *
     * @param message exception message
     */
    public InvalidNameContentException(String message) {
        super(message);
    }

    /**
     * Constructs the exception.
     *
     * @param cause throwable object
     */
    public InvalidNameContentException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs the exception.
     *
     * @param message exception message
     * @param cause throwable object
     */
    public InvalidNameContentException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Fixed serial version, so serialized instances stay compatible as long as the fields are
     * unchanged.
     */
    private static final long serialVersionUID = -3879183167944097169L;
}
