/*
 * Supplies Korean analyses without disambiguation. initialize builds a candidate generator from
 * the lookup.txt script with compound decomposition on, and provideAnalyses then fills each token
 * with every generated analysis. initialize must run first, since gen stays null until then.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.AnalysisProvider;

import jakarta.annotation.PostConstruct;

import java.util.List;

/**
 * Simplified Korean analyzer. Just find all known possibilities, set the first of each one to be the
 * selected analysis, skipping the disambiguator entirely.
 */
public class KoreanAnalysisProvider implements AnalysisProvider {
    private String licenseFilePath;
    private CandidateGenerator gen;

    @Override
    public void clearMeters() {
    }

    @Override
    public void reportMeters() {
    }

    @PostConstruct
    public void initialize() {
        KoreanCandidateGeneratorFactory factory = new KoreanCandidateGeneratorFactory("lookup.txt", true);
        try {
            gen =  factory.newCandidateGenerator();
        } catch (Exception e) {
            // A failure while building the generator is rethrown unchecked, so initialization
            // fails instead of leaving gen null.
            throw new RuntimeException(e);
        }
    }

    public void run() {

    }

    @Override
    public boolean provideAnalyses(List<Token> tokens) {
        for (Token token : tokens) {
            // The text is the token's slice of its surface character array.
            String text = new String(token.getSurfaceChars(), token.getSurfaceStart(), token.getLength());
            List<Analysis> analyses = gen.generate(text);
            if (analyses == null) {
                throw new RuntimeException("No analysis, even from open FST, for " + text);
            }
            token.setAnalyses(analyses.toArray(new Analysis[0]));
            // An analysis that is already selected is kept; otherwise the first generated one is
            // selected.
            if (token.getSelectedAnalysis() == null) {
                token.setSelectedAnalysis(token.getAnalyses()[0]);
            }
        }
        return true;
    }

    public String getLicenseFile() {
        return licenseFilePath;
    }

    public void setLicenseFile(String path) {
        this.licenseFilePath = path;
    }
}
