package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

/**
 * Specifies the lexing behavior for
 * keys in the analysis dictionary.
 */
abstract class KeyLexerBase extends LexerBase<LexerBase.LexerToken> {
}
