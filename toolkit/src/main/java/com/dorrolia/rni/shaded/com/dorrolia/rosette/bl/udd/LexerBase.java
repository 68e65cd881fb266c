package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

/**
 * Base of the user dictionary lexers: holds the input and the position in it. A backslash
 * escapes the character after it.
 *
 * @param <T> the token type
 */
abstract class LexerBase<T extends LexerBase.LexerToken> {
    /**
     * A lexed piece of the input, with escapes removed.
     */
    static class LexerToken {
        final String text;

        LexerToken(String text) {
            this.text = text;
        }
    }

    String input;
    int position;

    /**
     * Starts lexing a new input from its beginning.
     */
    void reset(String newInput) {
        this.input = newInput;
        this.position = 0;
    }

    /**
     * @return the next token, or null at the end of the input
     */
    abstract T lex() throws LexerException;

    /**
     * Appends the characters from the position up to (not including) the first unescaped
     * character of stopChars, and moves past them.
     */
    void scanText(StringBuilder text, String stopChars) throws LexerException {
        while (position < input.length() && stopChars.indexOf(input.charAt(position)) < 0) {
            char c = input.charAt(position++);
            if (c == '\\') {
                if (position == input.length()) {
                    throw new LexerException("Backslash at end of input", position - 1);
                }
                c = input.charAt(position++);
            }
            text.append(c);
        }
    }
}
