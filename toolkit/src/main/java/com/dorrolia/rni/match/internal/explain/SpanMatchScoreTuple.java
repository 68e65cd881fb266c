/*
 * Holds one scored pair of left and right tokens from a span match. Alongside the base scores,
 * tokens and marked flag, it records the reason for the score, an optional real-world id, and the
 * token index range scored on each side. Equality compares the two scores within a small tolerance
 * and every other field exactly, so hashing leaves the scores out. Ordering sorts by the index
 * boundaries first, then by scores, reason, tokens and real-world id. Flipping swaps the two
 * sides, including their index ranges.
 */
package com.dorrolia.rni.match.internal.explain;

import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import lombok.Getter;

/**
 * Score tuple class for span-matcher-specific scores.
 */
public class SpanMatchScoreTuple extends ScoreTuple implements Comparable<SpanMatchScoreTuple>  {
    @Getter
    protected final SpanMatch.Reason reason;                        // the reason for the score
    @Getter
    protected final String realWorldId;                             // the RWID, if one exists for the match.
    /**
     * The index fields are not final so that flip can swap them in place. In compareTo, a negative
     * index sorts after every non-negative one.
     */
    @Getter
    protected int leftMinTokenIndex;                                // the scored tokens boundaries
    @Getter
    protected int leftMaxTokenIndex;
    @Getter
    protected int rightMinTokenIndex;
    @Getter
    protected int rightMaxTokenIndex;

    /**
     * Builds a tuple with no real-world id by passing null to the full constructor; compareRWID
     * sorts such tuples last.
     */
    public SpanMatchScoreTuple(double scoreInIsolation, double scoreInContext,
                               String leftLatnToken, String rightLatnToken, boolean marked, SpanMatch.Reason reason,
                               int leftMinTokenIndex, int leftMaxTokenIndex,
                               int rightMinTokenIndex, int rightMaxTokenIndex) {
        this(scoreInIsolation, scoreInContext, leftLatnToken, rightLatnToken, marked,
                reason, null, leftMinTokenIndex, leftMaxTokenIndex,
              rightMinTokenIndex, rightMaxTokenIndex);
    }

    /**
     * Jackson builds instances through this constructor; the latin tokens are read from the JSON
     * properties "left" and "right".
     */
    @JsonCreator
    public SpanMatchScoreTuple(@JsonProperty("scoreInIsolation") double scoreInIsolation,
                               @JsonProperty("scoreInContext") double scoreInContext,
                               @JsonProperty("left") String leftLatnToken,
                               @JsonProperty("right") String rightLatnToken,
                               @JsonProperty("marked") boolean marked,
                               @JsonProperty("reason") SpanMatch.Reason reason,
                               @JsonProperty("realWorldId") String realWorldId,
                               @JsonProperty("leftMinTokenIndex") int leftMinTokenIndex,
                               @JsonProperty("leftMaxTokenIndex") int leftMaxTokenIndex,
                               @JsonProperty("rightMinTokenIndex") int rightMinTokenIndex,
                               @JsonProperty("rightMaxTokenIndex") int rightMaxTokenIndex) {
        // The base class receives the scores, the two latin tokens and the marked flag; only the
        // span-specific fields are set below.
        super(scoreInIsolation, scoreInContext, leftLatnToken, rightLatnToken, marked);

        this.reason = reason;
        this.realWorldId = realWorldId;
        this.leftMinTokenIndex = leftMinTokenIndex;
        this.leftMaxTokenIndex = leftMaxTokenIndex;
        this.rightMinTokenIndex = rightMinTokenIndex;
        this.rightMaxTokenIndex = rightMaxTokenIndex;
    }

    @Override
    public int hashCode() {
        // The two scores are left out because equals accepts scores that differ by less than
        // epsilon, and such nearly equal scores could otherwise hash differently.
        return Objects.hash(left, right, reason, realWorldId,
                leftMinTokenIndex, leftMaxTokenIndex,
                rightMinTokenIndex, rightMaxTokenIndex);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof SpanMatchScoreTuple)) {
            return false;
        }

        // With this tolerance, scores 0.5 and 0.500008 count as equal (difference 0.000008), while
        // 0.5 and 0.50002 do not.
        final double epsilon = 0.00001;
        SpanMatchScoreTuple other = (SpanMatchScoreTuple)o;
        return  (Math.abs(scoreInIsolation - other.scoreInIsolation) < epsilon) &&
                (Math.abs(scoreInContext - other.scoreInContext) < epsilon) &&
                reason == other.reason &&
                Objects.equals(left, other.left) &&
                Objects.equals(right, other.right) &&
                leftMinTokenIndex == other.leftMinTokenIndex &&
                leftMaxTokenIndex == other.leftMaxTokenIndex &&
                rightMinTokenIndex == other.rightMinTokenIndex &&
                rightMaxTokenIndex == other.rightMaxTokenIndex &&
                Objects.equals(realWorldId, ((SpanMatchScoreTuple) o).realWorldId);
    }

    @Override
    public int compareTo(SpanMatchScoreTuple o) {
        // Compares each field only when it differs, then falls through to the next one. Example:
        // if this tuple has leftMinTokenIndex 2 and the other has -1, compareTokenIndices(2, -1)
        // returns -1, so this tuple sorts first. Scores are compared exactly here, and the reason
        // is compared by its enum declaration order.
        return leftMinTokenIndex != o.leftMinTokenIndex ? compareTokenIndices(leftMinTokenIndex, o.leftMinTokenIndex) :
               leftMaxTokenIndex != o.leftMaxTokenIndex ? compareTokenIndices(leftMaxTokenIndex, o.leftMaxTokenIndex) :
               rightMinTokenIndex != o.rightMinTokenIndex ? compareTokenIndices(rightMinTokenIndex, o.rightMinTokenIndex) :
               rightMaxTokenIndex != o.rightMaxTokenIndex ? compareTokenIndices(rightMaxTokenIndex, o.rightMaxTokenIndex) :
               Double.compare(scoreInIsolation, o.scoreInIsolation) != 0 ? Double.compare(scoreInIsolation, o.scoreInIsolation) :
               Double.compare(scoreInContext, o.scoreInContext) != 0 ? Double.compare(scoreInContext, o.scoreInContext) :
               reason.compareTo(o.reason) != 0 ? reason.compareTo(o.reason) :
               left.compareTo(o.left) != 0 ? left.compareTo(o.left) :
               right.compareTo(o.right) != 0 ? right.compareTo(o.right) :
               compareRWID(o.realWorldId) != 0 ? compareRWID(o.realWorldId) : 
               0;
    }

    @Override
    public void flip() {
        // The base class flips its own part first. flipTokenIndices then swaps the index ranges so
        // that each range moves with its side.
        super.flip();
        flipTokenIndices();
    }

    /**
     * Min swaps with min and max with max, so each range keeps its order. Example: left 0..1 and
     * right 3..4 become left 3..4 and right 0..1.
     */
    private void flipTokenIndices() {
        int tempIndex = leftMinTokenIndex;
        leftMinTokenIndex = rightMinTokenIndex;
        rightMinTokenIndex = tempIndex;

        tempIndex = leftMaxTokenIndex;
        leftMaxTokenIndex = rightMaxTokenIndex;
        rightMaxTokenIndex = tempIndex;
    }

    // Negative indices sort after non-negative ones.
    private static int compareTokenIndices (int left, int right) {
        // Only called when the two values differ. The left value is checked first, so any negative
        // left value returns 1 regardless of the right value.
        if (left < 0) {
            return 1;
        } else if (right < 0) {
            return -1;
        }
        return Integer.compare(left, right);
    }

    // RWID to be used for comparison and sorting; null RWIDs sort last.
    private int compareRWID(String otherRWid) {
        if (this.realWorldId == null) {
            if (otherRWid == null) {
                return 0;
            } else {
                return 1;
            }
        } else if (otherRWid == null) {
            return -1;
        }

        // With both ids present, they follow natural String order.
        return realWorldId.compareTo(otherRWid);
    }
}
