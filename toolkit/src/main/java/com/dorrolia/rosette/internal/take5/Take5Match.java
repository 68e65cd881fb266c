package com.dorrolia.rosette.internal.take5;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * A place in a Take5 dictionary reached by reading some text: a key prefix (a state of the
 * dictionary's automaton), the keys that begin with it, and the text length that led there.
 * When the prefix is itself a key, the match has that key's value. Dictionaries fill matches;
 * callers may hand in empty ones made with {@code new Take5Match()} to be filled.
 */
public class Take5Match {
    /**
     * The last character of the key prefix (0 at the start state).
     */
    public char c;
    /**
     * The automaton state: the number of the key prefix in the dictionary (0 is the empty prefix).
     */
    public int state;
    /**
     * The index of the first key that begins with the prefix; when the prefix is a key, that key's
     * index (the one reverseLookup takes).
     */
    public int index;

    Take5Dictionary.Table table;
    /** One past the index of the last key that begins with the prefix. */
    int end;
    /** Characters in the prefix. */
    int depth;
    /** Characters of text read, skipped characters included. */
    int length;

    /**
     * @return the number of text characters this match covers.
     */
    public int getLength() {
        return length;
    }

    /**
     * @return the byte offset of the value in the dictionary's data ({@link Take5Dictionary#getData()}).
     */
    public int getOffsetValue() throws Take5Exception {
        checkAccepted();
        return table.valueOffset(index);
    }

    public int getIntValue() throws Take5Exception {
        return getComplexData(Integer.BYTES).getInt(0);
    }

    public float getFloatValue() throws Take5Exception {
        return getComplexData(Float.BYTES).getFloat(0);
    }

    public double getDoubleValue() throws Take5Exception {
        return getComplexData(Double.BYTES).getDouble(0);
    }

    /**
     * @return the value read as UTF-16 characters in the dictionary's byte order, up to the first
     *     NUL or the end of the value.
     */
    public String getStringValue() throws Take5Exception {
        checkAccepted();
        CharBuffer chars = getComplexData(table.valueLength(index) & ~1).asCharBuffer();
        StringBuilder sb = new StringBuilder(chars.remaining());
        while (chars.hasRemaining()) {
            char ch = chars.get();
            if (ch == 0) {
                break;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * @param size the number of bytes wanted, at most the value's length.
     * @return the first size bytes of the value, as a buffer in the dictionary's byte order.
     */
    public ByteBuffer getComplexData(int size) throws Take5Exception {
        checkAccepted();
        if (size > table.valueLength(index)) {
            throw new Take5Exception("Value of " + table.valueLength(index) + " bytes is shorter than " + size);
        }
        ByteBuffer data = table.data();
        data.position(table.valueOffset(index)).limit(table.valueOffset(index) + size);
        return data.slice().order(data.order());
    }

    private void checkAccepted() throws Take5Exception {
        if (table == null || !table.accepts(this)) {
            throw new Take5Exception("The match does not end on a key, so it has no value");
        }
    }

    void copyFrom(Take5Match m) {
        c = m.c;
        state = m.state;
        index = m.index;
        table = m.table;
        end = m.end;
        depth = m.depth;
        length = m.length;
    }
}
