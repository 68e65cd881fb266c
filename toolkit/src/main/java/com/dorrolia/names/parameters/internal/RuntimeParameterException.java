/*
 * Unchecked exception for parameter errors, built from a message, a cause or both;
 * RangeParameter.checkBounds throws it when stored bounds exceed the given ones.
 */
package com.dorrolia.names.parameters.internal;

public class RuntimeParameterException extends RuntimeException {
    public RuntimeParameterException(String message) {
        super(message);
    }

    public RuntimeParameterException(Throwable cause) {
        super(cause);
    }

    public RuntimeParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
