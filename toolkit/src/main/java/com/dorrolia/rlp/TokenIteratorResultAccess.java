/*
 * Walks the tokens of one processing result in order and copies each token's values into a
 * caller-supplied TokenData, reading the backing arrays by token index instead of building
 * per-token copies. Dense results are plain arrays with one entry per token, except offsets and
 * prefix/stem lengths, which hold two ints per token. Sentence ends, stopwords and every sparse
 * vector are consumed through their own cursor, which moves forward only when the entry it points
 * at matches the current token. Calls must therefore go through next in token order, and reset
 * rewinds the token index and every cursor so the walk can start over.
 */
package com.dorrolia.rlp;

/**
 * Provides "iterator" access over all tokens in the input by accessing the backing data by index rather than
 * returning copies of subsets of the result arrays. Each call to 'next' fills a caller-supplied
 * {@link TokenData} object with the results for the current token and advances to the following one.
 */
public class TokenIteratorResultAccess {
    /**
     * Index of the token the next call to next fills; it only grows, from 0 up to tokenCount,
     * until reset sets it back to 0.
     */
    private int currentTokenIndex;
    /**
     * Stays 0 when the token array is null, so such a result iterates as empty.
     */
    private int tokenCount;
    /**
     * One cursor per sparse vector, each pointing at the first entry not yet matched to a token;
     * the vectors' token indexes must ascend for every entry to be reached.
     */
    private int compIndex;
    private int readingIndex;
    private int altNormIndex;
    private int altLemmaIndex;
    private int altStemIndex;
    private int altRootIndex;
    private int altPosIndex;
    private int altCompoundsIndex;

    private String[] tokens;
    private String[] normalized;
    private String[] stems;
    private String[] lemmas;
    private String[] roots;
    private String[] manyToOneNormalized;

    private String[] partsOfSpeech;
    /**
     * Two ints per token, prefix length at 2i and stem length at 2i+1; read only when normalized
     * forms exist.
     */
    private int[] prefixStemLengths;
    /**
     * Two ints per token, start offset at 2i and end offset at 2i+1.
     */
    private int[] offsets;
    private int[] flags;
    /**
     * Ascending token indexes, each one past a sentence's last token; for example {3, 5} marks
     * tokens 2 and 4 as sentence ends.
     */
    private int[] sentenceBoundaries;
    /**
     * Ascending indexes of the tokens that are stopwords, read through stopwordsPosition.
     */
    private int[] stopwords;
    private int stopwordsPosition;

    private SparseStringArrayVector compounds;
    private SparseStringArrayVector readings;
    private SparseStringArrayVector alternativeNorms;
    private SparseStringArrayVector alternativeLemmas;
    private SparseStringArrayVector alternativeRoots;
    private SparseStringArrayVector alternativeStems;
    private SparseStringArrayVector alternativePartsOfSpeech;
    private SparseStringArrayVector alternativeCompounds;
    /**
     * Cursor into sentenceBoundaries, pointing at the next boundary not yet reached.
     */
    private int sentencePosition;

    /**
     * Constructs a token iterator based on the given raw result access instance.
     */
    public TokenIteratorResultAccess(AbstractResultAccess resultAccess) {
        // Keeps whatever arrays and vectors the getters return without copying them here; a null
        // result means next skips that kind of value.
        tokens = resultAccess.getTokens();

        if (tokens != null) {
            this.tokenCount = tokens.length;
        }

        this.normalized = resultAccess.getNormalizedToken();
        this.stems = resultAccess.getStem();
        this.lemmas = resultAccess.getLemma();
        this.roots = resultAccess.getRoots();
        this.manyToOneNormalized = resultAccess.getManyToOneNormalizedToken();

        this.partsOfSpeech = resultAccess.getPartOfSpeech();
        this.prefixStemLengths = resultAccess.getTokenPrefixStemLength();
        this.offsets = resultAccess.getTokenOffset();
        this.flags = resultAccess.getFlags();
        this.sentenceBoundaries = resultAccess.getSentenceBoundaries();
        this.stopwords = resultAccess.getStopword();

        this.compounds = resultAccess.getCompound();
        this.readings = resultAccess.getReading();
        this.alternativeNorms = resultAccess.getAlternativeNormalizedToken();
        this.alternativeLemmas = resultAccess.getAlternativeLemmas();
        this.alternativeRoots = resultAccess.getAlternativeRoots();
        this.alternativeStems = resultAccess.getAlternativeStems();
        this.alternativePartsOfSpeech = resultAccess.getAlternativePartsOfSpeech();
        this.alternativeCompounds = resultAccess.getAlternativeCompounds();
    }

    /**
     * Constructs a token iterator based on the results held by the given RLP context.
     *
     * @param context The RLP context holding the processing results.
     * @deprecated Use {@link #TokenIteratorResultAccess(AbstractResultAccess)} instead.
     */
    @Deprecated
    public TokenIteratorResultAccess(RLPContext context) {
        // Wraps the context in a ResultAccess and reads every result from that.
        this(new ResultAccess(context));
    }

    /**
     * Resets the iterator's position to the beginning of the tokens and related results.
     */
    public void reset() {
        // Needed before a second pass, since next only moves the index and the cursors forward.
        currentTokenIndex = 0;

        if (sentenceBoundaries != null) {
            sentencePosition = 0;
        }

        if (stopwords != null) {
            stopwordsPosition = 0;
        }

        compIndex = 0;
        readingIndex = 0;
        altNormIndex = 0;
        altLemmaIndex = 0;
        altStemIndex = 0;
        altRootIndex = 0;
        altPosIndex = 0;
        altCompoundsIndex = 0;
    }

    /**
     * Returns the number of tokens represented.
     */
    public int size() {
        return tokenCount;
    }

    /**
     * Returns whether a next element exists.
     */
    public boolean hasNext() {
        return currentTokenIndex < tokenCount;
    }

    /**
     * Populates the given token data transport object with the token's results and advances one token.
     *
     * @param tokenData The token data transport object to populate.
     * @return true on success, false if there are no more tokens
     */
    public boolean next(TokenData tokenData) {
        // Also covers a null token array, where tokenCount stays 0.
        if (currentTokenIndex >= tokenCount) {
            return false;
        }

        tokenData.reset();
        tokenData.setText(tokens[currentTokenIndex]);

        if (offsets != null) {
            // For token 3 this reads offsets[6] as start and offsets[7] as end.
            tokenData.setStartCharacterOffset(offsets[currentTokenIndex * 2]);
            tokenData.setEndCharacterOffset(offsets[currentTokenIndex * 2 + 1]);
        }

        if (normalized != null) {
            tokenData.setNormalizedText(normalized[currentTokenIndex]);

            // Nested so the lengths are attached only when normalized text is present, even if the
            // length array exists.
            if (prefixStemLengths != null) {
                int pl = prefixStemLengths[currentTokenIndex * 2];
                int sl = prefixStemLengths[currentTokenIndex * 2 + 1];
                tokenData.setNormalizedPrefixLength(pl);
                tokenData.setNormalizedStemLength(sl);
            }
        }

        if (stems != null) {
            tokenData.setStem(stems[currentTokenIndex]);
        }

        if (lemmas != null) {
            tokenData.setLemma(lemmas[currentTokenIndex]);
        }

        if (roots != null) {
            tokenData.setRoot(roots[currentTokenIndex]);
        }

        if (manyToOneNormalized != null) {
            tokenData.setManyToOneNormalizedForm(manyToOneNormalized[currentTokenIndex]);
        }

        if (partsOfSpeech != null) {
            tokenData.setPartOfSpeech(partsOfSpeech[currentTokenIndex]);
        }

        if (flags != null) {
            tokenData.setFlags(flags[currentTokenIndex]);
        }

        // Set explicitly on every call because the same TokenData may be passed in again; only a
        // matching boundary switches it on.
        tokenData.setLastTokenInSentence(false);

        if (sentenceBoundaries != null && sentencePosition < sentenceBoundaries.length) {
            int cur = sentenceBoundaries[sentencePosition];

            // The boundary holds the index after the sentence's last token, so token i ends a
            // sentence when i + 1 equals it; only then does the cursor move on, which is why the
            // boundaries must ascend.
            if ((currentTokenIndex + 1) == cur) {
                tokenData.setLastTokenInSentence(true);
                sentencePosition++;
            }
        }

        tokenData.setStopword(false);

        // Same cursor scheme as sentence ends, but the entry is the token's own index: with {0, 4}
        // tokens 0 and 4 are flagged and the cursor ends at 2.
        if (stopwords != null && stopwordsPosition < stopwords.length) {
            int cur = stopwords[stopwordsPosition];

            if (currentTokenIndex == cur) {
                tokenData.setStopword(true);
                stopwordsPosition++;
            }
        }

        // Each sparse result below follows one pattern: clear it to null, fill it only when the
        // vector's next unmatched entry belongs to this token, then advance that vector's cursor.
        // An entry whose token index is below the current token never matches and holds back every
        // entry after it.
        tokenData.setCompoundComponents(null);

        if (compounds != null && compIndex < compounds.size()) {
            if (currentTokenIndex == compounds.getTokenIndex(compIndex)) {
                tokenData.setCompoundComponents(compounds.getStrings(compIndex));
                compIndex++;
            }
        }

        tokenData.setReadings(null);

        if (readings != null && readingIndex < readings.size()) {
            if (currentTokenIndex == readings.getTokenIndex(readingIndex)) {
                tokenData.setReadings(readings.getStrings(readingIndex));
                readingIndex++;
            }
        }

        tokenData.setAlternativeNormalizedForms(null);

        if (alternativeNorms != null && altNormIndex < alternativeNorms.size()) {
            if (currentTokenIndex == alternativeNorms.getTokenIndex(altNormIndex)) {
                tokenData.setAlternativeNormalizedForms(alternativeNorms.getStrings(altNormIndex));
                altNormIndex++;
            }
        }

        tokenData.setAlternativeLemmas(null);

        if (alternativeLemmas != null && altLemmaIndex < alternativeLemmas.size()) {
            if (currentTokenIndex == alternativeLemmas.getTokenIndex(altLemmaIndex)) {
                tokenData.setAlternativeLemmas(alternativeLemmas.getStrings(altLemmaIndex));
                altLemmaIndex++;
            }
        }

        tokenData.setAlternativeStems(null);

        if (alternativeStems != null && altStemIndex < alternativeStems.size()) {
            if (currentTokenIndex == alternativeStems.getTokenIndex(altStemIndex)) {
                tokenData.setAlternativeStems(alternativeStems.getStrings(altStemIndex));
                altStemIndex++;
            }
        }

        tokenData.setAlternativeRoots(null);

        if (alternativeRoots != null && altRootIndex < alternativeRoots.size()) {
            if (currentTokenIndex == alternativeRoots.getTokenIndex(altRootIndex)) {
                tokenData.setAlternativeRoots(alternativeRoots.getStrings(altRootIndex));
                altRootIndex++;
            }
        }

        tokenData.setAlternativePartsOfSpeech(null);

        if (alternativePartsOfSpeech != null && altPosIndex < alternativePartsOfSpeech.size()) {
            if (currentTokenIndex == alternativePartsOfSpeech.getTokenIndex(altPosIndex)) {
                tokenData.setAlternativePartsOfSpeech(alternativePartsOfSpeech.getStrings(altPosIndex));
                altPosIndex++;
            }
        }

        tokenData.setAlternativeCompounds(null);

        if (alternativeCompounds != null && altCompoundsIndex < alternativeCompounds.size()) {
            if (currentTokenIndex == alternativeCompounds.getTokenIndex(altCompoundsIndex)) {
                tokenData.setAlternativeCompounds(alternativeCompounds.getStrings(altCompoundsIndex));
                altCompoundsIndex++;
            }
        }

        // Advanced last because every index computed above must refer to this token.
        currentTokenIndex++;
        return true;
    }

}
