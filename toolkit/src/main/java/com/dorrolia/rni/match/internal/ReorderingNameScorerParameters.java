/*
 * Holds the tuning values for reordering name scoring. setUp reads them by key from the parameter
 * profile into package-visible fields, and three helper methods use them. setUp reads booleans,
 * ints, range-bounded doubles, a language set and two strings, and stores the two surname weights
 * in the token type weight map. The helpers apply finalBias and regionOfOriginBias through
 * ParameterUtils.updateScoreWithBias and look up per-type weights.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.util.LanguageCode;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public final class ReorderingNameScorerParameters extends NameFrequencyParameters {

    /**
     * Every field keeps its Java default (false, 0, 0.0 or null) until setUp assigns it, so the
     * helper methods must only be used after setUp has run.
     */
    boolean useLM;
    double outOfOrderDeletionScore;
    boolean debugPrintTuples;
    double joinedTokenPenalty;
    double crossFieldMatchPenalty;
    double crossFieldJoinPenalty;
    double reorderPenalty;
    double reorderCorrectionThreshold;
    double reorderCorrection;
    double finalBias;
    double regionOfOriginBias;
    double genderConflictPenalty;
    double crossLanguageGenderConflictPenalty;
    double crossSurnameMatchPenalty;
    double nameLengthMismatchPenalty;
    double haniFourCornerCodeMismatchPenalty;
    boolean useGeneralizedEditDistanceTokenScorer;
    int joinedTokenLimit;
    int expensiveScorerJoinedTokenLimit;
    int latinDataAlternativesToCheck;
    int alternativePairsToCheck;
    Set<LanguageCode> ignoreTranslationOrigins;
    int minimumAlternateTokenizationLength;
    double maximumAlternateTokenizationRelativeDistance;

    /**
     * setUp fills only SURNAME and SURNAME2. Every other TokenType falls back to 1.0 in
     * tokenTypeWeightFactor.
     */
    Map<TokenType, Double> tokenTypeWeightFactors = new EnumMap<>(TokenType.class);
    double boostWeightAtBothEnds;
    double boostWeightAtRightEnd;
    double boostWeightAtLeftEnd;
    double staticBoostValue;
    int leftBoostTokens;
    int rightBoostTokens;
    int bothEndsBoostTokens;
    double familiarTokenMismatchPenalty;
    double familiarTokenThreshold;
    double affixGlueThreshold;
    double conflictThreshold;
    double conflictScore;
    double deletionScore;
    double initialsDeletionPenalty;
    double initialsConflictScore;
    double fieldConflictScore;
    double fieldDeletionScore;
    double fieldBlockedScore;
    double surnameFieldDeletionScore;
    double givenFieldDeletionScore;
    double trailingPatronymicDeletionScore;
    double crossFieldJoinInitialPenalty;
    double estimatedConflictOrDeletionScore;
    double adjustOneSidedDeletionScores;
    boolean splitTokens;
    boolean tryAlternateTokenization;
    boolean enableAdditionalOnomastics;
    boolean alwaysComputeSuffixes;
    double genderConflictPenaltyThreshold;
    double frequencyRankBias;
    double unknownFieldFrequencyRank;
    double unknownVsKnownScore;
    double unknownVsUnknownScore;
    double minFieldWeightFactor;
    /**
     * Stored as the raw string from the profile; setUp does not parse or check it.
     */
    String overrideSelector;
    boolean hmmNormalizationAlternative;
    boolean ignoreOneSidedHaniSegmentationForExactMatch;
    String ignoreOneSidedHaniSegmentationForExactMatchChars;
    boolean enableReorderPenaltyForExactMatch;
    double reorderPenaltyForExactMatch;

    @Override
    protected void setUp() {
        debugPrintTuples = getBoolean("debugPrintTuples");

        useLM = getBoolean("useLM");
        splitTokens = getBoolean("splitTokens");
        tryAlternateTokenization = getBoolean("tryAlternateTokenization");
        enableAdditionalOnomastics = getBoolean("enableAdditionalOnomastics");
        alwaysComputeSuffixes = getBoolean("alwaysComputeSuffixes");

        // leftBoostTokens, rightBoostTokens and bothEndsBoostTokens below are read with getInt
        // without a second argument, unlike the ints here.
        joinedTokenLimit = getInt("joinedTokenLimit", 0);
        // When enableTokenPairLogging is on, expensiveScorerJoinedTokenLimit becomes
        // Integer.MAX_VALUE and its own key is not read at all.
        if (getBoolean("enableTokenPairLogging")) {
            expensiveScorerJoinedTokenLimit = Integer.MAX_VALUE;
        } else {
            expensiveScorerJoinedTokenLimit = getInt("expensiveScorerJoinedTokenLimit", 0);
        }
        latinDataAlternativesToCheck = getInt("latinDataAlternativesToCheck", 1);
        alternativePairsToCheck = getInt("alternativePairsToCheck", 1);
        minimumAlternateTokenizationLength = getInt("minimumAlternateTokenizationLength", 1);

        // Each double below is read from a key equal to its field name, and the numbers after the
        // key go unchanged to getDouble. Most keys get two numbers; some, such as reorderPenalty
        // and conflictThreshold, get four.
        joinedTokenPenalty = getDouble("joinedTokenPenalty", 0.0, 1.0);
        crossFieldMatchPenalty = getDouble("crossFieldMatchPenalty", 0.0, 1.0);
        crossFieldJoinPenalty = getDouble("crossFieldJoinPenalty", 0.0, 1.0);
        reorderPenalty = getDouble("reorderPenalty", 0.0, 1.0, 0.0, 0.5);
        reorderCorrectionThreshold = getDouble("reorderCorrectionThreshold", 0.0, 1.0);
        reorderCorrection = getDouble("reorderCorrection", 0.0, 2.0);
        // finalBias and regionOfOriginBias take 1e-99 rather than 0.0 as their first bound. These
        // are the values the two apply methods pass to updateScoreWithBias.
        finalBias = getDouble("finalBias", 1e-99, 1e99, 0.1, 10.0);
        regionOfOriginBias = getDouble("regionOfOriginBias", 1e-99, 1e99, 0.1, 10.0);
        genderConflictPenalty = getDouble("genderConflictPenalty", 0.0, 1.0);
        crossLanguageGenderConflictPenalty = getDouble("crossLanguageGenderConflictPenalty", 0.0, 1.0);
        crossSurnameMatchPenalty = getDouble("crossSurnameMatchPenalty", 0.0, 1.0);
        nameLengthMismatchPenalty = getDouble("nameLengthMismatchPenalty", 0.0, 10.0);
        haniFourCornerCodeMismatchPenalty = getDouble("haniFourCornerCodeMismatchPenalty", 0.0, 10.0);

        affixGlueThreshold = getDouble("affixGlueThreshold", 0.0, 1.0);
        conflictThreshold = getDouble("conflictThreshold", 0.0, 1.0, 0.001, 0.5);
        conflictScore = getDouble("conflictScore", 0.0, 1.0, 0.0, 0.5);
        deletionScore = getDouble("deletionScore", 0.0, 1.0, 0.001, 0.5);
        outOfOrderDeletionScore = getDouble("outOfOrderDeletionScore", 0.0, 1.0, 0.000001, 0.5);
        initialsDeletionPenalty = getDouble("initialsDeletionPenalty", 0.0, 10.0, 0.0, 2.0);
        initialsConflictScore = getDouble("initialsConflictScore", 0.0, 1.0, 0.0, 0.5);
        fieldConflictScore = getDouble("fieldConflictScore", 0.0, 1.0, 0.0, 0.5);
        // Unlike the other deletion and conflict scores, fieldDeletionScore gets 0.001 as its
        // first bound instead of 0.0.
        fieldDeletionScore = getDouble("fieldDeletionScore", 0.001, 1.0);
        trailingPatronymicDeletionScore = getDouble("trailingPatronymicDeletionScore", 0.0, 1.0);
        surnameFieldDeletionScore = getDouble("surnameFieldDeletionScore", 0.0, 1.0);
        givenFieldDeletionScore = getDouble("givenFieldDeletionScore", 0.0, 1.0);
        fieldBlockedScore = getDouble("fieldBlockedScore", 0.0, 1.0, 0.0, 0.5);
        estimatedConflictOrDeletionScore = getDouble("estimatedConflictOrDeletionScore", 0.0, 1.0, 0.0, 0.5);
        adjustOneSidedDeletionScores = getDouble("adjustOneSidedDeletionScores", 0.01, 100.0);
        crossFieldJoinInitialPenalty = getDouble("crossFieldJoinInitialPenalty", 0.0, 1.0);
        boostWeightAtBothEnds = getDouble("boostWeightAtBothEnds", 0.0, 5.0);
        // The right-end and left-end boost weights take -1.0 to 1.0, while the both-ends weight
        // takes 0.0 to 5.0.
        boostWeightAtRightEnd = getDouble("boostWeightAtRightEnd", -1.0, 1.0);
        boostWeightAtLeftEnd = getDouble("boostWeightAtLeftEnd", -1.0, 1.0);

        staticBoostValue = getDouble("staticBoostValue", 0.0, 10.0);
        leftBoostTokens = getInt("leftBoostTokens");
        rightBoostTokens = getInt("rightBoostTokens");
        bothEndsBoostTokens = getInt("bothEndsBoostTokens");

        familiarTokenMismatchPenalty = getDouble("familiarTokenMismatchPenalty", 0.0, 1.0);
        familiarTokenThreshold = getDouble("familiarTokenThreshold", 0.0, 1.0);

        genderConflictPenaltyThreshold = getDouble("genderConflictPenaltyThreshold", 0.0, 1.0);
        frequencyRankBias = getDouble("frequencyRankBias", 0.1, 10.0);
        maximumAlternateTokenizationRelativeDistance = getDouble("maximumAlternateTokenizationRelativeDistance", 0.0, 1.0);
        unknownFieldFrequencyRank = getDouble("unknownFieldFrequencyRank", 0.0, 10.0);
        unknownVsKnownScore = getDouble("unknownVsKnownScore", 0.0, 1.0);
        unknownVsUnknownScore = getDouble("unknownVsUnknownScore", 0.0, 1.0);
        // The upper bound passed here is 0.999 rather than 1.0.
        minFieldWeightFactor = getDouble("minFieldWeightFactor", 0.0, 0.999);

        ignoreTranslationOrigins = getLanguageSet("ignoreTranslationOrigins");

        // The profile keys differ from the enum names: surnameTokenTypeWeight fills SURNAME and
        // secondarySurnameTokenTypeWeight fills SURNAME2. Running setUp again overwrites these two
        // entries rather than adding new ones.
        tokenTypeWeightFactors.put(TokenType.SURNAME, getDouble("surnameTokenTypeWeight", 0.001, 100.0));
        tokenTypeWeightFactors.put(TokenType.SURNAME2, getDouble("secondarySurnameTokenTypeWeight", 0.001, 100.0));

        overrideSelector = getString("overrideSelector");

        hmmNormalizationAlternative = getBoolean("hmmNormalizationAlternative");
        useGeneralizedEditDistanceTokenScorer = getBoolean("useGeneralizedEditDistanceTokenScorer");

        ignoreOneSidedHaniSegmentationForExactMatch = getBoolean("ignoreOneSidedHaniSegmentationForExactMatch");
        // Read as a raw string, like overrideSelector, with no parsing in setUp.
        ignoreOneSidedHaniSegmentationForExactMatchChars = getString("ignoreOneSidedHaniSegmentationForExactMatchChars");
        enableReorderPenaltyForExactMatch = getBoolean("enableReorderPenaltyForExactMatch");
        reorderPenaltyForExactMatch = getDouble("reorderPenaltyForExactMatch", 0.0, 1.0, 0.0, 0.5);
    }

    /**
     * Passes the score and finalBias to ParameterUtils.updateScoreWithBias. If setUp has not run,
     * finalBias is still 0.0.
     */
    public double applyFinalBias(double score) {
        return ParameterUtils.updateScoreWithBias(score, finalBias);
    }

    /**
     * Same as applyFinalBias, but uses regionOfOriginBias as the bias.
     */
    public double applyRegionOfOriginBias(double score) {
        return ParameterUtils.updateScoreWithBias(score, regionOfOriginBias);
    }

    /**
     * getOrDefault returns 1.0 for any type other than SURNAME and SURNAME2. For example, SURNAME2
     * returns the value read from secondarySurnameTokenTypeWeight.
     */
    public double tokenTypeWeightFactor(TokenType t) {
        return tokenTypeWeightFactors.getOrDefault(t, 1.0);
    }
}
