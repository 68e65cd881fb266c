/*
 * Records one aligned pair of index ranges, a left range leftIndex0..leftIndex1 and a right range
 * rightIndex0..rightIndex1, with the SpanMatch.Reason that links them and three scores. The
 * deletion and conflict flags are read from the reason instead of being stored. flip and flipList
 * build swapped copies for viewing a result from the other side. equals and hashCode cover the
 * reason, the four indices and all three scores.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.SpanMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * A tuple summary.
 */
public class MatchResultTuple {

    /**
     * Must be set before isDeletion, isConflict or hashCode is called, since each of them calls a
     * method on it.
     */
    private SpanMatch.Reason reason;
    /**
     * All four indices start at -1 and keep that value until a setter assigns them.
     */
    private int leftIndex0 = -1;
    private int leftIndex1 = -1;
    private int rightIndex0 = -1;
    private int rightIndex1 = -1;
    private double originalScore;
    private double score;
    private double packingScore;

    /**
     * Returns a new tuple with the left and right ranges swapped and the reason and scores copied,
     * and leaves the receiver unchanged; for example, left 0..1 with right 2..2 becomes left 2..2
     * with right 0..1.
     */
    MatchResultTuple flip() {
        MatchResultTuple rv = new MatchResultTuple();
        rv.reason = this.reason;
        rv.leftIndex0 = this.rightIndex0;
        rv.leftIndex1 = this.rightIndex1;
        rv.rightIndex0 = this.leftIndex0;
        rv.rightIndex1 = this.leftIndex1;
        rv.originalScore = this.originalScore;
        rv.score = this.score;
        rv.packingScore = this.packingScore;
        return rv;
    }

    public SpanMatch.Reason getReason() {
        return reason;
    }

    public void setReason(SpanMatch.Reason reason) {
        this.reason = reason;
    }

    public boolean isDeletion() {
        return reason.isDeletion();
    }

    public void setDeletion(boolean isDeletion) {
        // no-op; derived from the reason
    }

    public boolean isConflict() {
        return reason.isConflict();
    }

    public void setConflict(boolean isConflict) {
        // no-op; derived from the reason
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
     * Maps flip over each tuple into a new ArrayList in the same order; a null list stays null,
     * and an empty list gives a new empty list.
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
        if (!(obj instanceof MatchResultTuple)) {
            return false;
        }

        MatchResultTuple that = (MatchResultTuple) obj;
        // The reason is compared by reference with ==, and the scores by exact double equality.
        return this.reason == that.reason
                && this.leftIndex0 == that.leftIndex0
                && this.leftIndex1 == that.leftIndex1
                && this.rightIndex0 == that.rightIndex0
                && this.rightIndex1 == that.rightIndex1
                && this.originalScore == that.originalScore
                && this.score == that.score
                && this.packingScore == that.packingScore;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order that equals checks them, multiplying the running
        // value by 37 before each addition; with a reason hash h and leftIndex0 of -1, the second
        // step gives 37*h - 1.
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
