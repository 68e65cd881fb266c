package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.util.LanguageCode;

/**
 * Defines the interface for the various Token-based scorers.
 */
public interface TokenScorer extends CloseableThrowsNothing {
    /** Do any set up that applies to all calls of score() on these two tokens. If that
     *  means caching computation ... go wild. */
    default <T extends Token> TokenScorer prepare(T[] source, T[] target, boolean computeSuffixes)
            throws NameMatchingException {
        // Callers must use the returned scorer, since an implementation may return a different
        // object than this.
        return this;
    }

    /** Score this token; return the empty score if there's no score. The 'bestSoFar' value passed
     *  in lets particular scorers avoid wasting time implementing logic that can never affect
     *  the final score for this token pair. */
    default <T extends Token> ScoredTokenData  score(T[] source, T[] target, int sourceIndex, int targetIndex,
                                                     boolean computeSuffixes, ScoredTokenData bestSoFar)
            throws NameMatchingException {
        // The default ignores neighbouring tokens and scores only the pair at the two indexes.
        return score(source[sourceIndex], target[targetIndex], computeSuffixes, bestSoFar);
    }


    /** Score this token; return the empty score if there's no score. The 'bestSoFar' value passed
     *  in lets particular scorers avoid wasting time implementing logic that can never affect
     *  the final score for this token pair. */
    default ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar)
            throws NameMatchingException {
        // A scorer that overrides neither score method must override scoreStrings, or scoring
        // throws UnsupportedOperationException.
        return scoreStrings(source.getData(), target.getData(), computeSuffixes, bestSoFar);
    }

    /** A simpler variant for scorers that only need the string data, no other token info, so
     *  that they don't need to allocate {@code Token}s. */
    default ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes, ScoredTokenData bestSoFar)
            throws NameMatchingException {
        throw new UnsupportedOperationException();
    }

    @Override
    default void close() {
    }


    /** An alternate way to score a pair of names: Return zero or more 'definitive' scores, which are scores
     *  that are definitely going to be used as-is. This saves the name scorer from calls to {@link #score}, and
     *  lets it omit much of the work to compute scores that it's going to throw away. */
    default <T extends Token> void generate(Collector collector, T[] source, T[] target)
            throws NameMatchingException {
        // By default, no definitive scores.
    }

    /** return true if there is meaningful work for this scorer to do.
     *  {@link TokenScorerCache} leaves out scorers that return false.
     */
    default boolean mightDoSomething() {
        // Defaults to true, so a scorer is kept unless it explicitly opts out.
        return true;
    }

    /**
     * Receives one definitive score covering a source span and a target span. forced marks a
     * score that comes from a forced override.
     */
    @FunctionalInterface
    public interface Collector {
        /** Collect one definitive score **/
        public void collect(double score, SpanMatch.Reason reason, boolean forced,
                            int sourceStart, int sourceEnd, int targetStart, int targetEnd);
    }

    /**
     * Creates a scorer for the given languages, origins and entity type.
     */
    @FunctionalInterface
    interface Maker {
        TokenScorer make(ParameterUniverse universe,
                         LanguageCode lang1, LanguageCode origin1, LanguageCode lang2, LanguageCode origin2, int entityType);
        /**
         * When true, TokenScorerCache may reuse a scorer made for the swapped language pair,
         * wrapped in a FlippingTokenScorer. Return false when a scorer built for (lang2, lang1)
         * must not stand in for (lang1, lang2).
         */
        default boolean canFlip() {
            return true;
        }
    }

}
