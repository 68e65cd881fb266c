package com.dorrolia.rosette.internal.take5build;

import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.shaded.com.google.common.io.ByteSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a Take5 dictionary from the content of its entry points, in the layout below, which
 * {@link Take5Dictionary} reads in place (memory-mapped).
 * <p>
 * All numbers are in the byte order the factory sets (little-endian by default); the reader takes
 * the order from the magic number. Offsets count bytes from the start of the file unless said
 * otherwise; chars are UTF-16 code units.
 * <pre>
 * Header, 36 bytes:
 *    0 int  magic 0x54414B35 ("TAK5")
 *    4 int  layout version, 1
 *    8 int  content flags: the Engine, KeyFormat, ValueFormat and OutputFormat flags asked for
 *   12 int  E, the number of entry points
 *   16 long creation time, milliseconds since 1970
 *   24 int  offset of the metadata block
 *   28 int  offset of the data area (a multiple of 8)
 *   32 int  length of the data area
 * E entry point records of 44 bytes from offset 36, in the order the entry points were made
 * (the first is the one a reader starts at):
 *    0 int  offset of the name (a string record)
 *    4 int  N, the number of keys
 *    8 int  offset of starts: N+1 ints, key i being chars[starts[i] .. starts[i+1])
 *   12 int  offset of chars: the chars of the keys, which are sorted by char and all different
 *   16 int  offset of values: N pairs of ints, the offset of key i's value in the data area and
 *           its length in bytes
 *   20 int  offset of states: N+1 ints (below)
 *   24 int  the most keys that are prefixes of one key
 *   28 int  the length of the longest key
 *   32 int  the smallest char in a key
 *   36 int  the largest char in a key
 *   40 int  the length of the longest value
 * Per entry point, in this order: name, starts, chars (zero bytes to a multiple of 4), values,
 * states. Then the metadata block: int count, then count pairs of string records (key, value).
 * String record: int length in chars, the chars, zero bytes to a multiple of 4.
 * Data area: the values of all entry points, each at an offset (from the start of the area) that
 * is a multiple of its pair's alignment and of the factory's value size, zero bytes between.
 * </pre>
 * A state is a key prefix: the keys that begin with it are a run of the sorted keys, and reading a
 * char narrows the run by binary search. States are numbered in key order: 0 is the empty prefix,
 * and the prefixes key i adds (those longer than its common prefix with key i-1) take the numbers
 * states[i], states[i]+1, ... by length, so states[N] is the number of states.
 */
public class Take5Builder {
    private final ByteOrder order;
    private final int contentFlags;
    private final int valueSize;
    private final Map<String, String> metadata;
    private final Map<String, Take5EntryPoint> entryPoints = new LinkedHashMap<>();
    private ByteBuffer out;

    Take5Builder(ByteOrder order, int contentFlags, int valueSize, Map<String, String> metadata) {
        this.order = order;
        this.contentFlags = contentFlags;
        this.valueSize = valueSize;
        this.metadata = metadata;
    }

    /**
     * @throws Take5BuildException when an entry point of that name exists already.
     */
    public Take5EntryPoint newEntryPoint(String name) throws Take5BuildException {
        if (entryPoints.containsKey(name)) {
            throw new Take5BuildException("Duplicate entry point: " + name);
        }
        Take5EntryPoint entryPoint = new Take5EntryPoint();
        entryPoints.put(name, entryPoint);
        return entryPoint;
    }

    public void buildToSink(ByteSink sink) throws IOException, Take5BuildException {
        sink.write(buildBuffer().array());
    }

    /**
     * @return the dictionary, in a buffer of its exact size at position 0.
     */
    public ByteBuffer buildBuffer() throws Take5BuildException {
        out = ByteBuffer.allocate(4096).order(order);
        room(Take5Dictionary.HEADER_SIZE + (long) entryPoints.size() * Take5Dictionary.ENTRY_POINT_SIZE);
        out.position(Take5Dictionary.HEADER_SIZE + entryPoints.size() * Take5Dictionary.ENTRY_POINT_SIZE);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int record = Take5Dictionary.HEADER_SIZE;
        for (Map.Entry<String, Take5EntryPoint> entry : entryPoints.entrySet()) {
            ReusableTake5Pair[] pairs = entry.getValue().pairs.values().toArray(new ReusableTake5Pair[0]);
            int n = pairs.length;
            out.putInt(record, out.position());
            putString(entry.getKey());
            out.putInt(record + 4, n);

            out.putInt(record + 8, out.position());
            room(4L * (n + 1)).putInt(0);
            int start = 0;
            for (ReusableTake5Pair pair : pairs) {
                start += pair.getKeyLength();
                out.putInt(start);
            }

            out.putInt(record + 12, out.position());
            room(2L * start + 3);
            for (ReusableTake5Pair pair : pairs) {
                for (char c : pair.getKey()) {
                    out.putChar(c);
                }
            }
            out.position((out.position() + 3) & ~3);

            out.putInt(record + 16, out.position());
            room(8L * n);
            for (ReusableTake5Pair pair : pairs) {
                int alignment = Math.max(pair.getAlignment(), valueSize);
                while (data.size() % alignment != 0) {
                    data.write(0);
                }
                out.putInt(data.size()).putInt(pair.getLength());
                data.write(pair.getValue(), 0, pair.getLength());
            }

            out.putInt(record + 20, out.position());
            room(4L * (n + 1));
            int state = 1;
            String previous = "";
            Deque<String> prefixes = new ArrayDeque<>();
            int maxMatchCount = 0;
            int maxWordLength = 0;
            int maxValueSize = 0;
            char minChar = Character.MAX_VALUE;
            char maxChar = 0;
            for (ReusableTake5Pair pair : pairs) {
                String key = new String(pair.getKey());
                out.putInt(state);
                int common = 0;
                while (common < previous.length() && common < key.length() && previous.charAt(common) == key.charAt(common)) {
                    common++;
                }
                state += key.length() - common;
                previous = key;
                // The keys that are prefixes of this one come right before it, each a prefix of the next.
                while (!prefixes.isEmpty() && !key.startsWith(prefixes.peek())) {
                    prefixes.pop();
                }
                if (!key.isEmpty()) {
                    prefixes.push(key);
                }
                maxMatchCount = Math.max(maxMatchCount, prefixes.size());
                maxWordLength = Math.max(maxWordLength, key.length());
                maxValueSize = Math.max(maxValueSize, pair.getLength());
                for (char c : pair.getKey()) {
                    minChar = (char) Math.min(minChar, c);
                    maxChar = (char) Math.max(maxChar, c);
                }
            }
            out.putInt(state);
            out.putInt(record + 24, maxMatchCount).putInt(record + 28, maxWordLength).putInt(record + 32, minChar)
                    .putInt(record + 36, maxChar).putInt(record + 40, maxValueSize);
            record += Take5Dictionary.ENTRY_POINT_SIZE;
        }

        int metadataOffset = out.position();
        room(4).putInt(metadata.size());
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            putString(entry.getKey());
            putString(entry.getValue());
        }
        room(8);
        out.position((out.position() + 7) & ~7);
        int dataOffset = out.position();
        room(data.size()).put(data.toByteArray());
        out.putInt(0, Take5Dictionary.MAGIC).putInt(4, Take5Dictionary.LAYOUT_VERSION).putInt(8, contentFlags)
                .putInt(12, entryPoints.size()).putLong(16, System.currentTimeMillis()).putInt(24, metadataOffset)
                .putInt(28, dataOffset).putInt(32, data.size());
        return ByteBuffer.wrap(Arrays.copyOf(out.array(), out.position())).order(order);
    }

    private void putString(String s) throws Take5BuildException {
        room(Take5Dictionary.stringSize(s)).putInt(s.length());
        for (int i = 0; i < s.length(); i++) {
            out.putChar(s.charAt(i));
        }
        out.position((out.position() + 3) & ~3);
    }

    /**
     * Makes room for the given number of bytes after the position.
     */
    private ByteBuffer room(long bytes) throws Take5BuildException {
        long needed = out.position() + bytes;
        if (needed > Integer.MAX_VALUE - 8) {
            throw new Take5BuildException("The dictionary would be larger than 2 GB");
        }
        if (needed > out.capacity()) {
            ByteBuffer bigger = ByteBuffer.allocate((int) Math.min(Integer.MAX_VALUE - 8, Math.max(needed, 2L * out.capacity())))
                    .order(order);
            out.flip();
            out = bigger.put(out);
        }
        return out;
    }
}
