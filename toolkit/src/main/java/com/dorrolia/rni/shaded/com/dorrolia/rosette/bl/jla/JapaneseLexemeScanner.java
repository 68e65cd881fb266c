/*
 * Finds candidate Japanese lexemes for each position of a text slice and then prunes them,
 * building on the generic LexemeScanner, which holds the text, the start and end bounds and the
 * per-position lexeme lists in data, indexed by position minus start. scan is the entry point and
 * fixes the order of steps: dictionary lookup, joining adjacent lexemes through the JapaneseLexeme
 * join rules, merging runs of unknown single katakana and adding unknowns. Then, when
 * FavorUserDictionary is set and this is not a decompounding run, user dictionary entries push out
 * overlapping lexemes, and finally invalid lexemes are dropped. The per-position flag arrays are
 * rebuilt on every scan call.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import java.util.List;

/**
 * This is the hook from the generic to language specific scanning.
 */
class JapaneseLexemeScanner extends LexemeScanner<JapaneseWordInfo, JapaneseWordInfo.Entry, JapaneseLexeme> {
    /**
     * Length of the array from newReusableWordInfo; the constructor fills exactly this many slots,
     * so the two must stay in step.
     */
    static final int MAX_LEMMAS = 14;

    private final JapaneseLanguageSupport languageSupport;
    private final boolean whitespaceTokenization;
    private final boolean favorUserDictionary;

    /**
     * Indexed by position minus start and reallocated at each scan; marks positions taken by a
     * kept user dictionary lexeme.
     */
    private boolean[] userDictFlag;
    /**
     * Same indexing; marks positions that some still-valid lexeme spans, so checkCoverage can find
     * the gaps.
     */
    private boolean[] coverageFlag;

    /* reused scratch outputs for internalJoin */
    private boolean[] dummy1 = new boolean[1];
    private boolean[] dummy2 = new boolean[1];

    /** Ctor.
     *  @param languageSupport language support.
     *  @param dictionary the dictionary.
     */
    JapaneseLexemeScanner(JapaneseLanguageSupport languageSupport, Dictionary<JapaneseWordInfo, JapaneseWordInfo.Entry> dictionary) {
        super(languageSupport, dictionary);
        this.languageSupport = languageSupport;
        final int options = languageSupport.options;
        this.whitespaceTokenization = LanguageSupport.checkflag(options, XlaOption.WhitespaceTokenization.asMask());
        // The first loop indexes up to MAX_LEMMAS and the second up to the entries array's own
        // length, giving each slot a fresh object.
        for (int x = 0; x < MAX_LEMMAS; x++) {
            this.reusableWordInfo[x] = new JapaneseWordInfo();
        }
        for (int x = 0; x < reusableWordInfoEntries.length; x++) {
            reusableWordInfoEntries[x] = new JapaneseWordInfo.Entry();
        }
        this.favorUserDictionary = LanguageSupport.checkflag(options, XlaOption.FavorUserDictionary.asMask());
    }

    @Override
    JapaneseLanguageSupport getLanguageSupport() {
        return languageSupport;
    }

    @Override
    JapaneseWordInfo[] newReusableWordInfo() {
        return new JapaneseWordInfo[JapaneseLexemeScanner.MAX_LEMMAS];
    }

    @Override
    JapaneseWordInfo.Entry[] newReusableWordInfoEntries() {
        return new JapaneseWordInfo.Entry[140];
    }

    @Override
    protected int getMaxLemmas() {
        return MAX_LEMMAS;
    }

    /**
     * In Japanese, it covers a character followed by a voiced or semi-voiced mark
     * as a single unknown lexeme.
     * @param pos position in source text
     * @param posLexemes contains possible lexemes for pos
     */
    @Override
    protected void addOtherLexemes(int pos, List<JapaneseLexeme> posLexemes) {
        // pos + 1 < end keeps the read of the following char inside the slice. U+3099 and U+309A
        // are the combining voiced and semi-voiced sound marks, and a valid halfwidth katakana
        // mark pair counts too. The unknown lexeme spans both chars, pos to pos + 2.
        if (pos + 1 < end
            && (text[pos + 1] == '\u3099' || text[pos + 1] == '\u309a'
                || JapaneseLanguageSupport.isValidHalfwidthKatakanaVoicedMarkPair(text[pos], text[pos + 1]))) {
            JapaneseLexeme unknown = languageSupport.createUnknownLexeme(text, pos, pos + 2, null);
            posLexemes.add(unknown);
        }
    }

    @Override
    protected void prepareForLookup(int pos, List<JapaneseLexeme> posLexemes) {
        /* Add a lexeme covering the whitespace delimited "word" starting at pos. */
        if (whitespaceTokenization) {
            // The lexeme runs from pos toward end; createWhitespaceDelimitedLexeme decides where
            // it stops.
            posLexemes.add(languageSupport.createWhitespaceDelimitedLexeme(text, pos, end));
        }
    }

    @Override
    void joinTwoAdjacentLexemes(int pos, List<JapaneseLexeme> posLexemes, JapaneseLexeme left, int leftLength, JapaneseLexeme right) {
        // One-element arrays let internalJoin hand back the rule and table index read below. Both
        // start at NO_RULE_ASSIGNED.
        int[] ruleIndex = new int[] {JapaneseLexeme.NO_RULE_ASSIGNED};
        int[] tableIndex = new int[] {JapaneseLexeme.NO_RULE_ASSIGNED};
        // internalJoin decides whether left and right can join and fills ruleIndex and tableIndex;
        // the two boolean outputs are not read here.
        if (left.internalJoin(right, null, dummy1, dummy2, ruleIndex, tableIndex, languageSupport)) {
            // Length of the joined span: for example, leftLength 2 and a right of length 3 give 5,
            // and only lexemes already at pos with that length are compared against it.
            final int newLength = leftLength + right.length();

            // size is read before the loop, so lexemes appended inside it are not compared again.
            int size = posLexemes.size();
            boolean alreadyExists = false;
            for (int i = 0; i < size; i++) {
                JapaneseLexeme existingLexeme = posLexemes.get(i);
                if (existingLexeme.length() == newLength) {

                    // A same-length lexeme that matchPOS accepts marks the join as already
                    // present, which blocks the add after the loop. A new joined lexeme is still
                    // added here if okayToJoinExistingAdjacentLexemes allows it, and
                    // performJoinableAlreadyExists runs for every such match either way.
                    if (left.matchPOS(existingLexeme, ruleIndex[0], tableIndex[0])) {
                        alreadyExists = true;
                        if (left.okayToJoinExistingAdjacentLexemes(ruleIndex[0], tableIndex[0], existingLexeme)) {
                            // join is called on a lexeme built from left, not on left itself.
                            JapaneseLexeme.Builder mbuilder = new JapaneseLexeme.Builder(left);
                            JapaneseLexeme newleft = mbuilder.build();
                            newleft.join(right,  ruleIndex[0], tableIndex[0], languageSupport);
                            posLexemes.add(newleft);
                            dumpJoin(left, right, newleft);
                        }
                        left.performJoinableAlreadyExists(right, existingLexeme, ruleIndex[0], tableIndex[0]);
                    }
                }
            }
            // Reached with a true first test only when no same-length lexeme matched.
            if (!alreadyExists && left.oKToJoinAdjacentLexemes(ruleIndex[0], tableIndex[0])) {
                JapaneseLexeme.Builder mbuilder = new JapaneseLexeme.Builder(left);
                JapaneseLexeme newleft = mbuilder.build();
                newleft.join(right,  ruleIndex[0], tableIndex[0], languageSupport);
                posLexemes.add(newleft);
                dumpJoin(left, right, newleft);
            }
        }
    }

    /**
     * Join consecutive single character katakana that are not in the dictionary.
     */
    private void joinSingleKatakanaChar() {
        // Holds the last length-1 katakana unknown seen at the current start position.
        JapaneseLexeme joinLeft = null;
        JapaneseLexeme joinRight;
        for (int pos = start; pos < end; pos++) {
            boolean singleUnknown = false;
            int maxLength = 0;
            for (int lindex = 0; lindex < data.get(pos - start).size(); lindex++) {
                JapaneseLexeme left = data.get(pos - start).get(lindex);
                if (left.isKatakanaUnknown()) {
                    if (left.length() == 1) {
                        singleUnknown = true;
                        joinLeft = left;
                    }
                } else {
                    singleUnknown = false;
                    maxLength = Math.max(left.length(), maxLength);
                }
            }
            // True only when the position has a length-1 katakana unknown and no other kind of
            // lexeme, since any lexeme that is not a katakana unknown raises maxLength above zero.
            if (singleUnknown && maxLength == 0) {
                boolean joinable = false;
                JapaneseLexeme.Builder mbuilder = new JapaneseLexeme.Builder(joinLeft);
                JapaneseLexeme newleft = mbuilder.build();
                joinRight = null;
                int rpos;
                // Extends the run rightward while each next position passes the same test, joining
                // its single char onto newleft; the first position that fails ends the run.
                for (rpos = pos + 1; rpos < end; rpos++) {
                    boolean singleRHMUnknown = false;
                    maxLength = 0;
                    for (int rindex = 0; rindex < data.get(rpos - start).size(); rindex++) {
                        JapaneseLexeme right = data.get(rpos - start).get(rindex);
                        if (right.isKatakanaUnknown()) {
                            if (right.length() == 1) {
                                singleRHMUnknown = true;
                                joinRight = right;
                            }
                        } else {
                            singleRHMUnknown = false;
                            maxLength = Math.max(right.length(), maxLength);
                        }
                    }
                    if (singleRHMUnknown && maxLength == 0) {
                        joinable = true;
                        newleft.joinSingleKatakanaChar(joinRight);
                    } else {
                        break;
                    }
                }
                // Added only if at least one char was joined and the start position has no lexeme
                // of that length yet.
                if (joinable && doesNotAlreadyExist(pos - start, newleft.length())) {
                    data.get(pos - start).add(newleft);
                    dumpJoin(joinLeft, joinRight, newleft);
                }
                // Sets where the outer loop resumes after its own increment. With no join, rpos is
                // pos + 1 and maxLength is that position's longest other lexeme, so the scan
                // resumes just past that lexeme; after a join it resumes at rpos, the position
                // that broke the run. For example, single katakana unknowns at 0, 1 and 2 and a
                // word at 3 give one joined lexeme of length 3 at 0, and the scan resumes at 3.
                if (!joinable) {
                    pos = rpos + maxLength - 1;
                } else {
                    pos = rpos - 1;
                }
            } else {
                // Skips the positions inside the longest other lexeme: maxLength 3 at pos 5 makes
                // the next pos 8.
                if (maxLength != 0) {
                    pos += maxLength - 1;
                }
            }
        }
    }

    /**
     *  Scans the text and joins lexemes; the individual steps are done in helpers.
     *  @param text text to be scanned
     *  @param start start position
     *  @param end end position
     *  @param decompoundingRun True if decompounding: skip the user dictionary preference handling.
     */
    @Override
    void scan(char[] text, int start, int end, boolean decompoundingRun) {
        reset(text, start, end);
        int length = end - start;
        // One flag per position of the slice, index 0 being start.
        userDictFlag = new boolean[length];
        coverageFlag = new boolean[length];

        doDictionaryScan();

        joinAdjacentLexemes();

        joinSingleKatakanaChar();

        addUnknownLexemes();

        dump();

        // checkInvalidSegmentation must run first, so that a user lexeme it invalidates is skipped
        // when invalidateNonUserDictLexemes picks the longest user lexeme at each position.
        // checkCoverage comes after the invalidation, so positions left unspanned get unknown
        // lexemes before removeInvalidLexemes drops the invalid ones.
        if (!decompoundingRun && favorUserDictionary) {
            checkInvalidSegmentation();
            invalidateNonUserDictLexemes();
            dump();
            checkCoverage();
        }

        dump();
        removeInvalidLexemes();

        dump();
    }


    int getEndPos() {
        return this.end;
    }

    int getStartPos() {
        return this.start;
    }

    @Override
    int getLexemeCount(int pos) {
        // pos is an absolute text position, while data is indexed from start.
        return data.get(pos - start).size();
    }

    @Override
    JapaneseLexeme getLexeme(int pos, int index) {
        return data.get(pos - start).get(index);
    }

    /**
     * Works in two passes. The first walks positions left to right: at a position already flagged,
     * every user lexeme starting there is invalidated, so kept user lexemes never overlap.
     * Elsewhere only the longest valid user lexeme is kept, the first one winning ties, and its
     * span is flagged. For example, user lexemes of lengths 2 and 4 at position 0 leave the
     * length-4 one and flag positions 0 to 3, so a user lexeme starting at 2 is invalidated. The
     * second pass invalidates any non-user lexeme touching a flagged position. Each span must end
     * at or before end, or the flag index leaves the array.
     */
    private void invalidateNonUserDictLexemes() {
        for (int pos = start; pos < end; pos++) {
            int dataIndex = pos - start;
            if (userDictFlag[dataIndex]) {
                for (JapaneseLexeme lexeme : data.get(dataIndex)) {
                    if (lexeme.userDefined) {
                        lexeme.invalid = true;
                    }
                }
            } else {
                JapaneseLexeme longestUserDictLexeme = null;
                for (JapaneseLexeme lexeme : data.get(dataIndex)) {
                    if (lexeme.userDefined && !lexeme.invalid) {
                        if (longestUserDictLexeme == null) {
                            longestUserDictLexeme = lexeme;
                        } else {
                            if (lexeme.length() > longestUserDictLexeme.length()) {
                                longestUserDictLexeme.invalid = true;
                                longestUserDictLexeme = lexeme;
                            } else {
                                lexeme.invalid = true;
                            }
                        }
                    }
                }
                if (longestUserDictLexeme != null) {
                    for (int j = 0; j < longestUserDictLexeme.length(); j++) {
                        userDictFlag[dataIndex + j] = true;
                    }
                }
            }
        }

        /* Invalidate non-user lexemes overlapping any position covered by a user dictionary lexeme. */
        for (int pos = start; pos < end; pos++) {
            int dataIndex = pos - start;
            for (JapaneseLexeme lexeme : data.get(dataIndex)) {
                if (!lexeme.userDefined) {
                    for (int j = 0; j < lexeme.length(); j++) {
                        if (userDictFlag[dataIndex + j]) {
                            lexeme.invalid = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Invalidates a user lexeme when the char right after it fails the hiragana or katakana start
     * check. A lexeme that reaches end is never tested, which also keeps the text read inside the
     * slice.
     */
    private void checkInvalidSegmentation() {
        for (int pos = start; pos < end; pos++) {
            for (JapaneseLexeme lexeme : data.get(pos - start)) {
                if (lexeme.userDefined
                    && pos + lexeme.length() < end
                    && (JapaneseLanguageSupport.isInvalidStartHiraganaCharacter(text[pos + lexeme.length()])
                        || JapaneseLanguageSupport.isInvalidStartKatakanaCharacter(text[pos + lexeme.length()]))) {
                    lexeme.invalid = true;
                }
            }
        }
    }

    private void checkCoverage() {
        // pos here is relative to start, unlike in the other helpers.
        int pos = 0;
        // Marks every position spanned by a valid lexeme; the loop stops once end - start lists
        // have been read, even if data holds more.
        for (Iterable<JapaneseLexeme> lexemes : data) {
            for (JapaneseLexeme lexeme : lexemes) {
                if (!lexeme.invalid) {
                    for (int j = 0; j < lexeme.length(); j++) {
                        coverageFlag[pos + j] = true;
                    }
                }
            }
            pos++;
            if (pos == end - start) {
                break;
            }
        }

        // Finds each maximal run of unmarked positions and adds unknown lexemes for it at the
        // run's first position. For example, a slice of 6 with 0-1 and 4-5 spanned gives a run at
        // 2 and 3, so createUnknownLexemes gets start + 2, start + 4 and length 2. The do-while
        // leaves pos on a spanned position or at the end, and the for increment then passes over
        // it.
        for (pos = 0; pos < (end - start); pos++) {
            if (!coverageFlag[pos]) {
                int unknownStart = pos;
                do {
                    pos++;
                } while (pos < (end - start) && !coverageFlag[pos]);

                List<JapaneseLexeme> unknowns = languageSupport.createUnknownLexemes(text, start + unknownStart, start + pos, pos - unknownStart);
                data.get(unknownStart).addAll(unknowns);
            }
        }
    }

}
