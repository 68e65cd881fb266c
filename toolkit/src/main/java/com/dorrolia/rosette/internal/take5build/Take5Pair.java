package com.dorrolia.rosette.internal.take5build;

/**
 * A key and its value, as a {@link Take5EntryPoint} loads them.
 */
public interface Take5Pair {
    /**
     * @return the key's characters; only the first {@link #getKeyLength()} count.
     */
    char[] getKey();

    int getKeyLength();

    /**
     * @return the value's bytes; the value is the {@link #getLength()} bytes from {@link #getOffset()}.
     */
    byte[] getValue();

    /**
     * @return the boundary, in bytes, the value is stored on in the dictionary's data.
     */
    int getAlignment();

    int getOffset();

    int getLength();
}
