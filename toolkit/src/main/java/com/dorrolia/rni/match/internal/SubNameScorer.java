package com.dorrolia.rni.match.internal;

/**
 * Scores the match between spans of tokens of two names.
 */
public interface SubNameScorer {

    /**
     * Compute affix information for a pair of tokens.
     *
     * @param source The source tokens.
     * @param target The target tokens.
     * @param i0 the start of a token span in source
     * @param j0 the start of a token span in target
     * @param calcBeta Whether additional data should be calculated.
     * @param bestSoFar The best data so far (for a different substring pair).
     *
     * @return affix info, or {@code null} if there is none.
     */
    <T extends Token> AffixInfo info(T[] source, T[] target, int i0, int j0, boolean calcBeta, ScoredTokenData bestSoFar);


    /**
     * Score a span of source tokens against a span of target tokens.
     *
     * @param source The source tokens.
     * @param target The target tokens.
     * @param affixData as provided by earlier calls to `info`.
     * @param i0 the start of a token span in source
     * @param j0 the start of a token span in target
     * @param i1 the end of a token span in source (inclusive)
     * @param j1 the end of a token span in target (inclusive)
     * @param bestSoFar The best data so far (for a different substring pair).
     *
     * @return Either a score or `ScoredTokenData.NONE`.
     */
    <T extends Token> ScoredTokenData score(T[] source, T[] target, AffixInfo[][] affixData, int i0, int j0, int i1, int j1, ScoredTokenData bestSoFar);
}
