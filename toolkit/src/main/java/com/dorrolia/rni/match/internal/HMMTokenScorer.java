package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.util.NEConstants;

import java.util.regex.Pattern;

import lombok.Setter;

/**
 * HMM-based token scoring.
 */
public class HMMTokenScorer implements TokenScorer {

    /** Encapsulates how to order the name tokens during scoring */
    public enum Ordering {
        SYMMETRICAL,
        FORWARDS,
        BACKWARDS,
        ALTERNATE_FORWARDS,
        /** Forwards scoring on original data, capped by the edit score. */
        RLPNC_5100,
        /**  Operates as symmetrical behaviour, but does calculations on original data. */
        ALTERNATE_SYMMETRICAL
    }

    /** Parameters that can be changed on a parameter profile */
    public static class Params extends  ParameterSet {
        double usageThreshold;
        int cacheSize;
        int pairCacheSize;
        boolean cachePerProcess;
        boolean cachePerThread;
        boolean doQueryPersonInitialisms;
        double initialismMismatchPenalty;
        int minimumOrganizationInitialismLength;
        int maximumOrganizationInitialismLength;
        int minimumPersonInitialismLength;
        int maximumPersonInitialismLength;
        double stringDistanceThreshold;
        boolean caseSensitiveData;
        boolean disableHMMMatching;

        @Override
        protected void setUp() {
            usageThreshold = getDouble("HMMUsageThreshold", 0.0, 1.0);
            cacheSize = getInt("HMMCacheSize", 0);
            pairCacheSize = getInt("HMMPairCacheSize", 0);
            cachePerProcess = getBoolean("HMMCachePerProcess");
            cachePerThread = getBoolean("HMMCachePerThread");
            doQueryPersonInitialisms = getBoolean("doQueryPersonInitialisms");
            initialismMismatchPenalty = getDouble("initialismMismatchPenalty", 0.0, 1.0);
            minimumOrganizationInitialismLength = getInt("minimumOrganizationInitialismLength");
            maximumOrganizationInitialismLength = getInt("maximumOrganizationInitialismLength");
            minimumPersonInitialismLength = getInt("minimumPersonInitialismLength");
            maximumPersonInitialismLength = getInt("maximumPersonInitialismLength");
            stringDistanceThreshold = getDouble("stringDistanceThreshold", 0.0, 1.0);
            caseSensitiveData = getBoolean("caseSensitiveData");
            disableHMMMatching = getBoolean("disableHMMMatching");
        }

    };

    // match patterns that look obviously like numbers
    private static final Pattern ALL_DIGITS_REGEX =
        Pattern.compile("^\\p{N}+$");

    private final Params params;
    private final Operator operator;
    private final Ordering ordering;
    private final TokenCache cachedTokens;

    @Setter
    private OriginalDataNormalizer odNormalizer = text -> text;

    /**
     * Uses the default parameter profile.
     * @param op an HMM operator
     * @param ordering how to order tokens during scoring
     */
    public HMMTokenScorer(Operator op, Ordering ordering) {
        this(op, ordering, ParameterProfile.defaultProfile());
    }

    public HMMTokenScorer(Operator op, Ordering ordering, ParameterProfile pf) {
        this.params = pf.getParameterSet(HMMTokenScorer.Params.class);
        this.operator = new Operator(pf, op);   // copy of the operator bound to the given parameter profile
        this.ordering = ordering;
        this.cachedTokens = LocalTokenCache.getCache(
                params.cachePerProcess, params.cachePerThread, params.cacheSize, params.pairCacheSize);
    }

    /**
     * Counts the characters of source that occur anywhere in target.
     * @param source one should be shorter than the other
     * @param target the other
     * @return count of shared dmph chars
     */
    private static int countSharedMetaphoneKeys(String source, String target) {
        int count = 0;
        // Each source character counts on its own, so repeats count again: "KK" against "AK" gives
        // 2.
        for (int i = 0; i < source.length(); i++) {
            char currentChar = source.charAt(i);
            // the current character occurs somewhere in the target
            if (target.indexOf(currentChar) > -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param source first token
     * @param target second token
     * @param computeSuffixes whether to compute suffixes
     * @return count of shared dmph keys, or -1 if either token has none
     */
    static int countSharedMetaphoneKeys(Token source, Token target, boolean computeSuffixes) {
        String sourceDMPH = source.getDMPH();
        String targetDMPH = target.getDMPH();

        // only count when both have keys
        if (sourceDMPH == null || targetDMPH == null) {
            return -1;
        }

        String smaller;
        String longer;
        // On equal lengths the target key is treated as the smaller one.
        if (sourceDMPH.length() < targetDMPH.length()) {
            smaller = sourceDMPH;
            longer = targetDMPH;
        } else {
            smaller = targetDMPH;
            longer = sourceDMPH;
        }

        // compare against both the suffix and the prefix of the longer key
        if (computeSuffixes) {
            // The smaller key is compared with the equally long suffix and prefix of the longer
            // key. For "KT" and "ANKT" the suffix gives 2 and the prefix 0, so the result is 2.
            int n = smaller.length();
            int suffixCount = countSharedMetaphoneKeys(smaller, longer.substring(longer.length() - n));
            int prefixCount = countSharedMetaphoneKeys(smaller, longer.substring(0, n));
            return Math.max(suffixCount, prefixCount);
        } else {
            return countSharedMetaphoneKeys(smaller, longer);
        }
    }

    /**
     * Decides whether a token pair shares too few metaphone keys to be worth HMM scoring.
     */
    boolean shouldSkip(Token source, Token target, boolean computeSuffixes) {
        int lengthThresholdForAnd = 5;
        int lengthThresholdForOr = 5;

        String sourceDMPH = source.getDMPH();
        String targetDMPH = target.getDMPH();

        // if both have keys, check the distance
        if (sourceDMPH == null || targetDMPH == null) {
            // we should skip scoring
            return true;
        }

        // Without suffixes, a pair escapes skipping only when both tokens are under 5 characters;
        // with suffixes, one short token is enough.
        if (!computeSuffixes) {
            if (source.data.length() < lengthThresholdForAnd && target.data.length() < lengthThresholdForAnd) {
                // too short to skip
                return false;
            }
        } else {
            if (source.data.length() < lengthThresholdForOr || target.data.length() < lengthThresholdForOr) {
                // too short to skip
                return false;
            }
        }

        // This cannot be -1 here, since both keys were checked for null above.
        int sharedMetaphones = countSharedMetaphoneKeys(source, target, computeSuffixes);
        // The ratio uses the longer token's text length, not the key length. For example, 2 shared
        // keys with tokens of 6 and 8 characters gives 0.25, which is skipped when the threshold
        // is above that.
        int bounds = Math.max(source.data.length(), target.data.length());
        return ((float)sharedMetaphones / bounds) < params.stringDistanceThreshold;
    }

    @Override
    public ScoredTokenData score(com.dorrolia.rni.match.internal.Token source, com.dorrolia.rni.match.internal.Token target, boolean computeSuffixes, ScoredTokenData bestSoFar) {
        if (params.disableHMMMatching) {
            return ScoredTokenData.NONE;
        }
        // A forced or good-enough earlier score ends HMM scoring before any other check.
        if (bestSoFar.isForced() || bestSoFar.getTokenScore() >= params.usageThreshold) {
            return ScoredTokenData.NONE; // usage threshold exceeded, do not try to beat the best score
        }

        // This is checked before the digit test, so identical numeric tokens still score as an
        // exact match.
        if (source.data.equals(target.data)) {
            return ScoredTokenData.EXACT_MATCH;
        }

        // A number on either side gets no HMM score. \p{N} accepts any Unicode numeric character,
        // not only ASCII digits.
        if (ALL_DIGITS_REGEX.matcher(source.data).matches()
            || ALL_DIGITS_REGEX.matcher(target.data).matches()) {
            return ScoredTokenData.NONE;
        }

        ScoredTokenData unpenalizedScore;

        // ordered vs unordered scoring is a completely different set of logic
        switch (ordering) {
        case SYMMETRICAL:
            // Only this ordering rejects tokens of the other type.
            if (source.type.isOther() || target.type.isOther()) {
                return ScoredTokenData.NONE;
            }
            if (shouldSkip(source, target, computeSuffixes)) {
                return ScoredTokenData.NONE;
            }
            unpenalizedScore = operator.intraScore(source.data, target.data, cachedTokens, computeSuffixes);
            break;
        case FORWARDS:
            // Forwards, backwards and alternate forwards return here, so the initialism penalty
            // below never applies to them.
            return operator.interScore(source.data, target.data, cachedTokens, computeSuffixes);
        case BACKWARDS:
            // This scores target against source, then flips the result back into source-to-target
            // orientation.
            return ScoredTokenData.flip(operator.interScore(target.data, source.data, cachedTokens, computeSuffixes));
        case ALTERNATE_FORWARDS: {
            String sourceOriginalData = this.odNormalizer.normalize(source.originalData);
            String targetOriginalData = this.odNormalizer.normalize(target.originalData);
            return operator.interScore(sourceOriginalData, targetOriginalData,
                    cachedTokens, computeSuffixes, target.translations);
        }
            /* Forwards scoring on original data, with the score capped
             * by the edit score of the tokens.
             */
        case RLPNC_5100: {
                String sourceOriginalData = this.odNormalizer.normalize(source.originalData);
                String targetOriginalData = this.odNormalizer.normalize(target.originalData);
                ScoredTokenData rv = operator.interScore(sourceOriginalData, targetOriginalData,
                        cachedTokens, computeSuffixes, target.translations);
                // This caps the HMM score: an HMM score of 0.9 with an edit score of 0.7 returns
                // 0.7.
                double limit = DMPHTokenScorer.rawEditScore(source, target);
                if (rv.getTokenScore() > limit) {
                    rv = rv.rescore(limit);
                }
                return rv;
            }
        case ALTERNATE_SYMMETRICAL:
            // The skip test reads the tokens' keys and data, while scoring below uses the
            // normalized original data.
            if (shouldSkip(source, target, computeSuffixes)) {
                return ScoredTokenData.NONE;
            }
            String sourceOriginalData = this.odNormalizer.normalize(source.originalData);
            String targetOriginalData = this.odNormalizer.normalize(target.originalData);
            unpenalizedScore = operator.intraScore(sourceOriginalData, targetOriginalData, cachedTokens, computeSuffixes);
            break;
        default:
            throw new Error("Unhandled ordering: " + ordering);
        }

        // Only the two symmetrical orderings reach here. The penalty needs case-sensitive data and
        // either token being a possible initialism.
        if (params.caseSensitiveData) {
            //  handle abbreviations (initialisms)
            if (source.getContext().getEntityType() == NEConstants.NE_TYPE_ORGANIZATION
                || target.getContext().getEntityType() == NEConstants.NE_TYPE_ORGANIZATION) {

                // Organization lengths apply whenever either token is an organization. Person
                // lengths are tried only when neither is and doQueryPersonInitialisms is set.
                if (source.possibleInitialism(params.minimumOrganizationInitialismLength, params.maximumOrganizationInitialismLength)
                    || target.possibleInitialism(params.minimumOrganizationInitialismLength, params.maximumOrganizationInitialismLength)) {
                    double oldScore = unpenalizedScore.tokenScore;
                    // The penalty multiplies: a score of 0.8 with a penalty of 0.5 becomes 0.4.
                    double newScore = oldScore * params.initialismMismatchPenalty;
                    return unpenalizedScore.rescore(newScore);
                } else {
                    return unpenalizedScore;
                }
            } else if (params.doQueryPersonInitialisms
                       && (source.getContext().getEntityType() == NEConstants.NE_TYPE_PERSON || target.getContext().getEntityType() == NEConstants.NE_TYPE_PERSON)) {

                if (source.possibleInitialism(params.minimumPersonInitialismLength, params.maximumPersonInitialismLength)
                    || target.possibleInitialism(params.minimumPersonInitialismLength, params.maximumPersonInitialismLength)) {
                    double oldScore = unpenalizedScore.tokenScore;
                    double newScore = oldScore * params.initialismMismatchPenalty;
                    return unpenalizedScore.rescore(newScore);
                } else {
                    return unpenalizedScore;
                }
            } else {
                return unpenalizedScore;
            }
        } else {
            return unpenalizedScore;
        }
    }

    /**
     * Like the version that takes tokens, but scores normalized strings.
     * @param source the source token
     * @param target the target token
     * @param computeSuffixes whether to compute suffixes
     * @param bestSoFar the best score.  maybe already force=true to stop further processing.
     * @return score data
     */
    @Override
    public ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes, ScoredTokenData bestSoFar) {
        if (params.disableHMMMatching) {
            return ScoredTokenData.NONE;
        }
        if (bestSoFar.isForced() || bestSoFar.getTokenScore() >= params.usageThreshold) {
            return ScoredTokenData.NONE; // usage threshold exceeded, do not try to beat the best score
        }

        // Every ordering here scores normalized text; no skip, digit or initialism checks are
        // made.
        source = this.odNormalizer.normalize(source);
        target = this.odNormalizer.normalize(target);

        // RLPNC_5100 has no case here and falls to the default, which throws.
        switch (ordering) {
        case SYMMETRICAL:
        case ALTERNATE_SYMMETRICAL:
            return operator.intraScore(source, target, cachedTokens, computeSuffixes);
        case FORWARDS:
        case ALTERNATE_FORWARDS:
            return operator.interScore(source, target, cachedTokens, computeSuffixes);
        case BACKWARDS:
            return ScoredTokenData.flip(operator.interScore(target, source, cachedTokens, computeSuffixes));
        default:
            throw new Error("Unhandled ordering: " + ordering);
        }
    }

    void dumpStats() {
        if (null != cachedTokens) {
            cachedTokens.dumpStats();
        }
    }
    @Override
    public void close() {
        dumpStats();
    }

}
