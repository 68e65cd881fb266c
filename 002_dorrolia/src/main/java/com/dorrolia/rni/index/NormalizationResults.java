package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.internal.StringUtils;

/**
 * Preserves information required to recover the denormalized (original) String range for any range
 * of a normalized String. This is used for indicating where the match occurred for name comparisons
 * with the actual original input String.
 */
public final class NormalizationResults {
  private static final char SPACE_CLASS = ' ';

  /**
   * The maps hold one more entry than normalizedData, so a span end equal to its length can also
   * be mapped.
   */
  private final String normalizedData;
  private final int[] startMap;
  private final int[] endMap;

  /** Caller is assumed to have done its own alignment and provides just map tables */
  NormalizationResults(String data, String normalizedData, int[] startMap, int[] endMap) {
    // Only checked when assertions are on; mismatched tables otherwise fail later in
    // denormalizeSpan.
    assert startMap.length == endMap.length;
    assert normalizedData.length() + 1 == startMap.length;
    this.normalizedData = normalizedData;
    this.startMap = startMap;
    this.endMap = endMap;
  }

  /** Caller is by definition exposing only the final normalized representation but not how it was
   * obtained.
   */
  NormalizationResults(String data, String normalizedData) {
    // Recover the alignment implicitly through equivalence class mappings, which only cover
    // whitespace and case.
    this.normalizedData = normalizedData;
    // Both strings are folded to lowercase with unified spaces, so the subsequence can align only
    // characters that differ in case or space kind.
    int srcLen = normalizedData.length();
    char[] src = new char[srcLen];
    for (int i = 0; i < srcLen; i++) {
      src[i] = equivalenceClass(normalizedData.charAt(i));
    }
    int dstLen = data.length();
    char[] dst = new char[dstLen];
    for (int i = 0; i < dstLen; i++) {
      dst[i] = equivalenceClass(data.charAt(i));
    }
    int[] mapping = StringUtils.longestCommonSubsequence(src, dst);

    // longest common subsequence now gives a mapping from src to dst, so invert to give
    // start and end mappings which conservatively choose the maximal length range.

    // for large blocks of common text the mapping array should look roughly like:
    // 2, 3, 4, 5, 6, 7, -1, -1, -1, 8
    // with the -1 for each inserted whitespace character. But in general, any invariant
    // giving a monotonic non-decreasing starting column and non-increasing ending
    // column is sound.

    // create the starting column mapping:
    startMap = new int[srcLen + 1];
    int next = 0;
    for (int i = 0; i < srcLen; i++) {
      int j = mapping[i];
      if (j >= 0) {
        // The subsequence is increasing, so start positions never go backwards.
        assert j >= next;
        startMap[i] = j;
        next = j + 1;
      } else {
        // An unmatched character starts after the last matched one, widening the range leftward to
        // be conservative.
        startMap[i] = next;
      }
    }
    // Position srcLen maps to just past the last matched character.
    startMap[srcLen] = next;

    // create the ending column mapping:
    endMap = new int[srcLen + 1];
    next = dstLen;
    // Walked backwards so an unmatched character ends at the next matched one to its right;
    // example: mapping 2,-1,3 gives endMap[2]=3.
    for (int i = srcLen; i > 0; i--) {
      int j = mapping[i - 1];
      if (j >= 0) {
        assert j < next;
        endMap[i] = j + 1;
        next = j;
      } else {
        endMap[i] = next;
      }
    }
    // With no matches at all, endMap[0] stays dstLen.
    endMap[0] = next;
  }

  public String getNormalizedData() {
    return normalizedData;
  }

  public Span denormalizeSpan(int start, int end) {
    // Start and end are positions in the normalized string, from 0 to its length; anything outside
    // throws ArrayIndexOutOfBoundsException.
    return new Span(startMap[start], endMap[end]);
  }

  public Span denormalizeSpan(Span s) {
    return denormalizeSpan(s.getStart(), s.getEnd());
  }

  private static char equivalenceClass(char x) {
    // isSpaceChar covers Unicode space separators but not tabs or newlines, which only lose their
    // case folding.
    if (Character.isSpaceChar(x)) {
      // Covers all unicode spaces here, including non-breaking.
      return SPACE_CLASS;
    }
    return Character.toLowerCase(x);
  }
}
