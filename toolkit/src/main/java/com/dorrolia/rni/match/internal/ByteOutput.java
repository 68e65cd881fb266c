/*
 * Encodes ints, strings, string lists, lists of lists and string maps into a growing byte array,
 * in the layout ByteInput reads. Each string or collection is written as its length or size
 * followed by its elements, and null is written as -1. results returns a trimmed copy.
 */
package com.dorrolia.rni.match.internal;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Writes ints in a variable-length byte encoding, plus strings and string
 * collections built on it; read back by {@link ByteInput}.
 */
public final class ByteOutput {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int INITIAL_BUFFER_SIZE = 100;
    private byte[] buffer;
    private int pos;

    public ByteOutput() {
        buffer = new byte[INITIAL_BUFFER_SIZE];
        pos = 0;
    }

    public byte[] results() {
        return Arrays.copyOf(buffer, pos);
    }

    /**
     * Each call writes one byte before recursing, so checking for room per call is enough. Full
     * buffers grow by INITIAL_BUFFER_SIZE.
     */
    public void writeInt(int n) {
        if (pos >= buffer.length) {
            buffer = Arrays.copyOf(buffer, pos + INITIAL_BUFFER_SIZE);
        }
        if (-64 <= n && n <= 127) {
            buffer[pos++] = (byte) n;
        } else {
            // The low six bits are stored under the 0x80 flag, and the arithmetic shift keeps the
            // sign. For example, -100 becomes byte 0x9C (bits 28), then -2 as a single byte.
            buffer[pos++] = (byte) (0x80 | (n & 0x3f));
            writeInt(n >> 6);
        }
    }

    public void writeString(String s) {
        if (s == null) {
            writeInt(-1);
        } else {
            byte[] bytes = s.getBytes(UTF8);
            int len = bytes.length;
            writeInt(len);
            int npos = pos + len;
            // The buffer grows once to fit the whole string plus INITIAL_BUFFER_SIZE, because the
            // copy loop below does no bounds checks.
            if (npos > buffer.length) {
                buffer = Arrays.copyOf(buffer, npos + INITIAL_BUFFER_SIZE);
            }
            for (int i = 0; i < len;) {
                buffer[pos++] = bytes[i++];
            }
        }
    }

    public void writeStringList(Collection<String> l) {
        if (l == null) {
            writeInt(-1);
        } else {
            writeInt(l.size());
            for (String s : l) {
                writeString(s);
            }
        }
    }

    public void writeStringListList(Collection<List<String>> l) {
        if (l == null) {
            writeInt(-1);
        } else {
            writeInt(l.size());
            for (List<String> s : l) {
                writeStringList(s);
            }
        }
    }

    public void writeStringMap(Map<String, String> m) {
        if (m == null) {
            writeInt(-1);
        } else {
            writeInt(m.size());
            // Entries follow the map's own iteration order.
            for (Map.Entry<String, String> e : m.entrySet()) {
                writeString(e.getKey());
                writeString(e.getValue());
            }
        }
    }
}
