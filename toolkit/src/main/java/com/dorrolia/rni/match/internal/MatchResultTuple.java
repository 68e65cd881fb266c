/*
 * Holds one alignment between a range of left-side indices and a range of right-side indices,
 * together with a reason and three scores. flip and flipList make copies with the two sides
 * swapped and the reason and scores unchanged, so the same match can be read from the other side.
 * The deletion and conflict flags are derived from the reason, so their setters have no effect.
 * equals and hashCode cover every field.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.SpanMatch;

import java.util.ArrayList;
import java.util.List;

public class MatchResultTuple {

    private SpanMatch.Reason reason;
    /**
     * -1 is the value each index holds until its setter runs.
     */
    private int leftIndex0 = -1;
    private int leftIndex1 = -1;
    private int rightIndex0 = -1;
    private int rightIndex1 = -1;
    private double originalScore;
    private double score;
    private double packingScore;

    /**
     * flip builds a new object and leaves this one untouched. For example, left 0..1 and right
     * 3..4 become left 3..4 and right 0..1.
     */
    MatchResultTuple flip() {
        MatchResultTuple rv = new MatchResultTuple();
        rv.reason = reason;
        rv.leftIndex0 = rightIndex0;
        rv.leftIndex1 = rightIndex1;
        rv.rightIndex0 = leftIndex0;
        rv.rightIndex1 = leftIndex1;
        rv.originalScore = originalScore;
        rv.score = score;
        rv.packingScore = packingScore;
        return rv;
    }

    public SpanMatch.Reason getReason() {
        return reason;
    }
    public void setReason(SpanMatch.Reason reason) {
        this.reason = reason;
    }
    /**
     * These flags are read through reason, so calling them before setReason throws
     * NullPointerException.
     */
    public boolean isDeletion() {
        return reason.isDeletion();
    }
    /**
     * The argument is accepted and dropped. Setting true here does not change what isDeletion
     * returns.
     */
    public void setDeletion(boolean isDeletion) {
        // Do nothing; value determined by reason instead.
    }
    public boolean isConflict() {
        return reason.isConflict();
    }
    public void setConflict(boolean isConflict) {
        // Do nothing; value determined by reason instead.
    }
    public int getLeftIndex0() {
        return leftIndex0;
    }
    public void setLeftIndex0(int leftIndex0) {
        this.leftIndex0 = leftIndex0;
    }
    public int getLeftIndex1() {
        return leftIndex1;
    }
    public void setLeftIndex1(int leftIndex1) {
        this.leftIndex1 = leftIndex1;
    }
    public int getRightIndex0() {
        return rightIndex0;
    }
    public void setRightIndex0(int rightIndex0) {
        this.rightIndex0 = rightIndex0;
    }
    public int getRightIndex1() {
        return rightIndex1;
    }
    public void setRightIndex1(int rightIndex1) {
        this.rightIndex1 = rightIndex1;
    }
    public double getOriginalScore() {
        return originalScore;
    }
    public void setOriginalScore(double originalScore) {
        this.originalScore = originalScore;
    }
    public double getScore() {
        return score;
    }
    public void setScore(double score) {
        this.score = score;
    }
    public double getPackingScore() {
        return packingScore;
    }
    public void setPackingScore(double packingScore) {
        this.packingScore = packingScore;
    }

    /**
     * A null list gives null. Otherwise each element is flipped into a new list in the same order,
     * and a null element would throw.
     */
    static List<MatchResultTuple> flipList(List<MatchResultTuple> tuples) {
        if (tuples == null) {
            return null;
        }
        List<MatchResultTuple> rv = new ArrayList<>();
        for (MatchResultTuple t : tuples) {
            rv.add(t.flip());
        }
        return rv;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MatchResultTuple that)) {
            return false;
        }
        // reason is compared by identity and the doubles with ==. A NaN score therefore never
        // equals itself, so such a tuple equals only itself through the identity check above.
        return (reason == that.reason)
            && (leftIndex0 == that.leftIndex0)
            && (leftIndex1 == that.leftIndex1)
            && (rightIndex0 == that.rightIndex0)
            && (rightIndex1 == that.rightIndex1)
            && (originalScore == that.originalScore)
            && (score == that.score)
            && (packingScore == that.packingScore);
    }

    @Override
    public int hashCode() {
        // Throws when reason is null, unlike equals. Double.hashCode keeps doubles that compare
        // equal hashing alike.
        int rv = reason.hashCode();
        rv = 37 * rv + leftIndex0;
        rv = 37 * rv + leftIndex1;
        rv = 37 * rv + rightIndex0;
        rv = 37 * rv + rightIndex1;
        rv = 37 * rv + Double.valueOf(originalScore).hashCode();
        rv = 37 * rv + Double.valueOf(score).hashCode();
        rv = 37 * rv + Double.valueOf(packingScore).hashCode();
        return rv;
    }

}
