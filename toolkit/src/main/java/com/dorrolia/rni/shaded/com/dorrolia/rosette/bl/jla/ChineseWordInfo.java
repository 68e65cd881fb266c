/*
 * Holds the dictionary entries for one Chinese word, each a POS, type and rank bit field plus an
 * optional decomposition byte pattern, and converts them to and from a Take5 int payload. The
 * payload is an entry count followed, per entry, by pos, type, rank, a pattern length and that
 * many pattern values, which the readers take as one int each. toTake5Payload writes this layout,
 * and Builder.fromTake5Result and entriesFromTake5Result both read it back through
 * entryFromTake5Result, so the field order there must match the write order.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.google.common.base.MoreObjects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Word-level linguistic information for Chinese words, as stored in the Chinese dictionary.
 */
class ChineseWordInfo extends WordInfo<ChineseWordInfo.Entry> {
  static class Entry {
    /**
     * A bit field encoding part of speech, one of {@link ChinesePosData}.
     */
    int pos;
    /**
     * A bit field encoding the type of the word, one of {@link ChinesePosData}.
     */
    int type;
    /**
     * A bit field encoding the frequency/rank of the word, one of {@link ChinesePosData}.
     */
    int rank;

    /**
     * The decomposition pattern, if the associated word can be decomposed into constituent parts. Each byte
     * provides information about one of the compound components, indicating which dictionary to look up.
     */
    byte[] decompPattern;

    /**
     * Blank entry for the Take5 readers, which fill every field through entryFromTake5Result.
     */
    Entry() {
    }

    Entry(int pos, int type, int rank) {
      this(pos, type, rank, null);
    }

    Entry(int pos, int type, int rank, byte[] decompPattern) {
      this.pos = pos;
      this.type = type;
      this.rank = rank;
      this.decompPattern = decompPattern;
    }

    @Override
    public int hashCode() {
      // Hashes the pattern by content so the hash agrees with equals, which compares the arrays
      // with Arrays.equals.
      return Objects.hash(pos, type, rank, Arrays.hashCode(decompPattern));
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      Entry that = (Entry) o;
      return pos == that.pos
              && type == that.type
              && rank == that.rank
              && Arrays.equals(decompPattern, that.decompPattern);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
              .add("pos", pos)
              .add("type", type)
              .add("rank", rank)
              .add("decompPattern", Arrays.toString(decompPattern))
              .toString();
    }
  }

  static class Builder extends WordInfo.Builder<ChineseWordInfo, Entry> {
    Builder() {
    }

    Builder(ChineseWordInfo existing) {
      super(existing);
    }

    public Builder entry(int pos, int type, int rank) {
      this.entries.add(new Entry(pos, type, rank));
      return this;
    }

    public Builder entry(int pos, int type, int rank, byte[] decompPattern) {
      this.entries.add(new Entry(pos, type, rank, decompPattern));
      return this;
    }

    public Builder entry(Entry entry) {
      this.entries.add(entry);
      return this;
    }

    @Override
    public Builder fromTake5Result(ByteBuffer buffer) {
      // The int view starts at the buffer's current position and uses the buffer's byte order, so
      // the caller must place the buffer at the entry count and set the order the payload was
      // written in.
      IntBuffer ints = buffer.asIntBuffer();
      int entryCount = ints.get();
      for (int x = 0; x < entryCount; x++) {
        // Unlike entriesFromTake5Result, this allocates a fresh Entry per record and appends to
        // the builder's list without clearing it first.
        entryFromTake5Result(this.entries, ints, new Entry());
      }
      return this;
    }

    @Override
    public ChineseWordInfo build() {
      return new ChineseWordInfo(atomic, userDictionary, wordLength, dictID, entries);
    }
  }

  ChineseWordInfo() {
  }

  ChineseWordInfo(boolean atomic, boolean userDictionary, int wordLength, int dictID, List<Entry> entries) {
    super(atomic, userDictionary, wordLength, dictID, entries);
  }

  /**
   * Refills this word's entries in place, taking Entry objects from entryPool starting at
   * entryPoolIndex instead of allocating, and returns the next unused pool index; for example,
   * index 3 with two entries fills pool[3] and pool[4] and returns 5. The pool must hold at least
   * entryCount slots past the index.
   */
  @Override
  int entriesFromTake5Result(ByteBuffer buffer, Entry[] entryPool, int entryPoolIndex) {
    this.entries.clear();
    IntBuffer ints = buffer.asIntBuffer();
    int entryCount = ints.get();
    for (int x = 0; x < entryCount; x++) {
      entryFromTake5Result(this.entries, ints, entryPool[entryPoolIndex++]);
    }
    return entryPoolIndex;
  }

  private static void entryFromTake5Result(List<Entry> entries, IntBuffer ints, Entry entry) {
    entry.pos = ints.get();
    entry.type = ints.get();
    entry.rank = ints.get();
    // A zero count yields a null pattern, so an entry written with an empty array reads back as
    // null.
    int patternCount = ints.get();
    final byte[] decompPattern;
    if (patternCount == 0) {
      decompPattern = null;
    } else {
      decompPattern = new byte[patternCount];
      for (int px = 0; px < patternCount; px++) {
        // The narrowing cast keeps only the low 8 bits of each stored int.
        decompPattern[px] = (byte) ints.get();
      }
    }
    entry.decompPattern = decompPattern;
    entries.add(entry);
  }

  @Override
  Take5Payload toTake5Payload(ByteOrder order) {
    Take5Payload payload = new Take5Payload(order);
    payload.write(entries.size());
    for (Entry entry : this.entries) {
      payload.write(entry.pos);
      payload.write(entry.type);
      payload.write(entry.rank);
      int patternCount = 0;
      if (entry.decompPattern != null) {
        patternCount = entry.decompPattern.length;
      }
      payload.write(patternCount);
      for (int i = 0; i < patternCount; i++) {
        payload.write(entry.decompPattern[i]);
      }
    }

    return payload;
  }
}
