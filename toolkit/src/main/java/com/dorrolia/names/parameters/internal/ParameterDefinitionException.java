/*
 * Signals an invalid parameter definition, as the Parameter constructors declare. Its
 * package-private constructors mean only this package creates it.
 */
package com.dorrolia.names.parameters.internal;

/**
 * Thrown when a parameter definition is invalid.
 */
public class ParameterDefinitionException extends ParameterException {

    ParameterDefinitionException(String message) {
        super(message);
    }

    ParameterDefinitionException(Throwable cause) {
        super(cause);
    }

    ParameterDefinitionException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
