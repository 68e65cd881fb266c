/*
 * Bundles the flags that steer dictionary lookup with a separator bitmap of one bit per char
 * value. One constructor takes three flags directly and fixes joinKatakanaNextToMiddleDot to true
 * and the remaining two to false. The other decodes every flag from an option bit mask through the
 * XlaOption masks. isSeparatorChar reads the bitmap in the layout that skipBytesForSet writes.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.google.common.base.MoreObjects;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharSet;

/**
 * Options used for dictionary lookups.
 */
class LookupOptions {
  /**
   * Entry i equals 1 << i; 128 is stored as the byte -128, which still tests only bit 7 when
   * ANDed.
   */
  static final byte BIT_MASKS[] = {1, 2, 4, 8, 16, 32, 64, (byte) 128};
  final byte[] skipBits;
  final boolean consistentLatinSegmentation;
  final boolean joinKatakanaNextToMiddleDot;
  final boolean segmentNonJapanese;
  final boolean foreignWhitespaceTokenization;
  final boolean whiteSpaceIsNumberSep;
  final boolean breakAtAlphaNumIntraWordPunct;

  LookupOptions(byte[] skipBits, boolean consistentLatinSegmentation,
                boolean segmentNonJapanese, boolean foreignWhitespaceTokenization){
    this.skipBits = skipBits;
    this.consistentLatinSegmentation = consistentLatinSegmentation;
    this.joinKatakanaNextToMiddleDot = true;
    this.segmentNonJapanese = segmentNonJapanese;
    this.foreignWhitespaceTokenization = foreignWhitespaceTokenization;
    this.whiteSpaceIsNumberSep = false;
    this.breakAtAlphaNumIntraWordPunct = false;
  }
  
  LookupOptions(byte[] skipBits, int options) {
    this.skipBits = skipBits;
    consistentLatinSegmentation = LanguageSupport.checkflag(options,
        XlaOption.ConsistentLatinSegmentation.asMask());
    joinKatakanaNextToMiddleDot = LanguageSupport.checkflag(options,
        XlaOption.JoinKatakanaNextToMiddleDot.asMask());
    segmentNonJapanese = LanguageSupport.checkflag(options,
        XlaOption.SegmentNonJapanese.asMask());
    foreignWhitespaceTokenization = LanguageSupport.checkflag(options,
        XlaOption.ForeignWhitespaceTokenization.asMask());
    whiteSpaceIsNumberSep = LanguageSupport.checkflag(options,
        XlaOption.WhiteSpaceIsNumberSep.asMask());
    breakAtAlphaNumIntraWordPunct = LanguageSupport.checkflag(options,
            XlaOption.BreakAtAlphaNumIntraWordPunct.asMask());
  }
  
  public boolean isSeparatorChar(char c) {
    // A null bitmap means no character is a separator. For 'A' (65), the code reads byte 65 >> 3 =
    // 8 and tests BIT_MASKS[65 & 7] = 2.
    return skipBits != null && 0 != (skipBits[c >> 3] & BIT_MASKS[c & 7]);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("skipBits", skipBits)
            .add("consistentLatinSegmentation", consistentLatinSegmentation)
            .add("joinKatakanaNextToMiddleDot", joinKatakanaNextToMiddleDot)
            .add("segmentNonJapanese", segmentNonJapanese)
            .add("foreignWhitespaceTokenization", foreignWhitespaceTokenization)
            .add("whiteSpaceIsNumberSep", whiteSpaceIsNumberSep)
            .add("breakAtAlphaNumIntraWordPunct", breakAtAlphaNumIntraWordPunct)
            .toString();
  }

  /**
   * Builds a bit vector of the characters in the set, or null if the set is empty.
   */
  static byte[] skipBytesForSet(CharSet set) {
    byte [] bytes = null;
    if (!set.isEmpty()) {
      // 8192 bytes hold 65536 bits, one per char value, so c >> 3 never exceeds 8191.
      bytes = new byte[8192];
      for (Character c : set) {
        // Sets the same byte and bit that isSeparatorChar tests, so every char in the set reads as
        // a separator.
        bytes[c >> 3] |= (byte) (1 << (c & 0x7));
      }
    }
    return bytes;
  }
}
