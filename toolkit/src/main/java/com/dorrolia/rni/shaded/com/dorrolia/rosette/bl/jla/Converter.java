package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

/**
 * Supports generation and parsing of syllables to other strings.
 */
interface Converter {
  /**
   * @param syll the system representation of a syllable containing the reading, and optional annotations
   * @return a String representing this syllable
   */
  String generateSyllable(char syll);

  /**
   * @param syll the system representation of a syllable containing the reading, and optional annotations
   * @return a String representing an optional separator to encode annotations
   */
  String getOptionalSyllableSeparator(char syll);

  /**
   * @param str a String representing a syllable
   * @return the system representation of a syllable
   */
  char generateBitfield(String str);
}
