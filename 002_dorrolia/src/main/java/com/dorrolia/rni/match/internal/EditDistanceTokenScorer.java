package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;

/**
 * Computes a score in the range of [0-1] that can be used to compare name tokens using an Levenshtein edit distance algorithm.
 */
public class EditDistanceTokenScorer implements TokenScorer {
    private static final int INSERTION_DELETION_COST = 1;

    private static final int INSERTION_COST = 1;
    private static final int DELETION_COST = 1;
    private static final int SUBSTITUTION_COST = 1;

    /**
     * edit distance token scorer parameters.
     */
    public static class Params extends ParameterSet {
        boolean useEditDistanceTokenScorer;
        double editDistanceTokenScorerPenalty;

        @Override
        protected void setUp() {
            useEditDistanceTokenScorer = getBoolean("useEditDistanceTokenScorer");
            // The penalty is read in [0,1], so scores stay in [0,1].
            editDistanceTokenScorerPenalty = getDouble("editDistanceTokenScorerPenalty", 0.0, 1.0);
        }
    }

    Params params;
    private final DataTargetType dataTargetType;

    /**
     * Constructor.
     *
     * @param pf the parameter profile to use when configuring the scorer
     */
    public EditDistanceTokenScorer(ParameterProfile pf) {
        this(pf, DataTargetType.TRANSLITERATED);
    }

    /**
     * Constructor.
     *
     * @param pf             the parameter profile to use when configuring the scorer
     * @param dataTargetType which data target type to use to compute scores
     */
    public EditDistanceTokenScorer(ParameterProfile pf, DataTargetType dataTargetType) {
        params = pf.getParameterSet(Params.class);
        this.dataTargetType = dataTargetType;
    }

    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar)
                    throws NameMatchingException {
        if (dataTargetType == DataTargetType.TRANSLITERATED) {
            return scoreStrings(source.data, target.data, computeSuffixes, bestSoFar);
        }

        // Original-script data is compared with diacritics removed, so accent-only differences
        // count as equal.
        ScoredTokenData originalScore = scoreStrings(StringUtils.removeDiacritics(source.originalData),
                                                     StringUtils.removeDiacritics(target.originalData), computeSuffixes, bestSoFar);
        if (dataTargetType == DataTargetType.ORIGINAL) {
            return originalScore;
        }

        ScoredTokenData transliteratedScore = scoreStrings(source.data, target.data, computeSuffixes, bestSoFar);

        // In the combined mode both views are scored and the better one wins; a tie returns the
        // transliterated score.
        return originalScore.isBetterThan(transliteratedScore) ? originalScore : transliteratedScore;
    }

    @Override
    public ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes, ScoredTokenData bestSoFar) {
        // When disabled, every pair scores NONE, including identical strings.
        if (!params.useEditDistanceTokenScorer) {
            return ScoredTokenData.NONE;
        }

        // Equal strings return exact match before any distance work, including two empty strings
        // that would otherwise fail the shorter-length test.
        if (source.equals(target)) {
            return ScoredTokenData.EXACT_MATCH;
        }

        // run an edit distance on the names.
        final int shorterLength = Math.min(source.length(), target.length());
        final int longerLength = Math.max(source.length(), target.length());
        int distance = StringUtils.editDistance(source,
                                                target,
                                                INSERTION_COST,
                                                DELETION_COST,
                                                SUBSTITUTION_COST);
        // A distance at or above the shorter length scores nothing; e.g. "ab" vs "xyz" has
        // distance 3, not below 2.
        if (distance >= shorterLength) {
            // edit distance needs to be strictly less than the shorter length, otherwise
            // the strings have nothing in common.
            return ScoredTokenData.NONE;
        }

        // if we are here, at least 1 of the strings is different: score the difference between them.
        final int maxPossibleDistance = longerLength;
        // Add-one smoothing over the longer length: "smith" vs "smyth" gives distance 1,
        // (4+1)/(5+1) = 0.833, then multiplied by the penalty.
        final double score =
                        addOneSmoothing(maxPossibleDistance - distance, maxPossibleDistance)
                            * params.editDistanceTokenScorerPenalty;
        return new ScoredTokenData(score, SpanMatch.Reason.STRING_SIMILARITY);
    }

    /**
     * Adding one to both sides keeps the ratio defined when the denominator is zero and pulls
     * small ratios toward 1.
     */
    private static double addOneSmoothing(int numerator, int denominator) {
        return (numerator + 1.0) / (denominator + 1.0);
    }
}
