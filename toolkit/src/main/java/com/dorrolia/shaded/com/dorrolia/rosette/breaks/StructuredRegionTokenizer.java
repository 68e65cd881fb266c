/*
 * Wraps another tokenizer and flags sentence and fragment ends using the fragment candidates found
 * by a StructuredRegionHandler. setReader gives the handler and the wrapped tokenizer each their
 * own reader over the input. next() drains a queue that prepareTokens refills. prepareTokens reads
 * one token ahead into onDeck, splits any token that crosses a candidate end, and decides each
 * candidate end before queuing it. A candidate end that gets no end-of-sentence decision becomes
 * pending in endOfPreviousCandidate. It is held at the head of the queue while more tokens are
 * read, until the next candidate end is processed or input ends.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

/**
 * Wrapper that handles fragment candidate detection.
 */
public class StructuredRegionTokenizer implements Tokenizer {
    private final Tokenizer tokenizer;
    /**
     * Reads its own copy of the input and, per token, reports whether the token crosses or ends
     * the current candidate and whether that end is a fragment, short line or sentence break.
     */
    private final StructuredRegionHandler structuredRegionHandler;

    // tokens waiting to be returned.
    private final LinkedList<Token> tokenQueue = new LinkedList<>();

    // found token, but not yet appended to tokenQueue.
    private Token onDeck;

    // true if the previous appended token ended a fragment candidate.
    private boolean previousTokenWasEndOfCandidate;

    // the end of the previous fragment candidate, not yet marked as end of sentence, or null.
    private Token endOfPreviousCandidate;

    // true iff the previous fragment candidate end was determined to not be the end of the fragment.
    private boolean endOfPreviousCandidateWasNotFragment;

    public StructuredRegionTokenizer(Tokenizer tokenizer,
                                     FragmentCandidateDetector fragmentCandidateDetector,
                                     int maxTokensForShortLine) {
        this.tokenizer = tokenizer;
        this.structuredRegionHandler = new StructuredRegionHandler(fragmentCandidateDetector, maxTokensForShortLine);
    }

    @Override
    public Token next() {
        // A pending candidate end at the head has no decision yet, so more tokens are prepared
        // before it can be handed out; an empty queue likewise needs refilling.
        if (tokenQueue.isEmpty() || tokenQueue.peek() == endOfPreviousCandidate) {
            try {
                prepareTokens();
            } catch (IOException ioe) {
                throw new RosetteRuntimeException("Unable to prepare tokens");
            }
        }
        // Null once input is exhausted and nothing is queued, matching the Tokenizer contract for
        // end of input.
        return tokenQueue.poll();
    }

    @Override
    public int finalOffset() {
        return tokenizer.finalOffset();
    }

    @Override
    public boolean providesAnalysis() {
        return tokenizer.providesAnalysis();
    }

    @Override
    public void setReader(Reader reader) {
        // The state below is reset so nothing queued or pending from earlier input carries over.
        ReaderDuplicator dup = new ReaderDuplicator(reader);
        structuredRegionHandler.setReader(dup.newInstance());
        tokenizer.setReader(dup.newInstance());
        tokenQueue.clear();
        onDeck = null;
        previousTokenWasEndOfCandidate = false;
        endOfPreviousCandidate = null;
        endOfPreviousCandidateWasNotFragment = false;
    }

    private void prepareTokens() throws IOException {
        structuredRegionHandler.detectFragmentCandidates();

        // onDeck is null only before the first batch or after input ended; otherwise it already
        // holds the read-ahead token or a split tail. Tokens read are cloned, so the queue and
        // onDeck hold clones rather than the objects the tokenizer returned.
        if (onDeck == null) {
            onDeck = tokenizer.next();
            if (onDeck != null) {
                onDeck = (Token) onDeck.clone();
            }
        }

        Token next = null;

        // add at least one token; keep adding while the head of the queue is the end of a previous
        // candidate whose end of sentence status is still undecided.
        while (onDeck != null
               && (next == null
                   || ((endOfPreviousCandidate != null
                            && !endOfPreviousCandidate.isEndOfSentence() && endOfPreviousCandidate == tokenQueue.peek())))) {
            // After the first pass, the loop goes on only while the pending candidate end is
            // undecided and first in the queue.
            next = onDeck;

            // Uses the flag left by the previous token, so this call must come before
            // previousTokenWasEndOfCandidate is recomputed below.
            structuredRegionHandler.updateCurrentCandidateAndIncrementTokensInLine(next.getOriginalStart(),
                    previousTokenWasEndOfCandidate);
            // a token that crosses the end of the current candidate is split in two
            if (structuredRegionHandler.needToSplitNextToken(next.getOriginalStart(), next.getOriginalEnd(),
                    InternalAPIShim.getOriginalChars(next), next.getSurfaceChars())) {
                int endTokenSurfaceStartOffset =
                        structuredRegionHandler.endTokenSurfaceStartOffset(
                                next.getOriginalStart(), InternalAPIShim.getOriginalChars(next), next.getSurfaceChars());
                // onDeck takes the part after the candidate end, next the part before it.
                onDeck = splitTokenEnd(next, endTokenSurfaceStartOffset);

                // This runs after the tail is cut because both splits read the unsplit token
                // through next; the tail, now onDeck, is processed on the next pass without a
                // tokenizer read.
                next = splitTokenBeginning(next, endTokenSurfaceStartOffset);
            } else {
                onDeck = tokenizer.next();
                if (onDeck != null) {
                    onDeck = (Token) onDeck.clone();
                }
            }
            // A token ending at 12 followed by one starting at 14 passes 12 and 14; at end of
            // input the candidate end is used instead.
            int endOffset;
            if (onDeck == null) {
                endOffset = structuredRegionHandler.getCurrentCandidateEndOffset();
            } else {
                endOffset = onDeck.getOriginalStart();
            }
            // The last token of the input always counts as a candidate end.
            previousTokenWasEndOfCandidate =
                    onDeck == null ||
                    structuredRegionHandler.nextIsEndOfFragmentCandidate(next.getOriginalEnd(), endOffset);
            if (previousTokenWasEndOfCandidate) {

                // A real fragment end also marks any pending earlier candidate end as a sentence
                // end, then clears the pending state.
                boolean endOfFragment = structuredRegionHandler.isRealEndOfFragment();
                if (endOfFragment) {
                    next.setEndOfSentence(true);
                    InternalAPIShim.setEndOfFragment(next, true);
                    if (endOfPreviousCandidateWasNotFragment) {
                        endOfPreviousCandidate.setEndOfSentence(true);
                    }
                    endOfPreviousCandidate = null;
                    endOfPreviousCandidateWasNotFragment = false;
                } else {
                    // isEndOfSentence is read back below because the token may already carry the
                    // flag from the tokenizer.
                    boolean shortLine = structuredRegionHandler.isShortLine();
                    if (shortLine || structuredRegionHandler.sentenceBreak()) {
                        next.setEndOfSentence(true);
                    }

                    if (next.isEndOfSentence()) {
                        endOfPreviousCandidate = null;
                        endOfPreviousCandidateWasNotFragment = false;
                    } else {
                        // Undecided, so this token becomes the pending candidate end and replaces
                        // any earlier one, which stays unmarked.
                        endOfPreviousCandidate = next;
                        endOfPreviousCandidateWasNotFragment = true;
                    }
                }
            }

            tokenQueue.add(next);
        }
    }

    /**
     * Builds the part of next before the candidate end. Example: next starting at 10 and a
     * candidate end at 14 give relativeSplitPoint 4; if endOffsetBeforeWhitespace returns 3, the
     * new token spans original 10 to 13. With endTokenSurfaceStartOffset -1, one length cut from
     * the surface chars serves both.
     */
    private Token splitTokenBeginning(Token next, int endTokenSurfaceStartOffset) {
        int splitOffset = structuredRegionHandler.getCurrentCandidateEndOffset();
        int nextOriginalStart = next.getOriginalStart();
        int relativeSplitPoint = splitOffset - nextOriginalStart;
        char[] nextSurfaceChars = next.getSurfaceChars();

        Token token = new Token();
        token.setOriginalStart(nextOriginalStart);
        // find the end before any whitespace preceding the split point
        int lengthOfOriginalFirstSection;
        int lengthOfSurfaceFirstSection;
        if (endTokenSurfaceStartOffset != -1) {
            // surface and original chars differ, so each is cut separately
            char[] nextOriginalChars = InternalAPIShim.getOriginalChars(next);
            lengthOfOriginalFirstSection = structuredRegionHandler.endOffsetBeforeWhitespace(nextOriginalChars,
                    relativeSplitPoint);
            lengthOfSurfaceFirstSection =
                    structuredRegionHandler.endOffsetBeforeWhitespace(nextSurfaceChars, endTokenSurfaceStartOffset);
            InternalAPIShim.setOriginalChars(token,
                    copyChars(nextOriginalChars, 0, lengthOfOriginalFirstSection));
        } else {
            lengthOfOriginalFirstSection = structuredRegionHandler.endOffsetBeforeWhitespace(nextSurfaceChars,
                relativeSplitPoint);
            lengthOfSurfaceFirstSection = lengthOfOriginalFirstSection;
        }
        token.setSurfaceChars(
            copyChars(nextSurfaceChars,
            0, lengthOfSurfaceFirstSection));
        token.setOriginalEnd(nextOriginalStart + lengthOfOriginalFirstSection);
        token.setSurfaceStart(0);
        token.setSurfaceEnd(token.getSurfaceChars().length);
        return token;
    }

    /**
     * Builds the part of next after the candidate end, keeping its original end. Example: next at
     * 10, original length 6 and a candidate end at 13 give relativeSplitPoint 3. If
     * startOffsetAfterWhitespace returns 4, the tail starts at 14, and in the aligned case it
     * takes 2 surface chars from index 4.
     */
    private Token splitTokenEnd(Token next, int endTokenSurfaceStartOffset) {
        int splitOffset = structuredRegionHandler.getCurrentCandidateEndOffset();
        int relativeSplitPoint = splitOffset - next.getOriginalStart();

        Token token = new Token();
        token.setOriginalEnd(next.getOriginalEnd());
        // find the start after any whitespace following the split point
        int originalStartAfterWhitespace;
        int surfaceStartOffset;
        int surfaceCharsLength;
        if (endTokenSurfaceStartOffset != -1) {
            char[] originalChars = InternalAPIShim.getOriginalChars(next);
            originalStartAfterWhitespace = structuredRegionHandler.startOffsetAfterWhitespace(originalChars,
                    relativeSplitPoint);
            surfaceStartOffset = endTokenSurfaceStartOffset;
            surfaceCharsLength = next.getSurfaceEnd() - endTokenSurfaceStartOffset;
            int originalCharsLength = next.getOriginalLength() - originalStartAfterWhitespace;
            InternalAPIShim.setOriginalChars(token,
                    copyChars(originalChars, originalStartAfterWhitespace, originalCharsLength));
        } else {
            originalStartAfterWhitespace = structuredRegionHandler.startOffsetAfterWhitespace(next.getSurfaceChars(),
                relativeSplitPoint);
            surfaceStartOffset = originalStartAfterWhitespace;
            surfaceCharsLength = next.getOriginalLength() - originalStartAfterWhitespace;
        }
        token.setSurfaceChars(
            copyChars(next.getSurfaceChars(), surfaceStartOffset, surfaceCharsLength));
        token.setOriginalStart(next.getOriginalStart() + originalStartAfterWhitespace);
        token.setSurfaceStart(0);
        token.setSurfaceEnd(token.getSurfaceChars().length);
        return token;
    }

    /**
     * A negative length or a range beyond source throws.
     */
    private static char[] copyChars(char[] source, int start, int length) {
        char[] dest = new char[length];
        System.arraycopy(source, start, dest, 0, length);
        return dest;
    }
}
