package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

/**
 * One rule for a pair of adjacent words: the l* fields describe the left word, the r* fields the
 * right one, and connectionCost is the cost of joining them. Arrays are kept by reference, so
 * callers must not change them afterwards.
 */
final class ConnectionRule2 {
  /**
   * Connected Pairs ID.
   */
  final int id;
  /**
   * Left Word Field.
   */
  final char[] lWord;
  final int lWordLen;
  final char[] lEnding;
  final int lEndingLen;
  /**
   * Left Part of Speech Field.
   */
  final int lPOS;
  /**
   * Left Sub-Part of Speech Field.
   */
  final int lSUBPOS;
  /**
   * Left Conjugation Field.
   */
  final int lCONJUG;
  final char[] rWord;
  final int rWordLen;
  final char[] rEnding;
  final int rEndingLen;
  /**
   * Right Part of Speech Field.
   */
  final int rPOS;
  /**
   * Right Sub-Part of Speech Field.
   */
  final int rSUBPOS;
  /**
   * Right Conjugation Field.
   */
  final int rCONJUG;
  /**
   * Cost Field.
   */
  final double connectionCost;

  ConnectionRule2(
      int id,
      char[] lWord,
      int lWordLen,
      char[] lEnding,
      int lEndingLen,
      int lPOS,
      int lSUBPOS,
      int lCONJUG,
      char[] rWord,
      int rWordLen,
      char[] rEnding,
      int rEndingLen,
      int rPOS,
      int rSUBPOS,
      int rCONJUG,
      double connectionCost) {
    this.id = id;
    this.lWord = lWord;
    this.lWordLen = lWordLen;
    this.lEnding = lEnding;
    this.lEndingLen = lEndingLen;
    this.lPOS = lPOS;
    this.lSUBPOS = lSUBPOS;
    this.lCONJUG = lCONJUG;
    this.rWord = rWord;
    this.rWordLen = rWordLen;
    this.rEnding = rEnding;
    this.rEndingLen = rEndingLen;
    this.rPOS = rPOS;
    this.rSUBPOS = rSUBPOS;
    this.rCONJUG = rCONJUG;
    this.connectionCost = connectionCost;
  }
}
