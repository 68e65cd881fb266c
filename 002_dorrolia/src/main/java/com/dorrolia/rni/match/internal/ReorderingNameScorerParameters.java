/*
 * Reads the reordering name scorer's tuning values from its parameter source into package-private
 * fields and offers one helper, applyFinalBias, that reshapes a score using the finalBias value.
 * Each field keeps its Java default (false, 0 or null) until setUp assigns it. Most values are
 * doubles fetched with getDouble; the rest are flags, integer limits and one set of language
 * codes.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.util.LanguageCode;

import java.util.Set;

/**
 * Configurable parameters for name scorer.
 */
public final class ReorderingNameScorerParameters extends ParameterSet {
    /**
     * The fields are package-private and have no getters, so same-package code reads them
     * directly; renaming a field or changing its type affects those readers.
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
    double genderConflictPenalty;
    double crossLanguageGenderConflictPenalty;
    double nameLengthMismatchPenalty;
    /**
     * This limit is kept separate from joinedTokenLimit, so it can be configured on its own, and
     * setUp can replace it with Integer.MAX_VALUE.
     */
    int joinedTokenLimit;
    int expensiveScorerJoinedTokenLimit;
    int latinDataAlternativesToCheck;
    int alternativePairsToCheck;
    /**
     * Stays null until setUp runs; after that it holds whatever getLanguageSet returns for the
     * ignoreTranslationOrigins key.
     */
    Set<LanguageCode> ignoreTranslationOrigins;
    int minimumAlternateTokenizationLength;
    double maximumAlternateTokenizationRelativeDistance;
    double surnameTokenTypeWeight;
    double boostWeightAtBothEnds;
    double boostWeightAtRightEnd;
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
    double crossFieldJoinInitialPenalty;
    double estimatedConflictOrDeletionScore;
    double adjustOneSidedDeletionScores;
    boolean splitTokens;
    boolean tryAlternateTokenization;
    boolean alwaysComputeSuffixes;
    double genderConflictPenaltyThreshold;
    double frequencyRankBias;
    double unknownFieldFrequencyRank;
    double unknownVsKnownScore;
    double unknownVsUnknownScore;
    double minFieldWeightFactor;

    @Override
    protected void setUp() {
        // Order among these reads matters only for enableTokenPairLogging, which decides whether
        // expensiveScorerJoinedTokenLimit is read from the parameters at all.
        debugPrintTuples = getBoolean("debugPrintTuples");
        useLM = getBoolean("useLM");
        splitTokens = getBoolean("splitTokens");
        tryAlternateTokenization = getBoolean("tryAlternateTokenization");
        alwaysComputeSuffixes = getBoolean("alwaysComputeSuffixes");
        joinedTokenLimit = getInt("joinedTokenLimit", 0);
        // With token-pair logging on, the configured expensiveScorerJoinedTokenLimit key is never
        // consulted, and the largest int means no joined-token count can exceed the limit.
        if (this.getBoolean("enableTokenPairLogging")) {
            expensiveScorerJoinedTokenLimit = Integer.MAX_VALUE; // disable
        } else {
            expensiveScorerJoinedTokenLimit = getInt("expensiveScorerJoinedTokenLimit", 0);
        }
        latinDataAlternativesToCheck = getInt("latinDataAlternativesToCheck", 1);
        alternativePairsToCheck = getInt("alternativePairsToCheck", 1);
        minimumAlternateTokenizationLength = getInt("minimumAlternateTokenizationLength", 1);
        joinedTokenPenalty = getDouble("joinedTokenPenalty", 0, 1);
        crossFieldMatchPenalty = getDouble("crossFieldMatchPenalty", 0, 1);
        crossFieldJoinPenalty = getDouble("crossFieldJoinPenalty", 0, 1);
        reorderPenalty = getDouble("reorderPenalty", 0, 1, 0, 0.5);
        reorderCorrectionThreshold = getDouble("reorderCorrectionThreshold", 0, 1);
        reorderCorrection = getDouble("reorderCorrection", 0, 2);
        // Unlike the zero-based values around it, finalBias is fetched with 1e-99 and 1e99 as its
        // first two numbers; in applyFinalBias, a positive finalBias and a score in [0, 1] keep
        // the denominator 1 + score × (finalBias − 1) above zero.
        finalBias = getDouble("finalBias", 1e-99, 1e99, 0.1, 10.0);
        genderConflictPenalty = getDouble("genderConflictPenalty", 0.0, 1.0);
        crossLanguageGenderConflictPenalty = getDouble("crossLanguageGenderConflictPenalty", 0.0, 1.0);
        nameLengthMismatchPenalty = getDouble("nameLengthMismatchPenalty", 0.0, 10.0);
        affixGlueThreshold = getDouble("affixGlueThreshold", 0.0, 1.0);
        conflictThreshold = getDouble("conflictThreshold", 0.0, 1.0, 0.001, 0.5);
        conflictScore = getDouble("conflictScore", 0, 1, 0, 0.5);
        deletionScore = getDouble("deletionScore", 0, 1, 0.001, 0.5);
        outOfOrderDeletionScore = getDouble("outOfOrderDeletionScore", 0, 1, 0.000001, 0.5);
        initialsDeletionPenalty = getDouble("initialsDeletionPenalty", 0, 10, 0, 2.0);
        initialsConflictScore = getDouble("initialsConflictScore", 0, 1, 0, 0.5);
        fieldConflictScore = getDouble("fieldConflictScore", 0, 1, 0, 0.5);
        fieldDeletionScore = getDouble("fieldDeletionScore", 0.001, 1);
        surnameFieldDeletionScore = getDouble("surnameFieldDeletionScore", 0, 1);
        givenFieldDeletionScore = getDouble("givenFieldDeletionScore", 0, 1);
        fieldBlockedScore = getDouble("fieldBlockedScore", 0, 1, 0, 0.5);
        estimatedConflictOrDeletionScore = getDouble("estimatedConflictOrDeletionScore", 0, 1, 0, 0.5);
        adjustOneSidedDeletionScores = getDouble("adjustOneSidedDeletionScores", 0.01, 100);
        crossFieldJoinInitialPenalty = getDouble("crossFieldJoinInitialPenalty", 0, 1);
        surnameTokenTypeWeight = getDouble("surnameTokenTypeWeight", 0.001, 100);
        boostWeightAtBothEnds = getDouble("boostWeightAtBothEnds", 0, 5);
        boostWeightAtRightEnd = getDouble("boostWeightAtRightEnd", -1, 1);
        familiarTokenMismatchPenalty = getDouble("familiarTokenMismatchPenalty", 0, 1);
        familiarTokenThreshold = getDouble("familiarTokenThreshold", 0, 1);
        genderConflictPenaltyThreshold = getDouble("genderConflictPenaltyThreshold", 0, 1);
        frequencyRankBias = getDouble("frequencyRankBias", 0.1, 10);
        maximumAlternateTokenizationRelativeDistance = getDouble("maximumAlternateTokenizationRelativeDistance", 0, 1);
        unknownFieldFrequencyRank = getDouble("unknownFieldFrequencyRank", 0, 10);
        unknownVsKnownScore = getDouble("unknownVsKnownScore", 0, 1);
        unknownVsUnknownScore = getDouble("unknownVsUnknownScore", 0, 1);
        minFieldWeightFactor = getDouble("minFieldWeightFactor", 0, 0.999);
        // This is the only value read as a collection rather than a primitive; it comes last and
        // depends on none of the other values.
        ignoreTranslationOrigins = getLanguageSet("ignoreTranslationOrigins");
    }

    /**
     * Map the supplied score with this set's {@link #finalBias} value.
     */
    public double applyFinalBias(double score) {
        // The odds score / (1 − score) are multiplied by finalBias, so 0 stays 0, 1 stays 1, and a
        // finalBias of 1 returns the score unchanged. For example, finalBias 2 with score 0.5
        // gives 2 × 0.5 / (1 + 0.5) = 0.667, so odds of 1 become 2. finalBias 0.5 with score 0.5
        // gives 0.25 / 0.75 = 0.333, so odds of 1 become 0.5.
        return finalBias * score / (1 + score * (finalBias - 1.0));
    }
}
