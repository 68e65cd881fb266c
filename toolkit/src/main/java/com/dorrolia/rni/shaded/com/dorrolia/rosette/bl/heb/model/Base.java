package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model;

/**
 * The base of a Hebrew word, the word without its prefixes: its lemma, part of speech and root.
 */
public class Base {
    private final String lemma;
    private final String pos;
    private final String root;

    /**
     * @param root the root, or null when there is none
     */
    public Base(String lemma, String pos, String root) {
        this.lemma = lemma;
        this.pos = pos;
        this.root = root;
    }

    public String getLemma() {
        return lemma;
    }

    public String getPos() {
        return pos;
    }

    public String getRoot() {
        return root;
    }
}
