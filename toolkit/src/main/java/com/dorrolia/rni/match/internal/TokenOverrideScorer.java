/*
 * Scores a token pair only from the override table. The source token looks up an entry for the
 * target under the profile's overrideSelector; a found entry becomes a score with reason OVERRIDE,
 * and otherwise the empty score is returned.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.index.internal.TokenScoreOverride;
import com.dorrolia.rni.match.SpanMatch;

public class TokenOverrideScorer implements TokenScorer {
    private TokenScoreOverride tokenExpander;
    private SubNameOverrideScorer subNameScorer;
    private final Params param;

    public static class Params extends ParameterSet {
        String overrideSelector;

        @Override
        protected void setUp() {
            overrideSelector = getString("overrideSelector");
        }
    }

    /**
     * Default ctor.
     */
    public TokenOverrideScorer() {
        this(ParameterProfile.defaultProfile());
    }

    /**
     * @param pf the parameters
     */
    public TokenOverrideScorer(ParameterProfile pf) {
        // The sub-name scorer built on the next line takes its sub-name overrides from this
        // object, so this assignment has to come first.
        this.tokenExpander = TokenScoreOverride.get(null);
        this.subNameScorer = new SubNameOverrideScorer(pf, tokenExpander.getSubNameScoreOverride());
        param = pf.getParameterSet(Params.class);
    }

    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar) {
        OverrideTableEntry result = source.getOverride(tokenExpander, target, param.overrideSelector);
        if (result != null) {
            return new ScoredTokenData(result, SpanMatch.Reason.OVERRIDE);
        }
        return ScoredTokenData.NONE;
    }

    /**
     * Returns the sub-name scorer built in the constructor from the same override source as this
     * token scorer.
     */
    public SubNameOverrideScorer getSubNameOverrideScorer() {
        return subNameScorer;
    }
}
