/*
 * Gives a fixed score, read from the exactLatnMatchScore parameter, when two tokens or strings are
 * exactly equal, and NONE otherwise. score compares the tokens' data fields and scoreStrings
 * compares raw strings, so the same text gets the same result through either path.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;

/**
 * Matches on perfect string match, penalizes if the strings are not equal.
 */
public class ExactMatchTokenScorer implements TokenScorer {

    /**
     * Exact match parameters.
     */
    public static class Params extends ParameterSet {

        /**
         * Built once at setup with reason MATCH, and the same instance is returned for every
         * match.
         */
        ScoredTokenData matchResult;

        @Override
        protected void setUp() {
            double exactLatnMatchScore = getDouble("exactLatnMatchScore", 0.0, 1.0);
            matchResult = new ScoredTokenData(exactLatnMatchScore, SpanMatch.Reason.MATCH);
        }
    }

    Params params;

    /**
     * Constructor.
     *
     * @param pf the parameter profile to use  when configuring
     */
    public ExactMatchTokenScorer(ParameterProfile pf) {
        params = pf.getParameterSet(Params.class);
    }

    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar)
                    throws NameMatchingException {
        // The comparison is case-sensitive and uses data only; computeSuffixes and bestSoFar are
        // ignored.
        if (source.data.equals(target.data)) {
            return params.matchResult;
        }

        return ScoredTokenData.NONE;
    }

    @Override
    public ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes, ScoredTokenData bestSoFar) {
        if (source.equals(target)) {
            return params.matchResult;
        }

        return ScoredTokenData.NONE;
    }
}
