/*
 * Counts cache calls by outcome: hits, loads and nulls for getIfPresent, hits and loads for get,
 * and puts. add merges another instance's counts into this one, and dump prints the totals with
 * hit and load percentages.
 */
package com.dorrolia.rni.match.internal;

import java.io.PrintStream;

/**
 * Statistics on cache use.
 */
class TokenCacheStats {
    long getIfPresentHit;
    long getIfPresentLoad;
    long getIfPresentNull;
    long getHit;
    long getLoad;
    long putCount;
    /**
     * Counts add calls and is reported as the number of statistics dumps; reset leaves it alone,
     * so it keeps growing across resets.
     */
    long totalDumps;

    void reset() {
        getIfPresentHit = 0;
        getIfPresentLoad = 0;
        getIfPresentNull = 0;
        getHit = 0;
        getLoad = 0;
        putCount = 0;
    }

    void add(TokenCacheStats stats) {
        getIfPresentHit += stats.getIfPresentHit;
        getIfPresentLoad += stats.getIfPresentLoad;
        getIfPresentNull += stats.getIfPresentNull;
        getHit += stats.getHit;
        getLoad += stats.getLoad;
        putCount += stats.putCount;
        // Each merge counts as one dump, whatever the other instance holds.
        totalDumps += 1;
    }

    /**
     * Share of in over in plus out as a percentage, and 0 when both are zero so no division by
     * zero occurs; e.g. 3 hits and 1 load give 75.0.
     */
    private static double percent(long in, long out) {
        long tot = in + out;
        if (tot == 0)
            return 0.0f;
        else
            return 100f * ((double)in / (double)tot);
    }

    void dump(PrintStream stream, String label) {
        stream.format("%s: (%d statistics dumps)%n" +
                        "  get:          %d hits, %d loads (%.2f%% hits)%n" +
                        "  getIfPresent: %d hits, %d loads, %d nulls (%.2f%% hits, %.2f%% loads)%n" +
                        "  put:          %d calls%n",
                label,
                totalDumps,
                getHit, getLoad, percent(getHit, getLoad),
                getIfPresentHit, getIfPresentLoad, getIfPresentNull,
                percent(getIfPresentHit, getIfPresentLoad + getIfPresentNull),
                percent(getIfPresentLoad, getIfPresentHit + getIfPresentNull),
                putCount);
    }
}
