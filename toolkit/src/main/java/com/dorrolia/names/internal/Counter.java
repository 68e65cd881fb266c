package com.dorrolia.names.internal;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Provide Counters.
 */
public final class Counter extends LongAdder {
    /**
     * Counters are global by name and shared across threads.
     */
    private static final Map<String, Counter> COUNTERS = new ConcurrentHashMap<>();

    /**
     * Fetch the counter with that name, creating it if necessary.
     * @param name the counter
     * @return the counter.
     */
    public static Counter getCounter(String name) {
        // computeIfAbsent makes concurrent first lookups of one name return the same counter.
        return COUNTERS.computeIfAbsent(name, ignore -> new Counter());
    }

    /**
     * Print counter values.
     * @param out where to print output
     */
    //CHECKSTYLE:OFF
    public static synchronized void displayStats(PrintStream out) {
        // Names are printed in sorted order; counters added while printing may be missed.
        List<String> names = new ArrayList<>(COUNTERS.keySet());
        names.sort((a, b) -> a.compareTo(b));
        for (String name : names) {
            out.format("%-20s %10d%n", name, COUNTERS.get(name).sum());
        }
    }
    //CHECKSTYLE:ON
}
