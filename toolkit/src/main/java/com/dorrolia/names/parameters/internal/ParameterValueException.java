package com.dorrolia.names.parameters.internal;

/**
 * A problem with the value of a configuration parameter.
 */
public class ParameterValueException extends ParameterException {

    /**
     * Creates a new exception, with detail message {@code s}.
     *
     * @param s detail message
     */
    ParameterValueException(String s) {
        super(s);
    }

    /**
     * Creates a new exception, with root cause {@code t}.
     *
     * @param t root cause
     */
    ParameterValueException(Throwable t) {
        super(t);
    }

    /**
     * Creates a new exception, with detail message {@code s} and with root cause {@code t}.
     *
     * @param s detail message
     * @param t root cause
     */
    ParameterValueException(String s, Throwable t) {
        super(s, t);
    }
}
