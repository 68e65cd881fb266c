package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.index.internal.TokenScoreOverride;
import com.dorrolia.rni.match.SpanMatch;

/**
 * Look up the complex override table to apply scores.
 */
public class TokenOverrideScorer implements TokenScorer {
    /**
     * Built from a null argument once per scorer instance; the subname scorer shares this same
     * table.
     */
    private TokenScoreOverride tokenExpander = TokenScoreOverride.get(null);
    private SubNameOverrideScorer subNameScorer = new SubNameOverrideScorer(tokenExpander.getSubNameScoreOverride());

    /**
     * Construct one.
     */
    public TokenOverrideScorer() {
        this(ParameterProfile.defaultProfile());
    }

    /**
     * Token scorer.
     * @param pf parameter profile
     */
    public TokenOverrideScorer(ParameterProfile pf) {
    }

    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar) {
        // Only the source token's override lookup is consulted, so argument order matters.
        OverrideTableEntry result = source.getOverride(tokenExpander, target);
        if (result != null) {
            return new ScoredTokenData(result, SpanMatch.Reason.OVERRIDE);
        }

        return ScoredTokenData.NONE;
    }

    /**
     * Exposed here because it fits in with the others nicely.
     *
     * @return the subname scorer instance.
     */
    public SubNameOverrideScorer getSubNameOverrideScorer() {
        return subNameScorer;
    }
}
