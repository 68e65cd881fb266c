/*
 * Records one date comparison for explain output: the scores in isolation and in context, the two
 * compared strings, a marked flag, a weight, the matched date component and an optional day
 * difference. Each constructor chains down to the Jackson creator, which hands the shared fields
 * to ScoreTuple. equals tolerates tiny score and weight differences, hashCode keeps to the exact
 * fields, and compareTo gives the order used when tuples are sorted.
 */
package com.dorrolia.rni.match.internal.explain.date;

import com.dorrolia.rni.match.internal.DateScorer;
import com.dorrolia.rni.match.internal.LongUtils;
import com.dorrolia.rni.match.internal.explain.ScoreTuple;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import lombok.Getter;

@Getter
public class DateScoreTuple extends ScoreTuple implements Comparable<DateScoreTuple> {

    private final double weight;
    private final DateScorer.MatchComponent component;
    /**
     * Boxed so it can be null; the constructors without a difference pass null, and equals and
     * compareTo both handle null here.
     */
    private final Long differenceInDays;

    DateScoreTuple(double score, String left, String right, boolean marked, double weight,
                   DateScorer.MatchComponent component) {
        this(score, left, right, marked, weight, component, null);
    }

    DateScoreTuple(double score, String left, String right, boolean marked, double weight,
                   DateScorer.MatchComponent component, Long differenceInDays) {
        // Without a separate context score, the single score serves as both the isolation and the
        // context score.
        this(score, score, left, right, marked, weight, component, differenceInDays);
    }

    public DateScoreTuple(double scoreInIsolation, double scoreInContext, String left, String right, boolean marked,
                          double weight, DateScorer.MatchComponent component) {
        this(scoreInIsolation, scoreInContext, left, right, marked, weight, component, null);
    }

    /**
     * Used by the Jackson deserializer.
     */
    @JsonCreator
    public DateScoreTuple(@JsonProperty("scoreInIsolation") double scoreInIsolation,
                          @JsonProperty("scoreInContext") double scoreInContext,
                          @JsonProperty("left") String left,
                          @JsonProperty("right") String right,
                          @JsonProperty("marked") boolean marked,
                          @JsonProperty("weight") double weight,
                          @JsonProperty("component") DateScorer.MatchComponent component,
                          @JsonProperty("differenceInDays") Long differenceInDays) {
        super(scoreInIsolation, scoreInContext, left, right, marked);

        this.weight = weight;
        this.component = component;
        this.differenceInDays = differenceInDays;
    }


    @Override
    public int hashCode() {
        // Scores and weight are left out on purpose: equals accepts doubles within 1e-5, so two
        // equal tuples may differ in their exact bits, and hashing those bits would give equal
        // objects different hashes.
        return Objects.hash(left, right, component, differenceInDays);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DateScoreTuple other = (DateScoreTuple) o;
        // Example: scores 0.500001 and 0.500004 differ by 0.000003, which is below 1e-5, so that
        // pair passes; 0.50 against 0.51 does not.
        double epsilon = 1e-5;
        return Math.abs(scoreInIsolation - other.scoreInIsolation) < epsilon
                && Math.abs(scoreInContext - other.scoreInContext) < epsilon
                && left.equals(other.left)
                && right.equals(other.right)
                && Math.abs(weight - other.weight) < epsilon
                && component == other.component
                && Objects.equals(differenceInDays, other.differenceInDays);
    }

    @Override
    public int compareTo(DateScoreTuple o) {
        // Fields are tried in turn and the first nonzero result wins: component, isolation score,
        // context score, left, right, weight, then day difference. Example: with the same
        // component and isolation scores 0.4 against 0.7, the result is negative and nothing later
        // is checked.
        return component.compareTo(o.component) != 0 ? component.compareTo(o.component)
                : Double.compare(scoreInIsolation, o.scoreInIsolation) != 0 ?
                    Double.compare(scoreInIsolation, o.scoreInIsolation)
                    : Double.compare(scoreInContext, o.scoreInContext) != 0 ?
                        Double.compare(scoreInContext, o.scoreInContext)
                        : left.compareTo(o.left) != 0 ? left.compareTo(o.left)
                            : right.compareTo(o.right) != 0 ? right.compareTo(o.right)
                                : Double.compare(weight, o.weight) != 0 ? Double.compare(weight, o.weight)
                                    : LongUtils.nullSafeCompare(differenceInDays, o.differenceInDays);
    }

    @Override
    public void flip() {
        // Only the strings swap; scores, weight, component and day difference stay as they were.
        // Because hashCode includes left and right, a tuple's hash changes once it is flipped.
        String tempString = this.left;
        this.left = this.right;
        this.right = tempString;
    }
}
