package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.Token;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Identifies tokens that need to be split because of breaks between structured regions and end of sentence tokens.
 * For instance, if a structured region is found ending in the middle of a token, this token will be split in two.
 *
 * In particular, this class handles the following cases:
 * <ul>
 * <li>A fragment that belongs to a list or label ends within a token.
 * <li>The last token on a short line of text in a structured region
 * <li>The first token on a non-fragment line, in a structured region. In this case, even if the token doesn't need
 *   to be split, this class will signal an end-of-sentence on this token, ensuring a processor downstream won't
 *   extend the break to the next token.
 *</ul>
 * To keep track of the original content of a token before splitting, the original content and surface form are both
 * passed to
 * {@link com.dorrolia.shaded.com.dorrolia.rosette.breaks.StructuredRegionHandler#needToSplitNextToken(int, int, char[], char[])}.
 * If the token needs to be split, {@link com.dorrolia.shaded.com.dorrolia.rosette.breaks.StructuredRegionHandler#endTokenSurfaceStartOffset(int, char[], char[])}
 * is called to identify the portion of the token that is in a structured region. The original content for tokens with a split
 * is saved in the extended properties map with the extended property key
 * {@link com.dorrolia.shaded.com.dorrolia.rosette.breaks.StructuredRegionAnnotator#ORIGINAL_CHARS_KEY}. These original characters
 * are removed before the tokens are returned, so that downstream processors processing the output of this class will not be
 * affected.
 */
public class StructuredRegionAnnotator implements TokenStreamingAnnotator {

  /**
   * Key used to store original data in a token's extended properties.
   */
  public static final String ORIGINAL_CHARS_KEY =
      "com.dorrolia.shaded.com.dorrolia.rosette.breaks.originalChars";

  private final TokenStreamingAnnotator annotator;
  private final StructuredRegionHandler structuredRegionHandler;
  private final LinkedList<AugmentedToken> tokenQueue = new LinkedList<>();
  /**
   * Lookahead token read from the wrapped annotator but not yet queued. A split token's tail is
   * put back here, so it is checked against the next candidate.
   */
  private Token onDeck;
  /**
   * End-of-sentence flag the wrapped annotator reported for onDeck, read right after onDeck was
   * fetched.
   */
  private boolean onDeckEOS;
  /**
   * Set for each queued token and read on the following pass, which is why it is named "previous".
   */
  private boolean previousTokenWasEndOfCandidate;
  /**
   * Token that ended a non-fragment candidate and whose end of sentence is still open. next() does
   * not hand it out until later tokens settle it.
   */
  private AugmentedToken endOfPreviousCandidate;
  private boolean endOfPreviousCandidateWasNotFragment;
  private AugmentedToken justReturned;

  /**
   * Constructor.
   * @param annotator This class uses this tokenizer internally to generate tokens.
   * @param fragmentCandidateDetector Detects text fragments that might be split into tokens.
   * @param maxTokensForShortLine If a line contains this many tokens or less it is considered as a short line.
   */
  public StructuredRegionAnnotator(TokenStreamingAnnotator annotator,
                                   FragmentCandidateDetector fragmentCandidateDetector,
                                   int maxTokensForShortLine) {
    this.annotator = annotator;
    this.structuredRegionHandler = new StructuredRegionHandler(fragmentCandidateDetector, maxTokensForShortLine);
    // Placeholder so isEOS() and isEndOfFragment() return false before any token is returned.
    justReturned = new AugmentedToken(null, false, false);
  }

  @Override
  public Token next() throws RosetteException {
    // we reached the bounds of the current fragment candidate
    if (tokenQueue.isEmpty() || tokenQueue.peek() == endOfPreviousCandidate) {
      // need to prepare a new batch of tokens and break them up if necessary
      try {
        prepareTokens();
      } catch (IOException ioe) {
        throw new RosetteRuntimeException("Unable to prepare tokens");
      }
    }
    // Null only when the queue is still empty after preparing, that is, when the wrapped annotator
    // has no more tokens. justReturned then keeps the last token.
    final AugmentedToken next = tokenQueue.poll();
    if (next != null) {
      justReturned = next;
      return next.baseToken;
    } else {
      return null;
    }
  }

  /**
   * Prepare enough tokens so that the last token for the current candidate is ready. This method handles the splitting
   * of tokens as well as the end of sentence information for all tokens from this next batch.
   */
  private void prepareTokens() throws IOException, RosetteException {
    /*
     * Identify overlaps between tokens and fragment candidates.
     * 'onDeck' contains the next token. We can't split it yet, because we also need to
     * know if the first token after that overlaps.
     */
    structuredRegionHandler.detectFragmentCandidates();

    // Null on the first call after setReader, or once the wrapped annotator is exhausted.
    if (onDeck == null) {
      onDeck = annotator.next();
      onDeckEOS = annotator.isEOS();
    }

    Token next = null;
    // Runs at least once. It keeps reading while the pending candidate end sits at the queue head
    // without end of sentence, and stops once that token is settled or replaced, or the input
    // ends.
    while (onDeck != null && (next == null || endOfPreviousCandidate != null &&
        (!endOfPreviousCandidate.endOfSentence && endOfPreviousCandidate == tokenQueue.peek()))) {
      next = onDeck;
      /*
       * if the previous candidate ended outside a token,
       * we need to update the short line and fragment status
       * now that we have the current candidate.
       */
      structuredRegionHandler.updateCurrentCandidateAndIncrementTokensInLine(next.getStartOffset(),
          previousTokenWasEndOfCandidate);

      final char[] nextSurfaceChars = next.getText().toCharArray();
      if (structuredRegionHandler.needToSplitNextToken(next.getStartOffset(),
          next.getEndOffset(),
          getOriginalChars(next),
          nextSurfaceChars)) {
        // The tail becomes the new lookahead instead of being queued, so a token crossing several
        // candidate ends is split again on the next pass.
        onDeck = splitTokenEnd(next);
        next = splitTokenBeginning(next);
        // A head that is only whitespace is dropped. The tail is queued directly and a fresh
        // lookahead is read.
        if (next.getText().isEmpty()) {
          next = onDeck;
          onDeck = annotator.next();
        }
      } else {
        // don't split the token
        onDeck = annotator.next();
      }

      tokenQueue.add(nextAugmentedToken(next));
    }
  }

  private AugmentedToken nextAugmentedToken(Token next) {
    // The queued token keeps the flag read when it was fetched. The wrapped annotator's flag now
    // describes the new lookahead, or the unsplit token it came from.
    final boolean nextEOS = onDeckEOS;

    onDeckEOS = annotator.isEOS();
    int endOffset;
    if (onDeck == null) {
      // no more tokens; use the end of the current candidate
      endOffset = structuredRegionHandler.getCurrentCandidateEndOffset();
    } else {
      endOffset = onDeck.getStartOffset();
    }
    // With no lookahead the token always counts as the end of its candidate.
    previousTokenWasEndOfCandidate = onDeck == null || structuredRegionHandler.nextIsEndOfFragmentCandidate(next.getEndOffset(),
        endOffset);

    return nextAugmentedToken(next, nextEOS);
  }

  /**
   * A token closing a real fragment gets both end of sentence and end of fragment, and settles a
   * pending candidate end. A token closing any other candidate gets end of sentence on a short
   * line or a sentence break; otherwise it becomes the new pending candidate end.
   */
  private AugmentedToken nextAugmentedToken(Token next, boolean nextEOS) {
    boolean updateEndOfPreviousCandidate = false;

    AugmentedToken nextAugmentedToken = null;
    if (previousTokenWasEndOfCandidate) {
      boolean endOfFragment = structuredRegionHandler.isRealEndOfFragment();
      if (endOfFragment) {
        nextAugmentedToken = new AugmentedToken(removeOriginalChars(next), true, true);
        updatePreviousCandidateFields();
      } else {
        boolean shortLine = structuredRegionHandler.isShortLine();
        if (shortLine || structuredRegionHandler.sentenceBreak()) {
          nextEOS = true;
        }
        // The second argument is always false here, so this returns true only when nextEOS is
        // false.
        updateEndOfPreviousCandidate = updatePreviousCandidateFields(nextEOS, updateEndOfPreviousCandidate);
      }
    }
    if (nextAugmentedToken == null) {
      nextAugmentedToken = new AugmentedToken(removeOriginalChars(next), nextEOS, false);
      if (updateEndOfPreviousCandidate) {
        endOfPreviousCandidate = nextAugmentedToken;
      }
    }
    return nextAugmentedToken;
  }

  /**
   * Closes the pending candidate end, marking it end of sentence if it was recorded as not ending
   * a fragment.
   */
  private void updatePreviousCandidateFields() {
    if (endOfPreviousCandidateWasNotFragment) {
      endOfPreviousCandidate.endOfSentence = true;
    }
    endOfPreviousCandidate = null;
    endOfPreviousCandidateWasNotFragment = false;
  }

  private boolean updatePreviousCandidateFields(boolean nextEOS, boolean updateEndOfPreviousCandidate) {
    boolean newUpdateEndOfPreviousCandidate = updateEndOfPreviousCandidate;
    if (nextEOS) {
      // An end-of-sentence token releases the pending one without marking it.
      endOfPreviousCandidate = null;
      endOfPreviousCandidateWasNotFragment = false;
    } else {
      newUpdateEndOfPreviousCandidate = true;
      endOfPreviousCandidateWasNotFragment = true;
    }
    return newUpdateEndOfPreviousCandidate;
  }

  /**
   * Create the first part of a split token, with its original characters if any,
   * and copy all of the other original extended properties into it.
   */
  private Token splitTokenBeginning(Token token) {

    // Example: for token "ab cd" at 10..15 with the candidate ending at 13, the relative split is
    // 3. Trailing whitespace is trimmed, so this part is "ab" at 10..12, and splitTokenEnd yields
    // "cd" at 13..15.
    int splitOffset = structuredRegionHandler.getCurrentCandidateEndOffset();

    int relativeSplitPoint = splitOffset - token.getStartOffset();

    final Token.Builder builder = new Token.Builder(token.getStartOffset(),
        -1,
        null);

    final char[] originalChars = getOriginalChars(token);
    final int endTokenSurfaceStartOffset =
        structuredRegionHandler.endTokenSurfaceStartOffset(token.getStartOffset(),
            originalChars,
            token.getText().toCharArray());

    int lengthOfSurfaceFirstSection;
    int lengthOfOriginalFirstSection;
    if (endTokenSurfaceStartOffset != -1) {
      lengthOfSurfaceFirstSection =
          structuredRegionHandler.endOffsetBeforeWhitespace(token.getText().toCharArray(), endTokenSurfaceStartOffset);
      lengthOfOriginalFirstSection =
          structuredRegionHandler.endOffsetBeforeWhitespace(originalChars, relativeSplitPoint);
      builder.extendedProperty(ORIGINAL_CHARS_KEY,
          new String(originalChars).substring(0, lengthOfOriginalFirstSection));
    } else {
      // original and surface form are the same
      char[] tokenChars = token.getText().toCharArray();
      lengthOfOriginalFirstSection = structuredRegionHandler.endOffsetBeforeWhitespace(tokenChars, relativeSplitPoint);
      lengthOfSurfaceFirstSection = lengthOfOriginalFirstSection;
    }

    // The end offset is counted in original characters, since offsets refer to the source. The
    // text is cut by the surface length.
    builder.endOffset(token.getStartOffset() + lengthOfOriginalFirstSection);
    builder.text(token.getText().substring(0, lengthOfSurfaceFirstSection));

    // The copied map omits ORIGINAL_CHARS_KEY, so the slice stored above is kept.
    for (Map.Entry<String, Object> entry : getOriginalExtendedProperties(token).entrySet()) {
      builder.extendedProperty(entry.getKey(), entry.getValue());
    }

    return builder.build();
  }

  /**
   * Create a new token, copy all of the original extended properties and add the original characters.
   */
  private Token splitTokenEnd(Token token) {

    int splitOffset = structuredRegionHandler.getCurrentCandidateEndOffset();

    final int relativeSplitPoint = splitOffset - token.getStartOffset();

    final Token.Builder builder = new Token.Builder(-1,
        token.getEndOffset(),
        null);

    final char[] originalChars = getOriginalChars(token);
    final int endTokenSurfaceStartOffset = structuredRegionHandler.endTokenSurfaceStartOffset(token.getStartOffset(),
        originalChars,
        token.getText().toCharArray());
    int originalStartAfterWhitespace;
    if (endTokenSurfaceStartOffset != -1) {
      // original and surface form are not the same
      originalStartAfterWhitespace = structuredRegionHandler.startOffsetAfterWhitespace(originalChars,
          relativeSplitPoint);
      builder.extendedProperty(ORIGINAL_CHARS_KEY,
          new String(originalChars).substring(originalStartAfterWhitespace));
      // Surface text restarts after as many non-whitespace characters as the original holds before
      // the split.
      builder.text(token.getText().substring(endTokenSurfaceStartOffset));
    } else {
      // original and surface form are the same
      String tokenText = token.getText();
      originalStartAfterWhitespace = structuredRegionHandler.startOffsetAfterWhitespace(tokenText.toCharArray(),
          relativeSplitPoint);
      builder.text(tokenText.substring(originalStartAfterWhitespace));
    }

    // The start offset is counted in original characters and skips whitespace after the split
    // point.
    builder.startOffset(token.getStartOffset() + originalStartAfterWhitespace);
    for (Map.Entry<String, Object> entry : getOriginalExtendedProperties(token).entrySet()) {
      builder.extendedProperty(entry.getKey(), entry.getValue());
    }

    return builder.build();
  }

  private static Map<String, Object> getOriginalExtendedProperties(Token original) {
    // work on a copy so the token's own map is left untouched
    Map<String, Object> extendedProperties = new HashMap<>(original.getExtendedProperties());
    extendedProperties.remove(ORIGINAL_CHARS_KEY);
    return extendedProperties;
  }

  /**
   * Null when the key is absent or its value is not a String. Callers read null as original and
   * surface being the same.
   */
  private static char[] getOriginalChars(Token token) {
    Map<String, Object> extendedProperties = token.getExtendedProperties();
    final Object originalChars = extendedProperties.get(ORIGINAL_CHARS_KEY);
    if (originalChars instanceof String) {
      return ((String) originalChars).toCharArray();
    } else {
      return null;
    }
  }

  @Override
  public int finalOffset() {
    return annotator.finalOffset();
  }

  @Override
  public void setReader(Reader reader) {
    // the structure region handler reads from its own reader, so we need to make sure we
    // provide different instances of Reader
    ReaderDuplicator readerDuplicator = new ReaderDuplicator(reader);
    structuredRegionHandler.setReader(readerDuplicator.newInstance());
    annotator.setReader(readerDuplicator.newInstance());
    // Queue and lookahead state are cleared so tokens from the previous input do not carry over.
    this.tokenQueue.clear();
    this.onDeck = null;
    this.onDeckEOS = false;
    this.previousTokenWasEndOfCandidate = false;
    this.endOfPreviousCandidate = null;
    this.endOfPreviousCandidateWasNotFragment = false;
  }

  @Override
  public boolean isEOS() {
    return this.justReturned.endOfSentence;
  }

  @Override
  public boolean isEndOfFragment() {
    return this.justReturned.endOfFragment;
  }

  /**
   * Remove the original characters for a token.
   * It is important not to modify the original token's extended property list.
   */
  public static Token removeOriginalChars(Token original) {
    // Returns the same instance when there is nothing to strip.
    if (!original.getExtendedProperties().containsKey(ORIGINAL_CHARS_KEY)) {
      return original;
    }
    final Token.Builder builder = new Token.Builder(original);
    builder.extendedProperties(getOriginalExtendedProperties(original));
    return builder.build();
  }

  private static class AugmentedToken {
    private final Token baseToken;
    /**
     * Not final, because a pending candidate end gets end of sentence after it is queued.
     */
    private boolean endOfSentence;
    private final boolean endOfFragment;

    AugmentedToken(Token baseToken,
                          boolean endOfSentence,
                          boolean endOfRegion) {
      this.baseToken = baseToken;
      this.endOfSentence = endOfSentence;
      this.endOfFragment = endOfRegion;
    }
  }
}
