/*
 * Presents a char window as a forward code point iterator over its NFKC form, with fullwidth ASCII
 * variants mapped to plain ASCII; normalize drains such an iterator into a String.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

import com.dorrolia.shaded.com.ibm.icu.text.Normalizer;
import com.dorrolia.shaded.com.ibm.icu.text.UCharacterIterator;
import com.dorrolia.shaded.com.ibm.icu.text.UForwardCharacterIterator;

/**
 * NFKC, then half-widthify.
 */
public class Normalization implements UForwardCharacterIterator {
  private Normalizer norm;

  public Normalization(char[] input, int offset, int length) {
    this.norm = new Normalizer(new BufferCharacterIterator(input, offset, length),
        Normalizer.NFKC, 0);
  }

  /**
   * Adds back the offset to the low byte: '！' becomes '!' and '～' becomes '~'. A negative DONE
   * lies below the range and passes through unchanged.
   */
  private static int repairFullwidth(int cp) {
    if (cp >= '！' && cp <= '～') {
      cp = (cp & 0xFF) + 0x20;
    }
    return cp;
  }

  @Override
  public int next() {
    return repairFullwidth(norm.next());
  }

  /**
   * Same as next, since the normalizer already yields whole code points.
   */
  @Override
  public int nextCodePoint() {
    return repairFullwidth(norm.next());
  }


  /**
   * Return normalized text.
   *
   * @param input raw text
   * @return normalized text
   */
  public static String normalize(String input) {
    return normalize(input.toCharArray(), 0, input.length());
  }

  public static String normalize(char[] input, int offset, int length) {
    StringBuilder sb = new StringBuilder();
    Normalization n = new Normalization(input, offset, length);
    int c;
    while ((c = n.next()) != UCharacterIterator.DONE) {
      sb.appendCodePoint(c);
    }
    return sb.toString();
  }

}
