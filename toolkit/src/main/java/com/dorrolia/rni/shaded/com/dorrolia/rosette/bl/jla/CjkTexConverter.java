/*
 * Pinyin tone-number converter whose generated syllables carry a leading backslash; parsing strips
 * one leading backslash when present, so both prefixed and bare syllables are accepted.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

class CjkTexConverter extends PinyinToneNumbersConverter {
  CjkTexConverter() {
    super(true, '5');
  }

  @Override
  public String generateSyllable(char syll) {
    return "\\" + super.generateSyllable(syll);
  }

  @Override
  public char generateBitfield(String str) {
    if (str.startsWith("\\")) {
      return super.generateBitfield(str.substring(1));
    } else {
      return super.generateBitfield(str);
    }
  }
}
