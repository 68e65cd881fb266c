/*
 * Turns a flat IntBuffer of start, end, type runs into triples, either copied up front into an
 * array by wrap or read on demand through the List view, which builds a new triple on each get.
 * Reads use absolute indexes, so the buffer's position is ignored, and one or two trailing values
 * beyond limit/3 whole triples are dropped.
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
public class RLPIntegerTriple {
    public int start;
    public int end;
    public int type;

    RLPIntegerTriple(int s, int e, int t) {
        start = s;
        end = e;
        type = t;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != RLPIntegerTriple.class) {
            return false;
        }
        RLPIntegerTriple other = (RLPIntegerTriple) o;
        return start == other.start && end == other.end && type == other.type;
    }

    @Override
    public int hashCode() {
        // Java uses only the low five bits of type as the shift distance, so type 32 shifts by 0;
        // for example (1, 2, 1) gives (1 ^ 131072) << 1 = 262146.
        return (start ^ (end << 16)) << type;
    }

    public static RLPIntegerTriple[] wrap(IntBuffer buffer) {
        int count = buffer.limit() / 3;
        RLPIntegerTriple[] r = new RLPIntegerTriple[count];
        for (int x = 0; x < count; x++) {
            r[x] = new RLPIntegerTriple(buffer.get(x * 3), buffer.get(x * 3 + 1), buffer.get(x * 3 + 2));
        }
        return r;
    }

    public static class List extends AbstractList<RLPIntegerTriple> {
        IntBuffer buffer;

        public List(IntBuffer b) {
            this.buffer = b;
        }

        @Override
        public int size() {
            return buffer.limit() / 3;
        }

        @Override
        public RLPIntegerTriple get(int index) throws IndexOutOfBoundsException {
            // Element index maps to buffer slots index*3 through index*3+2, so index 2 reads slots
            // 6, 7 and 8.
            if (index >= 0 && index < size()) {
                return new RLPIntegerTriple(buffer.get(index * 3),
                        buffer.get(index * 3 + 1),
                        buffer.get(index * 3 + 2));
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }
}
