/*
 * Keeps running counts of token-cache outcomes for get, getIfPresent and put calls. add folds
 * another counter set into this one, so a single total object can sum the counts from many
 * sources, and dump prints the totals with hit percentages.
 */
package com.dorrolia.rni.match.internal;

import java.io.PrintStream;

/*
 * Gather statistics on the performance of the token caches, for tuning.
 */
class TokenCacheStats {
    long getIfPresentHit;
    long getIfPresentLoad;
    long getIfPresentNull;
    long getHit;
    long getLoad;
    long putCount;
    // number of statistics sets added; not cleared by reset()
    long totalDumps;

    void reset() {
        getIfPresentHit = getIfPresentLoad = getIfPresentNull = getHit = getLoad = putCount = 0;
    }

    void add(TokenCacheStats stats) {
        getIfPresentHit += stats.getIfPresentHit;
        getIfPresentLoad += stats.getIfPresentLoad;
        getIfPresentNull += stats.getIfPresentNull;
        getHit += stats.getHit;
        getLoad += stats.getLoad;
        putCount += stats.putCount;
        totalDumps++;
    }

    /**
     * Gives in as a percentage of in plus out, or 0.0 when both are zero so an unused cache prints
     * 0.00% rather than NaN; for example percent(3, 1) is 75.0.
     */
    private static double percent(long in, long out) {
        long tot = in + out;
        if (tot == 0) {
            return 0.0;
        }
        return 100.0 * ((double)in / (double)tot);
    }

    void dump(PrintStream stream, String label) {
        // The two getIfPresent percentages each measure one outcome against the other two, so
        // hits, loads and nulls together make up the whole.
        stream.format("%s: (%d statistics dumps)%n"
                + "  get:          %d hits, %d loads (%.2f%% hits)%n"
                + "  getIfPresent: %d hits, %d loads, %d nulls (%.2f%% hits, %.2f%% loads)%n"
                + "  put:          %d calls%n",
                label, totalDumps,
                getHit, getLoad, percent(getHit, getLoad),
                getIfPresentHit, getIfPresentLoad, getIfPresentNull,
                percent(getIfPresentHit, getIfPresentLoad + getIfPresentNull),
                percent(getIfPresentLoad, getIfPresentHit + getIfPresentNull),
                putCount);
    }
}
