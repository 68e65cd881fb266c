/*
 * Decodes the byte stream written by ByteOutput from a cursor that starts at an offset. readInt is
 * the base step: every string length, collection size and null marker (-1) is one of its values.
 * Values must be read in the same order and with the same methods they were written, since nothing
 * in the stream marks field types.
 */
package com.dorrolia.rni.match.internal;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads values written by {@link ByteOutput}.
 */
public final class ByteInput {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final byte[] buffer;
    private int pos;

    public ByteInput(byte[] buffer) {
        this(buffer, 0);
    }

    /**
     * Offset may equal buffer.length, which leaves nothing remaining. The caller's array is held,
     * not copied.
     */
    public ByteInput(byte[] buffer, int offset) {
        if (offset < 0) {
            throw new IllegalArgumentException(String.format("Offset cannot be less than zero, was %d", offset));
        }
        if (offset > buffer.length) {
            throw new IllegalArgumentException(String.format("Offset cannot be greater than the length of the byte array(%d), was %d", buffer.length, offset));
        }
        this.buffer = buffer;
        this.pos = offset;
    }

    public int remaining() {
        return buffer.length - pos;
    }

    public int readInt() {
        if (pos >= buffer.length) {
            // protocol error.
            throw new RuntimeException("Buffer underflow");
        }
        int n = buffer[pos++];
        // Signed bytes from -64 to 127 end a number, and bytes below -64 carry six low-order bits
        // before the rest. For example, 0x88 is -120, so the result is (readInt() << 6) | 8. With
        // a next byte of 3, that gives 200.
        if (n >= -64) {
            return n;
        } else {
            return (readInt() << 6) | (n & 0x3f);
        }
    }

    public String readString() {
        int len = readInt();
        // Any negative length is read as null, while the assert checks for exactly -1 only when
        // assertions are enabled.
        if (len < 0) {
            assert len == -1;
            return null;
        }
        int opos = pos;
        pos += len;
        if (pos > buffer.length) {
            throw new RuntimeException("Buffer underflow");
        }
        return new String(buffer, opos, len, UTF8);
    }

    public List<String> readStringList() {
        int len = readInt();
        if (len < 0) {
            assert len == -1;
            return null;
        }
        List<String> rv = new ArrayList<>();
        while (len-- > 0) {
            rv.add(readString());
        }
        return rv;
    }

    public List<List<String>> readStringListList() {
        int len = readInt();
        if (len < 0) {
            assert len == -1;
            return null;
        }
        List<List<String>> rv = new ArrayList<>();
        while (len-- > 0) {
            rv.add(readStringList());
        }
        return rv;
    }

    public Map<String, String> readStringMap() {
        int len = readInt();
        if (len < 0) {
            assert len == -1;
            return null;
        }
        // A repeated key keeps the value read last, and entry order in the stream does not matter
        // here.
        Map<String, String> rv = new HashMap<>();
        while (len-- > 0) {
            String key = readString();
            String value = readString();
            rv.put(key, value);
        }
        return rv;
    }
}
