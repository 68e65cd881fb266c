package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;

/**
 * Score based on edit distance.
 * score = (max(source.length, target.length) - editDistance + 1) / (max(source.length, target.length) * max(editDistance, 1) + 1),
 * multiplied by the configured penalty. Pairs whose edit distance is at least the shorter length score nothing.
 * For example, consider source="abcd", target="abde". In this case, the strings can be made equal by substituting 'c' with 'd' and 'd' with 'e'.
 * Thus,  editDistance = 2. So, the score for the pair (source.target) is (4-2+1)/ (4*2+1) times the penalty.
 */
public class IdentifierEditDistanceTokenScorer implements TokenScorer {
    /**
     * Cost for insertion and deletion.
     */
    private static final int INSERTION_DELETION_COST = 1;

    private static final int INSERTION_COST = 1;
    private static final int DELETION_COST = 1;
    private static final int SUBSTITUTION_COST = 1;

    /**
     * Package-visible and not final, so it can be replaced after construction.
     */
    Params params;
    private final DataTargetType dataTargetType;

    /**
     * Configurable parameters for edit distance token scorer.
     */
    public static class Params extends ParameterSet {
        boolean useIdentifierEditDistanceTokenScorer;
        double identifierEditDistanceTokenScorerPenalty;

        /** Set up by setUp as needed. */
        @Override
        protected void setUp() {
            useIdentifierEditDistanceTokenScorer = this.getBoolean("useIdentifierEditDistanceTokenScorer");
            identifierEditDistanceTokenScorerPenalty = this.getDouble("identifierEditDistanceTokenScorerPenalty", 0.0, 1.);
        }

    }

    /**
     * Constructor.
     * @param pf parameter profile
     */
    public IdentifierEditDistanceTokenScorer(ParameterProfile pf) {
        this(pf, DataTargetType.TRANSLITERATED);
    }

    /**
     * Constructor.
     * @param pf parameter profile
     * @param dataTargetType use the original data, the tranliterated data,
     * or the best of both.
     */
    public IdentifierEditDistanceTokenScorer(ParameterProfile pf, DataTargetType dataTargetType) {
        this.params = pf.getParameterSet(Params.class);
        this.dataTargetType = dataTargetType;
    }

    /**
     * Return the editscore for a token pair.  Depending on the data target type, scores
     * the transliterated data, the diacritic-stripped original data, or returns the
     * better of both.
     */
    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar) throws NameMatchingException {
        if (dataTargetType == DataTargetType.TRANSLITERATED) {
            return scoreStrings(source.data, target.data, computeSuffixes, bestSoFar);
        } else {
            ScoredTokenData originalScore = scoreStrings(
                StringUtils.removeDiacritics(source.originalData),
                StringUtils.removeDiacritics(target.originalData),
                computeSuffixes, bestSoFar);
            if (dataTargetType == DataTargetType.ORIGINAL) {
                return originalScore;
            } else {
                ScoredTokenData transliteratedScore = scoreStrings(source.data, target.data, computeSuffixes, bestSoFar);
                // On a tie the transliterated score wins.
                return originalScore.isBetterThan(transliteratedScore)
                    ? originalScore : transliteratedScore;
            }
        }
    }

    @Override
    public ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes, ScoredTokenData bestSoFar) {
        // Scoring is disabled unless explicitly configured.
        if (!params.useIdentifierEditDistanceTokenScorer) {
            // Checked before the exact-match test, so when disabled even identical strings score
            // nothing.
            return ScoredTokenData.NONE;
        }

        if (source.equals(target)) {
            return ScoredTokenData.EXACT_MATCH;
        }

        int shorterLength = Math.min(source.length(), target.length());
        int longerLength = Math.max(source.length(), target.length());
        int distance = StringUtils.editDistance(source, target, INSERTION_COST, DELETION_COST, SUBSTITUTION_COST);

        // Pairs needing at least as many edits as the shorter length are rejected; this also
        // returns NONE whenever one string is empty.
        if (distance >= shorterLength) {
            return ScoredTokenData.NONE;
        }

        int maxPossibleDistance = longerLength;
        int denominatorFactor = Math.max(distance, 1);

        // Example: "abcd" and "abde" give distance 2 and length 4, so (4 - 2 + 1) / (4 * 2 + 1) =
        // 3/9, then times the penalty.
        double score = addOneSmoothing(maxPossibleDistance - distance,
            (maxPossibleDistance * denominatorFactor)) * params.identifierEditDistanceTokenScorerPenalty;
        return new ScoredTokenData(score, SpanMatch.Reason.STRING_SIMILARITY);
    }

    private static double addOneSmoothing(int a, int b) {
        // Adding one to both parts keeps the ratio defined when the denominator would be 0.
        return (a + 1.) / (b + 1.);
    }
}
