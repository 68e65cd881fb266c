package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

/**
 * exception class: thrown when a multiscript word break cannot find a break iterator.
 */
public class NoWordBreakerForScript extends RuntimeException {
    /**
     * empty constructor.
     */
    public NoWordBreakerForScript() {
        // Unchecked, so it passes out of getWordBreaks without a throws clause.
        super();
    }

    /**
     * constructor with message.
     * @param message for the message.
     */
    public NoWordBreakerForScript(String message) {
        // MultiScriptWordBreaker uses this form, with the script's English name as the message.
        super(message);
    }

    /**
     * constructor with exception.
     * @param cause exception.
     */
    public NoWordBreakerForScript(Throwable cause) {
        super(cause);
    }

    /**
     * constructor w message and exception.
     * @param message message.
     * @param cause exception.
     */
    public NoWordBreakerForScript(String message, Throwable cause) {
        super(message, cause);
    }
}
