package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.dm.Token;

/**
 * Extension of token that includes information in addition to the text.
 */
class TokenWithBenefits {

    // the token that came back from the break iterator path.
    final Token token;
    // the token came from the unknown word analyzer
    final boolean unknownType;
    // the lexeme for the token, if relevant.
    final Lexeme lexeme;

    /**
     * The given references are stored as they are; neither the token nor the lexeme is copied.
     */
    TokenWithBenefits(Token token, boolean unknownType, Lexeme lexeme) {
        this.token = token;
        this.unknownType = unknownType;
        this.lexeme = lexeme;
    }
}
