/*
 * Checked exception with package-private constructors. InitialInput.validateXlitPairs catches it
 * from getSupportedSchemes and reports the English output domain as unsupported instead.
 */
package com.dorrolia.rnt.assistant;

public class LanguageNotSupportedException extends Exception {
    private static final long serialVersionUID = -5203058976439398169L;


    LanguageNotSupportedException() {}

    LanguageNotSupportedException(String message) {
        super(message);
    }

    LanguageNotSupportedException(Throwable cause) {
        super(cause);
    }

    LanguageNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
