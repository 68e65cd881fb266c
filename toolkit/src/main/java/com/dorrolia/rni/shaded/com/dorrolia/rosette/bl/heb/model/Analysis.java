package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model;

import java.util.List;

/**
 * One analysis of a Hebrew word: its prefixes, in order, and its base; the base is null when the
 * prefixes were guessed and the rest of the word is unknown.
 */
public class Analysis {
    private final Base base;
    private final List<Prefix> prefix;

    public Analysis(Base base, List<Prefix> prefix) {
        this.base = base;
        this.prefix = prefix;
    }

    public Base getBase() {
        return base;
    }

    public List<Prefix> getPrefix() {
        return prefix;
    }
}
