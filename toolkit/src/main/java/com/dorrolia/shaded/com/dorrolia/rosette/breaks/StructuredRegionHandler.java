package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class to deal with splitting tokens where a structure region starts or ends in the middle of a token.
 *
 * It also get to compute end-of-sentence information for tokens on short and long lines.
 */
class StructuredRegionHandler {

  private final int maxTokensForShortLine;
  private final FragmentCandidateDetector fragmentCandidateDetector;
  private Iterator<FragmentCandidate> fragmentCandidates;
  private FragmentCandidate currentCandidate;
  private int tokensInLine;
  // does the current candidate follow the previous one without a newline?
  private boolean sameLineAsPreviousCandidate;
  /**
   * These start true so that the first candidate on a short line counts as a real fragment end.
   */
  private boolean previousCandidateWasShortLine = true;
  private boolean previousCandidateWasFragment = true;
  private Reader reader;

  StructuredRegionHandler(FragmentCandidateDetector fragmentCandidateDetector,
                                 int maxTokensForShortLine) {
    this.fragmentCandidateDetector = fragmentCandidateDetector;
    this.fragmentCandidates = null;
    this.maxTokensForShortLine = maxTokensForShortLine;
  }

  /**
   * Reset the state and use this reader for fragment candidate detection.
   *
   * After this method was called, a call to detectFragmentCandidates needs to be made.
   */
  void setReader(Reader reader) {
    this.currentCandidate = null;
    this.tokensInLine = 0;
    this.sameLineAsPreviousCandidate = false;
    this.previousCandidateWasShortLine = true;
    this.previousCandidateWasFragment = true;
    this.fragmentCandidates = null;
    this.reader = reader;
  }

  /**
   * Detect list of fragment candidates from the current reader.
   */
  boolean detectFragmentCandidates() throws IOException {
    // Detection runs once per reader and reads it through. setReader clears the iterator so the
    // next call detects again. Returns whether detection ran.
    if (this.fragmentCandidates == null) {
      List<FragmentCandidate> candidates = fragmentCandidateDetector.detect(reader);
      this.fragmentCandidates = candidates.listIterator();
      return true;
    }
    return false;
  }

  /**
   * Update the current candidate that might extend beyond the next token.
   * This method assumes that the tokens appear in order.
   *
   * @param nextStart start offset of the next token.
   * @param previousCandidateEndedOutsideToken
   *        if true means that the previous candidate ended outside of the previous token.
   */
  void updateCurrentCandidateAndIncrementTokensInLine(int nextStart, boolean previousCandidateEndedOutsideToken) {
    if (currentCandidate == null) {
      // Requires at least one candidate, because the iterator throws NoSuchElementException on an
      // empty list.
      currentCandidate = fragmentCandidates.next();
    }

    // Skips candidates ending at or before the token start, but never past the last one, so a
    // current candidate always exists afterwards.
    while (fragmentCandidates.hasNext() &&
        currentCandidate.getEndOffset() <= nextStart) {
      advanceCurrentCandidate(previousCandidateEndedOutsideToken);
    }
    ++tokensInLine; // increment the number of tokens in this line. Reset when a candidate ends with a newline.
  }

  private void advanceCurrentCandidate(boolean previousCandidateEndedOutsideToken) {
    final int finalNewlines = currentCandidate.finalNewlines();
    // Previous-candidate state is taken before tokensInLine is reset and the candidate moves on,
    // since isRealEndOfFragment and isShortLine read both. More than one final newline counts as
    // short.
    if (previousCandidateEndedOutsideToken) {
      previousCandidateWasFragment = isRealEndOfFragment();
      previousCandidateWasShortLine = ((finalNewlines > 1) || isShortLine());
      sameLineAsPreviousCandidate = finalNewlines == 0;
    }
    if (finalNewlines != 0) {
      tokensInLine = 0; // the next candidate starts a new line, need to start counting tokens again
    }
    currentCandidate = this.fragmentCandidates.next();
  }

  /**
   * Is the next token the end of the current candidate?
   */
  boolean nextIsEndOfFragmentCandidate(int nextEnd, int onDeckStart) {
    // Next token is the last from this fragment candidate
    return nextEnd <= currentCandidate.getEndOffset() &&
        // on-deck token is NOT in the next candidate
        onDeckStart >= currentCandidate.getEndOffset();
  }

  /**
   * Does the current candidate end a real fragment?
   *
   * This is the case if it follows a fragment on the same line, if it doesn't have to be a short line,
   * or if it is on a short line and the previous candidate was a short line or a fragment.
   */
  boolean isRealEndOfFragment() {
    return (sameLineAsPreviousCandidate && previousCandidateWasFragment) ||
        !currentCandidate.mustBeShortLine() ||
      (isShortLine() && (previousCandidateWasShortLine || previousCandidateWasFragment));
  }

  /**
   * Does the current candidate end with a sentence break?
   */
  boolean sentenceBreak() {
    return currentCandidate.sentenceBreak();
  }

  /**
   * Is the current candidate on a short line?
   */
  public boolean isShortLine() {
    // A line with exactly maxTokensForShortLine tokens is still short. With 3, the fourth token
    // makes it long. The count covers only tokens seen so far.
    return  tokensInLine <= maxTokensForShortLine;
  }

  /**
   * Is the next token the end of the current candidate, and does that candidate end a real fragment?
   */
  boolean nextIsEndOfFragment(int nextEnd, int onDeckStart) {
    if (currentCandidate == null) {
      return false;
    }
    return nextIsEndOfFragmentCandidate(nextEnd, onDeckStart) && isRealEndOfFragment();
  }

  /**
   * Check if a token contains the end of the current region and if it needs to be split.
   * The token is split only where the region ends on whitespace, the region is a real fragment,
   * and the original and surface characters have the same non-whitespace characters.
   */
  boolean needToSplitNextToken(int nextStart,
                               int nextEnd,
                               char[] nextOriginalChars,
                               char[] nextSurfaceChars) {

    boolean currentRegionEndsInToken = currentRegionEndsInToken(nextStart, nextEnd);

    // The && order matters: the whitespace check indexes at candidateEnd - tokenStart - 1, which
    // is non-negative only once the candidate is known to end inside the token.
    return currentRegionEndsInToken &&
        currentFragmentEndsWithWhitespace(nextStart,
            nextOriginalChars,
            nextSurfaceChars) &&
        isRealEndOfFragment() &&
        originalAndSurfaceAreSameNonWhitespaceChars(nextOriginalChars, nextSurfaceChars);
  }

  private static boolean originalAndSurfaceAreSameNonWhitespaceChars(char[] nextOriginalChars,
                                                                     char[] nextSurfaceChars) {
    // Without original characters the surface form is the source, so nothing can differ.
    return nextOriginalChars == null
            || (removeWhitespace(new String(nextOriginalChars)).equals(removeWhitespace(new String(nextSurfaceChars))));
  }

  private static String removeWhitespace(String s) {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      if (!Character.isWhitespace(c)) {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  private boolean currentRegionEndsInToken(int tokenStart, int tokenEnd) {
    // Both bounds are strict, so a candidate ending at the token's start or end needs no split.
    // For token 10..15, an end at 13 splits and an end at 15 does not.
    return tokenStart < currentCandidate.getEndOffset() && currentCandidate.getEndOffset() < tokenEnd;
  }

  private boolean currentFragmentEndsWithWhitespace(int nextStart,
                                                    char[] nextOriginalChars,
                                                    char[] nextSurfaceChars) {
    // Last character inside the candidate. A token at 10 with the candidate ending at 13 gives
    // index 2.
    int index = currentCandidate.getEndOffset() - nextStart - 1;
    if (nextOriginalChars == null) {
      return Character.isWhitespace(nextSurfaceChars[index]);
    } else {
      return Character.isWhitespace(nextOriginalChars[index]);
    }
  }

  /**
   * If the token has original characters, return the offset in the surface characters where the part of the
   * token after the end of the current candidate starts. Otherwise, return -1.
   */
  int endTokenSurfaceStartOffset(int splitTokenStart, char[] nextOriginalChars, char[] nextSurfaceChars) {
    if (nextOriginalChars == null) {
      return -1;
    } else {
      String originalCharsString = new String(nextOriginalChars);
      // Original characters up to the candidate end, for example 3 when the token starts at 10 and
      // the candidate ends at 13.
      String originalCharsBeginning = originalCharsString.substring(0, currentCandidate.getEndOffset() - splitTokenStart);
      return getSurfaceSplitOffset(nextSurfaceChars, removeWhitespace(originalCharsBeginning).length());
    }
  }

  /**
   * Index of the first non-whitespace surface character after skipping that many non-whitespace
   * characters. "ab cd" with 2 gives 3. With 0 it gives the first non-whitespace index, and if the
   * surface has too few characters it gives the length.
   */
  private static int getSurfaceSplitOffset(char[] surfaceChars, int numOriginalNonWhitespaceCharsBeforeSplit) {
    int numCharsInSurface = 0;

    for (int i = 0; i < surfaceChars.length; ++i) {
      if ((numCharsInSurface == numOriginalNonWhitespaceCharsBeforeSplit)
          && !Character.isWhitespace(surfaceChars[i])) {
        return i;
      }
      if ((numCharsInSurface < numOriginalNonWhitespaceCharsBeforeSplit)
        && !Character.isWhitespace(surfaceChars[i])) {
        numCharsInSurface++;
      }
    }
    return surfaceChars.length;
  }

  /**
   * Get the end offset of valid characters after removing the consecutive whitespace characters
   * before a split point.
   */
  int endOffsetBeforeWhitespace(char[] chars, int splitPoint) {
    // Returns 0 when only whitespace precedes the split, giving an empty first part. "ab  cd"
    // split at 4 gives 2.
    for (int i = splitPoint - 1; i >= 0; i--) {
      if (!Character.isWhitespace(chars[i])) {
        return i + 1;
      }
    }
    return 0;
  }

  /**
   * Get the start offset of valid characters after skipping the consecutive whitespace characters
   * from a split point.
   */
  int startOffsetAfterWhitespace(char[] chars, int splitPoint) {
    // Returns chars.length when only whitespace follows, giving an empty tail.
    for (int i = splitPoint; i < chars.length; i++) {
      if (!Character.isWhitespace(chars[i])) {
        return i;
      }
    }
    return chars.length;
  }

  protected int getCurrentCandidateEndOffset() {
    return currentCandidate.getEndOffset();
  }
}
