/*
 * Records one score change made during matching: the score before and after, and a named category.
 * Jackson can rebuild it from JSON through the annotated constructor.
 */
package com.dorrolia.rni.match.internal.explain;

import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import lombok.Getter;

@Getter
public class ScoreAdjustment {
    private final double unbiasedScore;
    private final double score;
    /** Named category of adjustment.  For example, "VariantTransform", "Target|Initial", "Filter|Substance"
     */
    private final String parameter;

    /**
     * Gives zero scores and a null parameter; equals and hashCode accept a null parameter through
     * Objects.
     */
    public ScoreAdjustment() {
        this(0.0, 0.0, null);
    }

    @JsonCreator
    public ScoreAdjustment(@JsonProperty("unbiasedScore") double unbiasedScore,
                           @JsonProperty("score") double score,
                           @JsonProperty("parameter") String parameter) {
        this.unbiasedScore = unbiasedScore;
        this.score = score;
        this.parameter = parameter;
    }

    /**
     * Hashing only the parameter stays consistent with equals: equal objects must have equal
     * parameters, while their scores may differ by up to epsilon.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(parameter);
    }

    @Override
    public boolean equals(final Object o) {
        // Scores compare within 0.00001, so 0.5 and 0.500004 count as equal.
        final double epsilon = 0.00001;

        // self check
        if (o == this) {
            return true;
        }
        // null check
        if (o == null) {
            return false;
        }
        // type check and cast
        if (getClass() != o.getClass()) {
            return false;
        }
        // field comparison
        return Math.abs(this.unbiasedScore - ((ScoreAdjustment) o).unbiasedScore) < epsilon
                && Math.abs(this.score - ((ScoreAdjustment) o).score) < epsilon
                && Objects.equals(this.parameter, ((ScoreAdjustment) o).parameter);
    }
}
