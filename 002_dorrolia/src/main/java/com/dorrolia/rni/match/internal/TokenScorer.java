package com.dorrolia.rni.match.internal;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;

/**
 * Score a pair of tokens.
 */
public interface TokenScorer extends CloseableThrowsNothing {

    /**
     * Speculative prep.
     *
     * @param source name 1
     * @param target name 2
     * @param <T> token type.
     * @param computeSuffixes whether to compute suffixes
     * @return the scorer to use; by default this one.
     * @throws NameMatchingException if something goes wrong.
     */
    default <T extends Token> TokenScorer prepare(T[] source, T[] target, boolean computeSuffixes) throws
            NameMatchingException {
        return this;
    }

    /**
     * @param source name 1
     * @param target name 2
     * @param i sub token
     * @param j sub token
     * @param computeSuffixes whether to compute suffixes
     * @param bestSoFar best result so far.
     * @return the score
     * @throws NameMatchingException if something goes wrong.
     */

    default <T extends Token> ScoredTokenData score(T[] source,
                                            T[] target,
                                            int i,
                                            int j,
                                            boolean computeSuffixes,
                                            ScoredTokenData bestSoFar) throws NameMatchingException {
        // Picks the tokens at i and j and delegates to the single-token form.
        return score(source[i], target[j], computeSuffixes, bestSoFar);
    }

    /**
     * @param sTok left
     * @param tTok right
     * @param computeSuffixes whether to compute suffixes
     * @param bestSoFar best result to date.
     * @return score data.
     * @throws NameMatchingException if something goes wrong.
     */
    default ScoredTokenData score(Token sTok, Token tTok, boolean computeSuffixes, ScoredTokenData bestSoFar)
            throws NameMatchingException {
        // Scorers that only override scoreStrings get token scoring through this default.
        return scoreStrings(sTok.getData(), tTok.getData(), computeSuffixes, bestSoFar);
    }

    /**
     * @param source left string
     * @param target right string
     * @param computeSuffixes whether to compute suffixes.
     * @param bestSoFar best result so far
     * @return score data.
     * @throws NameMatchingException if something goes wrong.
     */
    default ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes, ScoredTokenData bestSoFar)
            throws NameMatchingException {
        // A scorer must override either a score method or this one; otherwise scoring throws.
        throw new UnsupportedOperationException();
    }

    @Override
    default void close() {
    }

    /**
     * a collector function that gets hits.
     */
    @FunctionalInterface
    interface Collector {
        /**
         * sIdx0..sIdx1 and rIdx0..rIdx1 are the source and target token ranges of the hit.
         */
        void collect(double probability, SpanMatch.Reason reason, boolean computeSuffixes, int sIdx0, int sIdx1, int rIdx0, int rIdx1);
    }

    /**
     * Return all the interesting hits, in no particular order. Some scorers may not implement.
     * Default does nothing.
     *
     * @param collector collector.
     * @param sourceTokens names
     * @param targetTokens other name
     * @param <T> token type
     * @throws NameMatchingException if something goes wrong.
     */
    default <T extends Token> void generate(Collector collector,
                                    T[] sourceTokens,
                                    T[] targetTokens) throws NameMatchingException {
    }

}
