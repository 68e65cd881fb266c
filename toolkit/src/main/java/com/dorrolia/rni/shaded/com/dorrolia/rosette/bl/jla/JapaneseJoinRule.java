/*
 * Holds one join rule: the POS, subPOS and conjugation codes for a left and a right element, the
 * side named by composSource, the resulting POS and conjugation, inflection and derived flags, an
 * ending and an options mask.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

/**
 * A single join rule.
 */
class JapaneseJoinRule {

    /**
     * Value -1 that a rule field may hold instead of a specific code.
     */
    static final int ANY = -1;

    final int id;

    final int lPOS;
    final int lSUBPOS;
    final int lCONJUG;

    final int rPOS;
    final int rSUBPOS;
    final int rCONJUG;

    /**
     * Names the side that composSource designates: left, right or neither.
     */
    enum How {
        eLeft,
        eRight,
        eNeither
    }

    final How composSource;

    final int THISPOS;
    final int THISCONJUG;
    final boolean inflection;
    final boolean derived;

    /**
     * Keeps the caller's array reference. final fixes the reference but not the array contents, so
     * callers should not modify the array after building the rule.
     */
    final char[] ending;
    final int optionsMask;

    /**
     * All fields are final, so a rule never changes after construction.
     */
    public JapaneseJoinRule(int id,
                            int lPOS,
                            int lSUBPOS,
                            int lCONJUG,
                            int rPOS,
                            int rSUBPOS,
                            int rCONJUG,
                            How composSource,
                            int THISPOS,
                            int THISCONJUG,
                            boolean inflection,
                            boolean derived,
                            char[] ending,
                            int optionsMask) {
        this.id = id;
        this.lPOS = lPOS;
        this.lSUBPOS = lSUBPOS;
        this.lCONJUG = lCONJUG;
        this.rPOS = rPOS;
        this.rSUBPOS = rSUBPOS;
        this.rCONJUG = rCONJUG;
        this.composSource = composSource;
        this.THISPOS = THISPOS;
        this.THISCONJUG = THISCONJUG;
        this.inflection = inflection;
        this.derived = derived;
        this.ending = ending;
        this.optionsMask = optionsMask;
    }

}
