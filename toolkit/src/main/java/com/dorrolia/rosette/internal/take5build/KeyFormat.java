package com.dorrolia.rosette.internal.take5build;

/**
 * How keys are given; recorded in the dictionary's content flags.
 */
public enum KeyFormat {
    /** Keys are strings of UTF-16 characters. */
    HASH_STRING(0x10);

    final int flag;

    KeyFormat(int flag) {
        this.flag = flag;
    }
}
