package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model.Base;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model.Prefix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Analyzes a Hebrew word as a (possibly empty) sequence of prefixes followed by an inflected form
 * from the dictionary. When nothing is found and prefixes are guessed, the longest sequence of
 * prefixes that leaves two letters or more gives the one analysis, without a base.
 */
public class HebrewMorphologicalAnalyzer {
    /** The longest sequence of prefixes. */
    private static final int MAX_PREFIX_LENGTH = 5;
    private static final int MIN_BASE_LENGTH = 2;

    private final Data data;
    private final boolean guessPrefixes;

    public HebrewMorphologicalAnalyzer(Data data, boolean guessPrefixes) {
        this.data = data;
        this.guessPrefixes = guessPrefixes;
    }

    public List<Analysis> analyzeToken(InternalToken token) {
        String word = token.getSurface();
        List<Analysis> analyses = new ArrayList<>();
        for (Base base : data.lookup(word)) {
            analyses.add(new Analysis(base, Collections.emptyList()));
        }
        List<Prefix> guess = null;
        for (int i = 1; i <= MAX_PREFIX_LENGTH && word.length() - i >= MIN_BASE_LENGTH; i++) {
            List<Prefix> prefixes = StringUtils.prefixes(word.substring(0, i));
            if (prefixes != null) {
                for (Base base : data.lookup(word.substring(i))) {
                    analyses.add(new Analysis(base, prefixes));
                }
                guess = prefixes;
            }
        }
        if (analyses.isEmpty() && guessPrefixes && guess != null) {
            analyses.add(new Analysis(null, guess));
        }
        return analyses;
    }
}
