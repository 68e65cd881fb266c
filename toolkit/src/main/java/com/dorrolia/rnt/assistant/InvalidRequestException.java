/*
 * Checked exception that takes a message, a cause or both. Its constructors are package-private,
 * so code outside this package can catch it but not create it.
 */
package com.dorrolia.rnt.assistant;

public class InvalidRequestException extends Exception {
    private static final long serialVersionUID = -5760579478556883440L;


    InvalidRequestException() {}

    InvalidRequestException(String message) {
        super(message);
    }

    InvalidRequestException(Throwable cause) {
        super(cause);
    }

    InvalidRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
