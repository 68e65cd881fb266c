package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.langid.LanguageOfUseIdentifier;
import com.dorrolia.util.LanguageCode;

import java.util.regex.Pattern;

/**
 * HMM model-based score.
 */
public class HMMTokenScorer implements TokenScorer {
    /**
     * Matches strings made up only of Unicode numeric characters, of any script; the empty string
     * does not match.
     */
    private static final Pattern ALL_DIGITS_REGEX = Pattern.compile("^\\p{N}+$");

    private final Params params;
    private final Operator operator;
    private final Ordering ordering;
    private final TokenCache cachedTokens;

    /**
     * Configuration parameters for the HMM token scorer.
     */
    public static class Params extends ParameterSet {
        /** HMM is not run once the best score so far reaches this threshold. */
        double usageThreshold;
        /** Size of the cache for calculated HMM scores. */
        int cacheSize;
        /** Size of the cache pairs for HMM score. */
        int pairCacheSize;
        /** Cache per process. */
        boolean cachePerProcess;
        /** Cache per thread. */
        boolean cachePerThread;
        /** Query for initialisms in Person entity type. */
        boolean doQueryPersonInitialisms;
        /** Penalty for mismatches between source and target initialisms. */
        double initialismMismatchPenalty;
        /** Minimum length of organization initialism. */
        int minimumOrganizationInitialismLength;
        /** Maximum length of organization initialism. */
        int maximumOrganizationInitialismLength;
        /** Minimum length of person initialism. */
        int minimumPersonInitialismLength;
        /** Maximum length of person initialism. */
        int maximumPersonInitialismLength;
        /** Threshold for screening token pairs. */
        double stringDistanceThreshold;
        /** Boolean indicating whether data is case sensitive. */
        boolean caseSensitiveData;

        /** Called by {@link ParameterSet} to populate parameters. */
        @Override
        protected void setUp() {
            usageThreshold = this.getDouble("HMMUsageThreshold", 0.0, 1.0);
            cacheSize = this.getInt("HMMCacheSize", 0);
            pairCacheSize = this.getInt("HMMPairCacheSize", 0);
            cachePerProcess = this.getBoolean("HMMCachePerProcess");
            cachePerThread = this.getBoolean("HMMCachePerThread");
            doQueryPersonInitialisms = this.getBoolean("doQueryPersonInitialisms");
            initialismMismatchPenalty = this.getDouble("initialismMismatchPenalty", 0.0, 1.0);
            minimumOrganizationInitialismLength = this.getInt("minimumOrganizationInitialismLength");
            maximumOrganizationInitialismLength = this.getInt("maximumOrganizationInitialismLength");
            minimumPersonInitialismLength = this.getInt("minimumPersonInitialismLength");
            maximumPersonInitialismLength = this.getInt("maximumPersonInitialismLength");
            stringDistanceThreshold = this.getDouble("stringDistanceThreshold", 0.0, 1.0);
            caseSensitiveData = this.getBoolean("caseSensitiveData");
        }
    }

    /**
     * Enumeration of scoring orders.
     */
    public enum Ordering {
        /** Score intra-string in symmetrical fashion. */
        SYMMETRICAL,
        /** Score inter-string forwards i.e., source to target. */
        FORWARDS,
        /** Score inter-string backwards i.e., target to source. */
        BACKWARDS,
        /** Score inter-string in forwards fashion using the token's original data.
         * This adds robustness to character variants that are normalized by the
         * transliterator. */
        ALTERNATE_FORWARDS,
        /** Mode to duplicate the behavior of RLP-NC 5.1.0. */
        RLPNC_5100,
        /** Score intra-string in symmetrical fashion using the token's original data.
         * This adds robustness to character variants that are normalized by the
         * transliterator. */
        ALTERNATE_SYMMETRICAL,
    }

    /**
     * Constructs an HMM token scorer based on the default parameter profile.
     * @param op An HMM operator encapsulating the data and parameters for scoring.
     * @param ordering Enumerated type describing how the scoring should be run.
     */
    public HMMTokenScorer(Operator op, Ordering ordering) {
        this(op, ordering, ParameterProfile.defaultProfile());
    }

    /**
     * Constructs an HMM token scorer.
     * @param op An HMM operator encapsulating the data and parameters for scoring.
     * @param ordering Enumerated type describing how the scoring should be run.
     * @param pf Profile to choose configuration specific parameters
     */
    public HMMTokenScorer(Operator op, Ordering ordering, ParameterProfile pf) {
        this.params = pf.getParameterSet(Params.class);
        this.operator = new Operator(pf, op);
        this.ordering = ordering;
        // Which cache is used (process-wide, per-thread or local) and its sizes come from the
        // profile, so scorers built from different profiles may share or not share cached scores.
        this.cachedTokens = LocalTokenCache.getCache(params.cachePerProcess, params.cachePerThread,
                params.cacheSize, params.pairCacheSize);
    }

    /**
     * Counts the number of shared metaphone keys in two strings.
     * @param source the string to measure
     * @param target the string to measure
     * @return number of shared metaphone keys
     */
    private static int countSharedMetaphoneKeys(String source, String target) {
        int count = 0;
        // Counts characters of source found anywhere in target, so repeats count each time: "AAB"
        // against "AB" gives 3.
        for (int i = 0; i < source.length(); i++) {
            char currentChar = source.charAt(i);
            if (target.indexOf(currentChar) > -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the number of shared metaphone keys in two strings.
     * @param source one of the two strings
     * @param target one of the two strings
     * @param computeSuffixes heuristically truncate as required for affix calculation
     * @return number of shared metaphone keys or -1 if cannot be calculated
     */
    static int countSharedMetaphoneKeys(Token source, Token target, boolean computeSuffixes) {
        String sourceDMPH = source.getDMPH();
        String targetDMPH = target.getDMPH();

        // -1 tells callers that no metaphone key exists for a token.
        if ((sourceDMPH == null) || (targetDMPH == null)) {
            return -1;
        }
        String smaller, longer;
        if (sourceDMPH.length() < targetDMPH.length()) {
            smaller = sourceDMPH;
            longer = targetDMPH;
        } else {
            smaller = targetDMPH;
            longer = sourceDMPH;
        }
        // If doing suffix comparisons, only truncate the longer
        // token's metaphone representation to the same length as the smaller
        // token's representation.
        if (computeSuffixes) {
            int n = smaller.length();
            // Compares the shorter key with both the tail and the head of the longer one and keeps
            // the better count. For keys "KT" and "SKT", n = 2: tail "KT" shares 2, head "SK"
            // shares 1, so the result is 2.
            int suffixCount = countSharedMetaphoneKeys(smaller, longer.substring(longer.length() - n));
            int prefixCount = countSharedMetaphoneKeys(smaller, longer.substring(0, n));
            return Math.max(suffixCount, prefixCount);
        }

        return countSharedMetaphoneKeys(smaller, longer);
    }

    /**
     * Decides whether the HMM can be skipped because the tokens share too few metaphone keys for
     * their length. Tokens without a metaphone key are always skipped; short tokens are never
     * skipped.
     */
    boolean shouldSkip(Token source, Token target, boolean computeSuffixes) {
        int lengthThresholdForAnd = 5;
        int lengthThresholdForOr = 5;
        String sourceDMPH = source.getDMPH();
        String targetDMPH = target.getDMPH();

        if ((sourceDMPH == null) || (targetDMPH == null)) {
            return true;
        }
        if (!computeSuffixes) {
            // Without suffixes, both tokens must be shorter than 5 to be exempt; with suffixes,
            // one short token is enough.
            if ((source.data.length() < lengthThresholdForAnd)
                && (target.data.length() < lengthThresholdForAnd)) {
                return false;
            }
        } else if (source.data.length() < lengthThresholdForOr
            || target.data.length() < lengthThresholdForOr) {
            return false;
        }

        int sharedMetaphones = countSharedMetaphoneKeys(source, target, computeSuffixes);

        int bounds = Math.max(source.data.length(), target.data.length());
        // The ratio uses the longer surface length, not the key length. With 2 shared keys and a
        // longer token of 8 characters the ratio is 0.25, which is skipped if the threshold is
        // above that.
        return ((float) sharedMetaphones / bounds < params.stringDistanceThreshold);
    }

    /**
     * Scores the relationship between two tokens.
     * @param source One token (assumed to be a source)
     * @param target The other token (assumed to be a target).
     * @param computeSuffixes If suffixes should be computed
     * @param bestSoFar The best score already computed by another token scorer.
     * If this score reaches the usageThreshold then HMM won't be run.
     * @return The best HMM score governing the source index at the source token and
     * the target index at the target token.
     */
    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes,
                                 ScoredTokenData bestSoFar) {


        String sourceOriginalData = normalizeDataForHMM(source.originalData);
        String targetOriginalData = normalizeDataForHMM(target.originalData);

        // Lower threshold won't have any effect.
        ScoredTokenData unpenalizedScore;

        // Another scorer already forced a result or scored at least the usage threshold, so the
        // costly HMM run is avoided.
        if (bestSoFar.isForced() || bestSoFar.getTokenScore() >= this.params.usageThreshold) {
            return ScoredTokenData.NONE;
        }

        // Exact short-cut.
        if (source.data.equals(target.data)) {
            return ScoredTokenData.EXACT_MATCH;
        }

        // Tokens made up only of digits are never scored by the HMM, even when they only nearly
        // match.
        if (ALL_DIGITS_REGEX.matcher(source.data).matches() || ALL_DIGITS_REGEX.matcher(target.data).matches()) {
            return ScoredTokenData.NONE;
        }

        switch (ordering) {
            case SYMMETRICAL:
                // Only the plain symmetrical mode rejects OTHER tokens; the alternate mode scores
                // them on original data.
                if (source.type == TokenType.OTHER || target.type == TokenType.OTHER) {
                    return ScoredTokenData.NONE;
                }
                if (shouldSkip(source, target, computeSuffixes)) {
                    return ScoredTokenData.NONE;
                }
                unpenalizedScore = operator.intraScore(source.data, target.data, this.cachedTokens, computeSuffixes);
                break;
            case ALTERNATE_SYMMETRICAL:
                if (shouldSkip(source, target, computeSuffixes)) {
                    return ScoredTokenData.NONE;
                }
                unpenalizedScore = operator.intraScore(sourceOriginalData, targetOriginalData, this.cachedTokens, computeSuffixes);
                break;
            case FORWARDS:
                // Inter-string modes return directly and never reach the initialism penalty below,
                // which only applies to the symmetrical modes.
                return operator.interScore(source.data, target.data, this.cachedTokens, computeSuffixes);
            case ALTERNATE_FORWARDS: {
                return operator.interScore(sourceOriginalData, targetOriginalData, this.cachedTokens, computeSuffixes);
            }
            case RLPNC_5100: {
                ScoredTokenData rv = operator.interScore(sourceOriginalData, targetOriginalData, this.cachedTokens, computeSuffixes);
                // The HMM score is capped by the raw edit score of the same pair, so this mode
                // never scores higher than the edit-distance measure.
                double limit = DMPHTokenScorer.rawEditScore(source, target);
                if (rv.getTokenScore() > limit) {
                    // rescore to the limit
                    rv = rv.rescore(limit);
                }
                return rv;
            }
            case BACKWARDS:
                // Scoring runs target-to-source, so the result is flipped to put its indices back
                // in source-to-target order.
                return ScoredTokenData.flip(operator.interScore(target.data, source.data, this.cachedTokens, computeSuffixes));
            default:
                throw new Error("Unhandled ordering: " + ordering);
        }

        // Penalize the score when either token is a possible initialism
        // for its entity type (131072: organization, 65536: person).
        if (params.caseSensitiveData) {
            // Organization checks take precedence: if either side is an organization, person
            // initialisms are not checked even when the other side is a person.
            if (source.getContext().getEntityType() == 131072
                || target.getContext().getEntityType() == 131072) {
                if (source.possibleInitialism(
                    params.minimumOrganizationInitialismLength,
                    params.maximumOrganizationInitialismLength)
                    || target.possibleInitialism(
                    params.minimumOrganizationInitialismLength,
                    params.maximumOrganizationInitialismLength)) {
                    double oldScore = unpenalizedScore.tokenScore;
                    // The penalty is a multiplier in [0, 1]: a score of 0.8 with penalty 0.5
                    // becomes 0.4.
                    double newScore = oldScore * params.initialismMismatchPenalty;
                    return unpenalizedScore.rescore(newScore);
                }
            } else if (params.doQueryPersonInitialisms
                && (source.getContext().getEntityType() == 65536
                || target.getContext().getEntityType() == 65536)) {
                if (source.possibleInitialism(
                    params.minimumPersonInitialismLength,
                    params.maximumPersonInitialismLength)
                    || target.possibleInitialism(
                    params.minimumPersonInitialismLength,
                    params.maximumPersonInitialismLength)) {
                    double oldScore = unpenalizedScore.tokenScore;
                    double newScore = oldScore * params.initialismMismatchPenalty;
                    return unpenalizedScore.rescore(newScore);
                }
            }
        }

        return unpenalizedScore;
    }

    /**
     * Strips combining marks (such as vowel points) from data identified as Hebrew
     * before it is scored by the HMM.
     */
    static String normalizeDataForHMM(String data) {
        if (LanguageOfUseIdentifier.getInstance().identifyLanguage(data) == LanguageCode.HEBREW) {
            // Combining marks are removed only when the whole string is identified as Hebrew;
            // other scripts keep their marks.
            data = data.replaceAll("\\p{M}", "");
        }
        return data;
    }


    /**
     * Scores the relationship between two strings.  This will be expensive.
     * @param source A string.
     * @param target Some other string.
     * @param computeSuffixes If suffixes should be computed
     * @param bestSoFar The best score already computed by another token scorer.
     * If this score reaches the usageThreshold then HMM won't be run.
     * @return The best HMM score governing the source index at the source token and
     * the target index at the target token.
     */
    @Override
    public ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes,
                                        ScoredTokenData bestSoFar) {


        source = normalizeDataForHMM(source);
        target = normalizeDataForHMM(target);

        // Unlike score, there is no exact-match, digit or skip shortcut here, so identical strings
        // still go through the HMM.
        if (bestSoFar.isForced() || bestSoFar.getTokenScore() >= this.params.usageThreshold) {
            return ScoredTokenData.NONE;
        }



        // RLPNC_5100 is not handled for plain strings and reaches the Error.
        switch (ordering) {
            case SYMMETRICAL:
            case ALTERNATE_SYMMETRICAL:
                return operator.intraScore(source, target, this.cachedTokens, computeSuffixes);
            case FORWARDS:
            case ALTERNATE_FORWARDS:
                return operator.interScore(source, target, this.cachedTokens, computeSuffixes);
            case BACKWARDS:
                return ScoredTokenData.flip(operator.interScore(target, source, this.cachedTokens, computeSuffixes));
            default:
                throw new Error("Unhandled ordering: " + ordering);
        }

    }

    /**
     * Dump all the cache stats.
     */
    void dumpStats() {
        if (this.cachedTokens != null) {
            this.cachedTokens.dumpStats();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        dumpStats();
    }

}
