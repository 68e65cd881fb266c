/*
 * Splits a dictionary value into lemma-text and tag tokens, one per lex call, with backslash
 * escapes removed by scanText; null marks the end.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

/**
 * Lexes a dictionary value such as "lemma[+NOUN]" into lemma text and tag tokens.
 */
class PayloadLexer extends PayloadLexerBase {
    PayloadLexer(String input) {
        reset(input);
    }

    @Override
    PayloadToken lex() throws LexerException {
        if (position == input.length()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        if (input.charAt(position) == '[') {
            int start = position++;
            scanText(text, "[]");
            // scanText stops at end, '[' or ']'; only ']' closes the tag, so "[+NOUN]" yields
            // symbol "+NOUN" while "[a[b]" fails.
            if (position == input.length() || input.charAt(position) == '[') {
                throw new LexerException("Unterminated tag", start);
            }
            // Steps past the closing ']'.
            position++;
            if (text.length() == 0) {
                throw new LexerException("Empty tag", start);
            }
            return new PayloadToken(text.toString(), true);
        }
        // A ']' here has no opening bracket before it.
        if (input.charAt(position) == ']') {
            throw new LexerException("Unmatched ']'", position);
        }
        scanText(text, "[]");
        return new PayloadToken(text.toString(), false);
    }
}
