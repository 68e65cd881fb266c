/*
 * Segments a span of Chinese text by keeping a pool of competing segmentation theories, capped at
 * MAX_THEORIES, and advancing one character at a time. The lexeme scanner is run over the span
 * first and then queried for the lexemes found at each position. Wherever a theory ends, each
 * theory ending there is extended with the first lexeme and cloned for the others. The pool is
 * then pruned by user-dictionary preference, repeated leaves, inferior theories sharing a last
 * lexeme and a cost cutoff. The winner has its POS_NP/TYPE_N lexemes split into surname and given
 * name, and its visible lexemes become tokens with lemma, part of speech, readings and optional
 * decompounding.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.dm.HanMorphoAnalysis;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.rosette.dm.Token;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class ChineseSegmenter extends Segmenter<ChineseWordInfo, ChineseWordInfo.Entry, ChineseLexeme> {
    private static final int PRUNE_CUTOFF = 4; //max theories to save after pruning
    private static final int MAX_LEMMAS = 6;
    private static final int MAX_THEORIES = 10;

    protected final ChineseLanguageSupport languageSupport;

    final ChineseReadingDictionary readingDictionary;
    /**
     * Read from the FavorUserDictionary option; with minSegments of 1, pruning drops theories that
     * do not end in a user-defined lexeme as soon as any theory does.
     */
    private final boolean favorUserDictionary;
    /**
     * Read from the DecomposeCompounds option; finalAnswer decompounds a visible token only when
     * this is set and the current pass is not itself for decompounding.
     */
    private final boolean decompound;
    /**
     * Starts empty and only grows: segmentChineseName adds each given name it splits off, and a
     * later lexeme whose text exactly matches one is then kept whole instead of being split again.
     */
    private final KeywordDictionary givenNames;

    ChineseSegmenter(ChineseLanguageSupport languageSupport, Dictionary<ChineseWordInfo, ChineseWordInfo.Entry> dictionary,
                     ChineseReadingDictionary readingDictionary, KeywordDictionary stopwords) {
        super(new ChineseLexemeScanner(languageSupport, dictionary), stopwords);

        this.languageSupport = languageSupport;
        this.readingDictionary = readingDictionary;
        this.favorUserDictionary = LanguageSupport.checkflag(languageSupport.options, XlaOption.FavorUserDictionary.asMask());

        decompound = LanguageSupport.checkflag(languageSupport.options, XlaOption.DecomposeCompounds.asMask());

        givenNames = new KeywordDictionary();
    }

    @Override
    protected ChineseLanguageSupport getLanguageSupport() {
        return languageSupport;
    }

    /**
     * Returns null when pickWinner finds no theory; otherwise returns the winner's tokens.
     * minSegments is passed on to pruning and to winner selection.
     */
    @Override
    protected List<TokenWithBenefits> internalSegmentThisText(char[] text, int start, int end, int minSegments, boolean forDecompounding) {
        if (Debug.debug) {
            Debug.format("----------------------------------------------------------------%n");
            Debug.format("segmenting the following unicode text:%n[");
            Debug.format(starControlChars(new String(text, start, end - start)));
            Debug.format("]%n");
        }

        // The scan must run before the loop, which reads per-position lexeme counts and lexemes
        // back from the scanner.
        lexemeScanner.scan(text, start, end, forDecompounding);

        // the theories we are investigating as possibilities for the parsing of the text.
        final TheoryManager<ChineseLexeme> theories = new TheoryManager<>(MAX_THEORIES);

        // start with an empty one, so there's always one.
        theories.addTheory(new ChineseSegmentationTheory(languageSupport));

        // pos advances from start to end over the text
        for (int pos = start; pos < end; pos++) {

            if (Debug.debug) {
                Debug.format("    ~~~~~~~~%n    =Advancing to the next character: {%d}:%n", pos - start);
                Debug.format("    =Dictionary lookup:%n\t[");
                Debug.format(starControlChars(new String(text, pos, end - pos)));
                Debug.format("]%n");
                int lexemeCount = lexemeScanner.getLexemeCount(pos);
                if (lexemeCount == 0) {
                    Debug.format("      No Matches%n");
                } else {
                    Debug.format("      %d Matches: ", lexemeCount);
                    for (int z = 0; z < lexemeCount; z++) {
                        Debug.format("[%d]", lexemeScanner.getLexeme(pos, z).length());
                    }
                    Debug.format("%n");
                }
            }

            // Pruning comes before correctMinLength, so the minimum length is computed over the
            // theories left after it.
            pruneDeadTheories(start, theories, pos);
            assert theories.count() != 0; // there has to be one always

            theories.correctMinLength();

            // Positions where the shortest theory does not end are skipped, so branching and
            // pruning happen only at segment boundaries.
            boolean posEndsATheory = pos - start == theories.getMinLength();

            // extend the theories ending here and branch into alternatives
            if (posEndsATheory) {
                // Branches are collected in a separate pool and merged only after every theory has
                // been visited, so a clone is not extended a second time at this position.
                TheoryManager<ChineseLexeme> newTheories = new TheoryManager<>(MAX_THEORIES);

                generateNewTheories(start, lexemeScanner, theories, pos, newTheories);

                appendNewTheories(theories, newTheories);

                // PRUNE_CUTOFF is the pool size at or below which both count-based prunes do
                // nothing; the leaf prune still runs.
                pruneUnlikelyTheories(theories, PRUNE_CUTOFF, minSegments);
            }

            // if the current char is a surrogate highSurrogate we know that the next char is a
            // lowSurrogate; we therefore must advance text index one more time.
            if (Character.isSurrogate(text[pos])) {
                pos++;
            }
        }

        //NOTE:  do not allow empty theoryManager into this loop, or dereferencing something that is not there happens.
        for (SegmentationTheory<ChineseLexeme> theory: theories) {
            // Called on every surviving theory before pickWinner, so all of them are compared
            // after the same end-of-text step.
            theory.processEndOfTheory();
        }

        // pickWinner may return null; contemplateWinner then returns null to the caller.
        SegmentationTheory<ChineseLexeme> winner = pickWinner(theories, minSegments);

        return contemplateWinner(text, start, forDecompounding, winner);
    }

    @Override
    protected int getMaxTheories() {
        return MAX_THEORIES;
    }

    /**
     * Works only on theories whose segment ends at offset pos - start. While the main pool is not
     * full, lexeme 0 extends the theory in place and lexemes 1 to n-1 each go to a clone in
     * newTheories until that pool fills; three lexemes give one extended theory plus two clones.
     * Once the main pool is full, no clones are made and every eligible theory gets the single
     * longest lexeme. A theory with no lexeme at pos is left as it is.
     */
    private static void generateNewTheories(int start, LexemeScanner<ChineseWordInfo, ChineseWordInfo.Entry, ChineseLexeme> lexemeScanner,
                                            TheoryManager<ChineseLexeme> theories, int pos, TheoryManager<ChineseLexeme> newTheories) {
        // Set after the first full-pool extension, so the longest lexeme is searched for once and
        // reused for the remaining theories.
        boolean theoriesIsFull = false;
        ChineseLexeme longestLexeme = null;
        int lexemeCount = lexemeScanner.getLexemeCount(pos);

        // extend every theory that ends at pos by the lexemes found there
        for (SegmentationTheory<ChineseLexeme> currentTheory : theories) {
            // note the cleverness here.  if we are at min-length, all theories are at currpos, so they are
            // all eligible.
            if (currentTheory.isSegmentEnding(pos - start)) {
                if (!theories.isFull()) {
                    if (lexemeCount != 0) {

                        // Clone the seed theory and add the alternate segmentation
                        for (int word = 1; word < lexemeCount && !newTheories.isFull(); word++) {
                            ChineseSegmentationTheory newTheory = new ChineseSegmentationTheory(currentTheory);
                            ChineseLexeme thisLexeme = lexemeScanner.getLexeme(pos, word);
                            newTheory.addSegment(thisLexeme, true);
                            newTheories.addTheory(newTheory);
                        }

                        // Extend the current theory
                        ChineseLexeme thisLexeme = lexemeScanner.getLexeme(pos, 0);

                        currentTheory.addSegment(thisLexeme, true);
                    }
                } else if (lexemeCount != 0) {
                    // we're out of theories.  Just pick the longest one and extend everyone with that.
                    if (!theoriesIsFull) {
                        assert lexemeCount > 0;
                        // but do it only once.
                        longestLexeme = lexemeScanner.getLexeme(pos, 0);
                        int longestLexemeLength = longestLexeme.length();
                        // The strict comparison keeps the earliest of equally long lexemes;
                        // lengths [2,3,3] pick index 1.
                        for (int i = 1; i < lexemeCount; i++) {
                            ChineseLexeme lexeme = lexemeScanner.getLexeme(pos, i);
                            int length = lexeme.length();
                            if (length > longestLexemeLength) {
                                longestLexemeLength = length;
                                longestLexeme = lexeme;
                            }
                        }
                    }
                    currentTheory.addSegment(longestLexeme, true);
                    Debug.format("      full! extending theory with a new morpheme [%d]%n", longestLexeme.length());
                    theoriesIsFull = true;
                }
            }
        }
    }

    /**
     * The new theories go after the existing ones; pruneUnlikelyTheories re-sorts the merged pool
     * afterwards.
     */
    private static void appendNewTheories(TheoryManager<ChineseLexeme> theories, TheoryManager<ChineseLexeme> newTheories) {
        // Add the okay new theories
        if (newTheories.count() > 0) {
            Debug.format("%n    =adding new theories:%n");
            theories.trace("    here are the theories BEFORE adding:%n");
            newTheories.sort(false);
            newTheories.trace("    here are the new theories:%n");
            theories.append(newTheories);
            theories.trace("    here are the theories AFTER adding:%n");
        }
    }

    /**
     * Order matters: the user-dictionary filter runs before the sort, both count-based steps rely
     * on the sorted order, and the leaf step between them shrinks the pool before the final cost
     * cutoff.
     */
    private void pruneUnlikelyTheories(TheoryManager<ChineseLexeme> theoryManager, int pruneCutoff, int minSegments) {
        Debug.format("    PruneUnlikelyTheories minSegments=%d%n", minSegments);

        pruneForFavorUserDictionary(theoryManager, minSegments);

        theoryManager.sort(true);
        theoryManager.trace("    =pruning%n    here are the theories BEFORE pruning:%n");

        // Prune #1:  count cutoff.  Note that theories has been sorted.
        // theories with fewer than pruneCutoff are not eligible for pruning.
        pruneForCutoff(theoryManager, pruneCutoff);

        // Prune #2:  common and inferior leaves.
        pruneForCommonAndInferiorLeaves(theoryManager);

        // Prune #3   count
        pruneForCutoff2(theoryManager, pruneCutoff);

        theoryManager.trace("    here are the theories AFTER pruning:%n");
    }

    //if any theory ends with a user-defined token, remove all theories that don't end with a user-defined token
    private void pruneForFavorUserDictionary(TheoryManager<ChineseLexeme> theories, int minSegments) {
        // Does nothing unless minSegments is 1 and the option is set.
        if (minSegments != 1 || !favorUserDictionary) {
            return;
        }

        boolean lastLexemeUserDefined = false;
        for (int theory = 0; theory < theories.count(); theory++) {
            final SegmentationTheory<ChineseLexeme> t = theories.getTheory(theory);
            final int segmentCount = t.count;
            // Reads each theory's last segment, so every theory here must hold at least one.
            final ChineseLexeme lastLexeme = t.get(segmentCount - 1);
            if (lastLexeme.userDefined) {
                lastLexemeUserDefined = true;
                break;
            }
        }

        if (lastLexemeUserDefined) {
            //remove all theories that do not end with a user-defined token
            Iterator<SegmentationTheory<ChineseLexeme>> iterator = theories.iterator();
            while (iterator.hasNext()) {
                final SegmentationTheory<ChineseLexeme> t = iterator.next();
                final int segmentCount = t.count;
                final ChineseLexeme lastLexeme = t.get(segmentCount - 1);
                if (!lastLexeme.userDefined) {
                    // Only runs when some theory ends user-defined, and that theory is kept, so
                    // this filter can never empty the pool.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Runs only when the pool holds more than pruneCutoff theories. Walking the sorted pool, it
     * keeps a theory if its last lexeme differs from the last kept one or its cost is higher, and
     * deletes it otherwise. Leaf/cost pairs (A,5),(A,5),(A,7),(B,7) keep the first, delete the
     * second, keep the third for its higher cost and keep the fourth for its different leaf. A
     * score of 0 also means nothing has been kept yet, so the theory after a cost-0 one is always
     * kept.
     */
    private static void pruneForCutoff(TheoryManager<ChineseLexeme> theories, int pruneCutoff) {

        // removes theories whose last lexeme and score do not differ from the previously kept theory
        if (theories.count() > pruneCutoff) {
            int score = 0;
            ChineseLexeme lastLexeme = null;
            final ListIterator<SegmentationTheory<ChineseLexeme>> pruneIterator = theories.listIterator(0);

            int theoryIndex = 0;
            while (pruneIterator.hasNext()) {

                SegmentationTheory<ChineseLexeme> theory = pruneIterator.next();

                ChineseLexeme lexeme = theory.get(theory.count - 1);

                if (score == 0) {
                    score = theory.primaryCost();
                    lastLexeme = lexeme;
                } else if (lastLexeme != null && !lastLexeme.isSame(lexeme) || score < theory.primaryCost()) {
                    score = theory.primaryCost();
                    lastLexeme = lexeme;
                } else {
                    Debug.format("    deleting theory %d with same score %d in group%n", theoryIndex, score);
                    pruneIterator.remove();
                }
                theoryIndex++;
            }
        }

    }

    /**
     * For each theory i, later theories that end with the same lexeme and cost strictly more are
     * set to null, and the lowest nulled index goes to collapse. Equal costs survive. Leaf/cost
     * pairs (A,5),(B,6),(A,8) null index 2. The null checks skip slots already nulled.
     */
    private static void pruneForCommonAndInferiorLeaves(TheoryManager<ChineseLexeme> theoryManager) {

        final List<SegmentationTheory<ChineseLexeme>> theories = theoryManager.getTheories();

        for (int i = 0; i < theories.size(); i++) {
            final SegmentationTheory<ChineseLexeme> theory = theories.get(i);

            if (theory != null) {
                final ChineseLexeme lastLexeme = theory.get(theory.count - 1);
                int firstDeleted = Integer.MAX_VALUE;
                // The size is read again for each outer theory, after any earlier collapse.
                final int count = theories.size();
                for (int j = i + 1; j < count; j++) {
                    final SegmentationTheory<ChineseLexeme> t = theories.get(j);
                    // if it has the same lexeme as we have at the end, and our cost is smaller,
                    // drop the other one.
                    if (t != null && lastLexeme.isSame(t.get(t.count - 1)) && theory.primaryCost() < t.primaryCost()) {
                        Debug.format("    deleting %d (theory with common and inferior leaves)%n", j);

                        theories.set(j, null);

                        if (j < firstDeleted) {
                            firstDeleted = j;
                        }
                    }

                }
                if (firstDeleted != Integer.MAX_VALUE) {
                    theoryManager.collapse(firstDeleted);
                }
            }
        }
    }

    /**
     * Needs the sorted pool. The cost at index pruneCutoff - 1 becomes the cutoff, and from the
     * first later theory whose cost reaches it, that theory and every one after it are removed.
     * With a cutoff of 4 and costs [10,12,15,15,18,20], the cutoff cost is 15, so indexes 4 and 5
     * go and four theories remain.
     */
    private static void pruneForCutoff2(TheoryManager<ChineseLexeme> theoryManager, int pruneCutoff) {

        final List<SegmentationTheory<ChineseLexeme>> theories = theoryManager.getTheories();

        if (theories.size() > pruneCutoff) {
            int cutoffScore = theories.get(pruneCutoff - 1).primaryCost();
            boolean okayToDelete = false;

            final ListIterator<SegmentationTheory<ChineseLexeme>> pruneIterator = theories.listIterator(pruneCutoff);
            int theoryIndex = pruneCutoff;
            while (pruneIterator.hasNext()) {
                SegmentationTheory<ChineseLexeme> theory = pruneIterator.next();
                if (okayToDelete || theory.primaryCost() >= cutoffScore) {
                    okayToDelete = true; // once you decide to delete, all
                    // following are deleted.
                    Debug.format("    deleting %d%n", theoryIndex);
                    pruneIterator.remove();
                }
                theoryIndex++;
            }
        }
    }

    /**
     * A null winner gives a null result; otherwise the name-split copy of the winner is what gets
     * turned into tokens.
     */
    private List<TokenWithBenefits> contemplateWinner(char[] text, int start, boolean forDecompounding, SegmentationTheory<ChineseLexeme> winner) {
        if (winner == null) {
            Debug.format("    = No theories available after pruning and picking winners%n%n");
            return null;
        } else {
            winner = segmentChineseName(text, start, winner);
        }

        if (Debug.debug) {
            Debug.format("    =The winner is%n");
            winner.dump();
        }

        Debug.format("    =done segmenting%n%n");

        return finalAnswer(winner, forDecompounding);
    }

    // takes a segmentation theory and returns a copy in which full Chinese names are split into surname and given name
    private SegmentationTheory<ChineseLexeme> segmentChineseName(char[] text, int start, SegmentationTheory<ChineseLexeme> theory) {
        // The result is built from a fresh theory, with every lexeme that is not split copied. pos
        // tracks each lexeme's offset in text, which requires the winner's lexemes to cover the
        // span contiguously from start.
        ChineseSegmentationTheory t = new ChineseSegmentationTheory(languageSupport);

        int pos = start;
        for (ChineseLexeme lexeme : theory) {
            int lexemeLength = lexeme.length();

            // Only multi-char lexemes tagged POS_NP and TYPE_N are split, and only when their text
            // is not already a recorded given name.
            if (lexemeLength > 1 && LanguageSupport.checkflag(lexeme.pos, ChineseLexcode.POS_NP)
                    && LanguageSupport.checkflag(lexeme.type, ChineseLexcode.TYPE_N)
                    && !findExactGivenName(text, pos, pos + lexemeLength)) {
                // Surname length in chars is 1, or 2 when the first character is a surrogate pair,
                // or 2 when the first two chars match a listed pair and at least one char follows.
                // A 3-char lexeme at 10 gives 10-11 and 11-13; a 4-char lexeme with a listed pair
                // gives 10-12 and 12-14.
                int surnameOffset = 1;

                // Check for surrogate pairs in Chinese string
                if (Character.isHighSurrogate(text[pos]) && Character.isLowSurrogate(text[pos + 1])) {
                    surnameOffset++;
                }

                if (lexemeLength > 2 && isCompoundSurname(text, pos)) {
                    surnameOffset = 2;
                }

                // Both halves get POS_NP, TYPE_UNKNOWN_OTHER and RANK_A, whatever the source
                // lexeme's info was.
                t.addSegment(languageSupport.createLexeme(text, pos, pos + surnameOffset, new ChineseWordInfo.Builder().entry(
                        ChineseLexcode.POS_NP,
                        ChineseLexcode.TYPE_UNKNOWN_OTHER,
                        ChineseLexcode.RANK_A).build(), 0), false);
                t.addSegment(languageSupport.createLexeme(text, pos + surnameOffset,
                        pos + lexemeLength, new ChineseWordInfo.Builder().entry(
                                ChineseLexcode.POS_NP,
                                ChineseLexcode.TYPE_UNKNOWN_OTHER,
                                ChineseLexcode.RANK_A).build(), 0), false);
                // Recording the given name changes how findExactGivenName answers on later lexemes
                // and later calls.
                givenNames.addLexeme(text, pos + surnameOffset, pos + lexemeLength);
            } else {
                t.addSegment(new ChineseLexeme(lexeme), false);
            }

            pos += lexemeLength;
        }

        return t;
    }

    private boolean findExactGivenName(char[] text, int start, int end) {
        return givenNames.findExact(text, start, end, languageSupport.lookupOptions);
    }

    /**
     * Called only for lexemes longer than two chars, so start + 1 is in range. Compares the first
     * two chars with a fixed set of pairs, one of them written as a Unicode escape.
     */
    private static boolean isCompoundSurname(char[] text, int start) {
        char c0 = text[start];
        char c1 = text[start + 1];
        return c0 == '东' && c1 == '郭' || c0 == '公' && c1 == '孙' || c0 == '单' && c1 == '于'
                || c0 == '司' && c1 == '徒' || c0 == '司' && c1 == '空' || c0 == '司' && c1 == '马'
                || c0 == '慕' && c1 == '容' || c0 == '欧' && c1 == '阳' || c0 == '澹' && c1 == '台'
                || c0 == '皇' && c1 == '甫' || c0 == '诸' && c1 == '葛' || c0 == '上' && c1 == '官'
                || c0 == '沙' && c1 == '\u5412' || c0 == '東' && c1 == '郭' || c0 == '公' && c1 == '孫'
                || c0 == '單' && c1 == '於' || c0 == '司' && c1 == '馬' || c0 == '歐' && c1 == '陽'
                || c0 == '諸' && c1 == '葛';
    }

    // A decomposition is valid if it has more than one token, no unknown tokens, and at least one token longer than one char.
    @Override
    protected boolean isValidDecomposition(List<TokenWithBenefits> results) {
        if (results.size() <= 1) {
            return false;
        }

        boolean seenLongerToken = false;
        for (TokenWithBenefits token : results) {
            // unknownType is set in finalAnswer for UNKNOWN_WORD tokens.
            if (token.unknownType) {
                return false;
            }

            if (!seenLongerToken && token.token.getText().length() > 1) {
                seenLongerToken = true;
            }
        }

        return seenLongerToken;
    }

    @Override
    protected List<TokenWithBenefits> segmentCompoundWithPattern(Lexeme lexeme, byte[] pattern) {
        // Pattern entries are part lengths laid end to end; {2,1,2} gives the ranges 0-2, 2-3 and
        // 3-5, which are handed to createSimpleResult.
        List<TokenWithBenefits> results = new ArrayList<>(pattern.length);

        int prev = 0;
        for (byte patternElement : pattern) {
            results.add(createSimpleResult(lexeme, prev, patternElement + prev));
            prev += patternElement;
        }
        return results;
    }

    /**
     * Token types that are not visible are dropped, and so are stopwords when ignoreStopwords is
     * set, so the list can be shorter than the theory.
     */
    private List<TokenWithBenefits> finalAnswer(SegmentationTheory<ChineseLexeme> input, boolean forDecompounding) {
        List<TokenWithBenefits> results = new ArrayList<>(input.count);
        for (ChineseLexeme l : input) {
            final Lexeme.TokenType tokenType = l.tokenType();
            if (tokenType.visible()) {
                final String text = tokenText(l);
                if (ignoreStopwords && stopwords.findExact(text.toCharArray(), 0, text.length(), languageSupport.lookupOptions)) {
                    continue;
                }
                final Token.Builder builder = new Token.Builder(l.getStart(), l.getEnd(), text);
                // When the token text differs in length from the lexeme, the source characters
                // between start and end are kept as an extended property.
                if (text.length() != l.length()) {
                    final String originalText = new String(l.getText()).substring(l.getStart(), l.getEnd());
                    builder.extendedProperty("com.dorrolia.shaded.com.dorrolia.rosette.breaks.originalChars", originalText);
                }

                final HanMorphoAnalysis.Builder maBuilder = new HanMorphoAnalysis.Builder();

                // Decompounding is done on a copy that carries the token text, so l itself is not
                // passed on.
                if (!forDecompounding && decompound) {
                    final ChineseLexeme copy = new ChineseLexeme(text, l);
                    decompound(copy, maBuilder, false);
                }

                // The tag set is attached only together with a non-null primary part of speech.
                if (generatePos) {
                    final String posStr = l.getPartOfSpeech();
                    if (posStr != null) {
                        maBuilder.partOfSpeech(posStr);
                        maBuilder.tagSet(TagSet.BT_CHINESE);
                    }
                    final String secondaryPosStr = l.getSecondaryPartOfSpeech();
                    if (secondaryPosStr != null) {
                        maBuilder.secondaryPartOfSpeech(secondaryPosStr);
                    }
                }

                // The lemma is always the token text itself.
                maBuilder.lemma(text);

                if (readingDictionary != null) {
                    // Readings are looked up only for unknown, numeric and known words, and only
                    // when a reading dictionary was supplied.
                    if (tokenType == Lexeme.TokenType.UNKNOWN_WORD ||
                            tokenType == Lexeme.TokenType.NUMERIC_WORD ||
                            tokenType == Lexeme.TokenType.KNOWN_WORD) {
                        for (String reading : readingDictionary.getReadings(text)) {
                            maBuilder.addReading(reading);
                        }
                    }
                }
                builder.addAnalysis(maBuilder.build());

                // The unknown flag marks UNKNOWN_WORD tokens, which isValidDecomposition rejects.
                results.add(new TokenWithBenefits(builder.build(), tokenType == Lexeme.TokenType.UNKNOWN_WORD, l));
            }
        }

        return results;
    }
}
