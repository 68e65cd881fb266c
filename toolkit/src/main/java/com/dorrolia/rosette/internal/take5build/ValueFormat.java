package com.dorrolia.rosette.internal.take5build;

/**
 * How values are stored; recorded in the dictionary's content flags.
 */
public enum ValueFormat {
    /** Each key points to its value's bytes in the data area. */
    PTR(0x100);

    final int flag;

    ValueFormat(int flag) {
        this.flag = flag;
    }
}
