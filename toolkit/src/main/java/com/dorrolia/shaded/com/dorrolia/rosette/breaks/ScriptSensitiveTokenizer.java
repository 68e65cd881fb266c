/*
 * Tokenizes mixed-script text by reading the whole input into one string and splitting it into
 * script regions. Each region goes to the Latin tokenizer if its script is Latn and to the native
 * tokenizer otherwise. Sub-tokenizer offsets are relative to their region and are shifted by
 * finalOffset, the end of the previous region. Both sentence breakers run once over the whole
 * string. next() holds one token back, so a token's end-of-sentence flag can be checked against
 * the start of the following token. setReader must be called before next().
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;

class ScriptSensitiveTokenizer implements Tokenizer {

    private static final int BUFFER_SIZE = 4096;

    private final ScriptRegionBreaker scriptRegionBreaker;
    private final BufferSentenceBreaker nativeSentenceBreaker;
    private final BufferSentenceBreaker latinSentenceBreaker;
    private final Tokenizer nativeTokenizer;
    private final Tokenizer latinTokenizer;
    private final char[] charBuffer = new char[BUFFER_SIZE];
    private StringBuilder sb;
    private Reader reader;
    /**
     * Holds the end of the last finished region in whole-string coordinates, and is also what
     * finalOffset() reports.
     */
    private int finalOffset;
    private boolean done;
    private Tokenizer currentTokenizer;
    private String currentString;
    private ScriptRegionResults currentScriptRegions;
    private int currentScriptRegionIndex;
    private int[] nativeSentenceBreaks;
    private int[] latinSentenceBreaks;
    private Token nextToken;

    ScriptSensitiveTokenizer(LanguageCode nativeLanguageCode,
            LanguageCode latinLanguageCode,
            boolean caseSensitive,
            Tokenizer nativeTokenizer,
            Tokenizer latinTokenizer) {
        BreakerFactory breakerFactory = new BreakerFactory();
        this.scriptRegionBreaker = breakerFactory.createScriptRegionBreaker();
        nativeSentenceBreaker = breakerFactory.createBufferSentenceBreaker(nativeLanguageCode, caseSensitive);
        latinSentenceBreaker = breakerFactory.createBufferSentenceBreaker(latinLanguageCode, caseSensitive);
        this.nativeTokenizer = nativeTokenizer;
        this.latinTokenizer = latinTokenizer;
        // reset() leaves reader null, so calling next() before setReader fails when
        // prepareCurrentString reads from it.
        reset();
    }

    @Override
    public Token next() throws IOException {
        // Keep one token of look-ahead so sentence ends can be checked against the following token.
        if (nextToken == null && !done) {
            Token nextInternal = nextInternal();
            if (nextInternal != null) {
                nextToken = (Token) nextInternal.clone();
            }
        }
        return nextInternal();
    }

    private Token nextInternal() throws IOException {
        if (done) return null;
        while (prepareCurrentString()) {
            if (currentScriptRegions == null) {
                // A null value for currentScriptRegions marks that the string has not been split
                // yet, so the split runs only once per string.
                currentScriptRegions = scriptRegionBreaker.locateScriptRegions(currentString.toCharArray(), 0, currentString.length());
                currentScriptRegionIndex = 0;
            }
            while (currentScriptRegionIndex < currentScriptRegions.size()) {
                // A null currentTokenizer means the region has not been started; a fresh
                // StringReader over just that region's substring is given to the chosen
                // sub-tokenizer.
                if (currentTokenizer == null) {
                    currentTokenizer = currentScriptRegions.getScripts()[currentScriptRegionIndex] == ISO15924.Latn ? latinTokenizer : nativeTokenizer;
                    currentTokenizer.setReader(new StringReader(currentString.substring(currentScriptRegions.getStartOffsets()[currentScriptRegionIndex],
                                    currentScriptRegions.getEndOffsets()[currentScriptRegionIndex])));
                }
                Token onDeck = currentTokenizer.next();
                if (onDeck != null) {
                    // The shift is correct only when the first region starts at 0 and each later
                    // region starts where the previous one ended.
                    onDeck.setOriginalStart(onDeck.getOriginalStart() + finalOffset);
                    onDeck.setOriginalEnd(onDeck.getOriginalEnd() + finalOffset);
                    // This flag records which sub-tokenizer produced the token, and the
                    // sentence-break check below uses it to pick the matching break array.
                    InternalAPIShim.setForeignLatinScript(onDeck, currentTokenizer == latinTokenizer);
                    if (nextToken != null) {
                        Token nextToReturn = nextToken;
                        nextToken = (Token) onDeck.clone();
                        // Only a true flag is re-checked, so a false flag stays false. With breaks
                        // {5, 12}, the flag is kept if the next token starts at 12 and cleared if
                        // it starts at 13. binarySearch needs the breaks in ascending order.
                        if (nextToReturn.isEndOfSentence()) {
                            nextToReturn.setEndOfSentence(Arrays.binarySearch(InternalAPIShim.isForeignLatinScript(nextToReturn) ? latinSentenceBreaks : nativeSentenceBreaks,
                                            nextToken.getOriginalStart()) >= 0);
                        }
                        return nextToReturn;
                    }
                    return onDeck;
                }
                // The sub-tokenizer is exhausted, so the end of this region becomes the shift
                // applied to the next region.
                finalOffset = currentScriptRegions.getEndOffsets()[currentScriptRegionIndex];
                currentScriptRegionIndex++;
                currentTokenizer = null;
            }
            // Clearing both fields sends prepareCurrentString back to the reader. That reader was
            // already drained, so the outer loop ends.
            currentString = null;
            currentScriptRegions = null;
        }
        done = true;
        // The held last token is returned with its end-of-sentence flag unchanged, and after this
        // call nextInternal returns null.
        return nextToken;
    }

    private boolean prepareCurrentString() throws IOException {
        if (currentString != null) {
            return true;
        }
        // The reader is drained completely in BUFFER_SIZE chunks, so the size of the input is not
        // limited by the buffer.
        sb = new StringBuilder(BUFFER_SIZE);
        int read = -1;
        while ((read = reader.read(charBuffer)) != -1) {
            sb.append(charBuffer, 0, read);
        }
        // For empty input this returns false, which makes nextInternal set done and return the
        // (null) held token.
        if (sb.length() == 0) {
            return false;
        }
        currentString = sb.toString();
        nativeSentenceBreaks = nativeSentenceBreaker.getSentenceBreaks(currentString);
        latinSentenceBreaks = latinSentenceBreaker.getSentenceBreaks(currentString);
        return true;
    }

    @Override
    public int finalOffset() {
        return finalOffset;
    }

    @Override
    public boolean providesAnalysis() {
        return nativeTokenizer.providesAnalysis() || latinTokenizer.providesAnalysis();
    }

    @Override
    public void setReader(Reader reader) {
        // Resetting also discards any held look-ahead token, so switching readers mid-stream drops
        // that token.
        reset();
        this.reader = reader;
    }

    private void reset() {
        sb = new StringBuilder(BUFFER_SIZE);
        reader = null;
        finalOffset = 0;
        done = false;
        currentTokenizer = null;
        currentString = null;
        currentScriptRegions = null;
        nativeSentenceBreaks = null;
        latinSentenceBreaks = null;
        nextToken = null;
    }
}
