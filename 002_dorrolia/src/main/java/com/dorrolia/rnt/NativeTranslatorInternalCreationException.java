/*
 * Unchecked exception signalling that a native translator could not be created, with an optional
 * message.
 */
package com.dorrolia.rnt;

/**
 * Native Translator Internal exception.
 */

class NativeTranslatorInternalCreationException extends RuntimeException {
    private static final long serialVersionUID = 549530544186962495L;

    NativeTranslatorInternalCreationException() {
    }

    NativeTranslatorInternalCreationException(String message) {
        super(message);
    }
}
