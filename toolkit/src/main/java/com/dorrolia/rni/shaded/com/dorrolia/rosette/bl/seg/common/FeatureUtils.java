/*
 * Classifies characters and character ranges for segmentation: code points are tagged as numbers,
 * separators, brackets, symbols, punctuation or by script, and ranges are measured for how far a
 * number or a run of non-primary-script text extends. The static initializer loads a numeral set,
 * a measure-word list and an idiom list from resources beside the class before any method runs.
 * Range methods take a char array, an offset and an exclusive limit and step by code point, and
 * two process-wide flags change the number tests.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.Hyp;
import com.dorrolia.shaded.com.ibm.icu.lang.UScript;
import com.dorrolia.shaded.com.ibm.icu.text.UCharacterIterator;
import com.dorrolia.shaded.org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A collection of feature utility methods used across different segmentation functions.
 */
public final class FeatureUtils {

  /**
   * Category codes returned by characterType, consecutive from 65 to 76.
   */
  public static final int CHARACTER_TYPE_HAN_NUMBER = 65;
  public static final int CHARACTER_TYPE_HANZI = 66;
  public static final int CHARACTER_TYPE_HIRAGANA = 67;
  public static final int CHARACTER_TYPE_KATAKANA = 68;
  public static final int CHARACTER_TYPE_LATIN = 69;
  public static final int CHARACTER_TYPE_OTHER = 70;
  public static final int CHARACTER_TYPE_SYMBOL = 71;
  public static final int CHARACTER_TYPE_PLAIN_NUMBER = 72;
  public static final int CHARACTER_TYPE_NUMBER_SEPARATOR = 73;
  public static final int CHARACTER_TYPE_DATETIME_SEPARATOR = 74;
  public static final int CHARACTER_TYPE_PUNCTUATION = 75;
  public static final int CHARACTER_TYPE_BRACKET = 76;

  private FeatureUtils() {
  }

  /**
   * One entry per non-empty line not starting with '#', kept exactly as read; lookups are exact
   * string matches.
   */
  private static final Set<String> MEASURE_WORDS;
  private static final Set<String> CHINESE_IDIOMS;

  /**
   * Hanzi numeral characters, sorted for binary search.
   */
  private static final char[] HANZI_NUMERAL_SET;

  static {
    // An IOException on any of the three resources becomes a RuntimeException, which fails class
    // initialization.
    InputStream is = FeatureUtils.class.getResourceAsStream("hanzi-numerals.txt");
    StringWriter sw = new StringWriter();
    try (InputStream hanziIs = is) {
      IOUtils.copy(hanziIs, sw, StandardCharsets.UTF_8);
      // The whole file, line breaks included, becomes the set; characters below U+4E00 are
      // rejected before the search, so line breaks never count as numerals.
      HANZI_NUMERAL_SET = sw.toString().toCharArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Must precede any Arrays.binarySearch in isHanziNumberCharacter.
    java.util.Arrays.sort(HANZI_NUMERAL_SET);
    is = FeatureUtils.class.getResourceAsStream("lumping_measure_words.txt");
    MEASURE_WORDS = new HashSet<String>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
      String line;
      while (null != (line = reader.readLine())) {
        if (!line.isEmpty() && !line.startsWith("#")) {
          MEASURE_WORDS.add(line);
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    is = FeatureUtils.class.getResourceAsStream("chinese-idioms.txt");
    CHINESE_IDIOMS = new HashSet<String>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
      String line;
      while (null != (line = reader.readLine())) {
        if (!line.isEmpty() && !line.startsWith("#")) {
          CHINESE_IDIOMS.add(line);
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }


  public static boolean isChineseIdiom(String word) {
    return CHINESE_IDIOMS.contains(word);
  }

  /**
   * First match wins, so numeric and bracket tests override the Unicode category: '.' gives
   * NUMBER_SEPARATOR, not PUNCTUATION, and '(' gives BRACKET. Quote punctuation, unlike in
   * isPunctuation, falls through to the script checks; four listed code points count as HANZI
   * beside the HAN script.
   */
  public static int characterType(int codePoint) {
    int type = Character.getType(codePoint);
    if (isArabicNumberCharacter(codePoint)) {
      return CHARACTER_TYPE_PLAIN_NUMBER;
    }
    if (isHanziNumberCharacter(codePoint)) {
      return CHARACTER_TYPE_HAN_NUMBER;
    }
    if (isNumberSeparator(codePoint)) {
      return CHARACTER_TYPE_NUMBER_SEPARATOR;
    }
    if (isBracket(codePoint)) {
      return CHARACTER_TYPE_BRACKET;
    }
    if ((type == Character.MATH_SYMBOL) ||
        (type == Character.OTHER_SYMBOL) ||
        (type == Character.CURRENCY_SYMBOL)) {
      return CHARACTER_TYPE_SYMBOL;
    }
    if ((type == Character.DASH_PUNCTUATION) ||
        (type == Character.START_PUNCTUATION) ||
        (type == Character.END_PUNCTUATION) ||
        (type == Character.OTHER_PUNCTUATION)) {
      return CHARACTER_TYPE_PUNCTUATION;
    }

    int script = UScript.getScript(codePoint);
    if ((script == UScript.HAN) || (codePoint == 12293) || (codePoint == 12294) ||
        (codePoint == 12533) || (codePoint == 12534)) {
      return CHARACTER_TYPE_HANZI;
    }
    if (script == UScript.HIRAGANA) {
      return CHARACTER_TYPE_HIRAGANA;
    }
    if (script == UScript.KATAKANA) {
      return CHARACTER_TYPE_KATAKANA;
    }
    if (script == UScript.LATIN) {
      return CHARACTER_TYPE_LATIN;
    }
    return CHARACTER_TYPE_OTHER;
  }

  public static boolean isNumeric(int codePoint) {
    return isArabicNumberCharacter(codePoint) ||
        isHanziNumberCharacter(codePoint) ||
        isNumberSeparator(codePoint);
  }

  /**
   * Opening and closing forms of the listed ASCII and fullwidth brackets, plus four code points
   * given numerically.
   */
  public static boolean isBracket(int codePoint) {
    switch (codePoint) {
      case '(':
      case ')':
      case '{':
      case '}':
      case '<':
      case '>':
      case 12302:
      case 12303:
      case '＜':
      case '＞':
      case 12300:
      case 12301:
      case '[':
      case ']':
      case '（':
      case '）':
        return true;
      default:
        return false;
    }
  }

  public static boolean isArabicNumberCharacter(int codePoint) {
    return Character.isDigit(codePoint);
  }

  public static boolean isHanziNumberCharacter(int codePoint) {
    // The guard makes the char cast lossless: only BMP code points from U+4E00 up reach the binary
    // search.
    if (codePoint < '\u4E00' || Character.isSupplementaryCodePoint(codePoint)) {
      return false;
    }
    char c = (char) codePoint;
    return Arrays.binarySearch(HANZI_NUMERAL_SET, c) >= 0;
  }

  public static boolean isArabicNumberSeparator(int codePoint) {
    return codePoint == '.' || codePoint == ',';
  }

  /**
   * Wider than isArabicNumberSeparator: also fullwidth full stop, middle dot, ideographic comma,
   * apostrophe and one code point given numerically.
   */
  public static boolean isNumberSeparator(int codePoint) {
    return (codePoint == '.')
        || (codePoint == ',')
        || (codePoint == '．')
        || (codePoint == '・')
        || (codePoint == '、')
        || (codePoint == '\'')
        || (codePoint == 729);
  }

  public static boolean isDatetimeSeparator(int codePoint) {
    return codePoint == ':' || codePoint == '/';
  }

  /**
   * Adds one per char in the range equal to any listed character; 東京都港区 scores 2, for 都 and 区, and
   * an empty range scores 0.
   */
  public static int getJapaneseAddressWeight(char[] data, int offset, int limit) {
    // in order: dou, todoufuken, shi, ku, machi, tyou, chiban, gou
    char[] characters = {'道', '県', '都', '府', '市', '区', '町', '丁', '目', '番', '号'};
    int weight = 0;
    for (int i = 0; i < characters.length; i++) {
      for (int j = offset; j < limit; j++) {
        if (data[j] == characters[i]) {
          weight++;
        }
      }
    }
    return weight;
  }

  /**
   * True when the first code point is a digit or Hanzi numeral, each code point is a digit,
   * numeral or number separator, and the last char is no separator: 1,000 passes, while .5 and
   * 1,000. fail. The offset must index a char even for an empty range.
   */
  public static boolean isNumber(char[] data, int offset, int limit) {
    if (!(isArabicNumberCharacter(Character.codePointAt(data, offset))) &&
        !(isHanziNumberCharacter(Character.codePointAt(data, offset)))) {
      return false;
    }
    for (int i = offset; i < limit; i++) {
      int codePoint = Character.codePointAt(data, i);
      if (i == limit - 1 && isNumberSeparator(codePoint)) {
        return false;
      }
      if (!isArabicNumberCharacter(codePoint) &&
          !isHanziNumberCharacter(codePoint) &&
          !isNumberSeparator(codePoint)) {
        return false;
      }
      if (Character.isSupplementaryCodePoint(codePoint)) {
        i++;
      }
    }
    return true;
  }

  /**
   * Number separators are excluded first, so '.' and ',' never count; symbols and quote
   * punctuation do, unlike in characterType.
   */
  public static boolean isPunctuation(int codePoint) {
    if (isNumberSeparator(codePoint)) {
      return false;
    }
    int type = Character.getType(codePoint);
    if ((type == Character.MATH_SYMBOL) ||
        (type == Character.OTHER_SYMBOL) ||
        (type == Character.CURRENCY_SYMBOL)) {
      return true;
    }
    if ((type == Character.INITIAL_QUOTE_PUNCTUATION) || (type == Character.FINAL_QUOTE_PUNCTUATION)) {
      return true;
    }
    return (type == Character.DASH_PUNCTUATION) ||
        (type == Character.START_PUNCTUATION) ||
        (type == Character.END_PUNCTUATION) ||
        (type == Character.OTHER_PUNCTUATION);
  }

  /**
   * Get the length of an initial punctuation character or return zero.
   */
  public static int getPunctuationLength(char[] data, int start, int end) {
    int codePoint = Character.codePointAt(data, start);
    if (isPunctuation(codePoint)) {
      if (Character.isSupplementaryCodePoint(codePoint)) {
        return 2;
      }
      return 1;
    }
    return 0;
  }


  /**
   * Length of the number starting at {@code start}, including an optional date/time suffix character.
   */
  public static int getLongestNumberLength(char[] data, int start, int end) {
    // Same rules as isNumber, but returns the prefix length in chars: with end 4, 3.5. gives 3,
    // since a separator in the last position stops the loop. With suffixes on, one following date
    // or time char is added, so 12年 gives 3 instead of 2.
    if (!(isArabicNumberCharacter(Character.codePointAt(data, start))) &&
        !(isHanziNumberCharacter(Character.codePointAt(data, start)))) {
      return 0;
    }

    int i = start;
    for (; i < end; i++) {
      int codePoint = Character.codePointAt(data, i);

      if ((i == end - 1) && isNumberSeparator(codePoint)) {
        break;
      }
      if (!isArabicNumberCharacter(codePoint) &&
          !isHanziNumberCharacter(codePoint) &&
          !isNumberSeparator(codePoint)) {
        break;
      }
      if (Character.isSupplementaryCodePoint(codePoint)) {
        i++;
      }
    }

    if (considerNumberSuffixes && i < end &&
        (data[i] == '年'
            || data[i] == '月'
            || data[i] == '日'
            || data[i] == '时'
            || data[i] == '分'
            || data[i] == '秒')) {
      i++;
    }
    return i - start;
  }

  /**
   * nnx stays 0 only when no non-digit is found, since a break at index 0 happens before any digit
   * is seen. All digits gives true; digits plus a remainder pass only with suffixes on and the
   * whole remainder in the measure-word list. Separators count as non-digits here.
   */
  public static boolean lookingAtArabicNumber(char[] data, int offset, int limit) {
    int nnx = 0;
    boolean anyNumeric = false;
    for (int cx = offset; cx < limit; cx++) {
      int codePoint = Character.codePointAt(data, cx);
      if (!isArabicNumberCharacter(codePoint)) {
        nnx = cx;
        break;
      }
      anyNumeric = true;
      if (Character.isSupplementaryCodePoint(codePoint)) {
        cx++;
      }
    }
    if (anyNumeric) {
      if (nnx == 0) {
        return true;
      }
      if (considerNumberSuffixes) {
        return isNumberSuffix(data, nnx, limit);
      }
    }
    return false;
  }

  /**
   * Char length of the leading run of letters or digits that are neither kana nor in the primary
   * script; with HAN, abc漢 gives 3, and an unbroken range gives limit minus offset. Fullwidth
   * forms get an invalid script so they never match the primary one.
   */
  public static int longestNonPrimaryScript(int script, char[] data, int offset, int limit) {
    UCharacterIterator cpIterator = UCharacterIterator.getInstance(data, offset, limit);
    int codePoint;
    while ((codePoint = cpIterator.nextCodePoint()) != UCharacterIterator.DONE) {
      // The index is treated as relative to offset and sits past the code point just read;
      // stepping back one char, and one more over a low surrogate, reaches its first char.
      int cx = offset + cpIterator.getIndex() - 1;
      if (Character.isLowSurrogate(data[cx])) {
        cx--;
      }
      if ((Character.isWhitespace(codePoint)) ||
          (!Character.isLetterOrDigit(codePoint))) {
        return cx - offset;
      }
      int cpScript = UScript.getScript(codePoint);
      if ((cpScript == UScript.KATAKANA) || (cpScript == UScript.HIRAGANA)) {
        return cx - offset;
      }
      if ((codePoint >= '！') && (codePoint <= '｠')) {
        cpScript = UScript.INVALID_CODE;  // Fullwidth characters
      }
      if (cpScript == script) {
        return cx - offset;
      }
    }
    return limit - offset;
  }

  /**
   * Check if a string contains all characters that count as possible Chinese numbers.
   *
   * @param data   Characters
   * @param offset starting offset to start looking
   * @param limit  ending offset of where to stop looking
   * @return true if the characters in the sequence class as Chinese numbers, false otherwise.
   */
  public static boolean lookingAtHanziNumber(char[] data, int offset, int limit) {
    // Same logic as lookingAtArabicNumber, with Hanzi numerals in place of digits.
    int nnx = 0;
    boolean anyNumeric = false;
    for (int cx = offset; cx < limit; cx++) {
      int codePoint = Character.codePointAt(data, cx);
      if (!isHanziNumberCharacter(codePoint)) {
        nnx = cx;
        break;
      }
      anyNumeric = true;
      if (Character.isSupplementaryCodePoint(codePoint)) {
        cx++;
      }
    }
    if (anyNumeric) {
      if (nnx == 0) {
        return true;
      }
      if (considerNumberSuffixes) {
        return isNumberSuffix(data, nnx, limit);
      }
    }
    return false;
  }

  /**
   * The whole range must equal a measure-word entry.
   */
  public static boolean isNumberSuffix(char[] data, int offset, int limit) {
    String possibleSuffix = new String(data, offset, limit - offset);
    return MEASURE_WORDS.contains(possibleSuffix);
  }

  /**
   * Dispatches on the first code point only; a leading separator or anything else gives 0. Results
   * count code points.
   */
  public static int getLongestNumber(char[] data, int offset, int limit) {
    int codePoint = Character.codePointAt(data, offset);
    if (isArabicNumberCharacter(codePoint)) {
      return getLongestArabicNumber(data, offset, limit);
    }
    if (isHanziNumberCharacter(codePoint)) {
      return getLongestHanNumber(data, offset, limit);
    }
    return 0;
  }


  /**
   * Counts code points. A '.' or ',' counts only before a digit or in the last position: 1,234a
   * gives 5, 1,a gives 1, and 1, at the range end gives 2.
   */
  public static int getLongestArabicNumber(char[] data, int offset, int limit) {
    int numericCount = 0;
    int codePoint = Character.codePointAt(data, offset);
    if (!isArabicNumberCharacter(codePoint)) {
      return 0;
    }
    for (int cx = offset; cx < limit; cx++) {
      codePoint = Character.codePointAt(data, cx);
      if (Character.isSupplementaryCodePoint(codePoint)) {
        cx++;
      }
      if (isArabicNumberCharacter(codePoint) || isArabicNumberSeparator(codePoint)) {
        if (!isArabicNumberSeparator(codePoint) ||
            !(cx + 1 < limit && !isArabicNumberCharacter(Character.codePointAt(data, cx + 1)))) {
          numericCount++;
        } else {
          break;
        }
      } else {
        break;
      }
    }
    return numericCount;
  }

  /**
   * The first code point is not checked here, and any number separator counts, even at the end of
   * the run.
   */
  public static int getLongestHanNumber(char[] data, int offset, int limit) {
    int numericCount = 0;
    for (int cx = offset; cx < limit; cx++) {
      int codePoint = Character.codePointAt(data, cx);
      if (Character.isSupplementaryCodePoint(codePoint)) {
        cx++;
      }
      if (isHanziNumberCharacter(codePoint) || isNumberSeparator(codePoint)) {
        numericCount++;
      } else {
        break;
      }
    }
    return numericCount;
  }

  /**
   * Test the characters in a region and return a special word (in case they are evaluated as numbers).
   *
   * @param h hypothesis whose characters are tested
   * @return the special number word if the sequence looks like a number, the char sequence otherwise.
   */
  public static String perhapsReduceNumber(Hyp h) {
    // The Hanzi test applies only while considerHanziNumerals is set; a range that does not reduce
    // is returned as a new string over [start, end).
    if (lookingAtArabicNumber(h.getData(), h.getStartOffset(), h.getEndOffset()) ||
        (considerHanziNumerals && lookingAtHanziNumber(h.getData(), h.getStartOffset(), h.getEndOffset()))) {
      return Constants.SPECIAL_NUMBER_WORD;
    }
    return new String(h.getData(), h.getStartOffset(), h.getEndOffset() - h.getStartOffset());
  }

  /**
   * && binds tighter than ||, so this is the same test as perhapsReduceNumber and must stay in
   * step with it.
   */
  public static boolean reducibleNumber(Hyp h) {
    return lookingAtArabicNumber(h.getData(), h.getStartOffset(), h.getEndOffset())
        || considerHanziNumerals && lookingAtHanziNumber(h.getData(), h.getStartOffset(), h.getEndOffset());
  }

  /**
   * Integer mixing hash.
   *
   * @param key value to hash
   * @return hashed value
   */
  public static int hashInt(int key) {
    // Int arithmetic wraps on overflow and >>> shifts in zeros, so the steps mix high and low
    // bits; equal keys always give equal results.
    key = ~key + (key << 15);
    key = key ^ (key >>> 12);
    key = key + (key << 2);
    key = key ^ (key >>> 4);
    key = key * 2057;
    key = key ^ (key >>> 16);
    return key;
  }

  /**
   * Process-wide and read on every call: a setter changes all later results of the number tests
   * for every caller. Suffixes default to off, Hanzi numerals to on.
   */
  private static boolean considerNumberSuffixes;
  private static boolean considerHanziNumerals = true;

  public static boolean isConsiderNumberSuffixes() {
    return considerNumberSuffixes;
  }

  public static void setConsiderNumberSuffixes(boolean considerNumberSuffixes) {
    FeatureUtils.considerNumberSuffixes = considerNumberSuffixes;
  }

  public static boolean isConsiderHanziNumerals() {
    return considerHanziNumerals;
  }

  public static void setConsiderHanziNumerals(boolean considerHanziNumerals) {
    FeatureUtils.considerHanziNumerals = considerHanziNumerals;
  }
}
