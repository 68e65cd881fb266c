package com.dorrolia.rosette.internal.take5build;

/**
 * Lookup engines a dictionary is built for. Every dictionary of the one Take5 layout answers all
 * lookups; the engines asked for are recorded in its content flags.
 */
public enum Engine {
    /** Walks, prefix and longest-match lookups. */
    FSA(0x1),
    /** Exact lookups of a key and its index. */
    PERFHASH(0x2);

    final int flag;

    Engine(int flag) {
        this.flag = flag;
    }
}
