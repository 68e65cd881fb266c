package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.SpanMatch;

import java.util.regex.Pattern;

/**
 * Scoring based on Double Metaphone keys.
 */
public class DMPHTokenScorer implements TokenScorer {
    private static final Pattern ALL_DIGITS_REGEX = Pattern.compile("^\\p{N}+$");
    private final Params params;
    
    /**
     * The parameters for this TokenScorer.
     */
    public static class Params extends ParameterSet {
        @Override
        protected void setUp() {
        }
    }

    /**
     * Construct an instance of this TokenScorer, using default parameter values.
     */
    public DMPHTokenScorer() {
        this(ParameterProfile.defaultProfile());
    }

    /**
     * Construct an instance of this TokenScorer.
     * @param pf the {@link ParameterProfile} to use.
     */
    public DMPHTokenScorer(ParameterProfile pf) {
        this.params = pf.getParameterSet(Params.class);
    }    

    @Override
    public ScoredTokenData score(Token t1, Token t2, boolean computeSuffixes,
            ScoredTokenData bestSoFar) {
        // Just in case...
        if (t1.data.equals(t2.data)) {
            return ScoredTokenData.EXACT_MATCH;
        }

        // If either token is all digits, don't match on metaphone keys.
        if (ALL_DIGITS_REGEX.matcher(t1.data).matches()
                || ALL_DIGITS_REGEX.matcher(t2.data).matches()) {
            // Phonetic keys are not meaningful for numbers, so digit strings are never matched
            // here. The NONE result lets other scorers win.
            return ScoredTokenData.NONE;
        }
        double score = rawEditScore(t1, t2);

        // Translate and squash the raw edit score.
    
        score = 0.3 + 0.55 * StrictMath.pow(score, 2);
        return new ScoredTokenData(score, SpanMatch.Reason.HMM_MATCH);
    }

    /**
     * Get a score from the edit distance between the Double Metaphone keys of two tokens,
     * relative to the length of the longer key.
     * @param t1 the first token
     * @param t2 the second token
     * @return a matching score between 0.0 and 1.0.
     */
    public static double rawEditScore(Token t1, Token t2) {
        String a = t1.getDMPH();
        String b = t2.getDMPH();
        int dist = StringUtils.editDistance(a, b, 1, 1, 1);
        // If both keys are empty, len is 0 and there is no phonetic evidence, so score 0.0.
        int len = Math.max(a.length(), b.length());
        if (len == 0) {
            return 0.0;
        }
        assert dist <= len;
        return (double) (len - dist) / len;
    }
}
