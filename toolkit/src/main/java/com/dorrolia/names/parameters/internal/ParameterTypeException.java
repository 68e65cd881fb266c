package com.dorrolia.names.parameters.internal;

/**
 * A problem with a type of a configuration parameter.
 */
public class ParameterTypeException extends ParameterException {
    /**
     * Creates a new exception, with detail message {@code s}.
     * @param s detail message
     */
    ParameterTypeException(String s) {
        // Only classes in this package can create this exception.
        super(s);
    }

    /**
     * Creates a new exception, with root cause {@code t}.
     * @param t root cause
     */
    ParameterTypeException(Throwable t) {
        // Wraps a lower-level failure as the cause of this exception.
        super(t);
    }

    /**
     * Creates a new exception, with detail message {@code s} and with root cause {@code t}.
     * @param s detail message
     * @param t root cause
     */
    ParameterTypeException(String s, Throwable t) {
        // Keeps both the message and the underlying cause.
        super(s, t);
    }
}
