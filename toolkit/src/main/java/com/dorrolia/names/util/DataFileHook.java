package com.dorrolia.names.util;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * A hook passed around so that higher-layer code can intercept
 * reading data files (from classpath or not) and from that determine
 * whether something in the data files changed.
 */
public interface DataFileHook {

    /** True if something was modified. */
    boolean outOfDate();

    /** The keys that were actually read and were modified. */
    Collection<String> getChangedKeys();

    /**
     * Iterate the given file, capturing it in the process.
     */
    Iterable<TSVFile.Line> iterate(String name, int cols, Callable<Iterable<TSVFile.Line>> iter);
}
