package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb;

/**
 * The kinds of {@link InternalToken}: the word itself, and the lemma, root and prefixes of its
 * analyses.
 */
public enum TokenType {
    ORDINARY,
    PREFIX,
    LEMMA,
    ROOT
}
