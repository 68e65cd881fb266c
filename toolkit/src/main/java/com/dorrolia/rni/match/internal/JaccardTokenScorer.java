/*
 * Scores two strings by their Jaccard bigram similarity from StringUtils, passed through
 * remapScore; the profile argument is not used.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.SpanMatch;

public class JaccardTokenScorer implements TokenScorer {
    private static final double BIAS = 1.0;
    private static final double BIAS_MINUS_1 = BIAS - 1.0;

    public JaccardTokenScorer(ParameterProfile profile) {
    }

    @Override
    public ScoredTokenData scoreStrings(String source,
                                        String target,
                                        boolean computeSuffixes,
                                        ScoredTokenData bestSoFar) {
        double jaccardSimilarity = StringUtils.jaccardBigramSimilarity(source, target);
        double score = remapScore(jaccardSimilarity);
        return new ScoredTokenData(score, SpanMatch.Reason.STRING_SIMILARITY);
    }

    static double remapScore(double similarity) {
        // With BIAS fixed at 1 the denominator is 1, so the score equals the similarity, capped at
        // 1.
        double rv = BIAS * similarity / (1.0 + similarity * BIAS_MINUS_1);
        if (rv >= 1.0) {
            return 1.0;
        }
        return rv;
    }
}
