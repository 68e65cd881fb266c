/*
 * Detects an initial that is glued onto the end of a neighbouring token, such as "JOHNM" against
 * "JOHN" "MARY". info flags a pair as a possible finish, never a start, when one token ends with
 * the other's first character. score accepts only spans of one token against two, in either
 * direction. It reads prefix probabilities that earlier info calls left in affixData at the span
 * start, and scales them by a configured factor.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.SpanMatch;

/**
 * Scores an initial that is stuck to the end of an adjacent token.
 */
public class StuckInitialSubNameScorer implements SubNameScorer {
    private final Params param;

    /**
     * Both values are read by setUp under the keys named there.
     */
    public static class Params extends ParameterSet {
        double stuckInitialScore;
        int stuckInitialAffixMinLength;

        @Override
        protected void setUp() {
            stuckInitialScore = getDouble("stuckInitialScore", 0.0, 1.0);
            stuckInitialAffixMinLength = getInt("stuckInitialAffixMinLength", 0);
        }
    }

    public StuckInitialSubNameScorer() {
        this(ParameterProfile.defaultProfile());
    }

    public StuckInitialSubNameScorer(ParameterProfile pf) {
        param = pf.getParameterSet(StuckInitialSubNameScorer.Params.class);
    }

    @Override
    public <T extends Token> AffixInfo info(T[] source, T[] target, int i0, int j0, boolean calcBeta,
                                            ScoredTokenData bestSoFar) {
        String s = source[i0].getCommonData();
        String t = target[j0].getCommonData();
        int slen = s.length();
        int tlen = t.length();
        // An empty token on either side yields no affix info.
        if (slen <= 0 || tlen <= 0) {
            return null;
        }
        // Two single characters have nothing stuck to either of them.
        if (slen == 1 && tlen == 1) {
            return null;
        }
        char s0 = s.charAt(0);
        char t0 = t.charAt(0);

        // For example, with a minimum length of 2, s = "JOHNM" (length 5) and t = "MARY" give
        // true, because 5 > 2 and 'M' == 'M'.
        boolean plausibleStartFinish =
                ((slen > param.stuckInitialAffixMinLength && s.charAt(slen - 1) == t0)
                        || (tlen > param.stuckInitialAffixMinLength && t.charAt(tlen - 1) == s0));

        return AffixInfo.create(false, plausibleStartFinish);
    }

    @Override
    public <T extends Token> ScoredTokenData score(T[] source, T[] target, AffixInfo[][] affixData, int i0, int j0,
                                                   int i1, int j1, ScoredTokenData bestSoFar) {
        int icount = 1 + i1 - i0;
        int jcount = 1 + j1 - j0;
        String source0 = source[i0].getCommonData();
        String source1 = source[i1].getCommonData();
        String target0 = target[j0].getCommonData();
        String target1 = target[j1].getCommonData();
        int s0len = source0.length();
        int t0len = target0.length();
        // One source token against two target tokens: the source's last character must equal the
        // first character of the second target token, for example "JOHNM" against "JOHN" "MARY".
        if (icount == 1 && jcount == 2) {
            if (source0.charAt(s0len - 1) == target1.charAt(0)) {
                return new ScoredTokenData(stuckInitialAffixScore(affixData[i0][j0].getPrefixProbsJ()),
                        SpanMatch.Reason.STUCK_INITIAL);
            }
        } else if (icount == 2 && jcount == 1) {
            // This is the mirror case, using the source-side probabilities instead.
            if (source1.charAt(0) == target0.charAt(t0len - 1)) {
                return new ScoredTokenData(stuckInitialAffixScore(affixData[i0][j0].getPrefixProbsI()),
                        SpanMatch.Reason.STUCK_INITIAL);
            }
        }
        // Any other span shape, or a character mismatch, scores nothing.
        return ScoredTokenData.NONE;
    }

    private double stuckInitialAffixScore(double[] probs) {
        // For example, probs of length 4 with a minimum length of 2 give probs[2] *
        // stuckInitialScore; a length below 3 always gives 0.
        if (probs == null || probs.length < param.stuckInitialAffixMinLength || probs.length < 3) {
            return 0.0;
        } else {
            return probs[probs.length - 2] * param.stuckInitialScore;
        }
    }
}
