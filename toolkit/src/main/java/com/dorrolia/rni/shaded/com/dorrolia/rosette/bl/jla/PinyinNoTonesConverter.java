package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.collect.ImmutableBiMap;

import java.util.Arrays;
import java.util.List;

/**
 * Convert from bit-encoded pinyin representation to Pinyin Latin orthography without tone marks.
 */
class PinyinNoTonesConverter implements Converter {
  private static final ImmutableBiMap<String, String> ZERO_INITIAL_SPECIALS =
      new ImmutableBiMap.Builder<String, String>()
      .put("", "")
      .put("", "")
      .put("", "you")
      .build();
  private static final ImmutableBiMap<String, String> ZERO_INITIAL_SPECIALS_INVERSE =
      ZERO_INITIAL_SPECIALS.inverse();

private static final List<String> INITIALS = Arrays.asList("", "", "", "", "", "", "", "", "",
                                                   "", "", "", "", "", "", "", "", "", "", "", "", "");

private static final List<String> FINALS = Arrays.asList("", "", "", "", "", "", "", "",
                                                 "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                                                 "", "", "", "", "", "", "", "", "", "", "", "", "",
                                                 "", "");


   /**
    * Resolve a syllable to its initial part
    * @param syll a code representing a syllable.
    * @return string form of the initial.
    */
   static String getInitialFromSyllable(char syll) {
     return INITIALS.get(syll >> 11);
   }

   /* package */ static String getFinalFromSyllable(char syll) {
     return FINALS.get(syll & 0x00FF);
   }

   static int getToneFromSyllable(char syll) {
     return (syll >> 8) & 0x07;
   }

  /**
   * Render an encoded syllable as a string.
   * @param syll code of the syllable: initial in the bits from 11 up, tone in bits 8 to 10, final in the low 8 bits.
   * @return string form of the syllable.
   */
  @Override
  public String generateSyllable(char syll) {
    String initial = getInitialFromSyllable(syll);
    String finalstr = getFinalFromSyllable(syll);
    if (initial.isEmpty()) {
      String special = ZERO_INITIAL_SPECIALS.get(finalstr);
      if (special!=null) {
        return special;
      } else {
        switch (finalstr.charAt(0)) {
        case 'i':
          return "" + (((finalstr.length() == 1) || (finalstr.charAt(1) == 'n')) ? finalstr : finalstr.substring(1));
        case 'u':
          return "" + (((finalstr.length() == 1) || (finalstr.charAt(1) == 'n')) ? finalstr : finalstr.substring(1));
        case '\u00fc':
          return "" + finalstr.substring(1);
        default:
          return finalstr;
        }
      }
    }
    return initial + finalstr;
  }
  
  @Override
  public String getOptionalSyllableSeparator(char syll) {
    String initial = getInitialFromSyllable(syll);
    if (initial.isEmpty()) {
      String finalstr = getFinalFromSyllable(syll);
      switch (finalstr.charAt(0)) {
      case 'a':
      case 'e':
      case 'o':
        return "'";
      default:
        return "";
      }
    }
    return "";
  }

  /**
   * Get the bits associated with a syllable. We don't encode the tone in the bitfield.
   * 
   * @param str string form of a syllable
   * @return a bitfield encoding of this syllable as a char.
   */
  @Override
  public char generateBitfield(String str) {
    if (str.isEmpty()) {
      throw new RosetteRuntimeException("Syllable not found");
    }
    String initial;
    String finalstr;
    if ("".equals(str) || !INITIALS.contains(String.valueOf(str.charAt(0)))) {
      // Make a special case for zero-initial syllables
      initial = "";
      finalstr = str;
      String special = ZERO_INITIAL_SPECIALS_INVERSE.get(finalstr);
      if (special != null) {
        // special case for formal zero-initial syllables
        finalstr = special;
      } else {
        // derive the final from a y- or w- spelling
        String medial = finalstr.startsWith("")? finalstr.substring(0, 2) : finalstr.substring(0, 1);
        
        switch (medial) {
        case "yu":
          finalstr = "" + finalstr.substring(2);
          break;
        case "y":
          finalstr = finalstr.startsWith("")? finalstr.substring(1) : "" + finalstr.substring(1);
          break;
        case "w":
          finalstr = finalstr.startsWith("")? finalstr.substring(1) : "" + finalstr.substring(1);
          break;
        default:
          // keep final string as is
        }
        
      }
    } else if (str.length() > 1 && str.charAt(1) == 'h') {
      initial = str.substring(0, 2);
      finalstr = str.substring(2);
    } else {
      initial = str.substring(0, 1);
      finalstr = str.substring(1);
    }

    int initialVal = getInitialFromString(initial);
    int finalVal = getFinalFromString(finalstr);

    if (initialVal == -1 || finalVal == -1) {
      throw new RosetteRuntimeException("Syllable not found");
    }

    char bitfield = (char) (initialVal << 11);
    bitfield = (char) (bitfield | finalVal);

    return bitfield;
  }

  static int getInitialFromString(String str){
    return INITIALS.indexOf(str);
  }

  static int getFinalFromString(String str){
    return FINALS.indexOf(str);
  }


}
