package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import java.util.Iterator;

/**
 * A Vocabulary represents the set of strings that map to rows in the vector matrix.
 */
public interface Vocabulary {

  /**
   * Default ordinal for a lookup of an unknown word.
   */
  long DEFAULT_UNKNOWN_ORDINAL = -1;

  /**
   * @return Return the number of words in the Vocabulary.
   */
  long size();

  /**
   * @return The ordinal to be returned when an unknown word is looked up.
   */
  long getUnknownOrdinal();

  /**
   * @param word the word to lookup the ordinal for.
   * @return the ordinal word representing that row in the vector matrix.
   */
  long lookupWord(String word);

  /**
   * @param idx the ordinal to look up a word for
   * @return the word at the given index in the vocabulary
   */
  String lookupIndex(long idx);

  /**
   * @param word a string possibly representing a word in the vocabulary
   * @return a normalized version of word
   */
  String normalizeString(String word);

  /**
   * @param word a string possibly representing a word in the vocabulary
   * @return true if word is in the vocabulary, false otherwise
   */
  boolean containsWord(String word);

  /**
   * @return an iterator over all words in the vocabulary
   */
  Iterator<String> words();
}
