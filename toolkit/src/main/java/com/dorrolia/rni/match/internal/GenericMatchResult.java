/*
 * Holds a fixed score for a MatchScorer result and returns it from getScore; the score is set once
 * through the Lombok-generated constructor. The nested String, Number and Boolean subclasses only
 * fix the type parameter and pass their score up.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchScorer;

import lombok.RequiredArgsConstructor;

/**
 * Implementation of {@link com.dorrolia.rni.match.MatchScorer.Result}.
 */
@RequiredArgsConstructor
public abstract class GenericMatchResult<T> implements MatchScorer.Result<T> {
    private final double score;

    @Override
    public double getScore() {
        return score;
    }

    public static class StringMatchResult extends GenericMatchResult<String> {
        public StringMatchResult(double score) {
            super(score);
        }
    }

    public static class NumberMatchResult extends GenericMatchResult<Number> {
        public NumberMatchResult(double score) {
            super(score);
        }
    }

    public static class BooleanMatchResult extends GenericMatchResult<Boolean> {
        public BooleanMatchResult(double score) {
            super(score);
        }
    }
}
