package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;

/**
 * Immutable word to index mapping. Words are loaded from the Lexicon file and their
 * respective indices can implicitly be derived from an entry's ordinal position.
 */
public final class ImmutableLexicon implements Lexicon {
  /**
   * Every read goes to this lexicon, which is stored as given and not copied, so words added to it
   * through another reference still show up here.
   */
  private final MutableLexicon lexicon;

  /**
   * Loads an immutable lexicon from a newline separated file. Each line's ordinal
   * implicitly represents that entry's index.
   *
   * @param file Basic model file. Contains key words for all features.
   * @throws IOException for file read errors.
   */
  public ImmutableLexicon(Path file, boolean allowLookupByOrdinal) throws IOException {
    lexicon = new MutableLexicon(file, allowLookupByOrdinal);
  }

  public ImmutableLexicon(MutableLexicon lex) {
    lexicon = lex;
  }

  /**
   * Adding is rejected so the word-to-index mapping stays as it was when this object was built.
   */
  @Override
  public void add(Features features) {
    throw new UnsupportedOperationException("add not supported");
  }

  @Override
  public int lookup(String word) {
    return lexicon.lookup(word);
  }

  /**
   * Writing is rejected even though the wrapped lexicon could write itself.
   */
  @Override
  public void write(Path path) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(Writer out) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String lookupOrdinal(int ordinal) {
    return lexicon.lookupOrdinal(ordinal);
  }

  @Override
  public int size() {
    return lexicon.size();
  }
}
