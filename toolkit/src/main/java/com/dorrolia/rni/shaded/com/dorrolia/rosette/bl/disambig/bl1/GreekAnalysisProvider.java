/*
 * Prepares Greek candidate generation once the container has constructed the object. It builds a
 * generator from the Greek language code and the resource name lookup-mor.txt, then wraps it with
 * AnalysisDictionaryTunnel's generic guessing generator.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisDictionaryTunnel;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1CandidateGeneratorFactory;
import com.dorrolia.util.LanguageCode;

import jakarta.annotation.PostConstruct;

public class GreekAnalysisProvider extends Bl1AnalysisProvider {
    @PostConstruct
    public void initialize() {
        Bl1CandidateGeneratorFactory cgFactory = new Bl1CandidateGeneratorFactory(LanguageCode.GREEK,
                "lookup-mor.txt");
        // This assigns the inherited candidateGenerator field, which this class leaves unset until
        // initialize has run.
        candidateGenerator = AnalysisDictionaryTunnel.getGenericGuessingCandidateGenerator(cgFactory.newCandidateGenerator());
    }
}
