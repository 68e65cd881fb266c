package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.Matcher;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.SplitBufferNetwork;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.BufferSentenceBreaker;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;

/**
 * Generic FST-based tokenizer.
 * 
 */
public class FSTTokenizer implements Tokenizer {

    private static final int BUFFER_SIZE = 4096;
    private static final int LOOKBEHIND_LIMIT = 1;

    private SplitBufferNetwork net;
    private Matcher matcher;
    private BufferSentenceBreaker sentenceBreaker;

    private Reader input;
    // The current character buffer, consisting of all unmatched characters read so far.
    private StringBuilder buffer;
    private int basePointer;
    private int finalOffset;
    private int textOffset;
    private boolean firstTimeFinalOffsetUpdate = true;
    private StringBuilder tokenResults;
    private int resultsOffset;
    private int[] sentenceBreaks;
    private int sentenceBreaksOffset;
    private boolean done;
    private boolean offsetError;
    private boolean thisDone;

    private Token nextToken;
    private Token thisToken = new Token();

    public FSTTokenizer() {
        nextToken = new Token();
    }

    private void reset() {
        buffer = new StringBuilder(BUFFER_SIZE);
        basePointer = 0;
        textOffset = 0;
        finalOffset = 0;
        firstTimeFinalOffsetUpdate = true;
        tokenResults = new StringBuilder(BUFFER_SIZE);
        resultsOffset = 0;
        sentenceBreaks = null;
        sentenceBreaksOffset = 0;
        done = false;
        offsetError = false;
        thisDone = false;

        if (this.input != null) {
            this.matcher = new Matcher(this.net, new Reader() {

                @Override
                public void close() throws IOException {
                    input.close();
                }

                @Override
                public int read(char[] cbuf, int off, int len) throws IOException {
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read(char[] cbuf) throws IOException {
                    assert (cbuf.length == BUFFER_SIZE);
                    int retval = input.read(cbuf);
                    if (retval != -1) {
                        // Convert any NUL characters into newlines.
                        for (int i = 0; i < retval; i++) {
                            if (cbuf[i] == '\u0000') {
                                cbuf[i] = '\n';
                            }

                        }
                        buffer.append(cbuf, 0, retval);
                    }
                    return retval;
                }

            }, BUFFER_SIZE);
        } else {
            this.matcher = null;
        }
    }

    @Override
    public Token next() throws IOException {
        if (buffer.length() == 0) {
            nextInternal();
        }

        if (done) {
            thisDone = true;
        } else {
            thisDone = false;
            thisToken.setSurfaceChars(nextToken.getSurfaceChars());
            InternalAPIShim.setOriginalChars(thisToken, InternalAPIShim.getOriginalChars(nextToken));
            thisToken.setSurfaceStart(nextToken.getSurfaceStart());
            thisToken.setSurfaceEnd(nextToken.getSurfaceEnd());
            thisToken.setOriginalStart(nextToken.getOriginalStart());
            thisToken.setOriginalEnd(nextToken.getOriginalEnd());
            thisToken.setType(nextToken.getType());
            thisToken.setTranslation(nextToken.getTranslation());
            thisToken.setEndOfSentence(nextToken.isEndOfSentence());
        }

        nextInternal();
        if (sentenceBreaks != null) {
            while (sentenceBreaksOffset < sentenceBreaks.length - 1
                    && nextToken.getOriginalStart() - this.basePointer > sentenceBreaks[sentenceBreaksOffset]) {
                sentenceBreaksOffset += 1;
            }
        }

        if (thisDone) {
            return null;
        }
        if (sentenceBreaks != null && (done || nextToken.getOriginalStart() - this.basePointer == sentenceBreaks[sentenceBreaksOffset])) {
            sentenceBreaksOffset += 1;
            thisToken.setEndOfSentence(true);
        }
        return thisToken;
    }

    private void nextInternal() throws IOException {
        if (done || offsetError) {
            done = true;
            return;
        }

        do {
            nextFromFST();
            if (done) {
                return;
            }

            while (textOffset < buffer.length() && Utilities.STRIPPABLE.contains(buffer.codePointAt(textOffset))) {
                textOffset += 1;
            }
        } while (nextToken.getLength() == 0);

        int start = 0;
        int end = 0;

        if (buffer.length() >= textOffset + nextToken.length()
                && buffer.substring(textOffset, textOffset + nextToken.length()).contentEquals(nextToken)) {
            start = basePointer + textOffset;
            end = start + nextToken.length();
            textOffset += nextToken.length();
        } else {
            // The token does not match the text directly; try a small lookbehind, then a match ignoring strippable characters.
            boolean found = false;
            for (int i = 1; i <= LOOKBEHIND_LIMIT && textOffset - i >= 0; i++) {
                if (buffer.substring(textOffset - i, textOffset - i + nextToken.length()).contentEquals(nextToken)) {
                    found = true;
                    start = basePointer + textOffset - i;
                    end = start + nextToken.length();
                    textOffset += (nextToken.length() - i);
                    break;
                }
            }

            if (!found) {
                int ntOffset = 0;
                int bufOffset = 0;
                String nts = nextToken.toString();
                while (ntOffset < nts.length()) {
                    while (ntOffset < nts.length() && Utilities.STRIPPABLE.contains(nextToken.charAt(ntOffset))) {
                        ntOffset++;
                    }
                    while (textOffset + bufOffset < buffer.length() && Utilities.STRIPPABLE.contains(buffer.charAt(textOffset + bufOffset))) {
                        bufOffset++;
                    }

                    if (ntOffset < nts.length() && textOffset + bufOffset < buffer.length()
                            && nts.codePointAt(ntOffset) == buffer.codePointAt(textOffset + bufOffset)) {
                        ntOffset++;
                        bufOffset++;
                    } else {
                        break;
                    }
                }

                if (ntOffset == nextToken.length()) {
                    found = true;
                    start = basePointer + textOffset;
                    end = start + bufOffset;
                    textOffset += bufOffset;
                }
            }

            if (!found) {
                offsetError = true;
                assert (false);
            }
        }

        nextToken.setOriginalStart(start);
        nextToken.setOriginalEnd(end);
        if (nextToken.getOriginalLength() > nextToken.getLength()) {
            char[] originalChars = new char[nextToken.getOriginalLength()];
            buffer.getChars(nextToken.getOriginalStart() - this.basePointer, nextToken.getOriginalEnd() - this.basePointer, originalChars, 0);
            InternalAPIShim.setOriginalChars(nextToken, originalChars);
        } else {
            InternalAPIShim.setOriginalChars(nextToken, null);
        }
    }

    private void nextFromFST() throws IOException {
        // indexOf() call returns the index within a string of the first occurrence of the specified character. The
        // resultsOffset is the index within tokenResults for the curent location.
        int next = tokenResults.indexOf("\n", resultsOffset);
        if (next == -1) {
            // If the buffer length > 0, discard the already processed text and results and reset the indices.
            if (buffer.length() > 0) {
                if (firstTimeFinalOffsetUpdate) {
                    this.finalOffset += buffer.length();
                    firstTimeFinalOffsetUpdate = false;
                } else {
                    this.finalOffset += buffer.length() - 1;
                }
                // Clear characters from the buffer and the token results that have already been processed.
                buffer.delete(0, this.textOffset - 1);
                tokenResults.delete(0, resultsOffset);

                // Advance the current position to the current location.
                basePointer += (this.textOffset - 1);
                // Reset the textOffset with a backward shift by one.
                this.textOffset = 1;
                // Reset the resultsOffset
                this.resultsOffset = 0;
            }

            do {
                // Retrieves transduced symbols from the matcher.
                int[] nextSymbols = matcher.transduce();
                if (nextSymbols == null) {
                    done = true;
                    return;
                }

                // Append the transduced symbols to tokenResults
                for (int nextSymbol : nextSymbols) {
                    assert (nextSymbol >= 0);
                    tokenResults.append((char) nextSymbol);
                }

                next = tokenResults.indexOf("\n", resultsOffset);
            } while (next == -1);

            if (sentenceBreaker != null) {
                char[] surfaceChars = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), surfaceChars, 0);
                sentenceBreaks = sentenceBreaker.getSentenceBreaks(surfaceChars, 0, surfaceChars.length);
                sentenceBreaksOffset = 0;
            }
        }

        setNextSurfaceForm(next);
        resultsOffset = next + 1;
    }

    private void setNextSurfaceForm(int nextNewlineIndex) {
        int start = 0;
        int end = nextNewlineIndex - resultsOffset;

        char[] resultChars = new char[end];
        tokenResults.getChars(resultsOffset, nextNewlineIndex, resultChars, 0);

        while (start < end && Utilities.STRIPPABLE.contains(Character.codePointAt(resultChars, start))) {
            start += 1;
        }

        while (end > start && Utilities.isStrippableFromEnd(resultChars, end - 1)) {
            end -= 1;
        }

        nextToken.setSurfaceChars(resultChars);
        nextToken.setSurfaceStart(start);
        nextToken.setSurfaceEnd(end);
    }

    @Override
    public int finalOffset() {
        return finalOffset;
    }

    @Override
    public boolean providesAnalysis() {
        return false;
    }

    @Override
    public void setReader(Reader reader) {
        this.input = reader;
        if (this.net != null) {
            reset();
        }
    }

    /**
     * Set the FST.
     * 
     * @param fstUri - the URI of the FST.
     */
    public void setFST(URI fstUri) {
        try {
            this.net = TokenizerFSTCache.getSplitBufferNetwork(fstUri);
        } catch (IOException | IllegalArgumentException e) {
            throw new RosetteRuntimeException(String.format("Failed to load tokenizer %s.", fstUri.toString()), e);
        }
        if (this.input != null) {
            reset();
        }
    }

    public void setSentenceBreaker(BufferSentenceBreaker breaker) {
        this.sentenceBreaker = breaker;
    }

}
