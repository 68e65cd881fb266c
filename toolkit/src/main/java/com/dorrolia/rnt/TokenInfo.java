/*
 * Mutable holder for one token's gloss, part-of-speech string and an int of flags that this class
 * passes through without reading. The constructors are package-private, while the getters and
 * setters are public.
 */
package com.dorrolia.rnt;

/**
 * Class to hold results for an individual token.
 */
public class TokenInfo {
    private String gloss;
    private String pos;
    private int opaqueFlags;

    /**
     * Leaves gloss and pos null and the flags at 0.
     */
    TokenInfo() {
    }

    TokenInfo(String gloss, String pos, int opaqueFlags) {
        this.gloss = gloss;
        this.pos = pos;
        this.opaqueFlags = opaqueFlags;
    }

    public String getGloss() {
        return gloss;
    }

    public void setGloss(String gloss) {
        this.gloss = gloss;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public int getOpaqueFlags() {
        return opaqueFlags;
    }

    public void setOpaqueFlags(int opaqueFlags) {
        this.opaqueFlags = opaqueFlags;
    }
}
