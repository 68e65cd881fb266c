package com.dorrolia.rosette.internal.take5;

import java.nio.ByteBuffer;

/**
 * Opens a {@link Take5Dictionary} over a buffer (usually a memory-mapped file), optionally at a
 * named entry point.
 */
public class Take5DictionaryBuilder {
    private final ByteBuffer buffer;
    private String entryPoint;

    /**
     * @param buffer the dictionary bytes, from index 0 up to the buffer's limit.
     */
    public Take5DictionaryBuilder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Selects the entry point the dictionary starts at; without it, the first one in the file.
     */
    public Take5DictionaryBuilder entrypoint(String name) {
        this.entryPoint = name;
        return this;
    }

    public Take5Dictionary build() throws Take5Exception {
        return new Take5Dictionary(buffer, buffer.limit(), entryPoint);
    }
}
