/*
 * Checked exception whose four constructors are package-private, so only classes in this package
 * can create one; InitialInput declares it for its output-domain validation.
 */
package com.dorrolia.rnt.assistant;

public class InitializationException extends Exception {
    private static final long serialVersionUID = -3735955733209517848L;


    InitializationException() {}

    InitializationException(String message) {
        super(message);
    }

    InitializationException(Throwable cause) {
        super(cause);
    }

    InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
