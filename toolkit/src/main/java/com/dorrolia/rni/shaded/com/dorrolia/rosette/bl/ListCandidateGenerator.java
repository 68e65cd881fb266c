/*
 * Chains candidate generators: both generate overloads try them in list order and return the first
 * non-null result. A null from this generator means every wrapped generator returned null, or the
 * list was empty.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import java.util.List;

class ListCandidateGenerator implements CandidateGenerator {
    private final List<CandidateGenerator> generators;

    ListCandidateGenerator(List<CandidateGenerator> generators) {
        this.generators = generators;
    }

    @Override
    public List<Analysis> generate(String word) {
        for (CandidateGenerator gen : generators) {
            List<Analysis> results = gen.generate(word);
            // An empty list is non-null, so it still ends the search.
            if (results != null) {
                return results;
            }
        }
        return null;
    }

    @Override
    public List<Analysis> generate(String word, boolean isStartOfSentence) {
        for (CandidateGenerator gen : generators) {
            List<Analysis> results = gen.generate(word, isStartOfSentence);
            if (results != null) {
                return results;
            }
        }
        return null;
    }
}
