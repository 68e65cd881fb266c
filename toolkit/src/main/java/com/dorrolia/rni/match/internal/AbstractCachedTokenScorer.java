package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.NameMatchingException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The shared checks, the pair cache and the choice between original and normalized data live here;
 * subclasses supply only the uncached scoring.
 */
public abstract class AbstractCachedTokenScorer implements TokenScorer {
    /**
     * Parameters that need to be reported.
     */
    public abstract static class CacheParams extends ParameterSet {
        boolean allowCacheBonuses;
        int modelNumber;
        double usageThreshold;

        protected void cacheSetUp(String modelName, double usageThreshold) {
            allowCacheBonuses = getBoolean("allowCacheBonuses");
            modelNumber = TokenCacheKey.getModel(modelName);
            this.usageThreshold = usageThreshold;
        }
    }

    private static final Pattern ALL_DIGITS_REGEX = Pattern.compile("^\\p{N}+$");

    protected boolean useSourceOriginal;
    protected boolean useTargetOriginal;

    private CacheParams params;
    private TokenCache cachedTokens;

    void initAbstractCachedTokenScorer(CacheParams params,
                               TokenCache cachedTokens,
                               boolean useSourceOriginal,
                               boolean useTargetOriginal) {
        this.params = params;
        this.useSourceOriginal = useSourceOriginal;
        this.useTargetOriginal = useTargetOriginal;
        this.cachedTokens = cachedTokens;
    }

    /**
     * @see com.dorrolia.rni.match.internal.TokenScorer#score(com.dorrolia.rni.match.internal.Token, com.dorrolia.rni.match.internal.Token, boolean, com.dorrolia.rni.match.internal.ScoredTokenData)
     */
    @Override
    public final ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar)
            throws NameMatchingException {

        // A forced best result, or one already at the usage threshold, cannot be improved here, so
        // scoring is skipped and the cache is left untouched.
        if (bestSoFar.isForced()) {
            return ScoredTokenData.NONE;
        } else if (bestSoFar.getTokenScore() >= params.usageThreshold) {
            // skip if the best score so far already reaches the usage threshold
            return ScoredTokenData.NONE;
        }

        // Checked on the normalized data before the digit test, so equal digit strings still score
        // as an exact match.
        if (source.data.equals(target.data)) {
            return ScoredTokenData.EXACT_MATCH; //don't bother adding exact matches to the cache, it always returns total similarity.
        }

        // If either side is all digits and they differ, they never match, whether the other side
        // has digits or letters.
        if (ALL_DIGITS_REGEX.matcher(source.data).matches() || ALL_DIGITS_REGEX.matcher(target.data).matches()) {
            return ScoredTokenData.NONE; //never compare digits to non-digits, or two different digit-only strings.
        }

        String sourceData = useSourceOriginal ? source.originalData : source.data;
        String targetData = useTargetOriginal ? target.originalData : target.data;

        // Original data may differ even where normalized data did not, so equality is checked
        // again on the strings that will actually be scored.
        if (sourceData.equals(targetData)) {
            return ScoredTokenData.EXACT_MATCH;
        }

        ScoredTokenData rv;
        if (cachedTokens == null) {
            rv = scoreUncached(source, sourceData,
                    target, targetData, computeSuffixes, bestSoFar);
        } else {
            // The key includes the model number, so scorers built on different models can share
            // one cache without mixing results.
            TokenCachePairKey pairKey = new TokenCachePairKey(sourceData, targetData, params.modelNumber);
            rv = cachedTokens.getIfPresent(pairKey, computeSuffixes);
            if (rv != null) {
                // cache match -- drop the suffix calculation if caller didn't want suffixes
                if ((!computeSuffixes) && (!params.allowCacheBonuses)) {
                    rv = rv.noCalcSuffix();
                }
            } else {
                rv = scoreUncached(source, sourceData,
                        target, targetData, computeSuffixes, bestSoFar);
                // Stored together with the computeSuffixes flag, so a later lookup sees what this
                // value was computed with.
                cachedTokens.put(pairKey, rv, computeSuffixes);
            }
        }

        return rv;
    }

    /**
     * @see com.dorrolia.rni.match.internal.TokenScorer#scoreStrings(java.lang.String, java.lang.String, boolean, com.dorrolia.rni.match.internal.ScoredTokenData)
     */
    @Override
    public final ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes, ScoredTokenData bestSoFar)
            throws NameMatchingException {

        if (bestSoFar.isForced()) {
            return ScoredTokenData.NONE;
        } else if (bestSoFar.getTokenScore() >= params.usageThreshold) {
            // skip if the best score so far already reaches the usage threshold
            return ScoredTokenData.NONE;
        }

        if (source.equals(target)) {
            return ScoredTokenData.EXACT_MATCH; //don't bother adding exact matches to the cache, it always returns total similarity.
        }

        ScoredTokenData rv;
        if (cachedTokens == null) {
            rv = scoreUncached(source, target, computeSuffixes, bestSoFar);
        } else {
            TokenCachePairKey pairKey = new TokenCachePairKey(source, target, params.modelNumber);
            rv = cachedTokens.getIfPresent(pairKey, computeSuffixes);
            if (rv != null) {
                // cache match -- drop the suffix calculation if caller didn't want suffixes
                if ((!computeSuffixes) && (!params.allowCacheBonuses)) {
                    rv = rv.noCalcSuffix();
                }
            } else {
                rv = scoreUncached(source, target, computeSuffixes, bestSoFar);
                cachedTokens.put(pairKey, rv, computeSuffixes);
            }
        }

        return rv;
    }

    protected <T extends Token> TokenScorer prepareWithCache(T[] source, T[] target, boolean computeSuffixes)
            throws NameMatchingException {
        // With no tokens on one side there are no pairs, and this scorer is returned to score any
        // pairs asked for later.
        if (source.length == 0 || target.length == 0) {
            return this;
        }

        // Collect the data strings to score
        List<String> sourceData = new ArrayList<String>(source.length);
        List<String> targetData = new ArrayList<String>(target.length);
        for (T tok : source) {
            sourceData.add(useSourceOriginal ? tok.originalData : tok.data);
        }
        for (T tok : target) {
            targetData.add(useTargetOriginal ? tok.originalData : tok.data);
        }

        if (cachedTokens == null) {
            return new PreparedTokenScorer(prepareUncached(source, sourceData,
                    target, targetData, computeSuffixes, null), target.length);
        }

        // use the cache strategically to allow uncached scorers to work on the minimum required set

        // Form our exhaustive list of pairs, along with any values we already know.
        int valsNeeded = source.length * target.length;
        List<TokenCachePairKey> pairKeys = new ArrayList<TokenCachePairKey>(valsNeeded);
        List<ScoredTokenData> cachedVals = new ArrayList<ScoredTokenData>(valsNeeded);
        List<Boolean> isCached = new ArrayList<Boolean>(valsNeeded);
        for (String d1: sourceData) {
            for (String d2 : targetData) {
                TokenCachePairKey pairKey = new TokenCachePairKey(d1, d2, params.modelNumber);
                pairKeys.add(pairKey);

                ScoredTokenData val = cachedTokens.getIfPresent(pairKey, computeSuffixes);
                if (val != null) {
                    if ((!computeSuffixes) && (!params.allowCacheBonuses)) {
                        // caller didn't want suffixes
                        val = val.noCalcSuffix();
                    }
                    // Counts down for each cache hit; zero means every pair came from the cache
                    // and prepareUncached is not called.
                    --valsNeeded;
                }
                cachedVals.add(val);

                // mark which pairs already have a value
                isCached.add(val != null);
            }
        }

        // prepareUncached gets the full token lists and the isCached flags, and must return a
        // value for every index so the merge below can read and replace by position.
        if (valsNeeded > 0) {
            List<ScoredTokenData> newVals = prepareUncached(source, sourceData,
                    target, targetData, computeSuffixes, isCached);

            // Merge the values we found in the cache with the ones we've newly computed.  Add the newly computed ones
            // to the cache.
            for (int i = cachedVals.size()-1; i >= 0; --i) {
                ScoredTokenData val = cachedVals.get(i);
                if (val == null) {
                    cachedTokens.put(pairKeys.get(i), newVals.get(i), computeSuffixes);
                } else {
                    newVals.set(i, val);
                }
            }
            return new PreparedTokenScorer(newVals, target.length);
        } else {
            assert valsNeeded == 0;
            // every value came from the cache
            return new PreparedTokenScorer(cachedVals, target.length);
        }

    }

    /**
     * Scores token1 vs token2 without consulting the cache.
     *
     * @param token1 source
     * @param targetData0 data to use for token1
     * @param token2 target
     * @param targetData1 data to use for token2
     * @param addSuffix whether to compute suffixes
     * @param bestSoFar the best score so far
     * @return the score
     * @throws NameMatchingException
     */
    public abstract ScoredTokenData scoreUncached(Token token1, String targetData0, Token token2, String targetData1, boolean addSuffix, ScoredTokenData bestSoFar)
            throws NameMatchingException;

    /**
     * Scores token1 vs. token2 without consulting the cache.
     *
     * @param token1 source
     * @param token2 target
     * @param addSuffix whether to compute suffixes
     * @param bestSoFar the best score so far
     * @return the score
     * @throws NameMatchingException
     */
    public abstract ScoredTokenData scoreUncached(String token1, String token2, boolean addSuffix, ScoredTokenData bestSoFar)
            throws NameMatchingException;

    /**
     * Scores all source/target pairs without consulting the cache. Not supported by default.
     *
     * @param source source array
     * @param sourceData source array's tokens' data
     * @param target target array
     * @param targetData target array's tokens' data
     * @param computeSuffixes suffixes or not
     * @param isCached which pairs already have cached values; null when no cache is in use
     * @return a list of values representing the pairs in order (sourceIndex*target.length + targetIndex)
     * @throws NameMatchingException
     */
    public <T extends Token> List<ScoredTokenData> prepareUncached(T[] source, List<String> sourceData, T[] target, List<String> targetData,
            boolean computeSuffixes, List<Boolean> isCached)
            throws NameMatchingException {
        // Any subclass used through prepareWithCache must override this, or preparing with two
        // non-empty token arrays will fail.
        throw new UnsupportedOperationException();
    }
}
