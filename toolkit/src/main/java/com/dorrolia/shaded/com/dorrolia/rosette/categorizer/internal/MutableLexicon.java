package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable word to index mapping. Words are in file order if loaded from a Lexicon file and will be
 * in insertion order if constructed through training.
 */
public final class MutableLexicon implements Lexicon {
  private static final Logger LOG = LoggerFactory.getLogger(MutableLexicon.class);

  /**
   * Maps each word to its 1-based index. A missing word reads as fastutil's default return value,
   * 0.
   */
  private final Object2IntMap<String> entries;
  /**
   * The word with index i is at position i-1.
   */
  private final List<String> orderedWords;
  private final boolean allowLookupByOrdinal;

  /**
   * Loads a lexicon from a newline separated file. Each line's ordinal
   * implicitly represents that entry's index.
   */
  public MutableLexicon(final Path path, final boolean allowLookupByOrdinal) throws IOException {

    this.allowLookupByOrdinal = allowLookupByOrdinal;
    // filled only if ordinal lookup is allowed, to keep the ordering
    this.orderedWords = Lists.newArrayList();
    this.entries = new Object2IntOpenHashMap<>();

    try (BufferedReader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
      String line;
      int ordinal = 0;
      while ((line = in.readLine()) != null) {
        // The counter is incremented before the put, so the first line gets index 1 and 0 stays
        // free for "not found". Empty lines count as words.
        ordinal++;
        // A duplicate would leave one word with two line positions, so loading aborts.
        if (entries.containsKey(line)) {
          String msg = String.format("%s: duplicate key: %s", path.getFileName(), line);
          throw new RosetteRuntimeException(msg);
        }
        if (allowLookupByOrdinal) {
          orderedWords.add(line);
        }
        entries.put(line, ordinal);
      }
    }
    LOG.info("allowLookupByOrdinal: {}", this.allowLookupByOrdinal);
  }

  /**
   * Constructs an empty mutable lexicon.
   *
   * @param allowLookupByOrdinal lookup flag
   */
  public MutableLexicon(final boolean allowLookupByOrdinal) {

    this.allowLookupByOrdinal = allowLookupByOrdinal;
    // filled only if ordinal lookup is allowed, to keep the ordering
    this.orderedWords = Lists.newArrayList();
    this.entries = new Object2IntOpenHashMap<>();

    LOG.info("allowLookupByOrdinal: {}", this.allowLookupByOrdinal);
  }

  /**
   * Records the features into an ordered key/index list.
   */
  @Override
  public void add(Features features) {
    for (String feature : features.getKeys()) {
      String word = feature;

      if (!entries.containsKey(word)) {
        // A new word gets the next index after all existing ones. This relies on indices staying
        // contiguous from 1 to size. A repeated key keeps its first index.
        entries.put(word, entries.size() + 1);
        if (allowLookupByOrdinal) {
          orderedWords.add(word);
        }
      }
    }
  }

  @Override
  public int lookup(String key) {
    return entries.getInt(key);
  }

  @Override
  public String lookupOrdinal(int ordinal) {
    // An empty list is read as "ordinal lookup disabled", so an empty lexicon that allows it also
    // throws. Ordinals outside 1..size throw IndexOutOfBoundsException.
    if (orderedWords.isEmpty()) {
      throw new UnsupportedOperationException("This lexicon doesn't support Look up by ordinal! It can be "
                                              + "configured during instantiation.");
    }
    return orderedWords.get(ordinal - 1);
  }

  @Override
  public void write(Path path) throws IOException {
    try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
      write(out);
    }
  }

  @Override
  public void write(Writer out) throws IOException {
    // Closing this BufferedWriter also closes the writer passed in.
    try (BufferedWriter writer = new BufferedWriter(out)) {
      if (orderedWords.isEmpty()) {
        // Without the ordered list, words are sorted by index through the TreeMap, so the written
        // file reloads with the same indices.
        Map<Integer, String> ordinalToWord = Maps.newTreeMap();
        for (String w : entries.keySet()) {
          ordinalToWord.put(entries.get(w), w);
        }

        for (int ordinal : ordinalToWord.keySet()) {
          writer.write(ordinalToWord.get(ordinal));
          writer.newLine();
        }

      } else {
        for (String word : orderedWords) {
          writer.write(word);
          writer.newLine();
        }
      }
    }
  }

  @Override
  public int size() {
    return entries.size();
  }
}
