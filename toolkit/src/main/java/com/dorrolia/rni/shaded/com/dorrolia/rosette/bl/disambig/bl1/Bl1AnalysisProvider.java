/*
 * Gives each token in the list its candidate analyses. For each token it builds the surface string
 * from the token's character slice, asks the candidate generator for analyses, and stores them on
 * the token as an array. When the flag is set and the token already has a selected analysis, that
 * analysis is added to the candidates unless one with the same characteristic string is already
 * there. A null candidate list throws a RuntimeException, and earlier tokens keep the analyses
 * they were already given.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.CandidateGenerator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.DisambiguatableAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.AnalysisProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Put the analyses on the tokens, eagerly.
 */
class Bl1AnalysisProvider implements AnalysisProvider {

    private static final Logger LOG = LoggerFactory
            .getLogger(Bl1AnalysisProvider.class.getName());

    protected CandidateGenerator candidateGenerator;

    /**
     * Defaults to false, so a selected analysis is added only after the setter turns this on.
     */
    private boolean provideRightAnswerIfNecessary;

    @Override
    public void clearMeters() {
    }

    @Override
    public boolean provideAnalyses(List<Token> tokens) {
        for (final Token token : tokens) {
            String s = new String(token.getSurfaceChars(),
                    token.getSurfaceStart(), token.getLength());
            List<Analysis> analyses = candidateGenerator.generate(s);

            if (analyses == null) {
                throw new RuntimeException(
                        "No analysis, even from open FST, for " + s);
            } else if (token.getSelectedAnalysis() != null
                    && provideRightAnswerIfNecessary) {
                // If our known right answer is not among the current
                // candidates...
                Set<String> characteristics = new HashSet<>();
                // Each candidate and the selected analysis are cast to DisambiguatableAnalysis, so
                // any other analysis type fails with a ClassCastException.
                for (Analysis a : analyses) {
                    characteristics.add(((DisambiguatableAnalysis) a)
                            .characteristicString());
                }
                // Presence is tested by characteristic string, not by object identity, so a
                // different object with an equal string counts as already present.
                if (!characteristics
                        .contains(((DisambiguatableAnalysis) token
                                .getSelectedAnalysis()).characteristicString())) {
                    // ...add that known right answer
                    analyses.add(token.getSelectedAnalysis());
                    // A missing lemma on the injected answer is filled from the token's text.
                    if (token.getSelectedAnalysis().getLemma() == null) {
                        token.getSelectedAnalysis().setLemma(token.toString());
                    }
                    LOG.info("{} doesn't get the POS choice {}", token, token
                            .getSelectedAnalysis().getPartOfSpeech());
                }
            }
            // Replaces any analyses the token held before.
            token.setAnalyses(analyses.toArray(new Analysis[0]));
        }
        // Returns true whenever it completes; a failure exits only through the exception above.
        return true;
    }

    @Override
    public void reportMeters() {
    }

    /**
     * Sets whether a token's known correct analysis is added to its candidates
     * when candidate generation does not produce it.
     *
     * @param provideRightAnswerIfNecessary whether to add the known correct analysis
     */
    public void setProvideRightAnswerIfNecessary(
            boolean provideRightAnswerIfNecessary) {
        this.provideRightAnswerIfNecessary = provideRightAnswerIfNecessary;
    }
}
