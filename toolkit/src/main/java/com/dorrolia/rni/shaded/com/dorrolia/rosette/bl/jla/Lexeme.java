/*
 * A lexeme is a view over the half-open range [start, end) of a char array, plus flags that steer
 * segmentation: atomic, a decomposition pattern, user-dictionary origin and an invalid mark. Its
 * CharSequence methods read that range directly, so length, charAt and the text are all relative
 * to start. Subclasses supply the costs, parts of speech and debug output, and TokenType gives
 * each token kind a distinct bit and a visibility flag.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

/**
 * This stores part of speech (POS) information and other attributes from the dictionary.
 * Also used for unknown words = lexemes not in the dictionary.
 */
abstract class Lexeme implements CharSequence {
  /**
   * The array is held as given and may be shared with other lexemes, so only [start, end) belongs
   * to this lexeme.
   */
  protected char[] word;
  protected int start, end;
  boolean atomic;
  DecompPattern decompPattern;
  final boolean userDefined;
  boolean invalid;

  Lexeme(char[] word, int start, int end, boolean atomic, DecompPattern decompPattern,
         boolean userDefined, boolean invalid) {
    this.word = word;
    this.start = start;
    this.end = end;
    this.atomic = atomic;
    this.decompPattern = decompPattern;
    this.userDefined = userDefined;
    this.invalid = invalid;
  }

  @Override
  public int length() {
    return end - start;
  }

  @Override
  public char charAt(int index) {
    return word[start + index];
  }

  @Override
  public CharSequence subSequence(int sstart, int send) {
    // Indices are relative to start, and the result is a new String: for start 5, subSequence(1,
    // 3) copies word[6] and word[7].
    return new String(word, start + sstart, send - sstart);
  }

  /**
   * Each constant owns a single bit, so masks can be ORed into a set; INTERSTUFF_WS and
   * INTERSTUFF_CTRL are the only invisible kinds.
   */
  enum TokenType {
    NUMERIC_WORD(1 << 0, true), 
    INTERSTUFF_PUNCT(1 << 1, true),
    INTERSTUFF_WS(1 << 2, false), 
    UNKNOWN_WORD(1 << 3, true), 
    INTERSTUFF_CTRL(1 << 4, false),
    KNOWN_WORD(1 << 5, true),
    FOREIGN_WORD(1 << 6, true),
    UNDEFINED(1 << 7, true);
    private int mask;
    private boolean visible;

    TokenType(int mask, boolean vis) {
      this.mask = mask;
      this.visible = vis;
    }

    int mask() {
      return mask;
    }
    
    boolean visible() {
      return visible;
    }
  }

  @Override
  public String toString() {
    return new String(word, start, end - start);
  }


  char[] getText() {
    return this.word;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  abstract int getPrimaryCost();

  abstract String getPartOfSpeech();
  
  abstract String getSecondaryPartOfSpeech();

  abstract int endOfSentenceModifier();

  abstract boolean mightBeCompound();

  boolean usesDefaultDecompPattern() {
    return this.decompPattern == DecompPattern.DEFAULT;
  }
  
  /**
   * A null pattern, not a distinct constant, is what marks atomic decomposition.
   */
  boolean usesAtomicDecompPattern() {
    return this.decompPattern == null;
  }
  
  abstract void dump();
  
  abstract void trace();
}
