package com.dorrolia.rni.match.internal;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * A class that abstracts the writing of integers and strings into a byte array.
 */
public final class ByteOutput {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final int INITIAL_BUFFER_SIZE = 100;
    private byte[] buffer = new byte[INITIAL_BUFFER_SIZE];
    private int pos = 0;
    
    /**
     * Get a copy of the memory array containing the written data.
     * 
     * @return the written data.
     */
    public byte[] results() {
        return Arrays.copyOf(buffer, pos);
    }

    /**
     * Write an integer to the buffer. This will deal with packing the integer
     * into the buffer rather than taking up four bytes, when possible.
     * 
     * @param n the integer to write.
     */
    public void writeInt(int n) {
        // One byte of space is enough here, because each recursive call checks again before it
        // writes.
        if (pos >= buffer.length) {
            buffer = Arrays.copyOf(buffer, pos + INITIAL_BUFFER_SIZE);
        }
        // Values from -64 to 127 fit in one byte. Larger values write 6 low bits with the top bit
        // set, making a byte below -64 that the reader treats as a continuation, and then recurse
        // on n >> 6. For example, 200 becomes -72 followed by 3.
        if (-64 <= n && n <= 127) {
            buffer[pos++] = (byte) n;
        } else {
            buffer[pos++] = (byte) (0xffffff80 | (0x0000003f & n));
            writeInt(n >> 6);
        }
    }

    /**
     * Write a string to the buffer as its length followed by its UTF-8 bytes.
     * 
     * @param s the string to write.
     */
    public void writeString(String s) {
        if (s == null) {
            writeInt(-1);
        } else {
            // The length written is the UTF-8 byte count, not the char count.
            byte[] bytes = s.getBytes(UTF8);
            int len = bytes.length;
            writeInt(len);
            int npos = pos + len;
            if (npos > buffer.length) {
                buffer = Arrays.copyOf(buffer, npos + INITIAL_BUFFER_SIZE);
            }

            int i = 0;
            while (i < len) {
                buffer[pos++] = bytes[i++];
            }
        }
    }

    /**
     * Write a list of strings to the buffer.
     * 
     * @param l the list to write.
     */
    public void writeStringList(Collection<String> l) {
        // null is written as -1, and an empty collection as 0, so the reader can tell them apart.
        if (l == null) {
            writeInt(-1);
        } else {
            writeInt(l.size());
            for (String s : l) {
                writeString(s);
            }
        }
    }

    /**
     * Write a map of strings to the buffer.
     * 
     * @param m the map to write.
     */
    public void writeStringMap(Map<String, String> m) {
        if (m == null) {
            writeInt(-1);
        } else {
            writeInt(m.size());
            for (Map.Entry<String, String> e : m.entrySet()) {
                writeString(e.getKey());
                writeString(e.getValue());
            }
        }
    }

}
