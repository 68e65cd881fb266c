/*
 * Turns text from a Reader into a stream of tokens. collectNextChunk reads into a growing
 * CharBuffer and queues each complete sentence, holding back the last one, which may still grow.
 * processNextSentence either splits a sentence by script region or treats all of it as native
 * text: native runs go to the language segmenter and other regions to the Latin tokenizer. Every
 * token lands in tokenOutputQueue with offsets made absolute by charsReadBeforeChunk. next() keeps
 * one token of lookahead so it can match the following token's start against queued sentence ends
 * and set the EOS flag. setReader installs the input and resets all state before next() is used.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.HanMorphoAnalysis;
import com.dorrolia.rosette.dm.ListAttribute;
import com.dorrolia.rosette.dm.MorphoAnalysis;
import com.dorrolia.rosette.dm.ScriptRegion;
import com.dorrolia.rosette.dm.Sentence;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.rosette.dm.Token;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.TokenStreamingAnnotator;
import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.util.ISO15924;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Streaming token annotator that reads input sentence by sentence, segments native-script text
 * and optionally tokenizes longer non-native regions with a separate tokenizer.
 */
abstract class XlaStreamingAnnotator<Info extends WordInfo<InfoEntry>,
        InfoEntry,
        L extends Lexeme>
        implements TokenStreamingAnnotator {

    /**
     * Sentences of the current chunk not yet processed; their offsets are relative to
     * currentDataStr.
     */
    private Deque<Sentence> sentenceQueue = new LinkedList<Sentence>();
    /**
     * Finished tokens with absolute offsets, waiting to be handed out by next().
     */
    private Deque<Token> tokenOutputQueue = new LinkedList<Token>();
    /**
     * Absolute end offsets of processed sentences, in order; updateLastReturnedTokenState consumes
     * them to decide EOS.
     */
    private Queue<Integer> sentenceEndOffsetQueue = new LinkedList<Integer>();
    private static final int INITIAL_SCRATCH_SIZE = 4096;
    /**
     * Holds unread input; after each chunk the unfinished last sentence is compacted to the front,
     * and readOrExpandScratch doubles it when it is full.
     */
    private CharBuffer scratchForInput = CharBuffer.allocate(INITIAL_SCRATCH_SIZE);
    private final Annotator scriptRegionAnnotator;

    private final Annotator latinTokenizationAnnotator;
    private final Map<XlaOption, String> options;
    private final int minLengthForScriptChange;
    private final boolean whitespaceTokenization;
    private final boolean generatePos;
    private final Annotator sentenceBoundaryAnnotator;
    /**
     * Text of the current chunk; sentence and region offsets index into it.
     */
    private String currentDataStr;
    /**
     * Length of the current chunk, added to charsReadBeforeChunk when the next chunk is taken.
     */
    private int charsReadLast;
    /**
     * Absolute input offset of the first char of currentDataStr.
     */
    private int charsReadBeforeChunk;
    private int lastOffset;
    /**
     * Set once the reader reports end of input and the final chunk has been queued.
     */
    private boolean doneProcessing;
    private Reader input;
    private boolean lastWasEOS;
    private static final int DEFAULT_MIN_LENGTH_FOR_SCRIPT_CHANGE = 10;
    /**
     * One-token lookahead held between calls to next().
     */
    private Token nextTokenUp;


    XlaStreamingAnnotator(Map<XlaOption, String> options,
                          Annotator scriptRegionAnnotator,
                          Annotator latinTokenizationAnnotator,
                          Annotator sentenceBoundaryAnnotator) {
        this.options = options;
        final String minLengthString = options.get(XlaOption.MinLengthForScriptChange);
        // A non-numeric value makes Integer.parseInt throw NumberFormatException here.
        this.minLengthForScriptChange = (minLengthString == null) ? DEFAULT_MIN_LENGTH_FOR_SCRIPT_CHANGE : Integer.parseInt(minLengthString);
        // Boolean.parseBoolean returns false for null, so an absent option means false.
        this.whitespaceTokenization = Boolean.parseBoolean(this.options.get(XlaOption.WhitespaceTokenization));
        this.generatePos = Boolean.parseBoolean(options.get(XlaOption.Pos));
        this.scriptRegionAnnotator = scriptRegionAnnotator;
        this.latinTokenizationAnnotator = latinTokenizationAnnotator;
        this.sentenceBoundaryAnnotator = sentenceBoundaryAnnotator;
    }

    protected abstract LanguageSupport languageSupport();
    protected abstract Segmenter<Info, InfoEntry, L> getSegmenter();
    protected abstract boolean isNativeScript(ISO15924 script);
    protected abstract String getPartOfSpeech(Token input);
    protected abstract TagSet getTagSet();

    /**
     * A segmentable run ends after a segmentable char when the next char is not segmentable or,
     * with whitespace tokenization on, is whitespace.
     */
    private boolean stopAtChar(char lastChar, char nextChar) {
        return languageSupport().isSegmentable(lastChar) &&
                        ((this.whitespaceTokenization && LanguageSupport.isWhiteSpace(nextChar)) ||
                         !languageSupport().isSegmentable(nextChar));
    }

    /**
     * Merges script regions before tokenizing. A native region absorbs every following region that
     * is native or at most minLengthForScriptChange long. A non-native region that is short, or is
     * followed by another non-native region, is deferred by saving its start in lookBack, and the
     * next region to be emitted starts there instead. Example with the default 10: Latin [0,3)
     * then native [3,20) sets lookBack 0, and the native call covers [0,20). The last region is
     * never deferred.
     */
    private void processOneSentenceWithConsistentLatinSegmentation(final int first, final int last) throws RosetteException {
        final AnnotatedText.Builder subTextBuilder = new AnnotatedText.Builder();
        subTextBuilder.data(this.currentDataStr.subSequence(first, last));
        // Region offsets are relative to the substring, hence the + first below.
        AnnotatedText scripted = this.scriptRegionAnnotator.annotate(subTextBuilder.build());
        int lookBack = -1;
        int regionStart;
        int regionEnd;
        final ListAttribute<ScriptRegion> scriptRegions = scripted.getScriptRegions();
        for (int regionIndex = 0; regionIndex < scriptRegions.size(); regionIndex++) {
            ScriptRegion scriptRegion = scriptRegions.get(regionIndex);
            regionStart = scriptRegion.getStartOffset() + first;
            regionEnd = scriptRegion.getEndOffset() + first;
            if (isNativeScript(scriptRegion.getScript())) {
                // Pull a deferred non-native prefix into this native region.
                if (lookBack >= 0) {
                    regionStart = lookBack;
                    lookBack = -1;
                }
                // Greedily absorb following native or short regions, advancing regionIndex so they
                // are not visited again.
                while (regionIndex < scriptRegions.size()-1) {
                    ScriptRegion next = scriptRegions.get(regionIndex+1);
                    if (isNativeScript(next.getScript()) ||
                            next.getEndOffset() - next.getStartOffset() <= this.minLengthForScriptChange) {
                        regionEnd = next.getEndOffset() + first;
                        regionIndex += 1;
                    }
                    else {
                        break;
                    }
                }
                processOneRegionNative(regionStart, regionEnd);
            }
            else {
                boolean notLast = regionIndex < scriptRegions.size() - 1;
                final int length;
                if (lookBack >= 0) {
                    // Measure from the deferred start so the deferred regions count together
                    // against the threshold.
                    length = regionEnd - lookBack;
                }
                else {
                    length = regionEnd - regionStart;
                }
                // Defer unless this is the last region, or it is long and followed by a native
                // region.
                if (notLast &&
                        (length <= this.minLengthForScriptChange ||
                        !isNativeScript(scriptRegions.get(regionIndex+1).getScript()))) {
                    if (lookBack < 0) {
                        lookBack = regionStart;
                    }
                }
                else {
                    if (lookBack >= 0) {
                        regionStart = lookBack;
                        lookBack = -1;
                    }
                    processOneRegionLatin(regionStart, regionEnd);
                }
            }
        }
    }

    /**
     * Runs the Latin tokenizer on the slice and maps each token's offsets back by adding first. A
     * token with no analyses gets one built from getPartOfSpeech, the tag set and its own text as
     * lemma.
     */
    private void processOneRegionLatin(int first, int last) throws RosetteException {
        final AnnotatedText.Builder latinInputBuilder = new AnnotatedText.Builder();
        latinInputBuilder.data(this.currentDataStr.subSequence(first, last));
        final AnnotatedText tokenized = this.latinTokenizationAnnotator.annotate(latinInputBuilder.build());
        int realStart;
        int realEnd;
        for (Token token : tokenized.getTokens()) {
            List<MorphoAnalysis> analyses = token.getAnalyses();
            if (analyses == null) {
                final MorphoAnalysis.Builder builder = new MorphoAnalysis.Builder();
                builder.partOfSpeech(getPartOfSpeech(token)).tagSet(this.getTagSet()).
                        lemma(token.getText());
                analyses = Collections.singletonList(builder.build());
            }
            realStart = token.getStartOffset() + first;
            realEnd = token.getEndOffset() + first;
            // The -1 offsets are placeholders; addNewToken sets the real ones.
            final Token.Builder tokenBuilder = new Token.Builder(-1, -1, this.currentDataStr.substring(realStart, realEnd));
            tokenBuilder.analyses(analyses);
            tokenBuilder.normalized(token.getNormalized());
            this.addNewToken(tokenBuilder, realStart, realEnd);
        }
    }

    /**
     * Copies the range into a char array, then alternates between skipping or emitting
     * non-segmentable chars and sending each segmentable run to the segmenter.
     */
    private void processOneRegionNative(final int firstInCurrentDataStr, final int lastInCurrentDataStr) {
        final int dataLenUtf16 = lastInCurrentDataStr - firstInCurrentDataStr;
        final char[] text = new char[dataLenUtf16];
        // Replace lone high or low surrogates with 'ZERO WIDTH NO-BREAK SPACE (u+feff)'
        // so they are skipped as breaks.
        this.currentDataStr.getChars(firstInCurrentDataStr, lastInCurrentDataStr, text, 0);
        // A high surrogate with no low surrogate after it, or a low surrogate with no high
        // surrogate before it, counts as lone, including at the range edges.
        for (int idx16 = firstInCurrentDataStr; idx16 < lastInCurrentDataStr; idx16++) {
            final int relOffset16 = idx16 - firstInCurrentDataStr;
            final char c = text[relOffset16];
            if ((Character.isHighSurrogate(c) && (idx16 == lastInCurrentDataStr - 1 ||
                    !Character.isLowSurrogate(text[relOffset16 + 1])))
                    ||
                (Character.isLowSurrogate(c) && (idx16 == firstInCurrentDataStr ||
                        !Character.isHighSurrogate(text[relOffset16 - 1])))) {
                // Sentinel, code point for 'ZERO WIDTH NO-BREAK SPACE'
                text[relOffset16] = 0xfeff;
            }
        }

        int localOffset = 0;
        while (localOffset < dataLenUtf16) {
            // Handle non-segmentable characters before each run of segmentable text,
            // then segment the run, then handle what follows it.
            localOffset = putSpecialSegmentsIntoOutput(text, localOffset, dataLenUtf16, firstInCurrentDataStr);
            // Only non-segmentable chars remained.
            if (localOffset == dataLenUtf16) {
                break;
            }
            int segmentStart = localOffset;
            // The first char always belongs to the run, so stopAtChar compares pairs from the
            // second char on.
            localOffset++;
            while (localOffset < dataLenUtf16) {
                if (stopAtChar(text[localOffset - 1], text[localOffset])) {
                    break;
                }
                else {
                    localOffset++;
                }
            }
            performSegmentation(text, segmentStart, localOffset, firstInCurrentDataStr);
            // Handle what follows the run; the outer loop then starts the next run.
            localOffset = putSpecialSegmentsIntoOutput(text, localOffset, dataLenUtf16, firstInCurrentDataStr);
        }
    }

    /**
     * Create tokens for this text and add them to the token output.
     * @param text
     * @param segmentStart 0-based offset of first character in 'text'.
     * @param localOffset 0-based offset of end of segment to be processed.
     * @param firstInCurrentDataStr 0-based offset of the first character in overall text array (currentDataStr).
     */
    private void performSegmentation(char[] text, int segmentStart, int localOffset, int firstInCurrentDataStr) {
        // Segmenter offsets are relative to the text array, which begins at firstInCurrentDataStr
        // in currentDataStr; a null result adds no tokens.
        final List<TokenWithBenefits> tbs = getSegmenter().segmentThisText(text, segmentStart, localOffset);
        if (tbs != null) {
            for (TokenWithBenefits tb : tbs) {
                final Token token = tb.token;
                final Token.Builder builder = new Token.Builder(token);
                addNewToken(builder, token.getStartOffset() + firstInCurrentDataStr,
                        token.getEndOffset() + firstInCurrentDataStr);
            }
        }
    }

    /**
     * Skip sentinels, whitespace and control characters; output punctuation and runs of other
     * non-segmentable characters as tokens.
     * firstInCurrentDocument is added to localOffset to give the index in currentDataStr.
     *
     * @return the offset of the next segmentable character, or dataLenUtf16.
     */
    private int putSpecialSegmentsIntoOutput(char[] text, int localOffset, final int dataLenUtf16, int firstInCurrentDocument) {
        // Stops at the first segmentable char, which the caller then segments.
        while (localOffset < dataLenUtf16 && !languageSupport().isSegmentable(text[localOffset])) {
            final char c = text[localOffset];
            // Sentinels, whitespace and controls are dropped without producing tokens.
            if (c == 0xfeff || UCharacter.isUWhiteSpace(c) || Character.isISOControl(c)) {
                localOffset++;
            }
            else if (isPunctuation(c)) {
                final Token.Builder tokenBuilder = new Token.Builder(-1, -1, String.valueOf(c));
                // Punctuation always gets its char as lemma; part of speech and tag set are added
                // only when Pos is on.
                final MorphoAnalysis.Builder maBuilder = new HanMorphoAnalysis.Builder();
                if (this.generatePos) {
                    maBuilder.partOfSpeech(Segmenter.punctuationPartOfSpeech(c));
                    maBuilder.tagSet(this.getTagSet());
                }
                tokenBuilder.addAnalysis(maBuilder.lemma(String.valueOf(c)).build());
                addNewToken(tokenBuilder, firstInCurrentDocument + localOffset, firstInCurrentDocument + localOffset + 1);
                localOffset++;
            }
            else {
                // It's something that might coalesce with its neighbors, not just punctuation. So look ahead.
                int segmentStartThisTime = localOffset;
                localOffset++;
                // The run ends at whitespace, control, punctuation or a segmentable char, and the
                // whole run goes to the segmenter as one piece.
                while (localOffset < dataLenUtf16 && !UCharacter.isUWhiteSpace(text[localOffset]) &&
                        !UCharacter.isISOControl(text[localOffset]) &&
                        !isPunctuation(text[localOffset]) &&
                        !languageSupport().isSegmentable(text[localOffset])) {
                    localOffset++;
                }
                performSegmentation(text, segmentStartThisTime, localOffset, firstInCurrentDocument);
            }
        }
        return localOffset;
    }

    // The soft hyphen counts as punctuation too.
    private static boolean isPunctuation(char c) {
        return c == 0x00AD || LanguageSupport.isPunctuation(c);
    }

    /**
     * Offsets arrive relative to currentDataStr; adding charsReadBeforeChunk makes them absolute
     * in the input.
     */
    private void addNewToken(Token.Builder builder, int start, int end) {
        builder.startOffset(start + this.charsReadBeforeChunk);
        builder.endOffset(end + this.charsReadBeforeChunk);
        this.tokenOutputQueue.add(builder.build());
    }

    /**
     * Current set of sentences exhausted.
     *
     * @return have all data
     */
    private boolean collectNextChunk() throws RosetteException {
        if (! this.sentenceQueue.isEmpty()) {
            throw new IllegalStateException("Sentence queue must be exhausted before reading again.");
        }

        // start with anything left over from the previous chunk.
        int startingPosition = this.scratchForInput.position();
        // The scratch position counts the leftover chars of the unfinished sentence from the
        // previous chunk.
        String currentString = new String(this.scratchForInput.array(), 0, startingPosition);
        boolean firstRead = true;
        while (true) {
            // The first read never grows the buffer; later reads double it when full.
            boolean noMoreData = readOrExpandScratch(firstRead);
            if (noMoreData) {
                // At end of input every remaining sentence is queued, the last one included.
                AnnotatedText chunkAnnotated = this.sentenceBoundaryAnnotator.annotate(currentString);
                this.sentenceQueue.addAll(chunkAnnotated.getSentences());
                // and update the offsets.
                this.charsReadBeforeChunk += this.charsReadLast;
                // Records the full length of this final chunk before clearing the scratch.
                this.charsReadLast = this.scratchForInput.position();
                this.currentDataStr = currentString;
                this.scratchForInput.clear();
                return true;
            }
            firstRead = false;
            currentString = new String(this.scratchForInput.array(), 0, this.scratchForInput.position());
            final AnnotatedText current = this.sentenceBoundaryAnnotator.annotate(currentString);
            // Fewer than two sentences means none is known to be complete yet, so read more.
            if (current.getSentences().size() < 2) {
                //here, we know that the first sentence is not yet completed or we would have seen
                //at least two sentences, or we have to wait for more data, because there is no sentence
                continue;
            }
            final ListAttribute<Sentence> sentences = current.getSentences();

            // Stick all but the last sentence in the sentence queue. The final sentence in the list,
            // which we do not add, is the one to which we may append more data.

            final List<Sentence> sentenceList = sentences.subList(0, sentences.size()-1);
            this.sentenceQueue.addAll(sentenceList);

            final Sentence last = sentences.get(sentences.size() - 1);
            final int lastSentenceBegin = last.getStartOffset();
            // The chunk ends where the unfinished sentence begins.
            this.currentDataStr = new String(this.scratchForInput.array(), 0, lastSentenceBegin).intern();

            this.charsReadBeforeChunk += this.charsReadLast;
            this.charsReadLast = lastSentenceBegin;
            this.scratchForInput.position(lastSentenceBegin);
            // moves the unfinished last sentence to the start of the buffer.
            this.scratchForInput.compact();
            // compact copied everything from lastSentenceBegin up to the limit, so the position is
            // reset to the unfinished sentence's length. Example: 100 chars read, sentences [0,40)
            // and [40,100): the chunk is chars 0 to 40, charsReadLast is 40, and position becomes
            // 60.
            this.scratchForInput.position(last.getEndOffset() - last.getStartOffset());
            return false;
        }
    }

    /**
     * Read data or expand buffer as needed.
     * Given that we leave bits not in sentences around in scratchForInput, we expect
     * that we'll need to copy scratch around.
     *
     * @param firstRead if true, the buffer is not expanded before reading.
     * @return whether all data are read.
     * @throws RosetteException if an IOException occurs.
     */
    private boolean readOrExpandScratch(boolean firstRead) throws RosetteException {
        try {
            // Example: a full 4096 buffer becomes 8192 with the same 4096 chars and position 4096.
            if (!firstRead && this.scratchForInput.position() == this.scratchForInput.capacity()) {
                CharBuffer tmp = CharBuffer.allocate(this.scratchForInput.capacity() * 2);
                this.scratchForInput.position(0);
                // copy the whole buffer
                final int bytesReadIntoTmp = this.scratchForInput.read(tmp);
                if (bytesReadIntoTmp != this.scratchForInput.capacity()) {
                    throw new IllegalStateException("Should have moved the entire scratchForInput buffer");
                }
                this.scratchForInput.clear();
                this.scratchForInput = tmp;
            }

            // Reader.read(CharBuffer) returns -1 only at end of stream.
            return this.input.read(this.scratchForInput) == -1;
        }
        catch (IOException e) {
            throw new RosetteException(e);
        }
    }

    /**
     * Ratchet our processing forward.
     *
     * @return Are we done. - true if the input is exhausted.
     * @throws RosetteException if a "real" problem occurs.
     */
    private boolean process() throws RosetteException {
        // A new chunk is read only after every queued sentence is used.
        if (this.sentenceQueue.isEmpty()) {
            this.doneProcessing = collectNextChunk();
        }
        // One sentence per call until input is exhausted; after that, every remaining sentence is
        // drained in one call.
        do {
            processNextSentence();
        }
        while (this.doneProcessing && !this.sentenceQueue.isEmpty());
        return this.doneProcessing;
    }

    private void processNextSentence() throws RosetteException {
        // The option is read again for each sentence.
        final boolean consistentLatinSegmentation = Boolean.parseBoolean(this.options.get(XlaOption.ConsistentLatinSegmentation));
        final Sentence sentence = this.sentenceQueue.poll();
        if (sentence == null) {
            return;
        }
        // Stored as an absolute offset so it can be compared with token offsets.
        this.sentenceEndOffsetQueue.add(sentence.getEndOffset() + this.charsReadBeforeChunk);
        if (consistentLatinSegmentation) {
            processOneSentenceWithConsistentLatinSegmentation(sentence.getStartOffset(), sentence.getEndOffset());
        }
        else {
            processOneRegionNative(sentence.getStartOffset(), sentence.getEndOffset());
        }
    }

    @Override
    public Token next() throws RosetteException {
        Token onDeck = null;
        while (this.tokenOutputQueue.isEmpty() && ! this.doneProcessing) {
            process();
        }
        // Empty only on the first call or after the queue ran dry.
        if (this.nextTokenUp == null) {
            this.nextTokenUp =  this.tokenOutputQueue.poll();
        }
        if (this.nextTokenUp != null) {
            onDeck =  this.tokenOutputQueue.poll();
            updateLastReturnedTokenState(this.nextTokenUp, onDeck);
        }
        Token tmp = this.nextTokenUp;
        this.nextTokenUp = onDeck;
        return tmp;
    }

    /**
     * Drops sentence ends lying before the lookahead token's start. The returned token ends a
     * sentence when the lookahead starts exactly at the next queued end, or when there is no
     * lookahead at all. Example: queued end 4 and lookahead start 4 set EOS and remove the 4.
     */
    private void updateLastReturnedTokenState(Token nextUp, Token onDeck) {
        // If we are at the sentence boundary, it is important that finalOffset() gets
        // updated regardless of whether isEOS() or isEndOfFragment() is ever called.
        this.lastOffset = nextUp.getEndOffset();
        if (onDeck != null && !this.sentenceEndOffsetQueue.isEmpty()) {
            while (onDeck.getStartOffset() > this.sentenceEndOffsetQueue.peek()) {
                this.sentenceEndOffsetQueue.remove();
            }
            if (onDeck.getStartOffset() == this.sentenceEndOffsetQueue.peek()) {
                this.lastWasEOS = true;
                this.sentenceEndOffsetQueue.remove();
            }
            else {
                this.lastWasEOS = false;
            }
        }
        else {
            // With no following token, the returned token is the last of its sentence.
            this.lastWasEOS = true;
            if (!this.sentenceEndOffsetQueue.isEmpty()) {
                this.sentenceEndOffsetQueue.remove();
            }
        }
    }

    @Deprecated
    @Override
    protected final void finalize() {
    }

    @Override
    public int finalOffset() {
        // End offset of the token most recently returned by next().
        return this.lastOffset;
    }

    @Override
    public void setReader(Reader reader) {
        // A buffer still at its initial size is reused; a grown one is replaced with a fresh
        // initial-size buffer.
        if (this.scratchForInput.capacity() == INITIAL_SCRATCH_SIZE) {
            this.scratchForInput.clear();
        }
        else {
            this.scratchForInput = CharBuffer.allocate(INITIAL_SCRATCH_SIZE);
        }
        this.tokenOutputQueue.clear();
        this.sentenceQueue.clear();
        this.sentenceEndOffsetQueue.clear();
        this.currentDataStr = "";
        this.charsReadLast = 0;
        this.charsReadBeforeChunk = 0;
        this.lastOffset = 0;
        this.doneProcessing = false;
        this.nextTokenUp = null;
        this.lastWasEOS = false;
        this.input = reader;
    }

    @Override
    public boolean isEOS() {
        return this.lastWasEOS;
    }

    @Override
    public boolean isEndOfFragment() {
        // we don't do fragment splits
        return false;
    }
}
