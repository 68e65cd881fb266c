/*
 * Scores a pair of names. Names whose data strings are equal score 0.99 and all others score 0.0.
 * When limitedLanguageEditDistance is set and the two strings are close enough, an edit-distance
 * score replaces that value. The edit-distance score is adjusted by the falloff, penalty and bias
 * parameters. The result is wrapped in a SimpleMatchResult, with JSON explain info attached only
 * when the constructor asked for it.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.internal.explain.name.NameJsonExplainInfo;

/**
 * A minimal scorer: exact matches score high, and optionally a limited edit-distance score is used.
 */
public final class UnsupportedDomainPairNameScorer implements NameScorer {
    Params params;
    private final boolean includeExplainInfo;

    /**
     * Scorer Parameters for the edit-distance scoring.
     */
    public static class Params extends ParameterSet {
        boolean limitedLanguageEditDistance;
        double editDistanceTokenScorerPenalty;
        double editDistanceFalloff;
        double editDistanceScoreBias;

        @Override
        protected void setUp() {
            limitedLanguageEditDistance = getBoolean("limitedLanguageEditDistance");
            // The penalty must lie in [0, 1] and the falloff in [0, 50]; both are passed to
            // applyEditDistanceCorrection.
            editDistanceTokenScorerPenalty = getDouble("editDistanceTokenScorerPenalty", 0.0, 1.0);
            editDistanceFalloff = getDouble("editDistanceFalloff", 0.0, 50.0);
            // The lower bound of 1e-99 keeps the bias strictly positive.
            editDistanceScoreBias = getDouble("editDistanceScoreBias", 1e-99, 1e99);
        }
    }

    /**
     * The constructor takes as a parameter a ParameterProfile object, which supplies the scorer parameters.
     *
     * @param pf
     *            name matching profile
     * @param includeExplainInfo
     *            whether to attach explain info to results
     */
    public UnsupportedDomainPairNameScorer(ParameterProfile pf, boolean includeExplainInfo) {
        params = pf.getParameterSet(Params.class);
        this.includeExplainInfo = includeExplainInfo;
    }

    @Override
    public MatchResult score(Name source, Name target) throws NameMatchingException {
        double finalScore = 0.0;
        // The comparison is exact and case-sensitive, with no normalization.
        if (source.getData().equals(target.getData())) {
            finalScore = 0.99;
        }

        // Edit distance penalty
        if (params.limitedLanguageEditDistance) {
            // The three 1 arguments are the operation costs, so the distance counts edits.
            int editDistance = StringUtils.editDistance(source.getData(), target.getData(), 1, 1, 1);
            // The edit score is used only when the distance is below the shorter length. For two
            // empty strings the distance is 0, which is not below 0, so an empty pair keeps its
            // 0.99.
            if (editDistance < Math.min(source.getData().length(), target.getData().length())) {
                int maxPossibleDistance = Math.max(source.getData().length(), target.getData().length());
                // For "smith" against "smyth" the distance is 1 and the longer length is 5, giving
                // (5 − 1 + 1) / (5 + 1) ≈ 0.833. Identical strings give 1.0 here before
                // correction.
                double score = (maxPossibleDistance - editDistance + 1.0) / (maxPossibleDistance + 1.0);
                score = ParameterUtils.applyEditDistanceCorrection(score, params.editDistanceFalloff,
                        params.editDistanceTokenScorerPenalty);
                // This overwrites the 0.99 given for an exact match, because identical non-empty
                // strings have distance 0 and always pass the check above.
                finalScore = ParameterUtils.updateScoreWithBias(score, params.editDistanceScoreBias);
            }
        }

        return includeExplainInfo ?
                new SimpleMatchResult(finalScore, new NameJsonExplainInfo(source, target, finalScore)) :
                new SimpleMatchResult(finalScore);
    }

    /**
     * The scorer holds no resources, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
