/*
 * Scores one token pair when at least one token is an initial and one string is a prefix of the
 * other, starting from initialsScore. It multiplies in a penalty when the tokens come from
 * different fields and another when either token covers more than one position.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.SpanMatch;

public class InitialTokenScorer implements TokenScorer {
    private final Params param;

    public static class Params extends ParameterSet {
        double initialsScore;
        double crossFieldInitialsPenalty;
        double joinedTokenInitialsPenalty;

        @Override
        protected void setUp() {
            this.initialsScore = this.getDouble("initialsScore", 0.0, 1.0);
            this.crossFieldInitialsPenalty =
                    this.getDouble("crossFieldInitialsPenalty", 0.0, 1.0);
            this.joinedTokenInitialsPenalty =
                    this.getDouble("joinedTokenInitialsPenalty", 0.0, 1.0);
        }


    }
    public InitialTokenScorer() {
        this(ParameterProfile.defaultProfile());
    }

    public InitialTokenScorer(ParameterProfile pf) {
        this.param = pf.getParameterSet(Params.class);
    }

    @Override
    public ScoredTokenData score(Token sourceToken, Token targetToken, boolean calcBeta, ScoredTokenData bestSoFar) {
        // Scores only when at least one side is an initial, one string is a prefix of the other,
        // and neither token is a low-weight token.
        if (!(sourceToken.isInitial || targetToken.isInitial)
                || !eitherStartsWithOther(sourceToken.getCommonData(), targetToken.getCommonData())
                || sourceToken.isLowWeightToken
                || targetToken.isLowWeightToken) {
            return ScoredTokenData.NONE;
        }
        // Penalties multiply: initialsScore 0.8 with a cross-field penalty of 0.5 and a
        // joined-token penalty of 0.9 gives 0.8 * 0.5 * 0.9 = 0.36.
        double score = param.initialsScore;
        if (sourceToken.field0 != targetToken.field0) {
            score *= param.crossFieldInitialsPenalty;
        }
        // A token whose index0 and index1 differ covers more than one original position.
        if (sourceToken.index0 != sourceToken.index1 || targetToken.index0 != targetToken.index1) {
            score *= param.joinedTokenInitialsPenalty;
        }
        return new ScoredTokenData(score, SpanMatch.Reason.INITIAL_MATCH);
    }

    /**
     * The shorter string is tested as a prefix of the longer; equal strings match, and an empty
     * string is a prefix of anything.
     */
    private static boolean eitherStartsWithOther(String a, String b) {
        if (a.length() < b.length()) {
            return b.startsWith(a);
        } else {
            return a.startsWith(b);
        }
    }
}
