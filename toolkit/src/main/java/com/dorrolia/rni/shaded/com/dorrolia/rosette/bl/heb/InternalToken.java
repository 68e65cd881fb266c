package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb;

/**
 * A piece of a Hebrew word's analysis: the word, a prefix, a lemma or a root, with a part of
 * speech for prefixes and lemmas.
 */
public class InternalToken {
    private final String surface;
    private final TokenType type;
    private final String pos;

    public InternalToken(String surface, TokenType type) {
        this(surface, type, null);
    }

    public InternalToken(String surface, TokenType type, String pos) {
        this.surface = surface;
        this.type = type;
        this.pos = pos;
    }

    public String getSurface() {
        return surface;
    }

    public TokenType getType() {
        return type;
    }

    public String getPos() {
        return pos;
    }
}
