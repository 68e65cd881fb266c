package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

/**
 * Specifies the lexing behavior for values in the analysis dictionary: lemma text and tags.
 */
abstract class PayloadLexerBase extends LexerBase<PayloadLexerBase.PayloadToken> {
    /**
     * A payload token: a tag (symbol, written in brackets, e.g. "[+NOUN]", text without the
     * brackets) or lemma text.
     */
    static class PayloadToken extends LexerToken {
        final boolean symbol;

        PayloadToken(String text, boolean symbol) {
            super(text);
            this.symbol = symbol;
        }
    }
}
