package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.shaded.com.ibm.icu.lang.UScript;

/**
 * Algorithmic matching of Chinese numbers and single-script runs.
 *
 */
class ChineseAlgorithmicDictionary extends Dictionary<ChineseWordInfo, ChineseWordInfo.Entry> {

    /**
     * Numeric separator types.
     */
    private enum Token {
        /**
         * Separates number parts.
         */
        WS,
        /**
         * A digit.
         */
        NUMBER,
        /**
         * Thousand separator.
         */
        THOUSAND_SEP,
        /**
         * Decimal separator.
         */
        DECIMAL_SEP,
        /**
         * Extended number separator.
         */
        INTERNAL_SEP,
        /**
         * Number starter.
         */
        STARTER,
        /**
         * Number ender.
         */
        ENDER,
        /**
         * Number in native script.
         */
        HANZI_NUMBER,
        /**
         * Decimal point in native script.
         */
        HANZI_DECIMAL,
        /**
         * Ten thousand in native script.
         */
        HANZI_TEN_THOUSAND,
        /**
         * Unknown.
         */
        UNKNOWN
    }

    /**
     * State edges table for numbers. {@code whiteSpaceIsNumberSep}=true.
     */
    private static final int[][] WS_NUM_SEP_STATE_TABLE = { // CHECKSTYLE:OFF
        //WS, NUM,TSEP,DSEP,ISEP,STR, END, HANNUM, HANDPT, HAN10K
        {  -1,   2,  -1,  -1,  -1,   1,  -1,   13,    14,    13}, // start
        {  -1,   2,  -1,  -1,  -1,  -1,  -1,   -1,     4,    -1}, // starter
        {  -1,   3,   5,  10,  -1,  -1,  12,   -1,     5,    -1}, // text
        {  -1,   4,   5,  10,  -1,  -1,  12,   -1,     5,    -1}, // text|number end
        {  -1,   6,   5,  10,  -1,  -1,  12,   -1,     5,    -1}, // text_ws
        {  -1,   7,  -1,  -1,  -1,  -1,  -1,   -1,    -1,    -1}, // text_tsep
        {  -1,   6,  -1,  10,  -1,  -1,  12,   -1,    -1,    -1}, // text_ws_tsep
        {  -1,   8,  -1,  -1,  -1,  -1,  -1,   -1,    -1,    -1}, // text_dsep
        {  -1,   9,  -1,  -1,  -1,  -1,  -1,   -1,    -1,    -1}, // text|ws_dsep
        {  -1,  -1,   5,  10,  -1,  -1,  12,   -1,    -1,    -1}, // 10
        {  -1,  11,  -1,  -1,  -1,  -1,  -1,   -1,    -1,    -1}, // text_isep
        {  -1,  11,  -1,  -1,  -1,  -1,  12,   -1,    -1,    -1}, // text_ws_isep
        {  -1,  16,  -1,  -1,  -1,  -1,  -1,   -1,    -1,    -1}, // hanzi_starter
        {  -1,  13,  -1,  -1,  -1,  -1,  16,   13,    14,    13}, // hanzi_number
        {  -1,  15,  -1,  -1,  -1,  -1,  -1,   15,    -1,    -1}, // hanzi_number_num_dsep
        {  -1,  15,  -1,  -1,  -1,  -1,  16,   15,    -1,    16}, // hanzi_number_num_10K
    };
    //CHECKSTYLE:ON

    /**
     * State edges table for numbers. {@code whiteSpaceIsNumberSep}=false.
     */
    private static final int[][] IGNORE_WS_NUM_SEP_STATE_TABLE = { // CHECKSTYLE:OFF
        //WS, NUM,TSEP,DSEP,ISEP,STR, END, HANNUM, HANDPT, HAN10K
        {   0,   1,  -1,  -1,  -1,   2,  -1,    5,     6,     5}, // start
        {   3,   1,  -1,  -1,   4,  -1,   9,   -1,     4,    -1}, // starter, text_dsep
        {   3,   1,  -1,  -1,  -1,  -1,  -1,    5,    -1,     5}, // text|hanzi_number, hanzi_num_10K
        {   3,   1,  -1,  -1,   4,  -1,   9,   -1,     4,    -1}, // text_isep
        {   3,   8,  -1,  -1,  -1,  -1,  -1,   -1,    -1,    -1}, // text_num/text_ws
        {   5,   5,  -1,  -1,  -1,  -1,   9,    5,     6,     5}, // text_num_ws
        {   6,   7,  -1,  -1,  -1,  -1,  -1,    7,    -1,    -1}, // text_num_dsep
        {   7,   7,  -1,  -1,  -1,  -1,   9,    7,    -1,     9}, // text_num_dsep_ws
        {   1,   8,  -1,  -1,   8,  -1,   9,   -1,    -1,    -1}, // text_isep_ws, text_num_isep_ws
    };
    //CHECKSTYLE:ON

    ChineseAlgorithmicDictionary(int dictionaryIndex) {
        super(dictionaryIndex);
    }

    /**
     * Decode the token.
     * @param c input.
     * @param whiteSpaceIsNumberSep classification opts.
     * @param opt lookups options.
     * @return the token.
     */
    private static Token classify(char c, boolean whiteSpaceIsNumberSep, LookupOptions opt) {
        if (ChineseLanguageSupport.isNumber(c)) {
            return Token.NUMBER;
        }
        // Thousand and decimal separators are recognised only when whitespace separates numbers,
        // and internal separators only when it does not. This matches the tables, whose unused
        // column is all -1.
        if (whiteSpaceIsNumberSep && ChineseLanguageSupport.isThousandSeparator(c)) {
            return Token.THOUSAND_SEP;
        }
        if (whiteSpaceIsNumberSep && ChineseLanguageSupport.isDecimalSeparator(c)) {
            return Token.DECIMAL_SEP;
        }
        if (!whiteSpaceIsNumberSep && ChineseLanguageSupport.isExtendedNumberSeperator(c)) {
            return Token.INTERNAL_SEP;
        }
        // Tests run in order and the first one that matches wins. A character that is both a digit
        // and a starter is classified as NUMBER.
        if (ChineseLanguageSupport.isNumberStarter(c)) {
            return Token.STARTER;
        }
        if (ChineseLanguageSupport.isNumberEnder(c)) {
            return Token.ENDER;
        }
        if (opt.isSeparatorChar(c)) {
            return Token.WS;
        }
        if (ChineseLanguageSupport.isHanDecimalSeparator(c)) {
            return Token.HANZI_DECIMAL;
        }
        if (ChineseLanguageSupport.isHanTenThousand(c)) {
            return Token.HANZI_TEN_THOUSAND;
        }
        if (ChineseLanguageSupport.isHanNumber(c)) {
            return Token.HANZI_NUMBER;
        }
        return Token.UNKNOWN;
    }

    /**
     * Handle it when there's numbers and whatnot.
     * @param data data to lookup.
     * @param start start offset in data, inclusive.
     * @param end end offset in data, exclusive. (start + length)
     * @param opt look up options.
     * @return the entry.
     */
    private static ChineseWordInfo internalFindNumber(char[] data, int start, int end, LookupOptions opt) {
        boolean wsNumSep = opt.whiteSpaceIsNumberSep;
        int[][] tab = wsNumSep
           ? WS_NUM_SEP_STATE_TABLE
           : IGNORE_WS_NUM_SEP_STATE_TABLE;

        // State n, one past the last row, appears only as a table target. Reaching it means a
        // complete number that cannot grow, for example a NUM after hanzi_starter in the first
        // table gives 16 with 16 rows.
        int n = tab.length;
        int t;
        int state = 0;
        int p = start;
        int tp = 0;

        while (p < end && state != -1 && state != n) {
            // The Token ordinal is used as the table column, so reordering Token breaks both
            // tables. UNKNOWN has no column and is handled before indexing.
            t = classify(data[p++], wsNumSep, opt).ordinal();
            if (t == Token.UNKNOWN.ordinal()) {
                state = -1;
            } else {
                state = tab[state][t];

                if (wsNumSep) {
                    // These accepting states must match the table rows. tp is set to the index
                    // just past the last character that left the automaton in an accepting state.
                    if (state == 2 || state == 3 || state == 4 || state == 6 || state == 9 || state == 11
                        || state == 12 || state == 13 || state == 15 || state == n) {
                        tp = p;
                    }
                } else {
                    // Accepting states for the second table, whose n is 9. Adding a row to that
                    // table changes n.
                    if (state == 1 || state == 5 || state == 7 || state == 8 || state == n) {
                        tp = p;
                    }
                }
            }
        }

        // On a dead state or at the end of input, the match falls back to the longest accepted
        // prefix. If all input is used in a non-accepting state and nothing was accepted, there is
        // no match.
        if ((state == -1 || p == end) && tp != 0) {
            p = tp;
        } else if (state != n) {
            return null;
        }

        int length = p - start;

        //REVIEW: can the above code reduce to allowing a single Han num to match?
        if (length == 1 && ChineseLanguageSupport.isHanNumber(data[start])) {
            return null;
        }

        // This uses the same class value, POS_NN, as the purely numeric tokens in
        // consistentNumericFind.
        return new ChineseWordInfo.Builder().entry(ChineseLexcode.POS_NN, ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_A).
            wordLength(length).
            atomic(true).
            build();
    }

    /**
     * Handle it when there's scripts and whatnot.
     * @param data data to lookup.
     * @param start start offset in data, inclusive.
     * @param end end offset in data, exclusive. (start + length)
     * @param opt look up options.
     * @param consistentLatin do LatinBL style segmentation?
     * @return the entry.
     */
    private static ChineseWordInfo internalFindScript(
        char[] data,
        int start,
        int end,
        LookupOptions opt,
        boolean consistentLatin
    ) {
        int p = start;
        // Reads data[start] before any bounds check, so the caller must guarantee start < end.
        boolean isPunctuation = LanguageSupport.isPunctuation(data[p]);
        if (!isPunctuation && !LanguageSupport.isSymbol(data[p])) {
            int script = ChineseLanguageSupport.getScript(data[p]);

            if (script == UScript.HAN
                || script == UScript.UNKNOWN
                || Character.isSurrogate(data[p])) {
                //Fallback: Han or unknown script or surrogate, no match here
                return null;
            }

            boolean pb = opt.breakAtAlphaNumIntraWordPunct;
            //Find script token
            for (; p < end; p++) {
                char c = data[p];

                //Unless new words are being detected at intraword punctuation,
                //change of script indicates special character -- break on it
                if (ChineseLanguageSupport.getScript(c) != script
                    || opt.isSeparatorChar(c)
                    || (consistentLatin || pb)
                    && LanguageSupport.isPunctuation(c)
                    || (1 << UCharacter.getType(c) & 0x300000) != 0) {
                    break;
                }
            }
            // The class value depends only on the first character being a letter, not on the rest
            // of the run.
            return new ChineseWordInfo.Builder().entry(UCharacter.isLetter(data[start])
                                    ? ChineseLexcode.POS_FOREIGN
                                    : ChineseLexcode.POS_U,
                                              ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_A)
                .wordLength(p - start)
                .atomic(true)
                .build();
        }
        //A single punctuation or symbol character
        return new ChineseWordInfo.Builder().entry(isPunctuation
                                ? ChineseLexcode.POS_PUNCT
                                : ChineseLexcode.POS_U,
                                          ChineseLexcode.NO_TYPE, isPunctuation ? ChineseLexcode.RANK_D : ChineseLexcode.RANK_A)
            .wordLength(1)
            .atomic(true)
            .build();
    }

    /**
     * Handle foreign words with blanks tokenization.
     * @param data data to lookup.
     * @param start start offset in data, inclusive.
     * @param end end offset in data, exclusive. (start + length)
     * @param opt look up options.
     * @return the entry.
     */
    private static ChineseWordInfo foreignWhitespaceFind(char[] data, int start, int end, LookupOptions opt) {
        // Unlike internalFindScript, punctuation and symbols in the same script stay inside the
        // token. Only a script change or a separator ends it.
        int p = start;
        int script = ChineseLanguageSupport.getScript(data[p]);

        if (script == UScript.HAN
            || script == UScript.UNKNOWN
            || Character.isSurrogate(data[p])) {
            //Fallback: Han or unknown script or surrogate, no match here
            return null;
        }

        //Find script token
        for (; p < end; p++) {
            char c = data[p];

            //change of script indicates special character -- break on it
            if (ChineseLanguageSupport.getScript(c) != script
                || opt.isSeparatorChar(c)) {
                break;
            }
        }
        return new ChineseWordInfo.Builder().entry(UCharacter.isLetter(data[start])
                                ? ChineseLexcode.POS_FOREIGN
                                : ChineseLexcode.POS_U,
                                          ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_A)
            .wordLength(p - start)
            .atomic(true)
            .build();
    }

    /**
     * Handle frequent case where a Han numeral appears in context of Latin.
     * @param data data to lookup.
     * @param start start offset in data, inclusive.
     * @param end end offset in data, exclusive. (start + length)
     * @return the entry.
     */
    private static ChineseWordInfo consistentNumericFind(char[] data, int start, int end) {

        if (!ChineseLanguageSupport.isHanNumber(data[start])
            && !ChineseLanguageSupport.isHanDecimalSeparator(data[start])
            && !ChineseLanguageSupport.isHanTenThousand(data[start])
            && !ChineseLanguageSupport.isNumber(data[start])) {
            return null;
        }

        int hanziNumberClass = ChineseLexcode.POS_NN;
        int i;
        for (i = start; i < end; i++) {
            char c = data[i];

            //A joiner that is not itself numeric makes the token non-numeric
            if (LanguageSupport.isConsistentNumberJoiner(c)
                && !ChineseLanguageSupport.isNumericChar(c)) {
                hanziNumberClass = ChineseLexcode.POS_U;
            }

            if (LanguageSupport.isConsistentNumberJoiner(c)) {
                continue;
            }
            if (ChineseLanguageSupport.isNumericChar(c)) {
                if (!ChineseLanguageSupport.isHanDecimalSeparator(c)) {
                    continue;
                }
                // A leading Han decimal separator is taken as a one-character token.
                if (i == start) {
                    i++;
                    break;
                }
                // A Han decimal separator inside the token needs a Han numeral before it and,
                // unless it is the last character, after it.
                if (!ChineseLanguageSupport.isHanNumericChar(data[i - 1])
                    || i != end - 1 && !ChineseLanguageSupport.isHanNumericChar(data[i + 1])) {
                    break;
                }
                continue;
            }

            // A number separator continues the token only when the next character is of the same
            // kind as the first: Han numeral after a Han start, digit after a digit start. A
            // trailing separator ends it.
            if (LanguageSupport.isNumberSeparator(c) && i + 1 < end) {
                if (ChineseLanguageSupport.isHanNumericChar(data[start])
                    && ChineseLanguageSupport.isHanNumericChar(data[i + 1])
                    || (!ChineseLanguageSupport.isHanNumericChar(data[start])
                        && ChineseLanguageSupport.isNumber(data[i + 1]))) {
                    continue;
                }
            }

            break;
        }

        int length = i - start;
        // This relies on data[start] having passed the entry check above.
        assert length > 0;

        return new ChineseWordInfo.Builder()
            .entry(hanziNumberClass, ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_A)
            .wordLength(length)
            .atomic(true)
            .build();
    }

    /**
     * Find the longest match, many options.
     * @param data data to lookup.
     * @param start start offset in data, inclusive.
     * @param end end offset in data, exclusive. (start + length)
     * @param opt look up options.
     * @return the entry.
     */
    private static ChineseWordInfo internalFind(
        char[] data,
        int start,
        int end,
        LookupOptions opt
    ) {
        /*
        * See if this is part of a number: at least, the start of
        * one. A Hanzi number might be preceded with white space. After
        * the start there might be digits, decimal separator, or thousands
        * separator.
        */
        if (opt.foreignWhitespaceTokenization) {
            // Foreign whitespace tokenization takes precedence over consistent Latin segmentation
            // when both are set.
            return foreignWhitespaceFind(data, start, end, opt);
        } else if (opt.consistentLatinSegmentation) {
            // Numeric tokens are tried first, and script runs are used only when the first
            // character does not start a number.
            ChineseWordInfo temp = consistentNumericFind(data, start, end);
            if (temp != null) {
                return temp;
            }
            return internalFindScript(data, start, end, opt, true);
        } else if (ChineseLanguageSupport.isNumberStarter(data[start])
                   || ChineseLanguageSupport.isNumber(data[start])
                   || ChineseLanguageSupport.isHanNumber(data[start])
                   || ChineseLanguageSupport.isHanDecimalSeparator(data[start])) {
            return internalFindNumber(data, start, end, opt);
        }
        return internalFindScript(data, start, end, opt, false);
    }

    @Override
    ChineseWordInfo findExact(char[] data, int start, int end, LookupOptions opt) {
        // This dictionary never gives exact matches; it only computes the longest algorithmic
        // match.
        return null;
    }

    @Override
    ChineseWordInfo findLongest(char[] data, int start, int end, LookupOptions opt) {
        return internalFind(data, start, end, opt);
    }

    @Override
    ChineseWordInfo[] findAllMatches(char[] data, int start, int end, int maxMatches, LookupOptions opt) {
        // There is at most one match, so maxMatches is ignored. No match gives null, not an empty
        // array.
        ChineseWordInfo result = internalFind(data, start, end, opt);
        if (result == null) {
            return null;
        }
        return new ChineseWordInfo[]{result};
    }

    @Override
    int findAllMatches(char[] data, int start, int end, int maxMatches, LookupOptions opt, ChineseWordInfo[] wordPool,
                       int wordPoolIndex, ChineseWordInfo.Entry[] entryPool, int[] entryPoolIndex) {
        ChineseWordInfo result = internalFind(data, start, end, opt);
        if (result != null) {
            // wordPool[wordPoolIndex] must already hold an object. entryPool and entryPoolIndex
            // are left untouched, and the return value is the number of words written, 0 or 1.
            wordPool[wordPoolIndex].copy(result);
            return 1;
        }
        return 0;
    }
}
