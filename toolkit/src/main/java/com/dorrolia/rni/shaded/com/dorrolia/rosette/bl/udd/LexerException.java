/*
 * Carries a lexer error together with the column where it occurred, which add reports as "char N"
 * in its Failure messages; constructors without a column record -1.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

/**
 * Signals an invalid string being passed into {@link KeyLexer} or {@link PayloadLexer}.
 */
class LexerException extends Exception {
    final int column;

    LexerException(String message) {
        super(message);
        column = -1;
    }

    LexerException(int column) {
        this.column = column;
    }

    LexerException(String message, int column) {
        super(message);
        this.column = column;
    }

    LexerException(String message, Throwable cause, int column) {
        super(message, cause);
        this.column = column;
    }

    LexerException(Throwable cause, int column) {
        super(cause);
        this.column = column;
    }
}
