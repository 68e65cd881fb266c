package com.dorrolia.names.parameters.internal;

/**
 * Exception for problems in the definition of a parameter.
 */
public class ParameterDefinitionException extends ParameterException {

    /**
     * Constructor.
     * @param string message to include in the exception.
     */
    ParameterDefinitionException(final String string) {
        // Package-private constructors: only code in this package throws this exception.
        super(string);
    }

    /**
     * Constructor.
     * @param cause the part to wrap
     */
    ParameterDefinitionException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     * @param string message to include in the exception.
     * @param cause exception to wrap
     */
    ParameterDefinitionException(final String string, final Throwable cause) {
        super(string, cause);
    }


}
