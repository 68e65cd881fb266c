/*
 * Scores a token pair from a seq2seq override table. Identical token text is an exact match;
 * otherwise the table entry for the pair, if there is one, supplies the score. The table path
 * comes from a static parameter set. The same table also feeds a SubNameOverrideScorer, which
 * callers can get from getSubNameOverrideScorer.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.index.internal.TokenScoreOverride;
import com.dorrolia.rni.match.SpanMatch.Reason;

/**
 * A scorer that wraps a {@link com.dorrolia.rni.index.internal.TokenScoreOverride} object.
 */
public class Seq2SeqTokenOverrideScorer implements TokenScorer {
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    public static class Params extends StaticParameterSet {
        String seq2seqTokenOverridesPath;

        @Override
        protected void setUp() {
            this.seq2seqTokenOverridesPath = getString("seq2seqTokenOverridesPath");
        }
    }

    private TokenScoreOverride tokenExpander;
    private SubNameOverrideScorer subNameScorer;
    
    public Seq2SeqTokenOverrideScorer() {
        this(ParameterProfile.defaultProfile());
    }
    
    public Seq2SeqTokenOverrideScorer(ParameterProfile pf) {
        tokenExpander = TokenScoreOverride.get(PARAM.seq2seqTokenOverridesPath);
        subNameScorer = new SubNameOverrideScorer(tokenExpander.getSubNameScoreOverride());
    }


    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar) {
        // Equal text short-circuits before any table lookup.
        if (source.data.equals(target.data)) {
            return ScoredTokenData.EXACT_MATCH;
        }
        final OverrideTableEntry result = source.getOverride(tokenExpander, target);
        if (result != null) {
            // Only the entry's score is kept. The result is built unforced, with both affix flags
            // set and suffix computation off, and tagged SEQ2SEQ_MATCH.
            return new ScoredTokenData(result.getScore(), AffixInfo.create(true, true),
                    false /* computeSuffixes */, Reason.SEQ2SEQ_MATCH);
        }
        // A pair with no entry gets the zero-score result with NULL reason.
        return ScoredTokenData.NONE;
    }

    public SubNameOverrideScorer getSubNameOverrideScorer() {
        return subNameScorer;
    }

}
