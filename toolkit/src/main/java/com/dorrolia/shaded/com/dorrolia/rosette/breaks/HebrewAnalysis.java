package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.DisambiguatableAnalysis;

import java.util.List;

/**
 * Subclass of Analysis for Hebrew.
 */

public abstract class HebrewAnalysis extends Analysis implements DisambiguatableAnalysis {
    protected HebrewAnalysis() {
    }

    /**
     * Prefixes, often prepositions or conjunctions.
     */
    public abstract List<String> getPrefixes();

    /**
     * Suffixes, often pronouns.
     */
    public abstract List<String> getSuffixes();

    /**
     * Old, deprecated representation: part of speech and lemma separated by '|'.
     */
    @Override
    @Deprecated
    public String characteristicString() {
        // If either getter returns null, string concatenation writes "null" on that side of the
        // '|'.
        return getPartOfSpeech() + "|" + getLemma();
    }
}
