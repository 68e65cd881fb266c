package com.dorrolia.names.parameters.internal;

/**
 * Exception because the user specified a parameter or profile that doesn't exist,
 * or because a programmer refered to a nonexistent parameter.
 */
public class ParameterLookupException extends ParameterException {
    ParameterLookupException(String message) {
       super(message);
    }

    ParameterLookupException(Throwable cause) {
        super(cause);
    }

    ParameterLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
