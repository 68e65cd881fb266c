package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Enum used to identify the available tokenizer implementations.
 *
 */
public enum TokenizerType {
  /**
   * Default tokenization behavior.
   */
  DEFAULT("default"),

  /**
   * Tokenizes using FST (finite-state transducer).
   */
  FST("fst"),

  /**
   * Tokenizer using ICU.
   */
  ICU("icu"),

  /**
   * Tokenizes languages without spaces between tokens using lexical tagging.
   */
  SPACELESS_LEXICAL("spaceless_lexical"),

  /**
   * Tokenizes languages without spaces between tokens using statistical analysis.
   */
  SPACELESS_STATISTICAL("spaceless_statistical");

  private final String tokenizerTypeName;
  /**
   * Filled by the static block, which runs after all constants exist. The keys are the lowercase
   * type names.
   */
  private static final Map<String, TokenizerType> REVERSE_LOOK_UP = new HashMap<>();

  static {
    for (TokenizerType t : TokenizerType.values()) {
      REVERSE_LOOK_UP.put(t.typeName(), t);
    }
  }

  private TokenizerType(String tokenizerTypeName) {
    this.tokenizerTypeName = tokenizerTypeName;
  }

  /**
   * Returns the string name of this tokenizer type.
   */
  public String typeName() {
    return tokenizerTypeName;
  }

  @Override
  public String toString() {
    // Returns the lowercase type name, not the constant name, so its result does not work with
    // valueOf.
    return typeName();
  }

  /**
   * Returns the TokenizerType with name equal to <code>tokenizerType</code>, ignoring case.
   *
   * @param tokenizerType string name of the tokenizer type
   * @return TokenizerType with name equal to <code>tokenizerType</code>, or null if no such TokenizerType exists
   */
  public static TokenizerType lookupByName(String tokenizerType) {
    // Lowercasing with Locale.ROOT lets "ICU" and "Icu" both find ICU. A null name throws
    // NullPointerException; an unknown name returns null.
    tokenizerType = tokenizerType.toLowerCase(Locale.ROOT);
    return REVERSE_LOOK_UP.get(tokenizerType);
  }
}
