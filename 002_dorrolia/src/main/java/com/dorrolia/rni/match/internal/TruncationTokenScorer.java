/*
 * Scores a token pair as a truncation. If the shorter token has at least truncationLengthLimit
 * characters and is an exact prefix of the longer one, or a suffix when front truncations are on,
 * it scores 1.0 scaled by the length ratio. Otherwise it takes affix probability arrays from the
 * wrapped scorer and keeps the best prefix or suffix score. computeScore turns the fraction of the
 * full length kept into a weight, zero at or below truncationFractionLimit.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;

/**
 * Look for truncated shorter names.
 */
public class TruncationTokenScorer implements TokenScorer {
    private final Params param;
    /**
     * Called for every pair that is not an exact truncation, including tokens of equal length.
     */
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
            truncationFractionLimit = getDouble("truncationFractionLimit", 0.0, 0.999);
            truncationScorerBias = getDouble("truncationScorerBias", 0.1, 10.0);
            truncationAffixSimilarityThreshold = getDouble("truncationAffixSimilarityThreshold", 0.0, 0.999);
            truncationAffixSimilarityLength = getDouble("truncationAffixSimilarityLength", 0.0, 0.999);
        }
    }

    /**
     * Create a truncation token scorer.
     * @param pf parameter profile.
     * @param wrappedScorer a token scorer whose affix probabilities are used when there is no exact truncation.
     * @param reason reason code for this scorer.
     */
    public TruncationTokenScorer(ParameterProfile pf, TokenScorer wrappedScorer, SpanMatch.Reason reason) {
        this.param = pf.getParameterSet(Params.class);
        this.wrappedScorer = wrappedScorer;
        this.reason = reason;
    }

    //handle truncations.
    //Exact truncations are checked first; otherwise the wrapped scorer's affix probabilities are used.
    @Override
    public ScoredTokenData score(Token source, Token target,
                                 boolean computeSuffixes, ScoredTokenData bestSoFar) throws NameMatchingException {
        String sData = source.data;
        String tData = target.data;
        int sLen = sData.length();
        int tLen = tData.length();

        // Equal lengths skip both exact checks, so only the affix path can score them.
        if (sLen < tLen && sLen >= param.truncationLengthLimit) {
            if (sData.regionMatches(0, tData, 0, sLen)) {
                return new ScoredTokenData(
                        computeScore(1.0, sLen, tLen),
                        SpanMatch.Reason.TRUNCATED_EXACT_MATCH);
            } else if (param.doFrontTruncations) {
                // Aligns the shorter token with the end of the longer one, e.g. "son" against
                // "johnson" compares from index 4.
                int start = tLen - sLen;
                if (sData.regionMatches(0, tData, start, sLen))
                    return new ScoredTokenData(
                            computeScore(1.0, sLen, tLen),
                            SpanMatch.Reason.TRUNCATED_EXACT_MATCH);
            }
        } else if (tLen < sLen && tLen >= param.truncationLengthLimit) {
            if (tData.regionMatches(0, sData, 0, tLen)) {
                return new ScoredTokenData(
                        computeScore(1.0, tLen, sLen),
                        SpanMatch.Reason.TRUNCATED_EXACT_MATCH);
            } else if (param.doFrontTruncations) {
                int start = sLen - tLen;
                if (tData.regionMatches(0, sData, start, tLen))
                    return new ScoredTokenData(
                            computeScore(1.0, tLen, sLen),
                            SpanMatch.Reason.TRUNCATED_EXACT_MATCH);
            }
        }

        ScoredTokenData std = wrappedScorer.score(source, target, computeSuffixes, bestSoFar);
        AffixInfo ai = std.affixInfo;
        // Without affix information there is nothing to score, so NONE is returned rather than the
        // wrapped result.
        if (ai == null) {
            return ScoredTokenData.NONE;
        }

        double[] prefixProbsI = ai.getPrefixProbsI();
        double[] prefixProbsJ = ai.getPrefixProbsJ();
        double[] suffixProbsI = ai.getSuffixProbsI();
        double[] suffixProbsJ = ai.getSuffixProbsJ();
        if (prefixProbsI == null && prefixProbsJ == null && suffixProbsI == null && suffixProbsJ == null) {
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

    private double scorePrefixProbs(double[] probs, int shorterLen) {
        // Arrays hold probs.length-1 positions; one too short to hold a truncation of the minimum
        // length scores 0.
        if (probs == null || probs.length - 2 < param.truncationLengthLimit) {
            return 0.0;
        }

        int fullLength = probs.length - 1;
        // Gate check: the probability at round(truncationAffixSimilarityLength * (shorterLen+1))
        // must reach the threshold, or the pair scores 0.
        int j = (int) Math.round(param.truncationAffixSimilarityLength * (1 + shorterLen));
        if (j >= probs.length || probs[j] < param.truncationAffixSimilarityThreshold) {
            return 0.0;
        }

        int maxi = fullLength - 1;
        double maxp = probs[maxi];
        // Scans down from fullLength-1 to truncationLengthLimit; the strict comparison keeps the
        // longer length on ties.
        for (int i = maxi - 1; i >= param.truncationLengthLimit; i--) {
            if (probs[i] > maxp) {
                maxi = i;
                maxp = probs[i];
            }
        }

        return computeScore(maxp, maxi, fullLength);
    }

    private double scoreSuffixProbs(double[] probs, int shorterLen) {
        if (probs == null || probs.length - 2 < param.truncationLengthLimit) {
            return 0.0;
        }

        int fullLength = probs.length - 1;
        // Same gate as for prefixes, but the index is counted back from the end of the array.
        int j = fullLength - (int) Math.round(param.truncationAffixSimilarityLength * (1 + shorterLen));
        if (j < 0 || probs[j] < param.truncationAffixSimilarityThreshold) {
            return 0.0;
        }

        // Position i here means a suffix of length fullLength-i, so scanning 1..lasti covers
        // suffix lengths from fullLength-1 down to the limit; ties keep the longer suffix.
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

    private double computeScore(double score, int truncatedLength, int fullLength) {
        double fraction = (double) truncatedLength / fullLength;
        // Example: limit 0.5, bias 2, truncated 3 of full 4 gives fraction 0.75, then
        // ((0.75-0.5)/0.5)^2 = 0.25 times the score; a fraction of 0.5 or less scores 0.
        if (fraction <= param.truncationFractionLimit) {
            return 0.0;
        }
        // StrictMath gives the same result on every platform, so scores are reproducible.
        return score * StrictMath.pow((fraction - param.truncationFractionLimit) / (1 - param.truncationFractionLimit),
                param.truncationScorerBias);
    }
}
