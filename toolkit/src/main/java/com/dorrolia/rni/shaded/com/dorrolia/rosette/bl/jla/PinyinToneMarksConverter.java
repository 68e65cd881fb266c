package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.RosetteRuntimeException;

import java.text.Normalizer;
import java.util.Arrays;

/**
 * Convert from bit-encoded pinyin representation to Pinyin Latin orthography with tone marks.
 */
class PinyinToneMarksConverter extends PinyinNoTonesConverter {
  private static final char[] TONE_MARK_CHARS = {};

  /**
   * Render an encoded syllable as a string.
   * @param syll character encoding a syllable.
   * @return String form of that syllable.
   */
  @Override
  public String generateSyllable(char syll) {
    // Do the base rendering.
    char[] syllable = super.generateSyllable(syll).toCharArray();
    int tone = getToneFromSyllable(syll);
    toneMark:
    if(tone > 0) {
      int iuvPos = 0;
      int length = syllable.length;
      for(int i = 0; i < length; i++) {
        char c = syllable[i];
        if( c == 'a' || c == 'o' || c == 'e') {
          syllable[i] = getVowelWithToneMark(c, tone);
          // a, o or e takes the mark; no other vowel is marked
          break toneMark;
        } else if(c == 'i' || c == 'u' || c == '\u00fc')
          iuvPos = i;
      }
      assert iuvPos != 0 || Arrays.equals(syllable, new char[]{});
      if(iuvPos != 0)
        syllable[iuvPos] = getVowelWithToneMark(syllable[iuvPos], tone);
    }
    
    return new String(syllable);        
  }

  private static char getVowelWithToneMark(char c, int tone) {
    return Normalizer.normalize(new StringBuilder().append(c).append(TONE_MARK_CHARS[tone-1]), java.text.Normalizer.Form.NFC).charAt(0);
  }

  @Override
  public char generateBitfield(String str) {
    throw new RosetteRuntimeException("generateBitfield is not supported in PinyinToneMarksConverter");
  };
}
