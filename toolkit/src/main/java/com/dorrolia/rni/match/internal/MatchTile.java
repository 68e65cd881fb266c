package com.dorrolia.rni.match.internal;

import java.util.List;

/**
 * A tile that defines a 2D match.
 */
class MatchTile {

    /**
     * Holds inclusive x and y ranges. A negative min means that dimension is unused. marked holds
     * the result of the packing.
     */
    final double qScore;
    final int xmin;
    final int xmax;
    final int ymin;
    final int ymax;
    final int size;
    boolean marked;

    MatchTile(double qScore, int xmin, int xmax, int ymin, int ymax) {
        // At least one dimension must be in use.
        assert xmin >= 0 || ymin >= 0;  // either set is ok
        this.qScore = qScore;
        this.xmin = xmin;
        this.xmax = xmax;
        this.ymin = ymin;
        this.ymax = ymax;
        // For example, x 2..3 and y 5..5 give 2+3+5-2-5 = 3 cells.
        this.size = 2 + xmax + ymax - xmin - ymin; // +2 because inclusive, 2 dim
    }

    /**
     * Does this shape conflict with that shape?
     * Note that shapes that touch conflict, apart from the trivial case where they are the same object.
     * @param that the other shape
     * @return whether they conflict
     */
    boolean conflicts(MatchTile that) {
        if (this == that) {
            return false; // note: equality is checked, regardless of the reason that it can happen.
        }
        // Ranges overlap when each min is at most the other's max, so 3..5 and 5..7 conflict. When
        // both tiles use both dimensions, overlap in either one is enough.
        if (xmin >= 0 && that.xmin >= 0) {
            if (ymin >= 0 && that.ymin >= 0) {
                return (that.xmin <= xmax && xmin <= that.xmax) || (that.ymin <= ymax && ymin <= that.ymax);
            } else {
                return (that.xmin <= xmax && xmin <= that.xmax);
            }
        } else {
            return (that.ymin <= ymax && ymin <= that.ymax);
        }
    }

    /**
     * Greedily marks a packing of non-conflicting tiles.
     * Simple O(n^2) code below.
     * @param tiles tiles to pack; sorted in place and marked
     */
    static <T extends MatchTile> void markGoodMatchTilePacking(List<T> tiles) {
        // Sort the tuples by increasing size, then decreasing qScore.
        // In following loop we take the sorted list of tuples, and build a packing
        // simply greedy.
        tiles.sort((a, b) -> {
            // Smaller tiles come first; ties put the higher qScore first.
            int rv = a.size - b.size;
            if (rv != 0) {
                return rv;
            }
            return Double.compare(b.qScore, a.qScore);
        });
        for (T tile : tiles) {
            tile.marked = false;
        }
        cursorLoop: for (;;) {
            for (T tile : tiles) {
                // Tiles with a qScore of zero or less, or NaN, are never marked.
                if (tile.marked || !(tile.qScore > 0)) {
                    continue;
                }
                boolean haveConflicts = false;
                double conflictsTotal = 0;
                for (T other : tiles) {
                    if (other.marked && tile.conflicts(other)) {
                        haveConflicts = true;
                        conflictsTotal += other.qScore;
                    }
                }
                if (!haveConflicts) {
                    tile.marked = true;
                } else {
                    // A tile displaces the marked tiles it conflicts with only if its score beats
                    // their sum. The scan then restarts, because tiles skipped earlier may now
                    // fit.
                    if (tile.qScore > conflictsTotal) {
                        // beats what it knocks out, still swapping some in.
                        for (T other : tiles) {
                            if (tile.conflicts(other)) {
                                other.marked = false;
                            }
                        }
                        tile.marked = true;
                        // and start over again.
                        continue cursorLoop;
                    }
                }
            }
            // Reached only after a full pass with no swap.
            break; // end of the for loop.
        }
    }

    @Override
    public String toString() {
        return String.format("%d..%d, %d..%d, q=%.4f%s"
            , xmin, xmax, ymin, ymax, qScore, marked ? ", marked" : "");
    }

}
