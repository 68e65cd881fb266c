/*
 * Scores a token pair as a truncation. It first checks whether the shorter token's text equals the
 * start of the longer one, or its end when front truncations are on, and scores that as
 * TRUNCATED_EXACT_MATCH scaled by the length ratio. Otherwise it asks the wrapped scorer and uses
 * only the prefix and suffix probability arrays in that result's affix info to find the best
 * partial length, scored with the constructor's reason. The wrapped scorer's own score is never
 * returned. All scores pass through computeScore.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;

/**
 * Generates a {@link ScoredTokenData} from a wrapped {@code TokenScorer} with additional checking for truncation.
 */
public class TruncationTokenScorer implements TokenScorer {
    private final Params param;
    private final TokenScorer wrappedScorer;
    private final SpanMatch.Reason reason;

    public static class Params extends ParameterSet {
        boolean doFrontTruncations;
        int truncationLengthLimit;

        double truncationFractionLimit;

        double truncationScorerBias;
        double truncationAffixSimilarityThreshold;
        double truncationAffixSimilarityLength;

        @Override
        protected void setUp() {
            doFrontTruncations = getBoolean("doFrontTruncations");
            truncationLengthLimit = getInt("truncationLengthLimit", 0);
            truncationFractionLimit = getDouble("truncationFractionLimit", 0, .999);
            truncationScorerBias = getDouble("truncationScorerBias", 0.1, 10.0);
            truncationAffixSimilarityThreshold = getDouble("truncationAffixSimilarityThreshold", 0, .999);
            truncationAffixSimilarityLength = getDouble("truncationAffixSimilarityLength", 0, .999);
        }
    }

    /**
     * Constructs a new scorer that applies truncation-specific logic on top of a wrapped scorer.
     * This scorer will catch truncated forms and produce scores for them before passing control to the
     * wrapped scorer.
     * @param pf the parameters to use
     * @param wrappedScorer the wrapped scorer
     * @param reason the corresponding reason code
     */
    public TruncationTokenScorer(ParameterProfile pf, TokenScorer wrappedScorer, SpanMatch.Reason reason) {
        this.param = pf.getParameterSet(Params.class);
        this.wrappedScorer = wrappedScorer;
        this.reason = reason;
    }

    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar)
            throws NameMatchingException {
        String sData = source.data;
        String tData = target.data;
        int sLen = sData.length();
        int tLen = tData.length();

        // Only the strictly shorter token is tested as a truncation, and only when it is at least
        // truncationLengthLimit long; equal lengths go straight to the wrapped scorer. Example:
        // "jon" against "jonathan" with limit 3 matches here and scores computeScore(1.0, 3, 8).
        if (sLen < tLen && sLen >= param.truncationLengthLimit) {
            if (sData.regionMatches(0, tData, 0, sLen)) {
                return new ScoredTokenData(computeScore(1.0, sLen, tLen), SpanMatch.Reason.TRUNCATED_EXACT_MATCH);
            }
            if (param.doFrontTruncations) {
                // This offset lines the source up with the end of the target. For "son" against
                // "jackson", start is 4 and the last three characters match.
                int start = tLen - sLen;
                if (sData.regionMatches(0, tData, start, sLen)) {
                    return new ScoredTokenData(computeScore(1.0, sLen, tLen), SpanMatch.Reason.TRUNCATED_EXACT_MATCH);
                }
            }
        } else if (tLen < sLen && tLen >= param.truncationLengthLimit) {
            if (tData.regionMatches(0, sData, 0, tLen)) {
                return new ScoredTokenData(computeScore(1.0, tLen, sLen), SpanMatch.Reason.TRUNCATED_EXACT_MATCH);
            }
            if (param.doFrontTruncations) {
                int start = sLen - tLen;
                if (tData.regionMatches(0, sData, start, tLen)) {
                    return new ScoredTokenData(computeScore(1.0, tLen, sLen), SpanMatch.Reason.TRUNCATED_EXACT_MATCH);
                }
            }
        }

        // Neither was a truncation of the other.  Try something a little more subtle
        ScoredTokenData std = wrappedScorer.score(source, target, computeSuffixes, bestSoFar);

        // A result with no affix info, or with all four arrays null, yields no truncation score.
        AffixInfo ai = std.affixInfo;
        if (ai == null) { //shortcut
            return ScoredTokenData.NONE;
        }
        double[] prefixProbsI = ai.getPrefixProbsI();
        double[] prefixProbsJ = ai.getPrefixProbsJ();
        double[] suffixProbsI = ai.getSuffixProbsI();
        double[] suffixProbsJ = ai.getSuffixProbsJ();
        if (prefixProbsI == null
                && prefixProbsJ == null
                && suffixProbsI == null
                && suffixProbsJ == null) {
            return ScoredTokenData.NONE;
        }

        double score;
        if (sLen > tLen) {
            score = scorePrefixProbs(prefixProbsJ, tLen);
            if (param.doFrontTruncations) {
                score = Math.max(score, scoreSuffixProbs(suffixProbsJ, tLen));
            }
        } else if (tLen > sLen) {
            score = scorePrefixProbs(prefixProbsI, sLen);
            if (param.doFrontTruncations) {
                score = Math.max(score, scoreSuffixProbs(suffixProbsI, sLen));
            }
        } else {
            score = Math.max(scorePrefixProbs(prefixProbsI, sLen), scorePrefixProbs(prefixProbsJ, tLen));
            if (param.doFrontTruncations) {
                score = Math.max(score, Math.max(scoreSuffixProbs(suffixProbsI, sLen), scoreSuffixProbs(suffixProbsJ, tLen)));
            }
        }

        return new ScoredTokenData(score, reason);
    }

    /**
     * Arrays hold fullLength + 1 entries and need at least truncationLengthLimit + 2. The entry at
     * round(truncationAffixSimilarityLength * (shorterLen + 1)) must exist and reach the
     * threshold. Then indices from fullLength - 1 down to the limit are scanned for the highest
     * probability, keeping the larger index on ties. Example: length 6, limit 2, similarity length
     * 0.5, shorterLen 3 probes index 2 and scans indices 4, 3 and 2.
     */
    private double scorePrefixProbs(double[] probs, int shorterLen) {
        if (probs == null || probs.length - 2 < param.truncationLengthLimit) {
            return 0;
        }

        final int fullLength = probs.length - 1;
        int j = (int)Math.round(param.truncationAffixSimilarityLength * (1 + shorterLen));
        if (j >= probs.length || probs[j] < param.truncationAffixSimilarityThreshold) {
            return 0;
        }
        int maxi = fullLength - 1;
        double maxp = probs[maxi];
        for (int i = maxi - 1; i >= param.truncationLengthLimit; i--) {
            if (probs[i] > maxp) {
                maxi = i;
                maxp = probs[i];
            }
        }
        return computeScore(maxp, maxi, fullLength);
    }

    /**
     * This mirrors scorePrefixProbs from the end of the array. The probe index is counted back
     * from fullLength, and indices 1 through fullLength - limit are scanned, keeping the lowest
     * index on ties. The truncated length is fullLength - maxi; for example, fullLength 5 and maxi
     * 2 give 3.
     */
    private double scoreSuffixProbs(double[] probs, int shorterLen) {
        if (probs == null || probs.length - 2 < param.truncationLengthLimit) {
            return 0;
        }

        final int fullLength = probs.length - 1;

        int j = fullLength - (int)Math.round(param.truncationAffixSimilarityLength * (1 + shorterLen));
        if (j < 0 || probs[j] < param.truncationAffixSimilarityThreshold) {
            return 0;
        }

        int lasti = fullLength - param.truncationLengthLimit;
        int maxi = 1;
        double maxp = probs[maxi];
        for (int i = maxi + 1; i <= lasti; i++) {
            if (probs[i] > maxp) {
                maxi = i;
                maxp = probs[i];
            }
        }

        return computeScore(maxp, fullLength - maxi, fullLength);
    }

    /**
     * Ratios at or below truncationFractionLimit score 0. Higher ratios are rescaled to (0, 1] and
     * raised to truncationScorerBias. Example: with limit 0.5 and bias 2, 3 of 8 gives 0, while 6
     * of 8 gives ((0.75 - 0.5) / 0.5)^2 = 0.25 times score.
     */
    private double computeScore(double score, int truncatedLength, int fullLength) {
        double fraction = (double)truncatedLength / (double)fullLength;
        if (fraction <= param.truncationFractionLimit) {
            return 0;
        }
        return score * StrictMath.pow((fraction - param.truncationFractionLimit) / (1 - param.truncationFractionLimit), param.truncationScorerBias);
    }
}
