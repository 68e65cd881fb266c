package com.dorrolia.rni.match;

/**
 * Thrown when a name matching object fails to load.
 */
public class NameMatchingException
        extends Exception {

    /**
     * A fixed serial version keeps serialized forms of this exception compatible while the class
     * is unchanged; subclasses do not declare their own.
     */
    static final long serialVersionUID = 4948446750312293907L;

    /**
     * Create an exception with no detail message.
     */
    public NameMatchingException() {
    }

    /**
     * Create an exception with a cause.
     *
     * @param cause the cause throwable
     */
    public NameMatchingException(Throwable cause) {
        // The cause is kept so the underlying load failure stays in the chained stack trace.
        super(cause);
    }

    /**
     * Create an exception with a detail message.
     *
     * @param note the detail message string
     */
    public NameMatchingException(String note) {
        super(note);
    }

    /**
     * Create an exception with a detail message and a cause.
     *
     * @param message the detail message string
     * @param cause the cause throwable
     */
    public NameMatchingException(String message, Throwable cause) {
        // Message and cause are passed unchanged to Exception, which makes this a checked
        // exception.
        super(message, cause);
    }

}
