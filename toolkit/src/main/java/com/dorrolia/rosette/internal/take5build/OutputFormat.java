package com.dorrolia.rosette.internal.take5build;

/**
 * The file layout written; recorded in the dictionary's content flags.
 */
public enum OutputFormat {
    /** The Take5 layout described in {@link Take5Builder}. */
    TAKE5(0x1000);

    final int flag;

    OutputFormat(int flag) {
        this.flag = flag;
    }
}
