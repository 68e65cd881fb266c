package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.shaded.com.ibm.icu.lang.UProperty;
import com.dorrolia.shaded.com.ibm.icu.lang.UScript;
import com.dorrolia.shaded.com.ibm.icu.text.UnicodeSet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharOpenHashSet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Language specific functions for:<br/>
 * 1) manipulation of segmentable characters, including defining Lexeme classes<br/>
 * 2) winner selection for theory Lexemes with identical costs<br/>
 */
abstract class LanguageSupport<Info extends WordInfo, L extends Lexeme> {

  static final CharSet MIDDLE_DOT_SEPARATORS = charSetOf(new char[0]);

  private static CharSet charSetOf(char chars[]) {
    CharSet set = new CharOpenHashSet();
    for (char c: chars) {
      set.add(c);
    }
    return set;
  }

  private static CharSet charSetOf(Iterable<String> strings) {
    CharSet set = new CharOpenHashSet();
    for (String s: strings) {
      if (s.length() == 1) {
        set.add(s.charAt(0));
      }
    }
    return set;
  }  

  static final CharSet WHITE_SPACE_SEPARATORS =
          charSetOf(new UnicodeSet("[:White_Space:]").freeze());

  protected final int options;
  protected final LookupOptions lookupOptions;

  LanguageSupport(int options, byte[] skipBytes) {
    this.options = options;
    this.lookupOptions = new LookupOptions(skipBytes, options);
  }
  
  LookupOptions getLookupOptions() {
    return lookupOptions;
  }
  
  /* package */ boolean isSeparator(char cp) {
    return lookupOptions.isSeparatorChar(cp);
  }

  /* package */ abstract SegmentationTheory<L> tieBreak(List<SegmentationTheory<L>> theories);

  /* package */ static boolean costAlmostTheSame(int cost1, int cost2) {
    if (cost1 == cost2) {
      return true;
    } else {
      int delta = 0;
      int threshold = 2;
      if (cost1 > cost2) {
        delta = cost1 - cost2;
      } else if (cost1 < cost2) {
        delta = cost2 - cost1;
      } 
      return delta <= threshold;
    }
  }

  /* package */ static boolean checkflag(int val, int flag) {
    return 0 != (val & flag);
  }

  /* package */ abstract L createLexeme(char text[], int start, int end, Info winfo, int idx);

  /* package */ abstract L createSeparatorLexeme(char text[], int start, int end);

  /* package */ abstract L createUnknownLexeme(char text[], int start, int end, int[] offset);

  /* package */ List<L> createUnknownLexemes(char text[], int start, int end,
                                             int maxElements) {
    int[] outPos = new int[1];
    List<L> results = new ArrayList<>(maxElements);
    for (int pos = start; pos < end && results.size() < maxElements; pos = outPos[0]) {
      results.add(createUnknownLexeme(text, pos, end, outPos));
    }
    return results;
  }
 
   /**
    * Checks for the katakana, halfwidth katakana and Latin-1 middle dot characters.
    */
  /* package */ static boolean isMiddleDotCharacter(char c) {
    switch(c) {
    case '\u30FB': // KATAKANA MIDDLE DOT
    case '\uFF65': // HALFWIDTH KATAKANA MIDDLE DOT
    case '\u00B7': // MIDDLE DOT
      return true;
    default:
    return false;
    }
  }

/* package */ static boolean isPunctuation(CharSequence cs) {
	  return (cs.length() == 1) && isPunctuation(cs.charAt(0));
  }
  
  /* package */ static boolean isPunctuation(char c) {
	  int type = UCharacter.getType(c);
	  // ICU dash, start, end, connector, other, initial and final punctuation categories
	  return ((1 << type) & 0x30f80000) != 0 ||
		  (c == 0x007C) || // ASCII VERTICAL BAR
		  (c == 0xFF5C); // FULLWIDTH VERTICAL LINE
	  
  }
  
  /* package */ static boolean isSymbol(char c) {
	  int type = UCharacter.getType(c);
	  // ICU math, currency, modifier and other symbol categories
	  return ((1 << type) & 0xf000000) != 0;
  }
  
  /* package */ static boolean isPunctuationOrSymbol(char c) {
	  int type = UCharacter.getType(c);
	  // ICU punctuation categories plus math, currency and other symbols
	  return (UCharacter.UnicodeBlock.of(c) == UCharacter.UnicodeBlock.LETTERLIKE_SYMBOLS)
			  || (((1 << type) & 0x3bf80000) != 0);
  
  }
  
  /* package */ static boolean isNumberSeparator(char c) {
    switch(c) {
    case '.':
    case ',':
        return true;
    case '\uFF0C': // FULLWIDTH COMMA
    case '\uFF0E': // FULLWIDTH FULL STOP
        return true;
    default:
    	return false;
    }    
  }
  
  /* package */ static boolean isFullStop(char c) {
	  return c == '.' || c == '\uFF0E'; // fullwidth
  }

  /* package */ static boolean isWhiteSpace(char c) {
    return UCharacter.hasBinaryProperty(c, UProperty.WHITE_SPACE);
  }

  // used to describe a contiguous span that must be processed by this language segmenter.
  /* package */ abstract boolean isSegmentable(char c);

  static boolean isLatinCharacter(char c) {
    return (c >= '0' && c <= '9') ||
        // fullwidth digits
        (c >= '\uFF10' && c <= '\uFF19') ||
        // other chars that appear in latin text
        c == '\u00b5' ||
        (UCharacter.getType(c) != UCharacter.LETTER_NUMBER &&
        ( UScript.hasScript(c, UScript.LATIN)));
  }

  static boolean isConsistentNumberJoiner(char c) {
    return c == ':' || isLatinCharacter(c);
  }
}
