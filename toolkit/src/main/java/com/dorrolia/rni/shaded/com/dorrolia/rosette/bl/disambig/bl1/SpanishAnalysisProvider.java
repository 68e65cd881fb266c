/*
 * Sets up Spanish analysis generation by wrapping a lookup-mor.txt candidate generator in the
 * generic guessing generator.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisDictionaryTunnel;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1CandidateGeneratorFactory;
import com.dorrolia.util.LanguageCode;

import jakarta.annotation.PostConstruct;

/**
 * Provides analysis generation for Spanish.
 */
public class SpanishAnalysisProvider extends Bl1AnalysisProvider {

    /**
     * The generator is assigned only when the container calls this after construction, not in the
     * constructor.
     */
    @PostConstruct
    public void initialize() {
        candidateGenerator =
                AnalysisDictionaryTunnel.getGenericGuessingCandidateGenerator(
                        new Bl1CandidateGeneratorFactory(
                                LanguageCode.SPANISH,
                                "lookup-mor.txt")
                        .newCandidateGenerator());
    }
}
