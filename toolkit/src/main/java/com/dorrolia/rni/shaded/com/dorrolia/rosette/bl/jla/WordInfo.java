package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.google.common.base.MoreObjects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Base class for word information that is the same for all the interpretations (entries).
 *
 */
abstract class WordInfo<Entry> {
    // If this word is atomic (no need to split), then this is
    // true.
    boolean atomic;
    // True if this word comes from the user dictionary.
    boolean userDictionary;
    // Word length of this WordInfo.
    int wordLength;

    // The dictionary the information came from.
    int dictID;
    // the entries.
    List<Entry> entries;

    /**
     * Holds the fields that all concrete builders share; each subclass supplies its own decoding
     * and build.
     */
    public abstract static class Builder<Info extends WordInfo<Entry>,Entry> {
        protected boolean atomic;
        protected boolean userDictionary;
        protected int wordLength;
        protected List<Entry> entries;
        protected int dictID;

        Builder() {
            this.entries = new ArrayList<Entry>(5);
        }

        Builder(WordInfo<Entry> wi) {
            this.atomic = wi.atomic;
            this.userDictionary = wi.userDictionary;
            this.wordLength = wi.wordLength;
            // The source's list is shared, not copied, so entries added through either side show
            // in both.
            this.entries = wi.entries;
            this.dictID = wi.dictID;
        }


        public Builder<Info, Entry> dictID(int dictID) {
            this.dictID = dictID;
            return this;
        }

        Builder<Info, Entry> atomic(boolean atomic) {
            this.atomic = atomic;
            return this;
        }

        boolean atomic() {
            return this.atomic;
        }

        public Builder<Info, Entry> userDictionary(boolean ud) {
            this.userDictionary = ud;
            return this;
        }

        public Builder<Info, Entry> wordLength(int l) {
            this.wordLength = l;
            return this;
        }

        public Builder<Info, Entry> entries(List<Entry> entries) {
            // The list is stored by reference, not copied.
            this.entries = entries;
            return this;
        }

        abstract Builder<Info, Entry> fromTake5Result(ByteBuffer bb);

        public abstract Info build();

    }

    WordInfo() {
        this.entries = new ArrayList<>();
    }

    WordInfo(boolean atomic, boolean ud, int wordLength, int dictID, List<Entry> entries) {
        this.userDictionary = ud;
        this.wordLength = wordLength;
        this.atomic = atomic;
        this.dictID = dictID;
        // The list is kept as given. equals accepts null entries, but copy and addEntry need a
        // non-null list.
        this.entries = entries;
    }

    /**
     * Copy the fields of another instance; its entries are copied into this instance's list.
     * @param o the instance to copy from
     */
    void copy(WordInfo<Entry> o) {
        this.wordLength = o.wordLength;
        this.atomic = o.atomic;
        this.userDictionary = o.userDictionary;
        this.dictID = o.dictID;
        // Clearing and refilling keeps this instance's own list. If o is this instance, clear
        // empties the only list and nothing comes back.
        this.entries.clear();
        this.entries.addAll(o.entries);
    }

    void addEntry(Entry e) {
        this.entries.add(e);
    }
    /**
     * Consume words from the byte buffer and add them.
     * Return the index of the next word to consume;
     * The caller supplies the array to populate and the offset.
     */
    abstract int entriesFromTake5Result(ByteBuffer bb, Entry[] entriesArray, int offset);

    abstract Take5Payload toTake5Payload(ByteOrder order);

   // -- Object methods.    --

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal instances hash alike.
        return Objects.hash(atomic, userDictionary, wordLength, dictID, entries);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class is compared, so two subclasses with identical fields are never equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WordInfo<?> other = (WordInfo<?>) obj;
        return atomic == other.atomic
                && userDictionary == other.userDictionary
                && wordLength == other.wordLength
                && dictID == other.dictID
                && (entries == null ? other.entries == null : entries.equals(other.entries));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("atomic", atomic)
                .add("userDictionary", userDictionary)
                .add("wordLength", wordLength)
                .add("dictID", dictID)
                .add("entries", entries)
                .toString();
    }
}
