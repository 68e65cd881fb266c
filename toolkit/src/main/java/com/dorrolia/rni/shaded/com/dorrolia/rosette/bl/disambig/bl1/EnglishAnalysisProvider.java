/*
 * After construction, the @PostConstruct hook sets the inherited candidateGenerator to
 * AnalysisDictionaryTunnel's English guessing generator, which wraps a generator that
 * Bl1CandidateGeneratorFactory builds for English from "lookup-mor.txt".
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisDictionaryTunnel;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1CandidateGeneratorFactory;
import com.dorrolia.util.LanguageCode;

import jakarta.annotation.PostConstruct;

public class EnglishAnalysisProvider extends Bl1AnalysisProvider {

    @PostConstruct
    public void initialize() {
        candidateGenerator = AnalysisDictionaryTunnel.getEnglishGuessingCandidateGenerator(
                (new Bl1CandidateGeneratorFactory(LanguageCode.ENGLISH, "lookup-mor.txt"))
                        .newCandidateGenerator()
        );
    }

}
