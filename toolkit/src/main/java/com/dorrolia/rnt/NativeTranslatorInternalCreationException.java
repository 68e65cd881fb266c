/*
 * Unchecked exception, with or without a message, that NativeTranslator's constructor declares in
 * its throws clause.
 */
package com.dorrolia.rnt;

class NativeTranslatorInternalCreationException extends RuntimeException {
    private static final long serialVersionUID = 549530544186962495L;

    NativeTranslatorInternalCreationException() {
        super();
    }

    NativeTranslatorInternalCreationException(String message) {
        super(message);
    }
}
