package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

/**
 * Lexes a dictionary key into tokens separated by spaces or tabs; a valid key is one token.
 */
class KeyLexer extends KeyLexerBase {
    private static final String SEPARATORS = " \t";

    KeyLexer(String input) {
        reset(input);
    }

    @Override
    LexerToken lex() throws LexerException {
        while (position < input.length() && SEPARATORS.indexOf(input.charAt(position)) >= 0) {
            position++;
        }
        if (position == input.length()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        scanText(text, SEPARATORS);
        return new LexerToken(text.toString());
    }
}
