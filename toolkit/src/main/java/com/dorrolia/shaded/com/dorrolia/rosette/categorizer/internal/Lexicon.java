package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;

/**
 * Maps feature to an index.
 */
interface Lexicon {
  void add(Features features);

  /**
   * Returns index of key, or 0 if {@code key} is not found.
   */
  int lookup(String key);

  /**
   * Inverse of lookup. Ordinals start at 1 because 0 is reserved for a missing key.
   */
  String lookupOrdinal(int ordinal);

  void write(Writer out) throws IOException;

  void write(Path path) throws IOException;

  /**
   * Returns number of entries in this lexicon.
   */
  int size();
}
