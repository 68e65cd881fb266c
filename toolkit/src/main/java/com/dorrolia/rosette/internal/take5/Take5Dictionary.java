package com.dorrolia.rosette.internal.take5;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Reads a Take5 dictionary: keys (strings) mapped to values (bytes in a shared data area), in one
 * or more named entry points. The bytes are read in place from the buffer given, usually a
 * memory-mapped file; the layout is described in
 * {@link com.dorrolia.rosette.internal.take5build.Take5Builder}, which writes it.
 * <p>
 * Each entry point is a sorted key table. A state of the dictionary's automaton is a key prefix,
 * and the keys that begin with it form a run of the table, so reading text one character at a time
 * narrows that run by binary search. Lookups are exact (the whole text is a key), longest (the
 * longest key that begins the text) or multiple (every key that begins the text).
 */
public class Take5Dictionary {
    /** First int of the file, in the file's byte order. */
    public static final int MAGIC = 0x54414B35;
    public static final int LAYOUT_VERSION = 1;
    /** Bytes of the file header, which the entry point records follow. */
    public static final int HEADER_SIZE = 36;
    /** Bytes of one entry point record. */
    public static final int ENTRY_POINT_SIZE = 44;

    private final ByteBuffer file;
    private final int version;
    private final int contentFlags;
    private final long created;
    private final ByteBuffer data;
    private final Map<String, Table> entryPoints = new LinkedHashMap<>();
    private final Map<String, String> metadata = new LinkedHashMap<>();
    private Table table;
    private byte[] skipBits;
    private boolean squeezeSpaces;

    /**
     * Opens the dictionary at its first entry point.
     * @param buffer the dictionary bytes from index 0.
     * @param length the number of bytes.
     */
    public Take5Dictionary(ByteBuffer buffer, long length) throws Take5Exception {
        this(buffer, length, null);
    }

    /**
     * @param buffer the dictionary bytes from index 0.
     * @param length the number of bytes.
     * @param entryPoint the entry point to start at, or null for the first one.
     */
    public Take5Dictionary(ByteBuffer buffer, long length, String entryPoint) throws Take5Exception {
        if (length < HEADER_SIZE || length > buffer.capacity()) {
            throw new Take5Exception("Not a Take5 dictionary: " + length + " bytes");
        }
        ByteBuffer whole = buffer.duplicate();
        whole.position(0).limit((int) length);
        file = whole.slice().order(ByteOrder.BIG_ENDIAN);
        // The magic number tells the byte order.
        if (file.getInt(0) != MAGIC) {
            file.order(ByteOrder.LITTLE_ENDIAN);
            if (file.getInt(0) != MAGIC) {
                throw new Take5Exception("Not a Take5 dictionary");
            }
        }
        version = file.getInt(4);
        if (version != LAYOUT_VERSION) {
            throw new Take5Exception("Unsupported Take5 layout version " + version);
        }
        contentFlags = file.getInt(8);
        int count = file.getInt(12);
        created = file.getLong(16);
        int pos = file.getInt(24);
        for (int i = 0, n = file.getInt(pos); i < n; i++) {
            String key = string(pos + 4);
            pos += stringSize(key);
            String value = string(pos + 4);
            pos += stringSize(value);
            metadata.put(key, value);
        }
        data = view(file.getInt(28), file.getInt(32));
        for (int i = 0; i < count; i++) {
            int record = HEADER_SIZE + i * ENTRY_POINT_SIZE;
            entryPoints.put(string(file.getInt(record)), new Table(record));
        }
        if (entryPoint == null) {
            if (entryPoints.isEmpty()) {
                throw new Take5Exception("The dictionary has no entry point");
            }
            table = entryPoints.values().iterator().next();
        } else {
            setEntryPoint(entryPoint);
        }
    }

    /**
     * The bytes a string record takes: its length (int), its UTF-16 chars, padding to 4 bytes.
     */
    public static int stringSize(String s) {
        return (4 + 2 * s.length() + 3) & ~3;
    }

    private String string(int pos) {
        char[] chars = new char[file.getInt(pos)];
        view(pos + 4, 2 * chars.length).asCharBuffer().get(chars);
        return new String(chars);
    }

    private ByteBuffer view(int offset, int size) {
        ByteBuffer b = file.duplicate();
        b.position(offset).limit(offset + size);
        return b.slice().order(file.order());
    }

    /**
     * Makes the named entry point the one all lookups use.
     */
    public void setEntryPoint(String name) throws Take5Exception {
        Table t = entryPoints.get(name);
        if (t == null) {
            throw new Take5Exception("No entry point " + name);
        }
        table = t;
    }

    /**
     * @return the data area that value offsets point into, as a new buffer (position 0, the
     *     dictionary's byte order) that the caller may move freely.
     */
    public ByteBuffer getData() {
        return data.duplicate().order(data.order());
    }

    public Map<String, String> getMetadata() {
        return Collections.unmodifiableMap(metadata);
    }

    /**
     * @return the "!COPYRIGHT" metadata value, or null.
     */
    public String getCopyright() {
        return metadata.get("!COPYRIGHT");
    }

    /**
     * @return the flags of the engines and formats the dictionary was built for (see
     *     take5build.Take5BuilderFactory).
     */
    public int getContentFlags() {
        return contentFlags;
    }

    /**
     * The layout has a single version, so both content version bounds are the file's version.
     */
    public int getMinimumContentVersion() {
        return version;
    }

    public int getMaximumContentVersion() {
        return version;
    }

    public Date creationDate() {
        return new Date(created);
    }

    /**
     * @return the most keys that one text can begin with: the room matchMultiple needs.
     */
    public int maximumMatchCount() {
        return table.maxMatchCount;
    }

    public int maximumWordLength() {
        return table.maxWordLength;
    }

    public char maximumCharacter() {
        return table.maxChar;
    }

    public char minimumCharacter() {
        return table.minChar;
    }

    /**
     * @return the size in bytes of the longest value.
     */
    public int maximumValueSize() {
        return table.maxValueSize;
    }

    public int wordCount() {
        return table.count;
    }

    /**
     * @return the number of key indexes (see reverseLookup): one per key.
     */
    public int indexCount() {
        return table.count;
    }

    /**
     * @return the number of states: distinct key prefixes, the empty one included.
     */
    public int fsaStateCount() {
        return table.states.get(table.count);
    }

    public int fsaAcceptStateCount() {
        return table.count;
    }

    /**
     * The states form a tree, so every state but the start state has one edge leading to it.
     */
    public int fsaEdgeCount() {
        return fsaStateCount() - 1;
    }

    public int fsaAcceptEdgeCount() {
        return table.count > 0 && table.keyLength(0) == 0 ? table.count - 1 : table.count;
    }

    /**
     * Keys are found by binary search, not by perfect hashing, so there are no hash functions.
     */
    public int perfectHashMaxHashFun() {
        return 0;
    }

    public int perfectHashMillionsTested() {
        return 0;
    }

    /**
     * Sets the characters that lookups pass over in the text: character ch is in the set when bit
     * (ch &amp; 7) of byte (ch &gt;&gt; 3) is on. Null clears the set.
     * @return the set in use before.
     */
    public byte[] setSkipBits(byte[] skipBits) {
        byte[] old = this.skipBits;
        this.skipBits = skipBits;
        return old;
    }

    /**
     * When on, lookups read a run of spaces in the text as one space.
     * @return the setting before.
     */
    public boolean setSqueezeSpaces(boolean squeezeSpaces) {
        boolean old = this.squeezeSpaces;
        this.squeezeSpaces = squeezeSpaces;
        return old;
    }

    public Take5Match getStartMatch() {
        Take5Match m = new Take5Match();
        table.start(m);
        return m;
    }

    public Take5Match matchExact(String data) {
        return matchExact(data.toCharArray(), 0, data.length());
    }

    public Take5Match matchExact(char[] data, int offset, int length) {
        Take5Match m = new Take5Match();
        return matchExact(data, offset, length, m) ? m : null;
    }

    /**
     * @param result filled with the state the text leads to.
     * @return whether the whole text is a key.
     */
    public boolean matchExact(char[] data, int offset, int length, Take5Match result) {
        table.start(result);
        table.read(data, offset, length, result, null);
        return result.length == length && table.accepts(result);
    }

    public Take5Match matchLongest(String data) {
        return matchLongest(data.toCharArray(), 0, data.length());
    }

    /**
     * @return the match of the longest key that begins the text, or null.
     */
    public Take5Match matchLongest(char[] data, int offset, int length) {
        Take5Match[] matches = new Take5Match[table.maxMatchCount];
        int n = matchMultiple(data, offset, length, matches);
        return n == 0 ? null : matches[n - 1];
    }

    public int matchMultiple(String data, Take5Match[] matches) {
        return matchMultiple(data.toCharArray(), 0, data.length(), matches);
    }

    /**
     * Finds the keys that begin the text, shortest first.
     * @param matches filled from index 0 (null elements are created); no more than it holds.
     * @return the number of matches filled.
     */
    public int matchMultiple(char[] data, int offset, int length, Take5Match[] matches) {
        Take5Match m = new Take5Match();
        table.start(m);
        return table.read(data, offset, length, m, matches);
    }

    /**
     * Reads text from a given state, as matchMultiple does from the start state.
     * @param match the cursor: set to the start state, left at the state the text leads to.
     * @param matches filled with the keys passed, or null.
     * @param startState the state to start from.
     * @param startIndex the index of that state's first key (its {@link Take5Match#index}).
     * @return the number of matches filled.
     */
    public int take5SearchInternal(char[] input, int offset, int length, Take5Match match, Take5Match[] matches,
                                   int startState, int startIndex) {
        table.atState(match, startState, startIndex);
        return table.read(input, offset, length, match, matches);
    }

    /**
     * @return the match one character on from m, or null when no key continues with c.
     */
    public Take5Match advanceByChar(Take5Match m, char c) throws Take5Exception {
        check(m);
        Take5Match next = new Take5Match();
        next.copyFrom(m);
        return table.advance(next, c) ? next : null;
    }

    /**
     * @return one match per character that some key continues m with, in character order.
     */
    public Take5Match[] nextLetters(Take5Match m) throws Take5Exception {
        check(m);
        return table.children(m).toArray(new Take5Match[0]);
    }

    /**
     * @return the number of edges leaving the state.
     */
    public int edgeCount(int state) {
        Take5Match m = new Take5Match();
        table.atState(m, state, table.firstKey(state));
        return table.children(m).size();
    }

    /**
     * @return all keys of the entry point, in order.
     */
    public Iterable<String> keyIterator() {
        final Table t = table;
        return () -> new Iterator<String>() {
            private int k;

            @Override
            public boolean hasNext() {
                return k < t.count;
            }

            @Override
            public String next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                char[] key = new char[t.keyLength(k)];
                t.chars.get(t.starts.get(k++), key);
                return new String(key);
            }
        };
    }

    /**
     * Copies the key with the given index into buffer.
     * @return the key's length.
     */
    public int reverseLookup(int index, char[] buffer) throws Take5Exception {
        if (index < 0 || index >= table.count) {
            throw new Take5Exception("No key with index " + index);
        }
        int length = table.keyLength(index);
        table.chars.get(table.starts.get(index), buffer, 0, length);
        return length;
    }

    /**
     * Walks the keys that begin with start's prefix, in order, spelling each in buffer from index
     * 0. A key shorter than buflen goes to foundAccept. Where a key reaches buflen characters the
     * walk goes no deeper: foundBoth when the key ends there, otherwise foundLimit, once for all
     * the keys sharing those buflen characters.
     */
    public void walk(Take5Walker walker, Take5Match start, char[] buffer, int buflen) throws Take5Exception {
        check(start);
        for (int d = 0; d < Math.min(start.depth, buflen); d++) {
            buffer[d] = table.keyChar(start.index, d);
        }
        table.walk(walker, new Take5Match(), buffer, buflen, start.index, start.end, start.depth);
    }

    /**
     * Walks as walk does, resuming at the key with the given index within the state's keys.
     * @param match the match handed to the walker, refilled for each call.
     * @param depth how many characters of the key at index buffer holds already.
     */
    public void walkInternal(Take5Walker walker, Take5Match match, char[] buffer, int buflen, int state, int index,
                             int depth) throws Take5Exception {
        if (state < 0 || state >= fsaStateCount()) {
            throw new Take5Exception("No state " + state);
        }
        table.atState(match, state, table.firstKey(state));
        table.walk(walker, match, buffer, buflen, index, match.end, depth);
    }

    private void check(Take5Match m) throws Take5Exception {
        if (m.table != table) {
            throw new Take5Exception("The match is not from this dictionary's entry point");
        }
    }

    private boolean skipped(char ch, char previous) {
        return (skipBits != null && (ch >> 3) < skipBits.length && (skipBits[ch >> 3] & (1 << (ch & 7))) != 0)
                || (squeezeSpaces && ch == ' ' && previous == ' ');
    }

    /**
     * One entry point: its sorted keys, their values and state numbers (see Take5Builder).
     */
    final class Table {
        final int count;
        final IntBuffer starts;
        final CharBuffer chars;
        final IntBuffer values;
        final IntBuffer states;
        final int maxMatchCount;
        final int maxWordLength;
        final char minChar;
        final char maxChar;
        final int maxValueSize;

        Table(int record) {
            count = file.getInt(record + 4);
            starts = view(file.getInt(record + 8), 4 * (count + 1)).asIntBuffer();
            chars = view(file.getInt(record + 12), 2 * starts.get(count)).asCharBuffer();
            values = view(file.getInt(record + 16), 8 * count).asIntBuffer();
            states = view(file.getInt(record + 20), 4 * (count + 1)).asIntBuffer();
            maxMatchCount = file.getInt(record + 24);
            maxWordLength = file.getInt(record + 28);
            minChar = (char) file.getInt(record + 32);
            maxChar = (char) file.getInt(record + 36);
            maxValueSize = file.getInt(record + 40);
        }

        int keyLength(int k) {
            return starts.get(k + 1) - starts.get(k);
        }

        char keyChar(int k, int d) {
            return chars.get(starts.get(k) + d);
        }

        int valueOffset(int k) {
            return values.get(2 * k);
        }

        int valueLength(int k) {
            return values.get(2 * k + 1);
        }

        ByteBuffer data() {
            return getData();
        }

        boolean accepts(Take5Match m) {
            return m.index < m.end && keyLength(m.index) == m.depth;
        }

        /** The length of the common prefix of keys a and b. */
        private int common(int a, int b) {
            int n = Math.min(keyLength(a), keyLength(b));
            int d = 0;
            while (d < n && keyChar(a, d) == keyChar(b, d)) {
                d++;
            }
            return d;
        }

        /** The first key in [from, to) whose character at depth is at least ch (above ch if above). */
        private int search(int from, int to, int depth, char ch, boolean above) {
            while (from < to) {
                int mid = (from + to) >>> 1;
                char c = keyChar(mid, depth);
                if (c < ch || (above && c == ch)) {
                    from = mid + 1;
                } else {
                    to = mid;
                }
            }
            return from;
        }

        void start(Take5Match m) {
            at(m, 0, 0);
        }

        /** Sets m to the prefix of key k with depth characters; k must be the first key with it. */
        void at(Take5Match m, int k, int depth) {
            m.table = this;
            m.index = k;
            m.depth = depth;
            m.length = depth;
            m.c = depth == 0 ? 0 : keyChar(k, depth - 1);
            m.state = depth == 0 ? 0 : states.get(k) + depth - (k == 0 ? 0 : common(k - 1, k)) - 1;
            int lo = k + 1;
            int hi = count;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (common(k, mid) >= depth) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            m.end = depth == 0 ? count : lo;
        }

        /** The first key of state s: the last key whose first new state is not above s. */
        int firstKey(int s) {
            int lo = 0;
            int hi = count;
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (states.get(mid) <= s) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            return lo;
        }

        /** Sets m to state s, whose first key is k. */
        void atState(Take5Match m, int s, int k) {
            at(m, k, s == 0 ? 0 : s - states.get(k) + (k == 0 ? 0 : common(k - 1, k)) + 1);
        }

        /** Moves m along the edge labelled ch; false, leaving m as it was, when there is none. */
        boolean advance(Take5Match m, char ch) {
            int from = accepts(m) ? m.index + 1 : m.index;
            int k = search(from, m.end, m.depth, ch, false);
            if (k == m.end || keyChar(k, m.depth) != ch) {
                return false;
            }
            m.end = search(k, m.end, m.depth, ch, true);
            // Along one key the states are numbered in a row; a state that starts a new key has
            // that key's first new number.
            m.state = k == m.index ? m.state + 1 : states.get(k);
            m.index = k;
            m.depth++;
            m.length++;
            m.c = ch;
            return true;
        }

        List<Take5Match> children(Take5Match m) {
            List<Take5Match> result = new ArrayList<>();
            for (int k = accepts(m) ? m.index + 1 : m.index; k < m.end; ) {
                Take5Match child = new Take5Match();
                child.copyFrom(m);
                advance(child, keyChar(k, m.depth));
                result.add(child);
                k = child.end;
            }
            return result;
        }

        /**
         * Reads text from m's state, leaving m at the state reached and its length at the
         * characters read; fills matches with each key passed.
         */
        int read(char[] text, int offset, int length, Take5Match m, Take5Match[] matches) {
            int n = 0;
            char previous = 0;
            m.length = 0;
            for (int i = offset; i < offset + length; i++) {
                char ch = text[i];
                if (skipped(ch, previous)) {
                    m.length++;
                    continue;
                }
                if (!advance(m, ch)) {
                    break;
                }
                previous = ch;
                if (accepts(m) && matches != null && n < matches.length) {
                    if (matches[n] == null) {
                        matches[n] = new Take5Match();
                    }
                    matches[n++].copyFrom(m);
                }
            }
            return n;
        }

        /** Walks keys from..end-1, of which buffer holds the first depth characters of the first. */
        void walk(Take5Walker walker, Take5Match m, char[] buffer, int buflen, int from, int end, int depth) {
            for (int k = from; k < end; k++) {
                int known = k == from ? depth : common(k - 1, k);
                if (k > from && known >= buflen) {
                    continue; // the limit state of the key before
                }
                int length = keyLength(k);
                for (int d = known; d < Math.min(length, buflen); d++) {
                    buffer[d] = keyChar(k, d);
                }
                if (length < buflen) {
                    at(m, k, length);
                    walker.foundAccept(m, buffer, length);
                } else {
                    at(m, k, buflen);
                    if (length == buflen) {
                        walker.foundBoth(m, buffer, buflen);
                    } else {
                        walker.foundLimit(m, buffer, buflen);
                    }
                }
            }
        }
    }
}
