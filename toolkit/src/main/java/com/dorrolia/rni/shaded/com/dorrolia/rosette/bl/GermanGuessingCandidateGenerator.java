/*
 * Wraps another candidate generator. It filters a word only when it is not at sentence start and
 * its first letter is uppercase but its second is not. For such a word it keeps only the FST
 * analyses whose raw symbols contain the noun tag. If none qualify but the first analysis is a
 * guessed FST analysis, that one is relabeled as a noun and returned alone. Otherwise the
 * delegate's list comes back unchanged.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.LookupSharedData;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops out non-noun guesses for capitalized words that are not at the start
 * of a sentence.
 */
class GermanGuessingCandidateGenerator implements CandidateGenerator {
    private static final String NOUN_TAG = "+NOUN";
    private final CandidateGenerator delegate;
    private final int nounTag;

    GermanGuessingCandidateGenerator(CandidateGenerator candidateGenerator, LookupSharedData stringToTag) {
        this.delegate = candidateGenerator;
        // Tags appear in raw analyses as negated indexes, so the index of +NOUN is negated once
        // here and then compared directly with array entries.
        this.nounTag = -stringToTag.stringToTag(NOUN_TAG);
    }

    @Override
    public List<Analysis> generate(String word) {
        return delegate.generate(word);
    }

    @Override
    public List<Analysis> generate(String word, boolean isStartOfSentence) {
        List<Analysis> analyses = generate(word);
        // Example: Haus in mid-sentence is filtered; HAUS fails the second-letter check and haus
        // fails the first. A word of fewer than two characters is never filtered.
        if (!isStartOfSentence && word.length() >= 2
                && Character.isUpperCase(word.charAt(0))
                && !Character.isUpperCase(word.charAt(1))) {
            // It's a name or a noun, so from these we pick out all noun analyses.
            List<Analysis> nounAnalyses = new ArrayList<>();
            for (Analysis a : analyses) {
                // Analyses that are not FstAnalysis never enter the noun list.
                if (a instanceof FstAnalysis) {
                    int[] rawAnalysis = ((FstAnalysis) a).rawAnalysis;
                    if (ArrayUtils.contains(rawAnalysis, nounTag)) {
                        nounAnalyses.add(a);
                    }
                    //skip this otherwise
                }
            }
            // This calls get(0), so the delegate must return a nonempty list whenever no noun
            // analysis was found.
            if (nounAnalyses.isEmpty() && analyses.get(0) instanceof FstAnalysis && ((FstAnalysis) analyses.get(0)).isGuessed) {
                Analysis a = analyses.get(0);
                // The delegate's own analysis object is changed in place.
                a.setPartOfSpeech("NOUN");
                a.setTagSet(TagSet.BT_GERMAN);
                nounAnalyses.add(a);
            }

            return nounAnalyses.isEmpty() ? analyses : nounAnalyses;
        } else {
            return analyses;
        }
    }
}
