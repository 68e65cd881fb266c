/*
 * Wraps a TokenScorer and calls it with source and target swapped, so the wrapped scorer runs in
 * the reverse direction. Methods that return one ScoredTokenData pass the result through
 * ScoredTokenData.flip. Spans reported by generate are put back into source-first order.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.NameMatchingException;

/**
 * A flipping wrapper for a TokenScorer.
 */
public class FlippingTokenScorer implements TokenScorer {
    private final TokenScorer scorer;

    /**
     * Construct a flipping wrapper.
     * @param scorer Scorer to wrap.
     */
    public FlippingTokenScorer(TokenScorer scorer) {
        this.scorer = scorer;
    }

    @Override
    public <T extends Token> TokenScorer prepare(T[] source, T[] target, boolean computeSuffixes) throws NameMatchingException {
        TokenScorer newScorer = scorer.prepare(target, source, computeSuffixes);

        // If prepare on the wrapped scorer returned that same scorer, this wrapper is reused;
        // otherwise a new wrapper is built around the prepared scorer so the swap still applies.
        if (newScorer == this.scorer) {
            return this;
        } else {
            return new FlippingTokenScorer(newScorer);
        }
    }

    @Override
    public <T extends Token> ScoredTokenData score(T[] source, T[] target, int sourceIndex, int targetIndex, boolean computeSuffixes,
            ScoredTokenData bestSoFar) throws NameMatchingException {
        // The indices are swapped along with the arrays so that each index still points into its
        // own token array.
        return ScoredTokenData.flip(scorer.score(target, source, targetIndex, sourceIndex, computeSuffixes, bestSoFar));
    }

    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar) throws NameMatchingException {
        return ScoredTokenData.flip(scorer.score(target, source, computeSuffixes, bestSoFar));
    }

    @Override
    public ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes, ScoredTokenData bestSoFar)
            throws NameMatchingException {
        return ScoredTokenData.flip(scorer.scoreStrings(target, source, computeSuffixes, bestSoFar));
    }

    @Override
    public void close() {
        scorer.close();
    }

    @Override
    public <T extends Token> void generate(Collector collector, T[] source, T[] target) throws NameMatchingException {
        // The wrapped scorer reports target spans before source spans because it received the
        // arrays swapped; the lambda reorders them so the collector gets source spans first.
        scorer.generate((score, reason, forced, targetStart, targetEnd, sourceStart, sourceEnd) ->
            collector.collect(score, reason, forced, sourceStart, sourceEnd, targetStart, targetEnd), target, source);
    }

    @Override
    public boolean mightDoSomething() {
        return scorer.mightDoSomething();
    }
}
