/*
 * Removes whitespace next to characters of the configured script, treating hiragana and katakana
 * as part of Hani, and drops leading whitespace.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.shaded.com.ibm.icu.text.UCharacterIterator;
import com.dorrolia.util.ISO15924;

public final class WhitespaceNormalizer {
  private ISO15924 script;

  private boolean hanzi(int codePoint) {
    ISO15924 cpScript = ISO15924Utils.scriptForCodePoint(codePoint);
    if (script == ISO15924.Hani) {
      return cpScript == ISO15924.Hani || cpScript == ISO15924.Hira || cpScript == ISO15924.Kana;
    }
    return cpScript == script;
  }

  /**
   * Remove whitespace separators in locales that do not use them as word boundaries.
   */
  public String normalizeWhitespace(String input) {
    StringBuilder result = new StringBuilder();
    UCharacterIterator iterator = UCharacterIterator.getInstance(input);
    boolean prevHani = false;
    int codePoint;
    // Starting as if after a space drops leading whitespace; with Hani, 漢 字 becomes 漢字, while abc
    // def keeps its space.
    boolean prevSpace = true;
    while ((codePoint = iterator.nextCodePoint()) != UCharacterIterator.DONE) {
      boolean skip = false;
      if (Character.isWhitespace(codePoint)) {
        if (prevHani || prevSpace) {
          skip = true;
        } else {  // skip whitespace if the next character is in the script
          // Peeks one code point ahead, then steps back so the next iteration still processes it.
          int nextCodePoint = iterator.nextCodePoint();
          if (nextCodePoint != UCharacterIterator.DONE && hanzi(nextCodePoint)) {
            skip = true;
          }
          iterator.previousCodePoint();
        }
        // Set even for skipped whitespace, so only the first whitespace of a run can survive.
        prevSpace = true;
      } else {
        prevSpace = false;
      }
      if (!skip) {
        result.appendCodePoint(codePoint);
      }
      prevHani = hanzi(codePoint);
    }
    return result.toString();
  }

  public void setScript(ISO15924 script) {
    this.script = script;
  }

  public ISO15924 getScript() {
    return this.script;
  }
}
