package com.dorrolia.rnt;

/**
 The <code>NameTranslatorInvalidOption</code> class is an exception thrown when an attempt is
 made to create a translator with an  invalid option.
 */
public class NameTranslatorInvalidOption extends RNTException {

    /**
     * Constructs the exception.
     *
     * @param message exception message
     */
    public NameTranslatorInvalidOption(String message) {
         super(message);
    }

    /**
     * Constructs the exception.
     *
     * @param cause the cause
     */
    public NameTranslatorInvalidOption(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = -6314589626363595886L;

}
