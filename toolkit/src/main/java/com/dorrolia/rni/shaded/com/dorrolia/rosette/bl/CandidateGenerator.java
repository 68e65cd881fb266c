package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import java.util.List;

/**
 * Provides a list of candidate analyses for a string.
 */
@Deprecated
public interface CandidateGenerator {
    /**
     * Returns a list of all analysis for an input token. The {@link Analysis} values do not have
     * contextual information.
     *
     * @param form the token.
     * @return the analysis list.
     */
    List<Analysis> generate(String form);

    /**
     * Generates possible analyses for a token.
     * @param token the text to analyze
     * @param startOfSentence if we think it is at the beginning of a sentence.
     * @return a list of analyses.
     */
    List<Analysis> generate(String token, boolean startOfSentence);

}
