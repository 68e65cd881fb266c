package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Utilities;
import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

/**
 * A generic tokenizer that produces a stream of tokens for some input text.
 */
@Deprecated
public class GenericTokenizer  implements Tokenizer, Iterator<Token> {
    @Deprecated
    public static final String DEFAULT_ORDINARY_TOKEN_TYPE = "<ALNUM>";

    private static final int CHARACTERS_TO_LOOK_BACK_FOR_SENTENCE_BREAK = 64;
    private int bufferSize = 4096;
    private char[] buffer;
    private char[] normBuffer;
    private int[]  normOffsets;
    private int bufferTailIndex;

    private BufferSentenceBreaker sentenceBreaker;
    private BufferWordBreaker wordBreaker;
    private WordBreakResults wordBreaks;
    private int wordBreakIndex; // current index into wordBreaks (per buffer)
    private int runningIndex; //cumulative index of entire input
    private String ordinaryTokenType = DEFAULT_ORDINARY_TOKEN_TYPE;

    private Reader input;

    // Keeps track of if we've reached the end of a buffer yet so we know
    // we need to add information about the next sentence break to the
    // tokens we provide.
    private int nextSentenceBreakIndex;

    // The token that gets returned. It is reused.
    private Token theToken;

    private TrackingNormalizer normalizer;
    private boolean normalizeHanWhitespace;
    private boolean usedLastTokenForThisSlice;
    private boolean atEnd;
    private int finalOffset;//cumulative
    private int sentenceBreakCount;

    private boolean unicodeNormalization;
    private boolean providesAnalysis;

    private int wordBreakSentenceIndex;


    /**
     * Initialize a new tokenizer using the configured buffer size.
     * This routine must be called before tokenizer is used.
     */
    public void initialize() {
        // Arrays and the normalizer are built from bufferSize, unicodeNormalization and
        // normalizeHanWhitespace as they stand now, so those setters must be called before this
        // method.
        buffer = new char[bufferSize];
        // Normalization can increase the size of the text, so the
        // normalization buffer is much larger than the input buffer.
        normBuffer = new char[bufferSize * 18];
        // One slot more than normBuffer, so an end offset one past the last normalized char can
        // still be mapped back to the raw buffer. With 4096 that is 73728 chars and 73729 offsets.
        normOffsets = new int[bufferSize * 18 + 1];
        // bufferTailIndex equal to bufferSize means there is no leftover text to carry into the
        // next fill.
        bufferTailIndex = bufferSize; // starting point

        theToken = new Token();
        if (unicodeNormalization) {
            this.normalizer = new ICUTrackingNormalizer();
            ((ICUTrackingNormalizer) this.normalizer).setMode("nfkc");
        } else {
            this.normalizer = new TrivialTrackingNormalizer();
        }
        this.normalizer.setRemoveSpaceInHanzi(normalizeHanWhitespace);
        wordBreaks = null;
    }

    @Override
    public void setReader(Reader input) {
        // Resets only per-input state; the buffers and normalizer from initialize() are reused.
        bufferTailIndex = bufferSize;
        usedLastTokenForThisSlice = false;
        nextSentenceBreakIndex = 0;
        wordBreakIndex = 0;
        sentenceBreakCount = 0;
        runningIndex = 0;
        atEnd = false;
        this.input = input;
        wordBreaks = null;
        finalOffset = 0;

    }

    private boolean tokensAvailable() {
        // This turns false once the token closing the slice's last kept sentence has been
        // returned, even if word breaks remain. Those words lie in the tail and are broken again
        // after the next read.
        return !usedLastTokenForThisSlice && wordBreaks != null && this.wordBreakIndex < wordBreaks.getWordCount();
    }

    /**
     * Return the final offset of the last buffer -- #chars read from the reader.
     * @return integer value
     */
    @Override
    public int finalOffset() {
        return this.finalOffset;
    }

    @Override
    public boolean providesAnalysis()
    {
        return this.providesAnalysis;
    }

    public void setProvidesAnalysis(boolean providesAnalysis)
    {
        this.providesAnalysis = providesAnalysis;
    }

    @Override
    public boolean hasNext() {
        // Always true; the end of input is signalled by next() returning null, so callers must
        // check for null.
        return true;
    }

    @Override
    public Token next() {
        // If we can still provide tokens, just provide them.
        if (!tokensAvailable()) {
            // Otherwise read more input until tokens are found or the input ends.
            try {
                // fillTokens returns false when a read yields no words, for example text that
                // normalizes or strips to nothing. Reading then continues.
                while (!this.atEnd && !fillTokens()) {

                }
                if (atEnd) {
                    return null;
                }
            } catch (IOException ex) {
                // Read errors are not rethrown; the tokenizer is marked ended and returns null
                // from then on.
                atEnd = true;
                return null;
            }
        }
        return nextToken();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove not supported for GenericTokenizer");
    }

    /**
     * Call only when tokensAvailable() is true. The same Token instance is filled in and returned
     * on every call.
     */
    private Token nextToken() {
        int start, end, ostart, oend;
        Analysis analysis;
        // skip over empty words
        while (true) {
            // Words stripped to nothing stay in the arrays with start equal to end and are skipped
            // here. Only trailing empty words are cut from wordCount, so a non-empty word always
            // follows one that is skipped.
            start = wordBreaks.startOffsets[this.wordBreakIndex];
            end = wordBreaks.endOffsets[this.wordBreakIndex];
            analysis = wordBreaks.analyses[this.wordBreakIndex];
            this.wordBreakIndex++;
            if (start != end) {
                break;
            }
        }
        // normOffsets maps a normalized index to a raw buffer index. Both values are still
        // relative to the current buffer.
        ostart = normOffsets[start];
        oend = normOffsets[end];
        // Several normalized chars can map to one raw position. If start and end both map to raw
        // 10, the end moves to the next differing offset, for example 12.
        if (oend == ostart) {
            // the original span is empty; extend the end to the next
            // offset that maps to a different original position
            for (int i = end + 1; i < normOffsets.length; i++) {
                if (normOffsets[i] != ostart) {
                    oend = normOffsets[i];
                    break;
                }
            }
        }
        theToken.setSurfaceChars(normBuffer); // the normalized-and-broken text
        theToken.setSurfaceStart(start); // start in the broken text
        assert (end > start); // has at least one char
        assert (oend >= ostart);
        theToken.setSurfaceEnd(end);  // end in the broken text
        if (analysis != null) {
            Analysis[] analyses = new Analysis[1];
            analyses[0] = analysis;
            theToken.setAnalyses(analyses);
        } else {
            theToken.setAnalyses(null);
        }

        // Sentence offsets are word indices, each one past the last word of its sentence.
        // wordBreakIndex has already been advanced past the current word.
        while (wordBreakSentenceIndex < wordBreaks.getSentenceCount() - 1 &&
                wordBreakIndex > wordBreaks.getSentenceOffsets()[wordBreakSentenceIndex]) {
            wordBreakSentenceIndex++;
        }

        // This assumes you get a sentence break whenever you would see one based
        // on the sentence breaks passed into the word breaker.
        if (wordBreakIndex == wordBreaks.getSentenceOffsets()[wordBreakSentenceIndex]) {
            theToken.setEndOfSentence(true);
            // Only sentenceBreakCount sentences belong to this slice; the rest is tail text that
            // is broken again after the next read.
            nextSentenceBreakIndex++;
            wordBreakSentenceIndex++;
            if (nextSentenceBreakIndex >= sentenceBreakCount) {
                usedLastTokenForThisSlice = true;
            }
        } else {
            theToken.setEndOfSentence(false);
        }

        // trim trailing and leading ignorables before adjusting origin for running index.
        while (ostart < oend) {
            // Trimming is done on the raw buffer so that the original offsets exclude strippable
            // chars.
            if (!Utilities.STRIPPABLE.contains(Character.codePointAt(buffer, ostart))) {
                break;
            }
            ostart++;
        }

        // Adding runningIndex turns the buffer-relative offset into an offset in the whole input.
        theToken.setOriginalStart(ostart + runningIndex);
        while (oend > ostart) {
            if (!Utilities.isStrippableFromEnd(buffer, oend - 1)) {
                break;
            }
            oend--;
        }

        theToken.setOriginalEnd(oend + runningIndex);

        // Original chars are attached only when the raw span is longer than the surface. Otherwise
        // they are cleared, so values from an earlier use of the reused token do not remain.
        if (theToken.getOriginalLength() > theToken.getLength()) {
            char[] originalChars =
                    new char[theToken.getOriginalLength()];
            // Back to a buffer-relative index for the copy.
            int srcPos =
                    theToken.getOriginalStart() - runningIndex;
            System.arraycopy(buffer, srcPos, originalChars, 0, theToken.getOriginalLength());
            InternalAPIShim.setOriginalChars(theToken, originalChars);
        } else {
            InternalAPIShim.setOriginalChars(theToken, null);
        }

        assert (theToken.getOriginalEnd() >= theToken.getOriginalStart());
        theToken.setType(this.ordinaryTokenType);
        return theToken;
    }

    /**
     * Reads and breaks one buffer. Returns true if it holds at least one non-empty word.
     */
    private boolean fillTokens() throws IOException {
        int i = 0;
        boolean lastBuffer;
        int avail;
        int totalReadCount = 0;

        int bufferReadIndex = 0;
        int bufferReadLength = bufferSize;

        // input can be null; treat that as the end of input and return false.
        if (input == null) {
            atEnd = true;
            return false;
        }

        usedLastTokenForThisSlice = false;

        int tailLength = 0;

        // Copy any remaining leftovers to the buffer and set up the
        // rest of the buffer for reading.
        if (bufferTailIndex < bufferSize) {
            // Text after the last kept sentence break is moved to the front and read again. With
            // 4096 and a tail index of 3900, 196 chars move and up to 3900 new chars are read.
            tailLength = buffer.length - bufferTailIndex;
            System.arraycopy(buffer, bufferTailIndex, buffer, 0, tailLength);
            bufferReadIndex = tailLength;
            bufferReadLength = bufferSize - tailLength;
        }

        int readIndex = bufferReadIndex;
        int readLength = bufferReadLength;
        // offsets within the buffer are relative to it; runningIndex maps them
        // back to offsets in the entire input.
        runningIndex = finalOffset;
        // Buffer index 0 now stands for input offset finalOffset minus tailLength. For example,
        // 4096 minus 196 gives 3900.
        runningIndex -= tailLength;

        // Reader.read may return fewer chars than asked, or 0, so reading repeats until the
        // request is met or read returns -1.
        do {
            // keep reading until the buffer is full or the input ends
            i = input.read(buffer, readIndex, readLength);
            if (i > 0) {
                finalOffset += i;
                totalReadCount += i;
                readIndex += i;
                readLength -= i;
            }
        } while ((i >= 0) && (totalReadCount != bufferReadLength));

        // Only -1 marks the last buffer. A buffer filled exactly to the end of input is treated as
        // not last, and the next fill sees the -1.
        lastBuffer = (i == -1);

        avail = tailLength + totalReadCount;

        // No tail and no new chars: the input is exhausted.
        if (avail == 0) {
            atEnd = true;
            return false;
        }

        // avail becomes the normalized length, which can differ from the raw length.
        avail = this.normalizer.normalize(buffer, 0, avail, normBuffer, normOffsets);
        if (avail == 0) {
            return false;
        }

        int[] sentenceBreaks = sentenceBreaker.getSentenceBreaks(normBuffer, 0, avail);

        // If on the last buffer, use all sentence breaks.
        if (lastBuffer) {
            // A buffer that is not the last holds back its final sentence, because it may continue
            // beyond the text read so far.
            this.sentenceBreakCount = sentenceBreaks.length;
        } else {
            this.sentenceBreakCount = sentenceBreaks.length - 1;
        }

        // No complete sentence fits before the held-back one, so one break is forced. It is moved
        // back to nearby whitespace so that a word is not split.
        if (this.sentenceBreakCount == 0) {
            this.sentenceBreakCount = 1;
            findFirstSentenceBreak(sentenceBreaks);
        }

        if (lastBuffer) {
            this.bufferTailIndex = bufferSize;
        } else {
            // Sentence breaks are normalized indices; the tail starts at the raw position they map
            // to.
            this.bufferTailIndex = normOffsets[sentenceBreaks[sentenceBreakCount - 1]];
        }

        nextSentenceBreakIndex = 0;

        // bufferTailIndex is already set, so a later read still carries the tail even when this
        // buffer yields no words.
        if (getWordBreaks(avail, sentenceBreaks) == 0) {
            return false;
        }

        return true;
    }

    // Moves the first sentence break back to a nearby whitespace character, if any.
    private void findFirstSentenceBreak(int[] sentenceBreaks) {
        // Scans up to 64 normalized positions before the first break. The break moves to the
        // position just after the nearest raw whitespace char. With an identity mapping, a break
        // at 4096 and a space at raw 4089, it becomes 4090. If no whitespace is found, the break
        // stays where it was.
        int spaceNearEndIndex = -1;
        for (int x = 0; x < CHARACTERS_TO_LOOK_BACK_FOR_SENTENCE_BREAK; x++) {
            int possibleIndex = sentenceBreaks[0] - x - 1;
            if (possibleIndex >= 0) {
                int bufferIndex = normOffsets[possibleIndex];
                if (bufferIndex > 0) {
                    char possibleBreak = buffer[bufferIndex - 1];
                    // Spaces
                    if (UCharacter.isWhitespace(possibleBreak)) {
                        spaceNearEndIndex = possibleIndex;
                        break;
                    }
                }
            }
        }

        if (spaceNearEndIndex != -1) {
            sentenceBreaks[0] = spaceNearEndIndex;
        }
    }


    /**
     * Trims strippable chars from both ends of each word in place. It returns the number of
     * non-empty words, and 0 means none remain.
     */
    private int getWordBreaks(int normAvail, int[] sentenceBreaks) {
        this.wordBreaks = wordBreaker.getWordBreaks(normBuffer, 0, normAvail, sentenceBreaks, this.sentenceBreakCount);
        this.wordBreakSentenceIndex = 0;
        int[] startOffsets = wordBreaks.getStartOffsets();
        int[] endOffsets = wordBreaks.getEndOffsets();
        int wordCount = wordBreaks.wordCount;
        int i = 0;
        int trailingEmptyWordCount = 0;
        for (wordBreakIndex = 0; wordBreakIndex < wordBreaks.wordCount; wordBreakIndex++) {
            int start = startOffsets[wordBreakIndex];
            int end = endOffsets[wordBreakIndex];
            while (start < end) {
                if (!Utilities.STRIPPABLE.contains(Character.codePointAt(normBuffer, start))) {
                    break;
                }
                start++;
            }

            while (end > start) {
                if (!Utilities.isStrippableFromEnd(normBuffer, end - 1)) {
                    break;
                }
                end--;
            }

            // The index i always equals wordBreakIndex, so words keep their positions and sentence
            // offsets, which are word indices, stay valid.
            startOffsets[i] = start;
            endOffsets[i] = end;
            if (start == end) {
                wordCount--;
                trailingEmptyWordCount++;
            } else {
                trailingEmptyWordCount = 0;
            }
            i++;
        }
        // drop words at the end that were stripped to nothing
        wordBreaks.wordCount -= trailingEmptyWordCount;

        wordBreakIndex = 0;
        return wordCount;
    }


    public String getOrdinaryTokenType() {
        return this.ordinaryTokenType;
    }

    public void setOrdinaryTokenType(String ordinaryTokenType) {
        this.ordinaryTokenType = ordinaryTokenType;
    }

    int getBufferSize() {
        return bufferSize;
    }

    /**
     * This has no effect on the buffers until initialize() is called again.
     */
    void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public BufferSentenceBreaker getSentenceBreaker() {
        return this.sentenceBreaker;
    }

    public void setSentenceBreaker(BufferSentenceBreaker sentenceBreaker) {
        this.sentenceBreaker = sentenceBreaker;
    }

    public BufferWordBreaker getWordBreaker() {
        return this.wordBreaker;
    }

    public void setWordBreaker(BufferWordBreaker wordBreaker) {
        this.wordBreaker = wordBreaker;
    }

    public Reader getInput() {
        return input;
    }

    @Deprecated
    public void setInput(Reader input) {
        this.input = input;
    }

    public boolean getNormalizeHanWhitespace() {
        return this.normalizeHanWhitespace;
    }

    public void setNormalizeHanWhitespace(boolean normalizeHanWhitespace) {
        this.normalizeHanWhitespace = normalizeHanWhitespace;
    }

    /**
     * Returns true if the Unicode NFKC normalizer is used instead of the trivial
     * 'pass-through' normalizer.
     *
     * @return whether Unicode normalization is used
     */
    public boolean isUnicodeNormalization() {
        return this.unicodeNormalization;
    }

    /**
     * Sets whether the Unicode NFKC normalizer is used instead of the trivial
     * 'pass-through' normalizer.
     *
     * @param unicodeNormalization new value
     */
    public void setUnicodeNormalization(boolean unicodeNormalization) {
        this.unicodeNormalization = unicodeNormalization;
    }

}
