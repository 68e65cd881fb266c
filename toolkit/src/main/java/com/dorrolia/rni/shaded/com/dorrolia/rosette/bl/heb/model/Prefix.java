package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model;

/**
 * A prefix of a Hebrew word, e.g. "ו" as a conjunction.
 */
public class Prefix {
    private final String surface;
    private final String function;

    public Prefix(String surface, String function) {
        this.surface = surface;
        this.function = function;
    }

    public String getSurface() {
        return surface;
    }

    public String getFunction() {
        return function;
    }
}
