package com.dorrolia.rni.match.internal;

import java.util.List;

/**
 * Token scorer that returns precomputed results, stored row by row with the given stride.
 */
public class PreparedTokenScorer implements TokenScorer {
    private final List<ScoredTokenData> results;
    private final int stride;

    public PreparedTokenScorer(List<ScoredTokenData> results, int stride) {
        this.results = results;
        this.stride = stride;
    }

    @Override
    public <T extends Token> ScoredTokenData score(T[] s1, T[] s2, int index1, int index2, boolean computeSuffixes,
                                                   ScoredTokenData current) {
        // Results are stored row-major, one row per s1 token and s2.length columns, so index1 *
        // stride + index2 locates the pair.
        assert(stride == s2.length);
        return results.get(index1 * stride + index2);
    }
}
