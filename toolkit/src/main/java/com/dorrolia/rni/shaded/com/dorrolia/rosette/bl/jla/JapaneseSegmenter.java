package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.dm.HanMorphoAnalysis;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.rosette.dm.Token;
import com.dorrolia.shaded.com.ibm.icu.lang.UScript;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * JLA = Japanese Language Analyzer
 */
@SuppressWarnings("INSTANCE_OF_UNRELATED_CLASS")
class JapaneseSegmenter extends Segmenter<JapaneseWordInfo, JapaneseWordInfo.Entry, JapaneseLexeme> {
    /**
     * This is the number of top-ranked theories that cutoff pruning never removes.
     */
    private static final int PRUNE_CUTOFF = 9;
    /**
     * This is the limit passed to findAllMatches for katakana lookups.
     */
    private static final int MAX_LEMMAS = 14;
    /**
     * This is the capacity of every TheoryManager here. generateNewTheories stops adding theories
     * once it is reached.
     */
    private static final int MAX_THEORIES = 23;
    protected final JapaneseLanguageSupport languageSupport;
    private final Dictionary<JapaneseWordInfo, JapaneseWordInfo.Entry> dictionary;
    private final LookupOptions lookupOptions;
    private final boolean whitespaceTokenization;
    private final boolean favorUserDictionary;
    private final boolean decompound;
    private final JapaneseReadingDictionary readingDictionary;

    /**
     * Constructor.
     */
    JapaneseSegmenter(JapaneseLanguageSupport languageSupport,
                      Dictionary<JapaneseWordInfo, JapaneseWordInfo.Entry> dictionary,
                      JapaneseReadingDictionary readingDictionary,
                      KeywordDictionary stopwords) {
        super(new JapaneseLexemeScanner(languageSupport, dictionary), stopwords); // 1st!
        this.languageSupport = languageSupport;
        this.dictionary = dictionary;
        this.lookupOptions = languageSupport.getLookupOptions();
        // If whitespace-tokenization is requested, pick the theory
        // with least number of multi-character segments and then
        // judge ambiguous sequences as single long "unknowns".
        // Otherwise, pick the theory with the smallest overall cost.
        final int options = languageSupport.options;
        whitespaceTokenization = LanguageSupport.checkflag(options, XlaOption.WhitespaceTokenization.asMask());
        favorUserDictionary = LanguageSupport.checkflag(options, XlaOption.FavorUserDictionary.asMask());
        decompound = LanguageSupport.checkflag(options, XlaOption.DecomposeCompounds.asMask());
        this.readingDictionary = readingDictionary;
    }

    @Override
    protected JapaneseLanguageSupport getLanguageSupport() {
        return languageSupport;
    }

    /**
     * @return MAX_THEORIES
     */
    @Override
    protected int getMaxTheories() {
        return MAX_THEORIES;
    }

    // Must avoid deleting the longest "kono" or else won't pick the correct
    // theory from among: 3 segs (kono hin mo), 2 segs (konohin mo), and 1
    // segs (konohit mo). Same applies for "so", "a", and "ko". There is
    // some risk of getting stuck with 3 segments because of deleting the
    // two-segment postposition, but this issue must be weighed against
    // alternative problems above.
    private static boolean deletable(SegmentationTheory<JapaneseLexeme> s) {
        // The theory must have at least one segment. A theory whose last lexeme has pos
        // e_POS_UNKNOWN and subpos 1 is never removed by cutoff pruning.
        final int segmentCount = s.count;
        final JapaneseLexeme lastLexeme = s.get(segmentCount - 1);
        return (lastLexeme.pos != JapaneseLexcode.e_POS_UNKNOWN || lastLexeme.subpos != 1);
    }

    /**
     * Order matters here. The whitespace and user-dictionary filters run first. The sort follows,
     * because pruneForCutoff reads its threshold by index and pruneForCommonEnding keeps the first
     * theory for each ending.
     */
    private void pruneUnlikelyTheories(TheoryManager<JapaneseLexeme> theories, int pruneCutoff, int minSegments, int maxLength) {
        Debug.format("    PruneUnlikelyTheories minSegments=%d%n", minSegments);

        pruneForWhitespace(theories, maxLength);
        pruneForFavorUserDictionary(theories, minSegments);
        theories.sort(false);
        pruneForCutoff(theories, pruneCutoff);
        pruneForCommonEnding(theories);

        theories.trace("    here are the theories AFTER pruning:%n");
    }

    /**
     * If two theories have the same terminal lexeme, only the first of them is kept; since the theories
     * are sorted, that is the lowest-cost one. Terminal lexemes of zero length are not considered.
     */
    @SuppressWarnings("ReferenceEquality")
    private static void pruneForCommonEnding(TheoryManager<JapaneseLexeme> theoryManager) {
        Debug.format("    Pruning theories ending with same lexeme%n");
        List<SegmentationTheory<JapaneseLexeme>> theories = theoryManager.getTheories();
        final int count = theories.size();

        ObjectSet<JapaneseLexeme> seenTerminalLexemes = new ObjectOpenHashSet<>(count);
        int firstDeleted = -1;
        // doesn't look safe to use an iterator, once we might want to modify at index!
        for (int theoryIndex = 0; theoryIndex < count; theoryIndex++) {
            final SegmentationTheory<JapaneseLexeme> theory = theories.get(theoryIndex);
            final JapaneseLexeme lastLexeme = theory.get(theory.count - 1);
            if (seenTerminalLexemes.contains(lastLexeme)) {
                Debug.format("    deleting %d%n", theoryIndex);
                // heavy lifting, remove from array. Doing it here, lazily,
                // because usually there are no duplicates.
                theories.set(theoryIndex, null);
            } else if (lastLexeme.lengthNoSeparator == 0) {
                // not counting these
            } else {
                if (firstDeleted == -1) {
                    firstDeleted = theoryIndex;
                }
                seenTerminalLexemes.add(lastLexeme);
            }
        }
        if (firstDeleted != -1) {
            theoryManager.collapse(firstDeleted); // simple cleanup.
        }
    }

    private static void pruneForCutoff(TheoryManager<JapaneseLexeme> theories, int pruneCutoff) {
        //  Prune to pruneCutoff theories.  A fast way to get there by considering
        //  the last segment, since this is already sorted.
        theories.trace("    =pruning%n    here are the theories BEFORE pruning:%n");
        if (theories.count() > pruneCutoff) {
            Debug.format("    pruneCutoff %d%n", pruneCutoff);
            // The cost of the theory at index pruneCutoff - 1 is the threshold, and only theories
            // after it are candidates. Example: with 9, the ninth theory's cost is the threshold
            // and checking starts at the tenth. Theories for which deletable() is false are never
            // removed here, whatever their cost.
            final int cutoffScore = theories.getTheory(pruneCutoff - 1).primaryCost();
            boolean okayToDelete = false;
            ListIterator<SegmentationTheory<JapaneseLexeme>> pruneIterator = theories.listIterator(pruneCutoff);
            int theoryIndex = pruneCutoff;
            while (pruneIterator.hasNext()) {
                SegmentationTheory<JapaneseLexeme> theory = pruneIterator.next();
                // Once a theory dips below the cutoff theory, as soon
                // as we hit one that we allow to delete, we allow the next
                // one to delete, etc...but we still won't allow deleting a
                // theory until it falls below the cutoff, etc.
                if (deletable(theory) && (okayToDelete || theory.primaryCost() >= cutoffScore)) {
                    okayToDelete = true;
                    Debug.format("    deleting %d%n", theoryIndex);
                    pruneIterator.remove();
                }
                theoryIndex++;
            }
        }
    }

    private void pruneForFavorUserDictionary(TheoryManager<JapaneseLexeme> theories, int minSegments) {
        //
        // Here is a useful place to force user-dictionary preference - Figure out if there's any theory whose
        // last segment comes from a user dictionary, and if so, remove all theories whose last segments are not from the
        // user dictionary.
        //
        if (minSegments != 1 || !this.favorUserDictionary) {
            return;
        }
        boolean lastLexemeUserDictionary = false;
        for (int theory = 0; theory < theories.count(); theory++) {
            SegmentationTheory<JapaneseLexeme> t = theories.getTheory(theory);
            final int segmentCount = t.count;
            JapaneseLexeme lastLexeme = t.get(segmentCount - 1);
            if (lastLexeme.userDefined) {
                lastLexemeUserDictionary = true;
                break;
            }
        }
        //
        // if a theory's last segment is from the user dictionary, fail all theories that don't have userdictionary at the end.
        //
        if (lastLexemeUserDictionary) {
            Iterator<SegmentationTheory<JapaneseLexeme>> iterator = theories.iterator();
            while (iterator.hasNext()) {
                SegmentationTheory<JapaneseLexeme> t = iterator.next();
                final int segmentCount = t.count;
                JapaneseLexeme lastLexeme = t.get(segmentCount - 1);
                if (!lastLexeme.userDefined) {
                    iterator.remove();
                }
            }
        }
    }

    private void pruneForWhitespace(TheoryManager<JapaneseLexeme> theories, int maxLength) {
        //
        // If they've told us to follow whitespace, find the minimum number of segments to span
        // the entire input (unless there is no way to span the input).
        //
        if (!this.whitespaceTokenization) {
            return;
        }
        theories.sort(false);
        theories.trace("    =pruning\n    WhitespaceTokenization: here are the theories BEFORE pruning:%n");
        Iterator<SegmentationTheory<JapaneseLexeme>> iterator = theories.iterator();
        while (iterator.hasNext()) {
            int length = 0;
            SegmentationTheory<JapaneseLexeme> t = iterator.next();
            for (int j = 0; j < t.count; j++) {
                JapaneseLexeme l = t.get(j);
                // A theory whose first lexeme is a lone middle dot counts as length 0 and is kept.
                if (j == 0 && l.length() == 1 && LanguageSupport.isMiddleDotCharacter(l.charAt(0))) {
                    break;
                }
                length += l.length();
            }
            // a length of 0 must have been a middle dot.
            if (length == 0 || length >= maxLength) {
                continue;
            }
            iterator.remove();
        }
        theories.trace("    =here are the theories remaining AFTER deleting the theories with more than one segment:%n");
    }

    private void doKatakanaLimit(char[] text, final int textStart, JapaneseSegmentationTheory output, JapaneseSegmentationTheory input, int start, int end) {
        int knownLength = 0;
        int unknownLength = 0;
        boolean hasMiddleDot = false;
        boolean hasUnknown = false;
        // Each user-dictionary lexeme in the run writes one record of four ints: its lexeme index,
        // its start and end offsets in text, and 1 if an unknown katakana lexeme occurred since
        // the previous record. There is at most one record per lexeme, hence 4 * (end - start).
        int[] combineRegions = new int[4 * (end - start)];
        int index = 0;

        assert (start <= end);
        for (int i = start; i < end; i++) {
            JapaneseLexeme l = input.get(i);
            if (this.favorUserDictionary && l.userDefined) {
                combineRegions[index] = i;
                // The offsets are taken before this lexeme's own length is added below, so the
                // record's start is where this lexeme begins. Example: textStart 10, earlier
                // lexemes of lengths 2 and 1, and this lexeme of length 3 give start 13 and end
                // 16.
                combineRegions[index + 1] = knownLength + unknownLength + textStart;
                combineRegions[index + 2] = knownLength + unknownLength + l.length() + textStart;
                combineRegions[index + 3] = (hasUnknown ? 1 : 0);
                index += 4;
                // Resetting here makes each record's flag describe only the stretch since the
                // previous user-dictionary lexeme.
                hasUnknown = false;
            }
            if (l.isKatakanaUnknown()) {
                hasUnknown = true;
                unknownLength += l.length();
            } else {
                knownLength += l.length();
            }

            //
            // If there is a middle dot, we should just add all the lexemes in this katakana group and return
            //
            if ((l.length() == 1) && LanguageSupport.isMiddleDotCharacter(l.charAt(0))) {
                hasMiddleDot = true;
                // Stopping here leaves the counters partial. The middle-dot path below never reads
                // them, because it copies the whole run unchanged.
                break;
            }
        }
        if (hasMiddleDot) {
            // no change - record as-is
            for (int i = start; i < end; i++) {
                JapaneseLexeme l = input.get(i);
                output.addSegment(l, false);
            }
        } else {
            // Replace or segment. User dictionary matches are kept as they are; the stretches
            // between them are replaced by a single unknown lexeme if they contain unknown katakana.
            int pStart = textStart;
            int iStart = start;
            for (int i = 0; i < index; i += 4) {
                // A flagged record replaces the stretch from pStart (the end of the previous
                // user-dictionary lexeme) to this lexeme's start with a single unknown lexeme.
                // Otherwise that stretch's lexemes are copied as they are.
                if (combineRegions[i + 3] != 0) { // replace
                    JapaneseLexeme l;
                    l = languageSupport.createUnknownLexeme(text, pStart, combineRegions[i + 1], null);
                    output.addSegment(l, false);
                } else { // copy in unmapped regions
                    for (int j = iStart; j < combineRegions[i]; j++) {
                        JapaneseLexeme l = input.get(j);
                        output.addSegment(l, false);
                    }
                }
                // The user-dictionary lexeme itself is always kept.
                JapaneseLexeme l = input.get(combineRegions[i]);
                output.addSegment(l, false);
                pStart = combineRegions[i + 2];
                iStart = combineRegions[i] + 1;
            }
            // These are the lexemes after the last user-dictionary lexeme. hasUnknown holds what
            // was seen since the last reset, and a flagged tail becomes one unknown lexeme ending
            // at textStart plus the run's total length.
            if (end > iStart) {
                if (hasUnknown) {
                    JapaneseLexeme l = languageSupport.createUnknownLexeme(text, pStart, textStart + knownLength + unknownLength, null);
                    output.addSegment(l, false);
                } else {
                    for (int j = iStart; j < end; j++) {
                        JapaneseLexeme l = input.get(j);
                        output.addSegment(l, false);
                    }
                }
            }
        }
    }

    // Collects runs of katakana lexemes and hands each run to doKatakanaLimit,
    // which may turn it into a single "unknown" lexeme.
    private void processLessThanLimitKatakana(char[] text, int start,
                                              JapaneseSegmentationTheory output, JapaneseSegmentationTheory input) {
        int startKatakana = 0;
        boolean processingKatakana = false;
        // textOffset is an absolute index into text. It must advance by every lexeme emitted, so
        // that startTextOffset marks where a run begins when it is handed to doKatakanaLimit.
        int textOffset = start;
        int startTextOffset = start;
        int i;

        for (i = 0; i < input.count; i++) {
            JapaneseLexeme l = input.get(i);
            boolean isKatakana = l.isKatakana(); // katakana but not uknown
            boolean hasMiddleDot = l.hasMiddleDot;

            if (isKatakana) {
                if (!processingKatakana) {
                    processingKatakana = true;
                    startKatakana = i;
                    startTextOffset = textOffset;
                }
            } else if (hasMiddleDot) {
                if (processingKatakana) {
                    // Here some previous (but in this iteration) katakana lexeme has a middle dot and this katakana should be connected to the set
                    // trailing the middle dot (" <katakana> - <katakana> "
                    int runEnd;
                    // The run is re-walked from its first katakana lexeme. It takes katakana
                    // lexemes and lone middle dots, and it stops at the first other lexeme.
                    for (runEnd = startKatakana; runEnd < input.count; runEnd++) {
                        JapaneseLexeme katakanaLexeme = input.get(runEnd);
                        if (!katakanaLexeme.isKatakana()) {
                            if (katakanaLexeme.length() == 1 && LanguageSupport.isMiddleDotCharacter(katakanaLexeme.charAt(0))) {
                                // noop
                            } else {
                                break;
                            }
                        }
                        output.addSegment(katakanaLexeme, false);
                        textOffset += katakanaLexeme.length();
                    }
                    // Here we copy the run-start to this point and set the start to the run-end, which is the end of this iteration of the outer loop.
                    i = runEnd - 1;
                    processingKatakana = false;
                    continue;
                }
                // Here the lexeme is has a middle-dot but is not katakana - like "nai.txt"
                output.addSegment(l, false);
                textOffset += l.length();
            } else {
                // here the lexeme is neither katakana nor has a middle dot.
                if (processingKatakana) {
                    // The run covers lexemes startKatakana..i-1. The current lexeme is emitted
                    // after it, which keeps text order.
                    this.doKatakanaLimit(text, startTextOffset, output, input, startKatakana, i);
                    // bump textOffset to the end of this run
                    for (int k = startKatakana; k < i; k++) {
                        JapaneseLexeme runLexeme = input.get(k);
                        textOffset += runLexeme.length();
                    }
                    processingKatakana = false;
                    startKatakana = i;
                }
                // this works either way, so always grab a lexeme and output it
                output.addSegment(l, false);
                textOffset += l.length();
            }
        }   // for
        if (processingKatakana) { //for case where lexeme ends with katakana
            // After the loop, i equals input.count, so the trailing run reaches the last lexeme.
            this.doKatakanaLimit(text, startTextOffset, output, input, startKatakana, i);
        }
    }

    // Joins a valid left compound-verb lexeme with the following right
    // compound-verb lexeme into a single lexeme.
    private void processCompoundVerb(char[] text, int start,
                                     JapaneseSegmentationTheory output,
                                     SegmentationTheory<JapaneseLexeme> input) {
        int textOffset = start;

        for (int i = 0; i < input.count; i++) {
            JapaneseLexeme lLexeme = input.get(i);
            if (Debug.debug) {
                Debug.format("    L Lexeme = ");
                lLexeme.dump();
            }
            // textOffset is advanced past the left lexeme first. The joined lexeme therefore
            // begins at textOffset - lLexeme.length() and ends after the right lexeme.
            textOffset += lLexeme.length();
            if (lLexeme.validLeftCompoundVerb()) {
                // A left lexeme with no following lexeme is emitted unchanged.
                if (i + 1 < input.count) {
                    JapaneseLexeme rLexeme = input.get(i + 1);
                    if (Debug.debug) {
                        Debug.format("    R Lexeme = ");
                        rLexeme.dump();
                    }
                    if (LanguageSupport.checkflag(rLexeme.pos, JapaneseLexcode.e_POS_V)
                            && rLexeme.conjug != JapaneseLexcode.e_CONJUG_F
                            && rLexeme.conjug != 0
                            ) {
                        Debug.format("    =Joining the left and right lexemes...%n");
                        // The two-byte pattern holds the left and right part lengths without
                        // separators.
                        byte[] pattern = new byte[2];
                        pattern[0] = (byte) lLexeme.lengthNoSeparator;
                        pattern[1] = (byte) rLexeme.lengthNoSeparator;
                        JapaneseLexeme newLexeme = languageSupport.createLexeme(text,
                                textOffset - lLexeme.length(),
                                textOffset + rLexeme.length(),
                                JapaneseLexcode.e_POS_V,
                                0,
                                rLexeme.conjug,
                                JapaneseLexcode.e_FLAGS_HIGH_FREQUENCY,
                                pattern);

                        InflectionInfo inflectionInfo = rLexeme.inflectionInfo.clone();
                        // The inflection point moves right by the left part's length. Example: a
                        // left length of 2 and a right inflection point of 1 give 3.
                        inflectionInfo.inflectionPoint = lLexeme.length() + rLexeme.inflectionInfo.inflectionPoint;
                        newLexeme.inflectable = rLexeme.inflectable;
                        newLexeme.inflectionInfo = inflectionInfo;
                        output.addSegment(newLexeme, false);
                        // The right lexeme was consumed by the join, so it is skipped.
                        i++;
                        textOffset += rLexeme.length();
                    } else {
                        output.addSegment(lLexeme, false);
                    }
                } else {
                    output.addSegment(lLexeme, false);
                }
            } else {
                output.addSegment(lLexeme, false);
            }
        }   // for
    }

    /**
     * Bits are tested from e_FLAGS_VERY_HIGH_FREQUENCY upward and the first set bit decides, so
     * flags with both e_FLAGS_VERY_HIGH_FREQUENCY and e_FLAGS_HIGH_FREQUENCY rank 10000. Flags
     * with none of these bits rank 1, which still beats the starting bestRanking of 0.
     */
    private static int flagsToRanking(int flags) {
        if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_VERY_HIGH_FREQUENCY)) {
            return 10000;
        } else if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_HIGH_FREQUENCY)) {
            return 1000;
        } else if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_MEDIUM_FREQUENCY)) {
            return 100;
        } else if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_LOW_FREQUENCY)) {
            return 10;
        } else {
            return 1;
        }
    }

    private JapaneseLexeme createKatakanaLexeme(char[] text, int start, int end) {
        // Only matches spanning exactly start..end are considered. A null result, or a result with
        // no full-length match, yields an unknown lexeme for the whole span.
        JapaneseWordInfo[] info = this.dictionary.findAllMatches(text, start, end, MAX_LEMMAS, lookupOptions);
        if (info == null) {
            // Create anyway. This could be a misspelled or mistyped katakana
            return this.languageSupport.createUnknownLexeme(text, start, end, null);
        }
        int bestRanking = 0;
        JapaneseLexeme l = null;
        for (JapaneseWordInfo thisInfo : info) {
            if (thisInfo.wordLength == end - start) {
                for (int i = 0; i < thisInfo.entries.size(); i++) {
                    JapaneseLexeme lexeme = languageSupport.createLexeme(text, start, end, thisInfo, i);
                    // The first full-length user-dictionary entry wins at once, before any
                    // ranking.
                    if (thisInfo.userDictionary) {
                        return lexeme;
                    }
                    int ranking = flagsToRanking(lexeme.flags);

                    // The strict > keeps the earliest entry among equal rankings.
                    if (ranking > bestRanking) {
                        bestRanking = ranking;
                        l = lexeme;
                    }
                }
            }
        }
        if (l == null) {
            // unlikely.
            l = this.languageSupport.createUnknownLexeme(text, start, end, null);
        }
        assert (l != null);
        return l;
    }

    //  Do NOT check for maximal matches when sequences of katakana are
    //  separated by middle dots; each piece between dots is looked up on its own.
    private void outputKatakanaStringWithMiddleDot(char[] text, final int textStart, final int textEnd,
                                                   int start, int end,
                                                   JapaneseSegmentationTheory output,
                                                   JapaneseSegmentationTheory input) {
        // A single lexeme is copied unchanged instead of being looked up again.
        if (start + 1 == end) {
            JapaneseLexeme l = input.get(start);
            output.addSegment(l, false);
        } else {                                // No maximal-munch...
            int s1 = textStart;
            // s1..s2 is the piece since the last dot. s2 starts one past s1, so a leading dot
            // character is caught by the check below instead of producing a piece.
            int s2 = textStart + 1;

            for (int p = textStart; p < textEnd; p++) {
                char c = text[p];
                if (LanguageSupport.isMiddleDotCharacter(c)) {
                    // This skips the empty piece between two adjacent dots and a piece that is
                    // only a dot. Example: for AB·C starting at 0, it looks up [0,2), emits the
                    // dot at 2, and then looks up [3,4) after the loop.
                    if ((s2 > s1) && ((s2 - s1) != 1 || !LanguageSupport.isMiddleDotCharacter(text[s1]))) {
                        JapaneseLexeme newLexeme = createKatakanaLexeme(text, s1, s2);
                        output.addSegment(newLexeme, false);
                    }
                    // We have a middle dot char, add it as a lexeme.
                    // Allocate here because really, really, won't be many.
                    JapaneseLexeme newLexeme = languageSupport.createMiddleDotLexeme(text, p);
                    output.addSegment(newLexeme, false);

                    s1 = p + 1;
                    s2 = s1;
                } else {
                    s2 = p + 1;
                }
            }
            if (s2 > s1) {
                JapaneseLexeme newLexeme = createKatakanaLexeme(text, s1, s2);
                output.addSegment(newLexeme, false);
            }
        }
    }

    private void processMiddleDot(char[] text, final int textStart, final int textEnd,
                                  JapaneseSegmentationTheory output,
                                  JapaneseSegmentationTheory input) {
        int katakanaLength = 0;

        int startCopy = 0;

        // Preprocess list of lexemes, joining sequences of katakana lexemes that surround a middle dot.
        int textOffset = 0;

        for (int inputLexemeIndex = 0; inputLexemeIndex < input.count; inputLexemeIndex++) {
            JapaneseLexeme l = input.get(inputLexemeIndex);

            textOffset += l.length();
            if ((l.length() == 1 && LanguageSupport.isMiddleDotCharacter(l.charAt(0))) ||
                    (l.hasMiddleDot && l.isKatakanaMiddleDot())) {
                // If we have a middle dot or a (known) katakana string with a dot, collect all the katakana in the region around.

                int c;
                int runStart;
                // This walks back over katakana lexemes before the dot, but never past startCopy,
                // so lexemes already emitted are not taken again.
                for(runStart = inputLexemeIndex - 1; runStart >= startCopy; runStart--) {
                    JapaneseLexeme previousLexeme = input.get(runStart);
                    if(!previousLexeme.isKatakanaMiddleDot()) {
                        break;
                    }
                    katakanaLength += previousLexeme.length();
                }
                //  Copy over any lexemes before a run of katakana lexemes

                for (c = startCopy; c <= runStart; c++) {
                    JapaneseLexeme copiedLexeme = input.get(c);
                    output.addSegment(copiedLexeme, false);
                }

                startCopy = inputLexemeIndex + 1;       //  Set the new start point for copying lexemes
                int postDotKatakanaLength = 0;
                int postDotEnd;
                for (postDotEnd = startCopy; postDotEnd < input.count; postDotEnd++) {
                    JapaneseLexeme postDotLexeme = input.get(postDotEnd);
                    if(!postDotLexeme.isKatakanaMiddleDot()) {
                        break;
                    }
                    postDotKatakanaLength += postDotLexeme.length();
                }

                // we may be running off the end, but there must still be data
                assert(textOffset + postDotKatakanaLength <= textEnd);
                // The span starts before the preceding run and the dot lexeme, and it ends after
                // the following run. Example: preceding lexemes of lengths 2 and 3, a dot of
                // length 1 and textOffset 6 give a start of textStart + 0; a following run of
                // length 4 gives an end of textStart + 10. The lexeme range runStart+1..postDotEnd
                // includes the dot lexeme.
                this.outputKatakanaStringWithMiddleDot(text,
                        textStart + textOffset - katakanaLength - l.length(),
                        textStart + textOffset + postDotKatakanaLength,
                        runStart + 1, postDotEnd, output, input);

                textOffset += postDotKatakanaLength;
                katakanaLength = 0;
                // This jumps past the following run. A dot directly after that run is handled next
                // with no preceding run, since startCopy now equals postDotEnd.
                inputLexemeIndex = postDotEnd - 1;
                startCopy = postDotEnd;
            }
        }

        // Copy the last bit, if any, after a run of katakana lexemes
        for (int c = startCopy; c < input.count; c++) {
            JapaneseLexeme remaining = input.get(c);
            output.addSegment(remaining, false);
        }
    }

    @Override
    protected boolean isValidDecomposition(List<TokenWithBenefits> results) {
        // A decomposition is valid only if it has at least two parts, none of them unknown, none
        // starting with a prolonged sound mark, and no one-character part that is a middle dot,
        // katakana or hiragana. charAt(0) requires every part's text to be non-empty.
        if (results.size() <= 1) {
            return false;
        } else {
            for (TokenWithBenefits token:results) {
                if (token.unknownType) {
                    return false;
                } else {
                    char c = token.token.getText().charAt(0);
                    if (c == '\u30FC' || c == '\uFF70') {  // prolonged sound marks.
                        return false;
                    } else if (token.token.getText().length() == 1) {
                        if (c == '\u30FB' || c == '\uFF65') { // a lone katakana middle dot is not a valid part.
                            return false;
                        } else {
                            final int script = UScript.getScript(c);
                            if(script == UScript.KATAKANA || script == UScript.HIRAGANA) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }

    }

    private static boolean containsMiddleDot(CharSequence data) {
        for (int x = 0; x < data.length(); x++) {
            if (LanguageSupport.isMiddleDotCharacter(data.charAt(x))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected List<TokenWithBenefits> segmentCompoundWithPattern(Lexeme lexeme, byte[] pattern) {
        List<TokenWithBenefits> results = new ArrayList<>(pattern.length);
        if (containsMiddleDot(lexeme)) {
            //  The pattern in this case is bogus because it either won't
            //  fully span the input or will capture more than the input
            int cur = 0;
            // The pattern is ignored here. The lexeme is split around each dot, and every dot
            // becomes its own part. Example: AB·CD gives [0,2), [2,3) and [3,5).
            for (int x = 0; x < lexeme.length(); x++) {
                if (LanguageSupport.isMiddleDotCharacter(lexeme.charAt(x))) {
                    if (x > cur) {
                        results.add(createSimpleResult(lexeme, cur, x));
                    }
                    results.add(createSimpleResult(lexeme, x, x + 1));
                    cur = x + 1; // skip past dot.
                }
            }
            if (cur < lexeme.length()) {
                results.add(createSimpleResult(lexeme, cur, lexeme.length()));
            }
        } else {
            int prev = 0;
            for (byte patternElement : pattern) {
                // Each pattern byte is a part length. Example: pattern {2,3} gives [0,2) and
                // [2,5).
                results.add(createSimpleResult(lexeme, prev, patternElement + prev));
                prev += patternElement;
            }
        }
        return results;
    }

    private List<TokenWithBenefits> finalAnswer(SegmentationTheory<JapaneseLexeme> input, boolean forDecompounding) {
        List<TokenWithBenefits> results = new ArrayList<>(input.count);

        for (JapaneseLexeme l : input) {
            Lexeme.TokenType tokenType = l.tokenType();
            // Tokens of invisible types are dropped and produce no result.
            if (tokenType.visible()) {
                String text = tokenText(l);
                // Stopwords are matched against the token text, and matching tokens are dropped.
                if (ignoreStopwords) {
                    if (this.stopwords.findExact(text.toCharArray(), 0, text.length(), languageSupport.lookupOptions)) {
                        continue;
                    }
                }
                Token.Builder builder = new Token.Builder(l.getStart(), l.getEnd(), text);
                // When the token text differs in length from the lexeme, the raw characters are
                // kept as an extended property.
                if (text.length() != l.length()) {
                    String originalText = new String(l.getText()).substring(l.getStart(), l.getEnd());
                    builder.extendedProperty("com.dorrolia.shaded.com.dorrolia.rosette.breaks.originalChars", originalText);
                }
                HanMorphoAnalysis.Builder maBuilder = new HanMorphoAnalysis.Builder();
                //
                //  Decompose the token into its parts, if requested.
                //
                if (!forDecompounding && this.decompound) {
                    JapaneseLexeme.Builder copyBuilder = new JapaneseLexeme.Builder(l);
                    copyBuilder.word(text.toCharArray(), 0, text.length());
                    JapaneseLexeme copy = copyBuilder.build();
                    decompound(copy, maBuilder, false);
                }

                if (this.generatePos) {
                    String posStr = l.getPartOfSpeech();
                    if (posStr != null) {
                        maBuilder.partOfSpeech(posStr);
                        maBuilder.tagSet(TagSet.BT_JAPANESE);
                    }

                    String secondaryPosStr = l.getSecondaryPartOfSpeech();
                    if (secondaryPosStr != null) {
                        maBuilder.secondaryPartOfSpeech(secondaryPosStr);
                    }
                }
                String lemma = l.generateLemma(text, this.languageSupport);
                // When no lemma is generated, the token text is used instead.
                if (lemma != null) {
                    maBuilder.lemma(lemma);
                } else {
                    maBuilder.lemma(text);
                }
                // Readings are looked up only for unknown, numeric and known words. lemma may be
                // null at this point.
                if (this.readingDictionary != null
                        && ((tokenType == Lexeme.TokenType.UNKNOWN_WORD
                        || tokenType == Lexeme.TokenType.NUMERIC_WORD)
                        || (tokenType == Lexeme.TokenType.KNOWN_WORD))) {
                    List<String> readings = this.readingDictionary.getReadings(text, lemma);
                    for (String reading: readings) {
                        maBuilder.addReading(reading);
                    }
                }
                builder.addAnalysis(maBuilder.build());
                results.add(new TokenWithBenefits(builder.build(), (tokenType == Lexeme.TokenType.UNKNOWN_WORD), l));
            }
        }
        return results;
    }

    /**
     * Segment this text.
     *
     * @param text         the text buffer
     * @param start        index of 1st char of substring to be segmented
     * @param end          index of 1-past-the-last char of substring to be segmented
     * @param minSegments  minimum number of segments; 2 marks a decompounding run
     * @param forDecompounding  true if decompounding
     * @return the tokens, or null if no theory is left
     */
    @Override
    protected List<TokenWithBenefits> internalSegmentThisText(final char[] text, final int start, final int end, final int minSegments, final boolean forDecompounding) {
        if (Debug.debug) {
            Debug.format("----------------------------------------------------------------%n");
            Debug.format("segmenting the following unicode text:%n[");
            Debug.format(starControlChars(new String(text, start, end - start)));
            Debug.format("]%n");
        }

        // minSegments 2 marks a decompounding run, and the scanner is told about it.
        boolean decompoundingRun = minSegments == 2;
        this.lexemeScanner.scan(text, start, end, decompoundingRun);

        //
        // Create the starting theory.
        //
        TheoryManager<JapaneseLexeme> theories = new TheoryManager<>(MAX_THEORIES);
        theories.addTheory(new JapaneseSegmentationTheory(languageSupport));
        for (int pos = start; pos < end; pos++) {

            //
            // If debugging is on, trace the relevant information.
            //
            if (Debug.debug) {
                Debug.format("    ~~~~~~~~%n    =Advancing to the next character: {%d}:%n", pos - start);
                Debug.format("    =Dictionary lookup:%n\t[");
                Debug.format(starControlChars(new String(text, pos, end - pos)));
                Debug.format("]%n");

                int lexemeCount = this.lexemeScanner.getLexemeCount(pos);
                // At this point we have found all the lexemes that span this region
                // of the following text.
                if (lexemeCount == 0) {
                    Debug.format("      No Matches%n");      // we will generate the unknown
                } else {
                    Debug.format("      %d Matches: ", lexemeCount);
                    for (int z = 0; z < lexemeCount; z++) {
                        Debug.format("[%d]", this.lexemeScanner.getLexeme(pos, z).length());
                    }
                    Debug.format("%n");
                }
            }

            //
            // If any of the theories have reached this spot in the text on the last loop through,
            // then we move further on down this road

            boolean posEndsATheory = pos - start == theories.getMinLength();
            if (posEndsATheory && !theories.isFull()) {
                // new array of theories, gets promoted or discarded.
                TheoryManager<JapaneseLexeme> newTheories = new TheoryManager<>(MAX_THEORIES);
                // Generate new theories from our old ones.
                generateNewTheories(text, start, this.lexemeScanner, theories, pos, newTheories);

                // Add the new theories to the list,
                // prune for # of theories, and do other housekeeping.
                appendNewTheories(start, theories, pos, newTheories);
                // end - pos is the number of characters still to segment, counting from pos.
                pruneUnlikelyTheories(theories, PRUNE_CUTOFF, minSegments, end - pos);
                theories.correctMinLength();
            }

            // Skip over one more character if it's a surrogate, since it is represented by TWO instances of a possibly segment-ending char.
            if (Character.isSurrogate(text[pos])) {
                pos++;
            }
        }

        // At this point we have almost succeeded. All our theories are in
        // order. We need to finalize them, and then move on to get the better one.
        for (SegmentationTheory<JapaneseLexeme> theory:theories) {
            theory.processEndOfTheory();        // Setup any dangling lexemes for sorting and comparison
        }

        //
        // Find the winner when comparing the different theories. This also handles prohibitive cost pruning.
        //
        SegmentationTheory<JapaneseLexeme> winner = pickWinner(theories, minSegments);
        // A null winner yields a null result.
        return contemplateWinner(text, start, end, forDecompounding, winner);
    }

    private List<TokenWithBenefits> contemplateWinner(char[] text, int start, int end, boolean forDecompounding, SegmentationTheory<JapaneseLexeme> winner) {
        if (winner == null) {
            // no winner
            Debug.format("    = No theories available after pruning and picking winners%n%n");
            return null;
        }
        if (Debug.debug) {
            Debug.format("    =The winner is%n");
            winner.dump();
        }

        //
        // Now take the final theory and clean it up for it's actual output...
        // 1. Join compound verbs
        // 2. Join katakana around middle dots and collapse katakana runs where appropriate
        //

        //
        // If there is a left-compound verb joined to a right-compound verb,
        // then we connect the two, keeping track of the text.  We could
        // do this in the segmentation area, but that is too complicated.
        //
        JapaneseSegmentationTheory compoundVerbOutput = new JapaneseSegmentationTheory(languageSupport);
        Debug.format("    =ProcessCompoundVerb%n");
        // Compound verbs are joined first, so the middle-dot and katakana steps see the joined
        // lexemes.
        this.processCompoundVerb(text, start, compoundVerbOutput, winner);

        if (Debug.debug) {
            Debug.format("    =After ProcessCompoundVerb the winner is%n");
            compoundVerbOutput.dump();
        }

        JapaneseSegmentationTheory segmentedTheory;

        //
        // If there is a relationship between katakana before/after a
        // middle dot, then we put the katakana together with the middle
        // dot to create the best result possible.
        //
        if (this.lookupOptions.joinKatakanaNextToMiddleDot) {
            segmentedTheory = new JapaneseSegmentationTheory(languageSupport);
            // The katakana step below reads lessThanLimit from segmentedTheory, so the winner's
            // flag is copied onto the new theory.
            segmentedTheory.setLessThanLimit(winner.lessThanLimit());
            this.processMiddleDot(text, start, end, segmentedTheory, compoundVerbOutput);
            if (Debug.debug) {
                Debug.format("    =After ProcessMiddleDot the winner is%n");
                segmentedTheory.dump();
            }
        } else {
            segmentedTheory = compoundVerbOutput;
        }

        //
        // Attempt to clean up the katakana that has been at the end,
        // now that we know that we will not be adding any more lexemes.
        // Remember that this routine depends on the user-dictionary flag.
        //
        if (segmentedTheory.lessThanLimit()) {
            JapaneseSegmentationTheory katakanaOutput = new JapaneseSegmentationTheory(languageSupport);
            // This runs on the finished theory because collapsing a katakana run needs the run's
            // full extent. With FavorUserDictionary set, it also needs the user-dictionary lexemes
            // inside that run.
            processLessThanLimitKatakana(text, start, katakanaOutput, segmentedTheory);
            List<TokenWithBenefits> finalAnswer = finalAnswer(katakanaOutput, forDecompounding);
            if (Debug.debug) {
                Debug.format("    =After ProcessLessThanLimitKatakana the winner is%n");
                katakanaOutput.dump();
            }
            Debug.format("    =done segmenting%n%n");
            return finalAnswer;
        } else {
            Debug.format("    =done segmenting%n%n");
            return finalAnswer(segmentedTheory, forDecompounding);
        }
    }

    private void appendNewTheories(int start, TheoryManager<JapaneseLexeme> theories, int pos,
            TheoryManager<JapaneseLexeme> newTheories) {
        if (newTheories.count() > 0) {
            Debug.format("%n    =adding new theories:%n");
            theories.sort(false);
            theories.trace("    here are the theories BEFORE adding:%n");
            newTheories.sort(false);
            newTheories.trace("    here are the new theories:%n");
            theories.append(newTheories);
            theories.trace("    here are the theories AFTER adding:%n");
            pruneDeadTheories(start, theories, pos + 1);
        }
    }

    private void generateNewTheories(char[] text, int start, LexemeScanner<JapaneseWordInfo, JapaneseWordInfo.Entry, JapaneseLexeme> lexemes,
                                     TheoryManager<JapaneseLexeme> theories, int pos, TheoryManager<JapaneseLexeme> newTheories) {
        // It may be possible that more than one theory could end at the
        // same location, which is why we bother to check all theories.
        final int lexemeCount = lexemes.getLexemeCount(pos);
        for (SegmentationTheory<JapaneseLexeme> currentTheory : theories) {
            // Only theories with a segment ending at this position are extended. Each one gets a
            // copy per lexeme starting here, or a single copy with a one-character unknown lexeme
            // when no lexeme starts here.
            if (currentTheory.isSegmentEnding(pos - start)) {
                // Each lexeme starting here extends its own copy of the current
                // theory, until the set of new theories is full.
                if (lexemeCount == 0) {
                    // Assume that there is no combination of lexemes that can
                    // make a match. So put this character into it's own lexeme,
                    // and continue if possible.
                    if (newTheories.isFull()) {
                        // Once newTheories is full, all remaining extensions are dropped,
                        // including those of later theories. Earlier theories in the list
                        // therefore take priority.
                        return; // we done.
                    }
                    JapaneseLexeme thisLexeme = languageSupport.createUnknownLexeme(text, pos, pos + 1, null);
                    SegmentationTheory<JapaneseLexeme> newTheory;
                    newTheory = currentTheory.copy();
                    // new Theory gets the additional (unknown) lexeme
                    newTheory.addSegment(thisLexeme, true);
                    // Add to our list.
                    newTheories.addTheory(newTheory);
                } else {
                    for (int word = 0; word < lexemeCount; word++) {
                        if (newTheories.isFull()) {
                            return;
                        }
                        JapaneseLexeme thisLexeme; // the lexemes now handle creation of kanjiSegment.
                        SegmentationTheory<JapaneseLexeme> newTheory;
                        newTheory = currentTheory.copy();
                        thisLexeme = lexemes.getLexeme(pos, word);
                        // new Theory gets the additional lexeme
                        newTheory.addSegment(thisLexeme, true);
                        newTheories.addTheory(newTheory);
                    }
                }
            }
        }
    }

}
