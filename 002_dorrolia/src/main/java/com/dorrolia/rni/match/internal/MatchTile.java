package com.dorrolia.rni.match.internal;

import java.util.List;

/**
 * A {@code MatchTile} is a helper class for "packing" independent tokens together to form a
 * final span and tuple set.
 */
class MatchTile {
    final double qScore;
    final int xmin;
    final int xmax;
    final int ymin;
    final int ymax;
    final int size;
    boolean marked;

    MatchTile(double qScore, int xmin, int xmax, int ymin, int ymax) {
        // A side whose min is negative has no tokens, but at least one side must have tokens.
        assert (xmin >= 0 || ymin >= 0);
        this.qScore = qScore;
        this.xmin = xmin;
        this.xmax = xmax;
        this.ymin = ymin;
        this.ymax = ymax;
        // Counts the tokens on both sides. For example, x 2..3 and y 5..5 give 2+3+5-2-5 = 3. A
        // side at -1..-1 adds 0.
        size = 2 + xmax + ymax - xmin - ymin;
    }

    // look for an overlapping span. any match
    // between tuples that include token indices guarantees a conflict.
    // a match between things that included indices and things that are null
    // index is not a conflict.
    boolean conflicts(MatchTile that) {
        if (this == that) {
            return false;
        }
        // Overlap is checked only on sides that are present in both tiles. If either tile lacks x,
        // only y is compared.
        if (this.xmin >= 0 && that.xmin >= 0) {
            if (this.ymin >= 0 && that.ymin >= 0) {
                return (that.xmin <= this.xmax && this.xmin <= that.xmax)
                        || (that.ymin <= this.ymax && this.ymin <= that.ymax);
            } else {
                return (that.xmin <= this.xmax && this.xmin <= that.xmax);
            }
        }
        return (that.ymin <= this.ymax && this.ymin <= that.ymax);
    }

    // mark a set of non-conflicting tiles, smallest first, then highest score.
    // a tile displaces the marked tiles it conflicts with if its score beats their total.
    static <T extends MatchTile> void  markGoodMatchTilePacking(List<T> tiles) {
        // smallest first, and if size is same, highest score first.
        tiles.sort((a, b) -> {
            final int rv = a.size - b.size;
            if (rv != 0) {
                return rv;
            }
            return Double.compare(b.qScore, a.qScore);
        });

        for (T tile : tiles) {
            tile.marked = false;
        }

        outer:
        for (;;) {
            // walk the tiles in sorted order, skipping marked ones and those without a positive score.
            for (T tile : tiles) {
                // Tiles whose score is zero or negative are never marked.
                if (tile.marked || tile.qScore <= 0) {
                    continue;
                }
                // find the other tiles that it conflicts with
                boolean haveConflicts = false;
                double conflictsTotal = 0.0;
                for (T other : tiles) {
                    // Sums the scores of the marked tiles that would have to give way.
                    if (other.marked && tile.conflicts(other)) {
                        haveConflicts = true;
                        conflictsTotal += other.qScore;
                    }
                }

                if (!haveConflicts) {
                    tile.marked = true;
                } else {
                    // if the score for total uninterrupted would be better than can be
                    // obtained by the conflicts, hooray!
                    if (tile.qScore > conflictsTotal) {
                        // Clears every tile that conflicts with this one, including unmarked ones;
                        // conflicts returns false for the tile itself.
                        for (T other : tiles) {
                            if (tile.conflicts(other)) {
                                other.marked = false;
                            }
                        }
                        tile.marked = true;
                        // restart the scan from the beginning
                        continue outer;
                    }
                }
            }
            return;
        }
    }

    @Override
    public String toString() {
        return String.format("%d..%d, %d..%d, q=%.4f%s", xmin, xmax, ymin, ymax, qScore, marked ? ", marked" : "");
    }
}
