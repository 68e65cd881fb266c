package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.shaded.com.ibm.icu.lang.UProperty;
import com.dorrolia.shaded.com.ibm.icu.lang.UScript;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Japanese-specific language support.
 */
class JapaneseLanguageSupport extends LanguageSupport<JapaneseWordInfo, JapaneseLexeme> {
    /**
     * The comparators hold no state, so one shared instance of each serves every sort.
     */
    private static final TieBreakLengthComparator TIE_BREAK_LENGTH_COMPARATOR = new TieBreakLengthComparator();
    private static final TieBreakFreqComparator TIE_BREAK_FREQ_COMPARATOR = new TieBreakFreqComparator();

    JapaneseLanguageSupport(int options, byte[] skipBytes) {
        super(options, skipBytes);
    }

    /*
     * Goes over a lexeme and calculates the length of the word minus the characters
     * that are separators, and whether the word contains a middle dot character.
     * Tokenized strings later leave separator characters out.
     */
    private void calculateLengthNoSepAndMiddleDot(char[] text, int start, int end,
            JapaneseLexeme.Builder lexemeBuilder, int length) {
        // Assumes length counts every char in [start, end); each separator lowers it by one, so a
        // length of 5 with 2 separators gives 4.
        int lengthNoSeparator = length;
        boolean hasMiddleDot = false;
        for (int x = start; x < end; x++) {
            if (isSeparator(text[x]))
                lengthNoSeparator--;
            // Keeps scanning after a middle dot is found, because the separator count still needs
            // every char.
            hasMiddleDot = hasMiddleDot || isMiddleDotCharacter(text[x]);
        }
        lexemeBuilder.lengthNoSeparator(lengthNoSeparator);
        lexemeBuilder.hasMiddleDot(hasMiddleDot);
    }

    @Override
    JapaneseLexeme createSeparatorLexeme(char[] text, int start, int end) {
        JapaneseWordInfo.Builder wordInfoBuilder = new JapaneseWordInfo.Builder();
        // Separator lexemes carry all-zero entry values and no pattern, and are always atomic.
        wordInfoBuilder.entry(0, 0, 0, 0, null).wordLength(end - start).atomic(true);
        JapaneseWordInfo wordInfo = wordInfoBuilder.build();

        JapaneseLexeme.Builder lexemeBuilder = new JapaneseLexeme.Builder();
        lexemeBuilder.fromWordInfo(wordInfo, 0).word(text, start, end).options(options);
        calculateLengthNoSepAndMiddleDot(text, start, end, lexemeBuilder, wordInfo.wordLength);
        return lexemeBuilder.build();
    }

    @Override
    JapaneseLexeme createLexeme(char[] text, int start, int end, JapaneseWordInfo wordInfo,
            int wordInfoEntryIndex) {
        JapaneseLexeme.Builder lexemeBuilder =
                new JapaneseLexeme.Builder().word(text, start, end)
                        .fromWordInfo(wordInfo, wordInfoEntryIndex).options(options);
        calculateLengthNoSepAndMiddleDot(text, start, end, lexemeBuilder, wordInfo.wordLength);
        return lexemeBuilder.build();
    }

    JapaneseLexeme createLexeme(char[] text, int start, int end, int pos, int subpos, int conjug,
            int ranking, byte[] pattern) {
        JapaneseWordInfo.Builder wordInfoBuilder = new JapaneseWordInfo.Builder();
        // A lexeme built without a pattern is atomic; one with a pattern is not.
        wordInfoBuilder.entry(pos, subpos, conjug, ranking, pattern).wordLength(end - start)
                .atomic(pattern == null);
        JapaneseWordInfo wordInfo = wordInfoBuilder.build();
        JapaneseLexeme.Builder lexemeBuilder = new JapaneseLexeme.Builder();
        lexemeBuilder.word(text, start, end).fromWordInfo(wordInfo, 0).options(options);
        calculateLengthNoSepAndMiddleDot(text, start, end, lexemeBuilder, wordInfo.wordLength);

        return lexemeBuilder.build();
    }

    JapaneseLexeme createMiddleDotLexeme(char[] text, int start) {
        // Always exactly one char long, with the same entry values the middle-dot branch of
        // createUnknownLexeme uses.
        return createLexeme(text, start, start + 1, JapaneseLexcode.e_POS_UNKNOWN,
                JapaneseLexcode.e_SUBPOS_UNKNOWN_1, 0, 0, null);
    }

    @Override
    JapaneseLexeme createUnknownLexeme(char[] text, int pos, int end, int[] outpos) {
        // Create unknown word lexeme starting at pos, not going past end
        int script = UScript.getScript(text[pos]);
        boolean whitespace = isWhiteSpace(text[pos]);
        JapaneseWordInfo.Builder wordInfoBuilder = new JapaneseWordInfo.Builder();
        int currentBoundary = pos;

        // Branch order matters: a middle dot is tested before script and class checks, and the
        // Han, middle dot and punctuation branches consume exactly one char.
        if (isMiddleDotCharacter(text[pos])) {
            pos++;
            wordInfoBuilder.entry(JapaneseLexcode.e_POS_UNKNOWN, JapaneseLexcode.e_SUBPOS_UNKNOWN_1, 0, 0, null);
        } else if (script == UScript.HAN) {
            pos++;
            wordInfoBuilder.entry(JapaneseLexcode.e_POS_UNKNOWN, JapaneseLexcode.e_SUBPOS_UNKNOWN_0, 0, 0, null);
        } else if (isKatakanaLetter(text[pos])) {
            // The first char already matched, so the pre-increment makes the run at least one
            // long. The marks 0x3099 and 0x309A also pass this test, so they extend a katakana
            // run.
            while (++pos < end && isKatakanaLetter(text[pos]))
                ;
            wordInfoBuilder.entry(JapaneseLexcode.e_POS_UNKNOWN, JapaneseLexcode.e_SUBPOS_UNKNOWN_1, 0, 0, null);
        } else if (script == UScript.HIRAGANA) {
            boolean hasSmallHiraganaChar = false;
            // Do-while, so the first char is tested for smallness even though it was picked by
            // script rather than by isHiraganaLetter. One small char anywhere in the run selects
            // the other sub-value.
            do {
                if (!hasSmallHiraganaChar && isSmallHiraganaCharacter(text[pos])) {
                    hasSmallHiraganaChar = true;
                }
            } while (++pos < end && isHiraganaLetter(text[pos]));
            wordInfoBuilder.entry(JapaneseLexcode.e_POS_UNKNOWN,
                    hasSmallHiraganaChar ? 1 : JapaneseLexcode.e_SUBPOS_UNKNOWN_2, 0, 0, null);
        } else if (isPunctuationOrSymbol(text[pos])) {
            pos++;
            wordInfoBuilder.entry(JapaneseLexcode.e_POS_UNKNOWN, JapaneseLexcode.e_SUBPOS_UNKNOWN_4, 0, 0, null);
        } else if (isLatinCharacter(text[pos])) {
            while (++pos < end && isLatinCharacter(text[pos]))
                ;
            wordInfoBuilder.entry(JapaneseLexcode.e_POS_UNKNOWN, JapaneseLexcode.e_SUBPOS_UNKNOWN_3, 0, 0, null);
        } else if (isSeparator(text[pos])) {
            while (++pos < end && isSeparator(text[pos]))
                ;
            wordInfoBuilder.entry(JapaneseLexcode.e_POS_UNKNOWN, JapaneseLexcode.e_SUBPOS_UNKNOWN_4, 0, 0, null);
        } else {
            // merge following characters with the same whitespace type and the same script,
            // stopping at punctuation
            do {
            } while (++pos < end && !isPunctuation(text[pos]) && whitespace == isWhiteSpace(text[pos])
                    && script == UScript.getScript(text[pos]));
            wordInfoBuilder.entry(JapaneseLexcode.e_POS_UNKNOWN, JapaneseLexcode.e_SUBPOS_UNKNOWN_4, 0, 0, null);
        }
        wordInfoBuilder.wordLength(pos - currentBoundary);
        // Holds because every branch consumes at least the char at pos; callers must pass pos <
        // end.
        assert pos != currentBoundary;
        JapaneseWordInfo wordInfo = wordInfoBuilder.build();
        JapaneseLexeme.Builder lexemeBuilder = new JapaneseLexeme.Builder();
        lexemeBuilder.word(text, currentBoundary, pos).fromWordInfo(wordInfo, 0).options(options);
        calculateLengthNoSepAndMiddleDot(text, currentBoundary, pos, lexemeBuilder,
                wordInfo.wordLength);
        // outpos[0] receives the index just past the lexeme, so a caller can resume scanning
        // there.
        if (outpos != null)
            outpos[0] = pos;

        return lexemeBuilder.build();
    }

    JapaneseLexeme createWhitespaceDelimitedLexeme(char[] text, int pos,
              int end) {
        JapaneseWordInfo.Builder wordInfoBuilder = new JapaneseWordInfo.Builder();
        wordInfoBuilder.atomic(true);
        int currentBoundary = pos;
        // Consumes up to the next whitespace or end. The assertion below requires text[pos] not to
        // be whitespace on entry.
        while (pos < end && !isWhiteSpace(text[pos]))
            pos++;
        wordInfoBuilder.entry(JapaneseLexcode.e_POS_UNKNOWN, JapaneseLexcode.e_SUBPOS_UNKNOWN_0, 0, 0, null)
                .wordLength(pos - currentBoundary);
        assert currentBoundary != pos;
        JapaneseLexeme.Builder lexemeBuilder = new JapaneseLexeme.Builder();
        lexemeBuilder.fromWordInfo(wordInfoBuilder.build(), 0).word(text, currentBoundary, pos).options(options);
        return lexemeBuilder.build();
    }

    /**
     * Look to see if a character is a Kanji (CJK ideograph).
     *
     * @param c character
     * @return boolean
     */
    static boolean isCJKIdeographicCharacter(char c) {
        return UCharacter.hasBinaryProperty(c, UProperty.IDEOGRAPHIC) || c == 0x3005; // repeat
    }

    /**
     * Look for hiragana.
     *
     * @param c character
     * @return boolean
     */
    static boolean isHiraganaLetter(char c) {
        // 0x3099 and 0x309A are accepted here and by isKatakanaLetter, so they count as letters of
        // either script.
        return (UCharacter.isLetter(c) && UScript.hasScript(c, UScript.HIRAGANA)) || c == 0x3099
                || c == 0x309A;
    }

    /**
     * Look for katakana.
     *
     * @param c character
     *
     * @return boolean
     */
    static boolean isKatakanaLetter(char c) {
        return (UCharacter.isLetter(c) && UScript.hasScript(c, UScript.KATAKANA)) || c == 0x3099
                || c == 0x309A;
    }

    /** Look to see if a half width katakana character can take the given (semi-)voiced mark. */
    static boolean isValidHalfwidthKatakanaVoicedMarkPair(char c, char vm) {
        // && binds tighter than ||. 0xff9e pairs with the pre-voiced set and 0xff9f only with the
        // pre-semi-voiced set.
        return vm == 0xff9e && isHalfwidthKatakanaPreVoicedMark(c) || vm == 0xff9f
                && isHalfwidthKatakanaPreSemiVoicedMark(c);
    }

    /** Look to see if this half width katakana character can take a voiced mark. */
    static boolean isHalfwidthKatakanaPreVoicedMark(char c) {
        return c == 0xff73 || c >= 0xff76 && c <= 0xff84 || c >= 0xff8a && c <= 0xff8e || c == 0xff9c
                || c == 0xFF66;
    }

    /** Look to see if this half width katakana character can take a semi-voiced mark. */
    static boolean isHalfwidthKatakanaPreSemiVoicedMark(char c) {
        return c >= 0xff8a && c <= 0xff8e;
    }

    /** Look to see if this is a codepoint for small Hiragana character. */
    static boolean isSmallHiraganaCharacter(char c) {
        switch (c) {
        case 0x3041:
            return true; // small a
        case 0x3043:
            return true; // small i
        case 0x3045:
            return true; // small u
        case 0x3047:
            return true; // small e
        case 0x3049:
            return true; // small o
        case 0x3063:
            return true; // small tu
        case 0x3083:
            return true; // small ya
        case 0x3085:
            return true; // small yu
        case 0x3087:
            return true; // small yo
        case 0x308e:
            return true; // small wa
        case 0x3095:
            return true; // small ka
        case 0x3096:
            return true; // small ke
        default:
            return false;
        }

    }

    /**
     * Look to see if this is a codepoint for small Katakana character.
     */
    static boolean isSmallKatakanaCharacter(char c) {
        switch (c) {
        case 0x30a1:
            return true; // small a
        case 0x30a3:
            return true; // small i
        case 0x30a5:
            return true; // small u
        case 0x30a7:
            return true; // small e
        case 0x30a9:
            return true; // small o
        case 0x30c3:
            return true; // small tu
        case 0x30e3:
            return true; // small ya
        case 0x30e5:
            return true; // small yu
        case 0x30e7:
            return true; // small yo
        case 0x30ee:
            return true; // small wa
        case 0x30f5:
            return true; // small ka
        case 0x30f6:
            return true; // small ke
        case 0x31f0:
            return true;
        case 0x31f1:
            return true;
        case 0x31f2:
            return true;
        case 0x31f3:
            return true;
        case 0x31f4:
            return true;
        case 0x31f5:
            return true;
        case 0x31f6:
            return true;
        case 0x31f7:
            return true;
        case 0x31f8:
            return true;
        case 0x31f9:
            return true;
        case 0x31fa:
            return true;
        case 0x31fb:
            return true;
        case 0x31fc:
            return true;
        case 0x31fd:
            return true;
        case 0x31fe:
            return true;
        case 0x31ff:
            return true;
        default:
            return false;
        }
    }

    /**
     * Look for small Katakana and marks that  shouldn't start a word.
     *
     * @param c character
     *
     * @return boolean
     */
    static boolean isInvalidStartKatakanaCharacter(char c) {
        // The chars tested here are ones that must not begin a katakana word.
        return isSmallKatakanaCharacter(c) || c == 0x30f3 || c == 0x30fc // Prolonged
                                                                          // sound
                                                                          // mark
                || c == 0x3099 || c == 0x309a;
    }

    /**
     * Look for small Hiragana and marks that  shouldn't start a word.
     *
     * @param c character
     *
     * @return boolean
     */
    static boolean isInvalidStartHiraganaCharacter(char c) {
        return isSmallHiraganaCharacter(c) || c == 0x3093 || c == 0x3099 || c == 0x309a;
    }

    /**
     * This returns true if the char is a separator when writing a number, typically in the middle of a number,
     * and looks like punctuation, such as 1,234,456 (fullwidth form '１，２３４，４５６') and will affect the length() method
     * but will not show up as separator in other places.
     *
     * @param c character
     *
     * @return boolean
     */
    static boolean isNumberSeparator(char c) {
        switch (c) {
        case ',':
        case '.':
        case 0xff0c: // fullwidth comma
        case 0xff0e: // fullwidth period
        case 0xff65: // halfwidth katakana middle dot
        case 0x30fb:
            return true; // katakana middle dot
        default:
            return false;
        }
    }

    /**
     * Try to connect numeric sequences into a single segment
     *
     * @param c character to test
     *
     * @return boolean
     */
    static boolean isNumericJoinCharacter(char c) {
        switch (c) {
            case '.':
            case ',':
            case '%':
            case '/':
            case 0xff0e: // fullwidth period
            case 0xff0c: // fullwidth comma
            case 0xff05: // fullwidth percent
            case 0xff0f: // fullwidth slash
                return true;
            default:
                return false;
        }
    }

    /**
     * Characters that may join the parts of a word.
     *
     * @param c character to test.
     *
     * @return boolean
     */
    static boolean isWordJoinCharacter(char c) {
        switch (c) {
        case 0x2018:
        case 0x2019:
        case 0x0027:
        case 0xff07:
            return true; // quotes
        case '-':
        case 0x00b7:
        case 0x30fb:
        case 0xff65:
        case 0xff0d:
            return true; // middle dots and hyphen
        case 0xff06:
        case '&':
            return true; // ampersand
        default:
            return false;
        }
    }

    /**
     * Look for numeric characters to help improve segmentation.
     *
     * @param c character
     *
     * @return boolean
     */
    static boolean isNumericCharacter(char c) {
        switch (c) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
        case 0x96f6:
        case 0x4e00:
        case 0x4e8c:
        case 0x4e09:
        case 0x56db:
        case 0x4e94:
        case 0x516d:
        case 0x4e03:
        case 0x516b:
        case 0x4e5d:
        case 0xff10:
        case 0xff11:
        case 0xff12:
        case 0xff13:
        case 0xff14:
        case 0xff15:
        case 0xff16:
        case 0xff17:
        case 0xff18:
        case 0xff19:
        case 0x5341:
        case 0x767e:
        case 0x5343:
        case 0x4e07:
        case 0x5104:
        case 0x5146:
        case 0x8086:
        case 0x4ebf:
        case 0x4edf:
        case 0x4f0d:
        case 0x4f70:
        case 0x53c2:
        case 0x58f1:
        case 0x5f10:
        case 0x634c:
        case 0x842c:
        case 0x9678:
        case 0x67d2:
        case 0x62fe:
        case 0x7396:
            return true;
        default:
            return false;
        }
    }

    @Override
    boolean isSegmentable(char c) {
        // && binds tighter than ||. Separators count only when IgnoreSeparators is set, and
        // punctuation or symbols only when ForeignWhitespaceTokenization is set. Surrogates always
        // count, so the halves of a supplementary char stay together.
        return isCJKIdeographicCharacter(c) || isHiraganaLetter(c) || isKatakanaLetter(c)
                || isLatinCharacter(c)
                || checkflag(options, XlaOption.IgnoreSeparators.asMask())
                && isSeparator(c)
                || checkflag(options, XlaOption.ForeignWhitespaceTokenization.asMask())
                && isPunctuationOrSymbol(c) || isNumericJoinCharacter(c) || isNumericCharacter(c)
                || isWordJoinCharacter(c) || Character.isSurrogate(c);
    }

    /**
     * Tiebreaker type used to distinguish theories.
     */
    static class TieBreakLengthRecord {
        int theoryNumber;
        int shortestSegmentLen;
        int shortestSegmentCount;
    }

    /**
     * A frequency tie breaker.
     */
    static class TieBreakFrequencyRecord {
        int theoryNumber;
        int value;
    }

    /**
     * Compare two length tie breaker records to see which wins.
     * A longer shortest segment wins; for equal lengths, fewer shortest segments wins.
     */
    static class TieBreakLengthComparator implements Comparator<TieBreakLengthRecord>, Serializable {
        private static final long serialVersionUID = 0;

        @Override
        public int compare(TieBreakLengthRecord o1, TieBreakLengthRecord o2) {
            // Negative when o1 has the longer shortest segment, so longer sorts first. For equal
            // lengths, the smaller count sorts first.
            if (o1.shortestSegmentLen > o2.shortestSegmentLen) {
                return -1;
            } else if (o1.shortestSegmentLen == o2.shortestSegmentLen) {
                if (o1.shortestSegmentCount < o2.shortestSegmentCount) {
                    return -1;
                } else if (o1.shortestSegmentCount == o2.shortestSegmentCount) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        }
    }

    /**
     * Sort the records.
     */
    static void sortTieBreakRecords(TieBreakLengthRecord [] recs) {
        Arrays.sort(recs, TIE_BREAK_LENGTH_COMPARATOR);
    }

    /**
     * Compare two frequency tie breaker records to see which wins.
     * Large frequency is better.
     */
    static class TieBreakFreqComparator implements Comparator<TieBreakFrequencyRecord>, Serializable {
        private static final long serialVersionUID = 0;

        @Override
        public int compare(TieBreakFrequencyRecord o1, TieBreakFrequencyRecord o2) {
            // Reversed so that sorting puts the largest value first.
            if (o1.value < o2.value) {
                return 1;
            } else if (o1.value == o2.value) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Sort the records.
     */
    static void sortTieBreakRecords(TieBreakFrequencyRecord [] recs) {
        Arrays.sort(recs, TIE_BREAK_FREQ_COMPARATOR);
    }

    @Override
    SegmentationTheory<JapaneseLexeme> tieBreak(List<SegmentationTheory<JapaneseLexeme>> theories) {
        // Frequency decides first. Length is consulted only when frequency returns null because of
        // a tie.
        SegmentationTheory<JapaneseLexeme> winnerTheory = frequencyTieBreak(theories);
        if (winnerTheory != null)
            return winnerTheory;
        return lengthTieBreak(theories);
    }

    SegmentationTheory<JapaneseLexeme> frequencyTieBreak(
            List<SegmentationTheory<JapaneseLexeme>> theories) {
        TieBreakFrequencyRecord[] tieBreakValues = new TieBreakFrequencyRecord[theories.size()];
        boolean posPreference = false;
        for (int i = 0; i < theories.size(); i++) {
            SegmentationTheory<JapaneseLexeme> theory = theories.get(i);
            tieBreakValues[i] = new TieBreakFrequencyRecord();
            tieBreakValues[i].theoryNumber = i;
            tieBreakValues[i].value = 0;
            int n = theory.count;
            for (int j = 0; j < n; j++) {
                JapaneseLexeme lexeme = theory.get(j);
                int pos = lexeme.pos;
                // Only the first lexeme can set a POS preference. It adds nothing to the score,
                // but it stops the method from deferring to the length tie breaker on a tie.
                if (j == 0 && 0 != (pos & JapaneseLexcode.e_POS_WS)) {
                    tieBreakValues[i].value += 0;
                    posPreference = true;
                } else if (checkflag(lexeme.flags, JapaneseLexcode.e_FLAGS_VERY_HIGH_FREQUENCY)) {
                    tieBreakValues[i].value += 10000;
                } else if (checkflag(lexeme.flags, JapaneseLexcode.e_FLAGS_HIGH_FREQUENCY)) {
                    tieBreakValues[i].value += 1000;
                } else if (checkflag(lexeme.flags, JapaneseLexcode.e_FLAGS_MEDIUM_FREQUENCY)) {
                    tieBreakValues[i].value += 100;
                } else if (checkflag(lexeme.flags, JapaneseLexcode.e_FLAGS_LOW_FREQUENCY)) {
                    tieBreakValues[i].value += 10;
                } else if (checkflag(lexeme.flags, JapaneseLexcode.e_FLAGS_VERY_LOW_FREQUENCY)) {
                    tieBreakValues[i].value += 1;
                } else if (checkflag(lexeme.flags, JapaneseLexcode.e_FLAGS_UNKNOWN_FREQUENCY)) {
                    tieBreakValues[i].value += 0;
                }
            }
            // Integer division. For 3 lexemes with flags e_FLAGS_VERY_HIGH_FREQUENCY,
            // e_FLAGS_MEDIUM_FREQUENCY and none the value is 10100 / 3 = 3366. Averaging keeps
            // theories with more segments from winning just by having more of them.
            tieBreakValues[i].value = tieBreakValues[i].value / n; // quantize
                                                                       // by the
                                                                       // number
                                                                       // of
                                                                       // segments
            Debug.format("\tFrequency_Tiebreaker: value[%d]=%d%n", i, tieBreakValues[i].value);
        }

        // Sorted by descending value. Arrays.sort on objects is stable, so theories with equal
        // values keep list order and the lower index comes first.
        sortTieBreakRecords(tieBreakValues);

        // unless the first lexeme of a theory gave a POS preference, defer to the
        // length tie breaker when the frequency values of sorted theories 0 and 1 are equal
        if (!posPreference && theories.size() > 1
                && tieBreakValues[0].value == tieBreakValues[1].value) {
            return null;
        }

        int actualWinner = tieBreakValues[0].theoryNumber;
        return theories.get(actualWinner);
    }

    /**
     *  Picks the theory whose shortest segment is longer than in all other theories.
     */
    SegmentationTheory<JapaneseLexeme> lengthTieBreak(
            List<SegmentationTheory<JapaneseLexeme>> theories) {
        // find the shortest segment in each theory
        TieBreakLengthRecord[] tieBreakValues = new TieBreakLengthRecord[theories.size()];

        for (int i = 0; i < theories.size(); i++) {
            SegmentationTheory<JapaneseLexeme> theory = theories.get(i);
            int n = theory.count;
            // Sentinel for a theory with no counted lexeme. Such a theory keeps length 10000 and
            // count 0, so it sorts ahead of the others.
            int shortestSegmentLen = 10000;
            int shortestSegmentCount = 0;
            for (int j = 0; j < n; j++) {
                JapaneseLexeme lexeme = theory.get(j);

                // A single-char lexeme with this POS bit is left out, so unknown one-char pieces
                // do not decide the length comparison.
                if (checkflag(lexeme.pos, JapaneseLexcode.e_POS_UNKNOWN)
                            && lexeme.length() == 1) {
                    // single-character lexemes with this POS bit do not count toward the shortest segment
                } else {
                    // The length without the voice mark is used, so a char followed by a combining
                    // mark compares as one.
                    int len = lexeme.getLengthMinusVoiceMark();
                    if (len < shortestSegmentLen) {
                        shortestSegmentLen = len;
                        shortestSegmentCount = 1;
                    } else if (len == shortestSegmentLen) {
                        shortestSegmentCount++;
                    }
                }
            }
            tieBreakValues[i] = new TieBreakLengthRecord();
            tieBreakValues[i].theoryNumber = i;
            tieBreakValues[i].shortestSegmentLen = shortestSegmentLen;
            tieBreakValues[i].shortestSegmentCount = shortestSegmentCount;
            Debug.format("\tLength_Tiebreaker: theoryNumber=%d, shortestSegmentLen=%d, shortestSegmentCount=%d%n",
                        i, shortestSegmentLen, shortestSegmentCount);
        }

        // After sorting, index 0 holds the largest shortest segment length, with the fewest such
        // segments among equals.
        sortTieBreakRecords(tieBreakValues);

        if (Debug.debug) {
            // debug - print result
            for (int i = 0; i < theories.size(); i++) {
                Debug.format("\tSorted Length_Tiebreaker: theoryNumber=%d, shortestSegmentLen=%d, shortestSegmentCount=%d%n",
                            tieBreakValues[i].theoryNumber, tieBreakValues[i].shortestSegmentLen,
                            tieBreakValues[i].shortestSegmentCount);
            }
        }

        int longestSegmentLen = tieBreakValues[0].shortestSegmentLen;
        int actualWinner = tieBreakValues[0].theoryNumber;
        // Only a strictly longer shortest segment replaces the winner, so among equal lengths the
        // sorted order stands.
        for (int k = 1; k < theories.size(); k++) {
            if (tieBreakValues[k].shortestSegmentLen > longestSegmentLen) {
                longestSegmentLen = tieBreakValues[k].shortestSegmentLen;
                actualWinner = tieBreakValues[k].theoryNumber;
            }
        }
        return theories.get(actualWinner);
    }

    /**
     * Convert a katakana character to a hiragana character.
     *
     * @param c char
     * @return char
     */
    static char katakanaToHiragana(char c) {
        char r = c;
        if (c >= 0x30a1 && c <= 0x30f3) {
            // Fixed offset of 0x60 between the two blocks; for example, 0x30a2 maps to 0x3042.
            // Chars outside the handled ranges are returned unchanged.
            r = (char) (0x3041 + (c - 0x30a1));
        } else if (c == 0x30fd) {
            r = 0x309d;
        } else if (c == 0x30fe) {
            r = 0x309e;
        }

        return r;
    }

}
