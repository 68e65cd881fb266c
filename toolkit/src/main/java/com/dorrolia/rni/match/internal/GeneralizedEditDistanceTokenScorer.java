package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.util.LanguageCode;

public class GeneralizedEditDistanceTokenScorer implements TokenScorer {
    public static class Params extends ParameterSet {
        boolean useGeneralizedEditDistanceTokenScorer;
        double generalizedEditDistanceTokenScorerPenalty;
        double scoreBias;
        double substitutionCost;  // in [0, 2]; at 2 a substitution costs as much as a deletion plus an insertion.
        double substitutionCostMinusOne;  // in [-1, 1]: multiplier for string length

        @Override
        protected void setUp() {
            useGeneralizedEditDistanceTokenScorer = getBoolean("useGeneralizedEditDistanceTokenScorer");
            generalizedEditDistanceTokenScorerPenalty =
                getDouble("generalizedEditDistanceTokenScorerPenalty", 0, 1);
            scoreBias = getDouble("generalizedEditDistanceScoreBias", 1e-99, 1e99);
            substitutionCost = getDouble("generalizedEditDistanceSubstitutionCost", 0, 2);
            // Precomputed for maxPossibleDistance.
            substitutionCostMinusOne = substitutionCost - 1;
        }
    }

    private final Params params;
    private final GeneralizedEditDistance editDistance;

    /**
     * Initialize a new instance.
     *
     * @param lang the language to initialize it for.
     */
    public GeneralizedEditDistanceTokenScorer(ParameterProfile pf, LanguageCode lang, int entityType) {
        params = pf.getParameterSet(Params.class);
        // Shared through the per-language cache. The first use loads the data and may throw
        // InitializationException.
        editDistance = GeneralizedEditDistance.get(lang, entityType);
    }

    @Override
    public boolean mightDoSomething() {
        return params.useGeneralizedEditDistanceTokenScorer;
    }

    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar)
        throws NameMatchingException {
        return scoreStrings(
            unnormalizedData(source), unnormalizedData(target), computeSuffixes, bestSoFar
        );
    }

    /**
     * Takes the raw text under the span from the context, so distance() applies its own
     * normalization. Without a span it uses originalData.
     */
    private static String unnormalizedData(Token tok) {
        Span span = tok.span;
        if (span == null) return tok.originalData;
        return tok.getContext().getData().substring(span.getStart(), span.getEnd());
    }

    // Scores only when at least one rule took part in the distance. The distance is turned into a
    // similarity relative to the largest possible distance for these lengths, smoothed, then
    // multiplied by the penalty and adjusted by the score bias.
    @Override
    public ScoredTokenData scoreStrings(
        String source, String target, boolean computeSuffixes, ScoredTokenData bestSoFar
    ) {
        if (!params.useGeneralizedEditDistanceTokenScorer) return ScoredTokenData.NONE;
        GeneralizedEditDistance.DistanceInfo distanceInfo =
            editDistance.distance(source, target, params.substitutionCost);
        // Also NONE for identical strings, since they reach 0 without any rule.
        if (!distanceInfo.isAnyRulesUsed()) return ScoredTokenData.NONE;
        double maxPossibleDistance = maxPossibleDistance(source.length(), target.length());
        // Example: lengths 3 and 5 with substitutionCost 1.5 give a maximum of 6.5. A distance of
        // 2 then scores (4.5 + 1) / (6.5 + 1) ≈ 0.733 before penalty and bias.
        double score = addOneSmoothing(maxPossibleDistance - distanceInfo.getDistance(), maxPossibleDistance);
        score *= params.generalizedEditDistanceTokenScorerPenalty;
        score = ParameterUtils.updateScoreWithBias(score, params.scoreBias);
        return new ScoredTokenData(score, SpanMatch.Reason.GENERALIZED_STRING_SIMILARITY);
    }

    // Compute the largest value for the edit distance between a string with the given length,
    // and any string of the specified length (using an arbitrary alphabet).
    private double maxPossibleDistance(int length1, int length2) {
        // substitute every character of the shorter string and insert the rest of the longer one:
        // shorter * substitutionCost + (longer - shorter).
        if (length1 < length2) return length1 * params.substitutionCostMinusOne + length2;
        // Same formula with the roles swapped; equal lengths also land here.
        return length2 * params.substitutionCostMinusOne + length1;
    }

    private static double addOneSmoothing(double numerator, double denominator) {
        // adding one to both numerator and denominator keeps the result defined for a zero denominator
        // and pulls it toward 1.
        return (numerator + 1) / (denominator + 1);
    }
}
