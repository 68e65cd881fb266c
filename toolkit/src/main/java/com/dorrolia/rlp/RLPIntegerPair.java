/*
 * Turns a flat IntBuffer of alternating start and end values into pairs, either copied up front
 * into an array by wrap or read on demand through the List view, which builds a new pair on each
 * get. Both read by absolute index, so the buffer's position is ignored, and an odd trailing value
 * past limit/2 whole pairs is dropped.
 */
package com.dorrolia.rlp;

import java.nio.IntBuffer;
import java.util.AbstractList;

@Deprecated
/**
 * Simple structure type to use when parsing the integer pairs / triples produced by the RLP jni.
 * This can also serve as reference documentation for the structures.
 *
 */
public class RLPIntegerPair {
    public int start;
    public int end;

    RLPIntegerPair(int s, int e) {
        start = s;
        end = e;
    }

    @Override
    public boolean equals(Object o) {
        // The class must match exactly, so an instance of a subclass never equals a pair.
        if (o == null || o.getClass() != RLPIntegerPair.class) {
            return false;
        }
        RLPIntegerPair other = (RLPIntegerPair) o;
        return start == other.start && end == other.end;
    }

    @Override
    public int hashCode() {
        // Puts end into the high bits; for example (3, 5) gives 3 ^ 327680 = 327683.
        return start ^ (end << 16);
    }

    public static RLPIntegerPair[] wrap(IntBuffer buffer) {
        int count = buffer.limit() / 2;
        RLPIntegerPair[] r = new RLPIntegerPair[count];
        for (int x = 0; x < count; x++) {
            r[x] = new RLPIntegerPair(buffer.get(x * 2), buffer.get(x * 2 + 1));
        }
        return r;
    }

    public static class List extends AbstractList<RLPIntegerPair> {
        IntBuffer buffer;

        public List(IntBuffer b) {
            this.buffer = b;
        }

        @Override
        public int size() {
            return buffer.limit() / 2;
        }

        @Override
        public RLPIntegerPair get(int index) throws IndexOutOfBoundsException {
            if (index >= 0 && index < size()) {
                return new RLPIntegerPair(buffer.get(index * 2), buffer.get(index * 2 + 1));
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }
}
