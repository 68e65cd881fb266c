/*
 * Defines the unchecked exception raised when an operation is asked for a language it cannot
 * handle. Four constructors pass message and cause straight to RosetteRuntimeException, and four
 * more take a LanguageCode and build the message from its string form, optionally with a cause.
 */
package com.dorrolia.rosette;

import com.dorrolia.util.LanguageCode;

/**
 * Raised for unsupported language operations.
 *
 */
public class RosetteUnsupportedLanguageException extends RosetteRuntimeException {


    private static final long serialVersionUID = 1L;

    @SuppressWarnings("javadocmethod")
    public RosetteUnsupportedLanguageException() {
        super();
    }

    @SuppressWarnings("javadocmethod")
    public RosetteUnsupportedLanguageException(String message, Throwable cause) {
        super(message, cause);
    }

    @SuppressWarnings("javadocmethod")
    public RosetteUnsupportedLanguageException(String message) {
        super(message);
    }

    @SuppressWarnings("javadocmethod")
    public RosetteUnsupportedLanguageException(Throwable cause) {
        super(cause);
    }

    /**
     * These constructors name the unsupported language at the start of the message.
     */
    @SuppressWarnings("javadocmethod")
    public RosetteUnsupportedLanguageException(LanguageCode language) {
        // The language is joined through string conversion, so a null code yields "Language null
        // is not supported." rather than a NullPointerException.
        super("Language " + language + " is not supported.");
    }

    @SuppressWarnings("javadocmethod")
    public RosetteUnsupportedLanguageException(LanguageCode language, String message) {
        // The caller's message replaces the fixed wording, so a message of "no tokenizer" gives
        // "Language " plus the code, then ": no tokenizer".
        super("Language " + language + ": " + message);
    }

    @SuppressWarnings("javadocmethod")
    public RosetteUnsupportedLanguageException(LanguageCode language, Throwable cause) {
        // Keeps the same fixed wording as the single-argument form and only adds the cause.
        super("Language " + language + " is not supported.", cause);
    }

    @SuppressWarnings("javadocmethod")
    public RosetteUnsupportedLanguageException(LanguageCode language, String message, Throwable cause) {
        super("Language " + language + ": " + message, cause);
    }
}
