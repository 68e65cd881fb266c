package com.dorrolia.rni.match.internal;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that abstracts the reading of integers and strings from a byte array.
 */
public final class ByteInput {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final byte[] buffer;
    private int pos;
    
    /** Constructor for ByteInput.
     * @param buffer the byte array to read from.
     */
    public ByteInput(byte[] buffer) {
        this(buffer, 0);
    }

    /**
     * Constructor for ByteInput.
     * @param buffer the byte array to read from.
     * @param offset the offset into the buffer
     */
    public ByteInput(byte[] buffer, int offset) {
        if (offset < 0) {
            throw new IllegalArgumentException(
                    String.format("Offset cannot be less than zero, was %d", offset));
        } else if (offset > buffer.length) {
            throw new IllegalArgumentException(
                    String.format("Offset cannot be greater than the length of the byte array(%d), was %d", buffer.length, offset));
        }
        this.buffer = buffer;
        pos = offset;
    }

    /**
     * Get the number of remaining bytes in this buffer.
     * 
     * @return the number of remaining bytes in this buffer.
     */
    public int remaining() {
        return buffer.length - pos;
    }

    /**
     * Read the next integer from the buffer.
     * 
     * @return the next integer, decoded from the buffer.
     */
    public int readInt() {
        if (pos >= buffer.length) {
            throw new RuntimeException("Buffer underflow");
        }
        int n = buffer[pos++];
        if (n >= -64) {
            return n;
        }
        // The recursion goes as deep as the number of continuation bytes. That is at most 6 for
        // any written int.
        return (readInt() << 6) | (n & 63);
    }

    /**
     * Read the next string from the buffer.
     * 
     * @return the next string, decoded from the buffer.
     */
    public String readString() {
        int len = readInt();
        // A length of -1 marks null, as written by ByteOutput.writeString. Other negative values
        // are not expected.
        if (len < 0) {
            assert len == -1;
            return null;
        }
        int opos = pos;
        // pos has already moved forward when underflow is thrown, so the instance cannot be used
        // after that error.
        pos += len;
        if (pos > buffer.length) {
            throw new RuntimeException("Buffer underflow");
        }
        return new String(this.buffer, opos, len, UTF8);
    }

    /**
     * Read a list of strings into an Arraylist.
     * 
     * @return a list of strings.
     */
    public List<String> readStringList() {
        int len = readInt();
        if (len < 0) {
            assert len == -1;
            return null;
        }
        List<String> rv = new ArrayList<>();
        while (len-- > 0) {
            String s = readString();
            rv.add(s);
        }
        return rv;
    }

    /**
     * Read a map of strings into a HashMap.
     * 
     * @return a map of strings.
     */
    public Map<String, String> readStringMap() {
        int len = readInt();
        if (len < 0) {
            assert len == -1;
            return null;
        }
        // Later duplicate keys overwrite earlier ones. A null key or value round-trips as written.
        Map<String, String> rv = new HashMap<>();
        while (len-- > 0) {
            String key = readString();
            String value = readString();
            rv.put(key, value);
        }
        return rv;
    }
}
