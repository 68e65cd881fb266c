/*
 * Holds the Japanese analysis entries for one dictionary key and converts them to and from the
 * Take5 payload format. Each Entry carries four int bitfields and an optional byte decomposition
 * pattern. The payload is a run of ints: an entry count, then for each entry pos, subpos, conjug,
 * flags, a pattern length and that many pattern values. The Builder reads a payload into fresh
 * Entry objects, entriesFromTake5Result refills this instance from a payload using a
 * caller-supplied pool of reusable Entry objects, and toTake5Payload writes the same layout back
 * out.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.google.common.base.MoreObjects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class JapaneseWordInfo extends WordInfo<JapaneseWordInfo.Entry> {

    /**
     * Fields are package-visible and mutable so the payload reader can refill pooled instances in
     * place.
     */
    static class Entry {
        int pos; // POS bitfield
        int subpos; // subPOS bitfield
        int conjug; // conjugation bitfield
        int flags;
        byte[] decompPattern; // might be null

        Entry(
            int pos,
            int subpos,
            int conjug,
            int flags,
            byte[] decompPattern
        ) {
            this.pos = pos;
            this.subpos = subpos;
            this.conjug = conjug;
            this.flags = flags;
            this.decompPattern = decompPattern;
        }

        /**
         * Leaves every bitfield zero and the pattern null, for objects that entryFromTake5Result
         * fills in later.
         */
        Entry() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Entry entry = (Entry) o;
            // Patterns are compared by content, and a null pattern equals only another null
            // pattern, not an empty array.
            return pos == entry.pos &&
                    subpos == entry.subpos &&
                    conjug == entry.conjug &&
                    flags == entry.flags &&
                    Arrays.equals(decompPattern, entry.decompPattern);
        }

        @Override
        public int hashCode() {
            // Mixes the four bitfields with the pattern's content hash; a null pattern contributes
            // 0, which keeps this consistent with equals.
            return 31 * Objects.hash(pos, subpos, conjug, flags) + Arrays.hashCode(decompPattern);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("pos", pos)
                    .add("subpos", subpos)
                    .add("conjug", conjug)
                    .add("flags", flags)
                    .add("decompPattern", Arrays.toString(decompPattern))
                    .toString();
        }
    }

    JapaneseWordInfo() {
        super();
    }

    JapaneseWordInfo(boolean atomic, boolean userDictionary, int wordLength, int dictID, List<JapaneseWordInfo.Entry> entries) {
        super(atomic, userDictionary, wordLength, dictID, entries);
    }

    /**
     * Builder.
     */
    public static class Builder extends WordInfo.Builder<JapaneseWordInfo, Entry> {

        public Builder() { }

        public Builder(WordInfo<Entry> i) {
            super(i);
        }

        /**
         * Adds an entry built from the given fields.
         * @param pos The Part of Speech of the entry
         * @param subpos The subPart of Speech of the entry
         * @param conjug The conjugations of the entry
         * @param flags Any flags for the entry
         * @param pattern Decomposition pattern entry
         * @return the builder
         */
        public Builder entry(int pos, int subpos, int conjug, int flags, byte[] pattern) {
            entries.add(new Entry(pos, subpos, conjug, flags, pattern));
            return this;
        }

        /**
         * Adds an existing entry.
         * @param entry The entry
         * @return the builder
         */
        public Builder entry(JapaneseWordInfo.Entry entry) {
            entries.add(entry);
            return this;
        }

        @Override
        public Builder fromTake5Result(ByteBuffer buf) {
            // The int view starts at buf's current position and uses buf's byte order; reading
            // from it does not advance buf itself.
            IntBuffer ib = buf.asIntBuffer();
            int entryCount = ib.get();
            for (int x = 0; x < entryCount; x++) {
                // Each entry gets a new object, unlike entriesFromTake5Result, which reuses pooled
                // ones.
                entryFromTake5Result(entries, ib, new Entry());
            }
            return this;
        }

        @Override
        public JapaneseWordInfo build() {
            return new JapaneseWordInfo(atomic, userDictionary, wordLength, dictID, entries);
        }
    }

    @Override
    int entriesFromTake5Result(ByteBuffer buf, JapaneseWordInfo.Entry[] entryPool, int entryPoolIndex) {
        // Entries held before are dropped from the list; the pooled objects they refer to are not
        // reset here.
        entries.clear();
        IntBuffer ib = buf.asIntBuffer();
        int entryCount = ib.get();
        for (int x = 0; x < entryCount; x++) {
            // Takes consecutive pool slots starting at entryPoolIndex. The pool needs at least
            // entryCount slots from there, or the array index goes out of bounds.
            entryFromTake5Result(entries, ib, entryPool[entryPoolIndex++]);
        }
        // Returns the next unused pool slot so a caller can decode several payloads into one pool;
        // starting at 3 with 2 entries returns 5.
        return entryPoolIndex;
    }

    /**
     * Overwrites every field of wi from the next ints in ib and appends wi to entries; ib must
     * still hold the whole record, or the IntBuffer get fails.
     */
    private static void entryFromTake5Result(List<JapaneseWordInfo.Entry> entries, IntBuffer ib, JapaneseWordInfo.Entry wi) {
        wi.pos = ib.get();
        wi.subpos = ib.get();
        wi.conjug = ib.get();
        wi.flags = ib.get();
        int patternCount = ib.get();
        byte[] decompPattern;
        // A zero length reads back as null, so an empty pattern and a null pattern both come back
        // as null.
        if (patternCount == 0) {
            decompPattern = null;
        } else {
            decompPattern = new byte[patternCount];
            for (int px = 0; px < patternCount; ++px) {
                try {
                    // Each pattern value takes a whole int in the payload, but only its low 8 bits
                    // are kept; 300, for instance, becomes 44.
                    decompPattern[px] = (byte) ib.get();
                } catch (Exception e) {
                    throw e;
                }
            }
        }

        wi.decompPattern = decompPattern;
        entries.add(wi);
    }

    @Override
    Take5Payload toTake5Payload(ByteOrder order) {
        Take5Payload entryBuf = new Take5Payload(order);
        entryBuf.write(entries.size());
        for (JapaneseWordInfo.Entry entry : entries) {
            entryBuf.write(entry.pos);
            entryBuf.write(entry.subpos);
            entryBuf.write(entry.conjug);
            entryBuf.write(entry.flags);
            // Null and empty patterns both write a length of 0, which the reader turns into null.
            int patternCount = 0;
            if (entry.decompPattern != null) {
                patternCount = entry.decompPattern.length;
            }

            entryBuf.write(patternCount);
            for (int i = 0; i < patternCount; ++i) {
                entryBuf.write(entry.decompPattern[i]);
            }
        }
        return entryBuf;
    }
}
