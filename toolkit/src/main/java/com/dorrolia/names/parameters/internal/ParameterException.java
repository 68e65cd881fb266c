package com.dorrolia.names.parameters.internal;

/**
 * Exceptions while parsing parameter definitions and using parameters.
 */

public class ParameterException extends Exception {
    ParameterException(String message) {
        super(message);
    }

    ParameterException(Throwable cause) {
        super(cause);
    }

    ParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
