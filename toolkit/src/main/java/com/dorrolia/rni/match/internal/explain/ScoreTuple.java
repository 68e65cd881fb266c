package com.dorrolia.rni.match.internal.explain;

import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;

/**
 * Base score tuple class.
 * The score tuple is responsible for containing values to score and tracking comparison details that contributed to the returned score.
 * This abstract class handles shared score tuple fields and methods for various score tuple types.
 * Additional information about each field:
 * - scoreInIsolation is the token scores from the input tokens. It does not include any adjustments made after scoring.
 * - scoreInContext is the adjusted score from the engine analysis.
 * - left is the left side of the score tuple (token or transformed token).
 * - right is the right side of the score tuple (token or transformed token).
 * - marked is whether the comparison pair is matched by engine.
 */
@Getter
public abstract class ScoreTuple {
    /**
     * Scores produced by scoring without context.
     */
    protected final double scoreInIsolation;
    /**
     * Scores after adjustments made in context.
     */
    protected final double scoreInContext;

    /**
     * The input string tokens. Labeled as left and right to clarify to which input each token belongs.
     */
    @JsonInclude
    protected String left;
    @JsonInclude
    protected String right;

    /**
     * Whether the match was marked because the matcher matched a component of the pair.
     */
    protected final boolean marked;

    /**
     * Flip the left and right fields.
     */
    protected void flip() {
        String tempString = left;
        left = right;
        right = tempString;
    }

    /**
     * Create a new score tuple with given score-in-isolation and score-in-context as well as input tokens and mark value.
     *
     * @param scoreInIsolation The score produced without context
     * @param scoreInContext   The score produced by matching engine
     * @param left             The left token string
     * @param right            The right token string
     * @param marked           Mark value
     */
    public ScoreTuple(double scoreInIsolation,
           double scoreInContext,
           String left,
           String right,
           boolean marked) {
        // No argument is checked; null strings are stored as given.
        this.scoreInIsolation = scoreInIsolation;
        this.scoreInContext = scoreInContext;
        this.left = left;
        this.right = right;
        this.marked = marked;
    }
}
