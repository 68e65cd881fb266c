/*
 * Holds the immutable score and forced flag for one override pair; a positive score also makes the
 * pair expandable in OverrideTable.
 */
package com.dorrolia.rni.index.internal;

public final class OverrideTableEntry {
    final double score;
    final boolean forced;

    public OverrideTableEntry(double score, boolean forced) {
        this.score = score;
        this.forced = forced;
    }

    /**
     * Defaults the entry to not forced.
     */
    public OverrideTableEntry(double score) {
        this(score, false);
    }

    public double getScore() {
        return score;
    }

    public boolean isForced() {
        return forced;
    }
}
