package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import java.util.Objects;

// package private
class ChineseLexeme extends Lexeme {
    // Han characters
    static final char DAI4 = '\u4ee3';
    static final char NIAN2 = '\u5e74'; // year
    static final char YUE4 = '\u6708'; // month
    static final char RI4 = '\u65e5'; // day
    static final char SHI2 = '\u65f6'; // simplified
    static final char SHI2_HANT = '\u6642'; // traditional
    static final char DIAN3 = '\u70b9';  // simplified
    static final char DIAN3_HANT = '\u9ede';  // traditional
    static final char FEN1 = '\u5206'; // minute
    static final char MIAO3 = '\u79d2'; // second
    static final char ZHI1 = '\u4e4b';

    private static class ResultSpec {
        final int pos;
        final int type;
        final int rank;

        ResultSpec(int pos, int type, int rank) {
            this.pos = pos;
            this.type = type;
            this.rank = rank;
        }
    }

    // cookie to values establishing POS, type and rank for joined lexemes
    private static final ResultSpec[] JOINER_RESULTS = {
        new ResultSpec(ChineseLexcode.POS_NP, ChineseLexcode.TYPE_N, ChineseLexcode.RANK_B),
        new ResultSpec(ChineseLexcode.POS_JOINED_NT, ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_A),
        new ResultSpec(ChineseLexcode.POS_NC, ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_B),
        new ResultSpec(ChineseLexcode.POS_NP, ChineseLexcode.TYPE_N, ChineseLexcode.RANK_A),
        new ResultSpec(ChineseLexcode.POS_V, ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_B),
        new ResultSpec(ChineseLexcode.POS_NC, ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_B),
        new ResultSpec(ChineseLexcode.POS_NM, ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_B),
        new ResultSpec(ChineseLexcode.POS_D, ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_B),
        new ResultSpec(ChineseLexcode.POS_NN, ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_B)
    };

    /**
     * pos, type and rank are bitfields tested with LanguageSupport.checkflag, but getPrimaryCost,
     * getPartOfSpeech, tokenType and the secondary part of speech also compare them for exact
     * values, so a value with extra bits set misses those cases.
     */
    final int pos;
    final int type;
    final int rank;
    private int options;
    private boolean separator;

    // "normal" case constructor
    ChineseLexeme(char[] word, int start, int end, ChineseWordInfo wordInfo, int wordInfoEntryIndex, int options, boolean separator) {
        // wordInfoEntryIndex must be a valid index into wordInfo.entries.
        this(word, start, end, wordInfo, wordInfo.entries.get(wordInfoEntryIndex), options, separator);
    }

    private ChineseLexeme(char[] word, int start, int end, ChineseWordInfo wordInfo, ChineseWordInfo.Entry entry, int options, boolean separator) {
        // Dictionary lexemes start neither atomic nor invalid, and userDefined comes only from the
        // dictionary flag; the POS_USER rule in the field-wise constructor does not apply on this
        // path.
        super(word, start, end,
            false,
            DecompPattern.toDecompPattern(entry.decompPattern),
            wordInfo.userDictionary,
            false);
        pos = entry.pos;
        type = entry.type;
        rank = entry.rank;
        this.options = options;
        this.separator = separator;
    }

    // make a copy
    ChineseLexeme(ChineseLexeme other) {
        // Copies every field, including invalid and separator, so the copy is equal to the
        // original.
        this(other.word, other.start, other.end,
            other.atomic,
            other.decompPattern,
            other.userDefined,
            other.invalid,
            other.pos, other.type, other.rank,
            other.options,
            other.separator);
    }

    // make a new lexeme with the text supplied, using the other as a template
    ChineseLexeme(String text, ChineseLexeme other) {
        // The new lexeme spans the whole of the new text, from 0 to its length.
        this(text.toCharArray(), 0, text.length(), other.atomic, other.decompPattern, other.userDefined, other.invalid,
            other.pos, other.type, other.rank, other.options, other.separator);
    }

    // join
    ChineseLexeme(ChineseLexeme lexeme1, ChineseLexeme lexeme2, int cookie) {
        // The join spans from lexeme1.start to lexeme2.end in lexeme1's array, so both must lie in
        // the same buffer with lexeme2 following. Cookie -1 keeps lexeme1's tags; any other value
        // indexes JOINER_RESULTS, so -2 must not reach here. For example, cookie 1 gives
        // POS_JOINED_NT, NO_TYPE, RANK_A. All other fields come from lexeme1.
        this(lexeme1.word, lexeme1.start, lexeme2.end,
            lexeme1.atomic,
            lexeme1.decompPattern,
            lexeme1.userDefined,
            lexeme1.invalid,
            cookie == -1 ? lexeme1.pos : JOINER_RESULTS[cookie].pos,
            cookie == -1 ? lexeme1.type : JOINER_RESULTS[cookie].type,
            cookie == -1 ? lexeme1.rank : JOINER_RESULTS[cookie].rank,
            lexeme1.options,
            lexeme1.separator);
    }

    private ChineseLexeme(char[] word, int start, int end, boolean atomic, DecompPattern decompPattern, boolean userDefined,
                          boolean invalid,
                          int pos, int type, int rank, int optionFlags, boolean separator) {
        // A POS of exactly POS_USER always makes the lexeme user-defined, which replaces its cost
        // in getPrimaryCost.
        super(word, start, end, atomic, decompPattern, userDefined || pos == ChineseLexcode.POS_USER, invalid);
        this.pos = pos;
        this.type = type;
        this.rank = rank;
        this.options = optionFlags;
        this.separator = separator;
    }

    /**
     * Compares only the characters, unlike equals, which also compares all tags and flags.
     */
    boolean isSame(ChineseLexeme entry) {
        boolean result = false;
        if (length() == entry.length()) {
            result = true;
            for (int x = 0; x < length(); x++) {
                if (charAt(x) != entry.charAt(x)) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass()) {
            ChineseLexeme that = (ChineseLexeme)o;
            if (this.atomic == that.atomic &&
                    this.userDefined == that.userDefined &&
                    this.invalid == that.invalid &&
                    this.pos == that.pos &&
                    this.type == that.type &&
                    this.rank == that.rank &&
                    this.options == that.options &&
                    this.separator == that.separator &&
                    this.length() == that.length() &&
                    Objects.equals(this.decompPattern, that.decompPattern)) {
                result = true;
                for (int x = length() - 1; x >= 0; x--) {
                    if (this.charAt(x) != that.charAt(x)) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses only POS, type, rank and the characters, all of which equals compares, so equal
        // lexemes hash alike.
        int hash = 1;
        hash = hash * 17 + pos;
        hash = hash * 31 + type;
        hash = hash * 13 + rank;
        for (int x = start; x < end; x++) {
            hash = 31 * hash + word[x];
        }
        return hash;
    }

    @Override
    int getPrimaryCost() {
        // Rank bits are tested from RANK_A up to RANK_X and the first set bit wins, so rank 3 costs
        // 99000. With none of those bits set the cost is 200000, the same as RANK_X.
        int baseScore = 150000;
        if (LanguageSupport.checkflag(rank, ChineseLexcode.RANK_A)) {
            baseScore = 99000;
        } else if (LanguageSupport.checkflag(rank, ChineseLexcode.RANK_B)) {
            baseScore = 99500;
        } else if (LanguageSupport.checkflag(rank, ChineseLexcode.RANK_C)) {
            baseScore = 101000;
        } else if (LanguageSupport.checkflag(rank, ChineseLexcode.RANK_D)) {
            baseScore = 120000;
        } else if (LanguageSupport.checkflag(rank, ChineseLexcode.RANK_X)) {
            baseScore = 200000;
        } else {
            baseScore += 50000;
        }

        // Example: RANK_B with POS_WL gives 99500 - 500 = 99000.
        if (pos == ChineseLexcode.POS_WL) {
            baseScore -= 500;
        } else if (pos == ChineseLexcode.POS_U) {
            baseScore += 50000;
        } else if (pos == ChineseLexcode.POS_NP && type == ChineseLexcode.TYPE_W) {
            baseScore += 40000;
        }

        // A user-defined lexeme's cost replaces everything computed above.
        if (userDefined) {
            if (LanguageSupport.checkflag(options, XlaOption.FavorUserDictionary.asMask())) {
                // 500 less 5 per character, floored at 0. A length of 4 gives 480, and any length
                // of 100 or more gives 0.
                baseScore = 500;
                baseScore -= length() * 5;
                if (baseScore < 0) {
                    baseScore = 0;
                }
            } else {
                baseScore = 10000;
            }

        }

        return baseScore;
    }

    @Override
    String getPartOfSpeech() {
        // The checks run in order: NO_POS before punctuation, and punctuation by its first
        // character before the table lookup.
        if (pos == ChineseLexcode.NO_POS) {
            return "UNKNOWN";
        }
        if (tokenType() == Lexeme.TokenType.INTERSTUFF_PUNCT || LanguageSupport.isPunctuation(this)) {
            return Segmenter.punctuationPartOfSpeech(charAt(0));
        }
        // POS_JOINED_NT is reported under the name for POS_NT. A POS that is not a key in the table
        // yields null.
        return ChinesePosData.POS_STRINGS.get(pos == ChineseLexcode.POS_JOINED_NT ? ChineseLexcode.POS_NT : pos);
    }

    @Override
    String getSecondaryPartOfSpeech() {
        // TYPE_N and TYPE_W both map to PERSON. Any other value, including combined bits, gives
        // null.
        String result = null;
        switch (type) {
            case ChineseLexcode.TYPE_N:
            case ChineseLexcode.TYPE_W:
                result = SecondaryPartOfSpeech.PERSON.name();
                break;
            case ChineseLexcode.TYPE_O:
                result = SecondaryPartOfSpeech.ORGANIZATION.name();
                break;
            case ChineseLexcode.TYPE_P:
                result = SecondaryPartOfSpeech.PLACE.name();
                break;
            case ChineseLexcode.TYPE_WN:
                result = SecondaryPartOfSpeech.FOREIGN_PERSON.name();
                break;
            default:
                break;
        }
        return result;
    }

    // Cost adjustment for this lexeme together with an adjacent one, for certain
    // date/time, numeric and particle patterns.
    int calculateAdjacencyModifier(ChineseLexeme adjacent) {
        // Only the first matching branch applies. reason is used only in the debug output.
        assert adjacent != null;
        int adjustment = 0;
        int reason = 0;
        int llen = length();
        // Assumes this lexeme is not empty.
        char llast = charAt(llen - 1);

        if (LanguageSupport.checkflag(pos, ChineseLexcode.POS_NM) && LanguageSupport.checkflag(adjacent.pos, ChineseLexcode.POS_NN)
                && !(adjacent.length() == 4 && llen == 1 && llast == NIAN2)) {
            adjustment = -5000;
            reason = 1;
        } else if (LanguageSupport.checkflag(adjacent.pos, ChineseLexcode.POS_JOINED_NT) && adjacent.length() >= 2) {
            if (adjacent.charAt(adjacent.length() - 1) == NIAN2
                    && LanguageSupport.checkflag(pos, ChineseLexcode.POS_JOINED_NT) && llast == YUE4) {
                adjustment = -50000;
                reason = 4;
            } else if (adjacent.charAt(adjacent.length() - 1) == YUE4
                    && llast == RI4 && LanguageSupport.checkflag(pos, ChineseLexcode.POS_JOINED_NT)) {
                adjustment = -50000;
                reason = 5;
            } else if (isHour(adjacent.charAt(adjacent.length() - 1))
                    && llast == FEN1 && LanguageSupport.checkflag(pos, ChineseLexcode.POS_JOINED_NT)) {
                adjustment = -50000;
                reason = 6;
            } else if (adjacent.charAt(adjacent.length() - 1) == FEN1
                    && llast == MIAO3 && LanguageSupport.checkflag(pos, ChineseLexcode.POS_JOINED_NT)) {
                adjustment = -50000;
                reason = 7;
            }
        } else if (LanguageSupport.checkflag(adjacent.pos, ChineseLexcode.POS_NN) && LanguageSupport.checkflag(pos, ChineseLexcode.POS_NC)
                && llen == 2 && charAt(0) == NIAN2 && charAt(1) == DAI4) {
            adjustment = -50000;
            reason = 8;
        } else if (LanguageSupport.checkflag(adjacent.pos, ChineseLexcode.POS_V) && LanguageSupport.checkflag(pos, ChineseLexcode.POS_NR) &&
                llen == 1 && charAt(0) == ZHI1) {
            adjustment = -50000;
            reason = 9;
        } else if (LanguageSupport.checkflag(pos, ChineseLexcode.POS_V) && LanguageSupport.checkflag(adjacent.pos, ChineseLexcode.POS_NR)
                && adjacent.length() == 1 && adjacent.charAt(0) == ZHI1) {
            adjustment = -50000;
            reason = 10;
        } else if (LanguageSupport.checkflag(adjacent.pos, ChineseLexcode.POS_NN) && llen == 2
                && LanguageSupport.checkflag(pos, ChineseLexcode.POS_NC) && charAt(0) == NIAN2 && charAt(1) == '\u5ea6'
                ){
            adjustment = -50000;
            reason = 11;
        } else if (LanguageSupport.checkflag(pos, ChineseLexcode.POS_A) && LanguageSupport.checkflag(adjacent.pos, ChineseLexcode.POS_D)
                && adjacent.length() == 1 && adjacent.charAt(0) == '\u66f4') {
            adjustment = -90000;
            reason = 12;
        } else if (charAt(0) == '\u56db'  // 四 next to 上星期 or 下星期
                && LanguageSupport.checkflag(adjacent.pos, ChineseLexcode.POS_NC)
                && adjacent.length() == 3
                && adjacent.charAt(1) == '\u661f'
                && adjacent.charAt(2) == '\u671f'
                && (adjacent.charAt(0) == '\u4e0a' || adjacent.charAt(0) == '\u4e0b')) {
            // This is the only branch that raises the cost.
            adjustment = 100000;
            reason = 13;
        }

        // Logged on every call, including when no branch matched and both values are 0.
        Debug.format("    Adjusting score on adjacent lexemes by %d [%d]%n", adjustment, reason);
        return adjustment;

     }

    @Override
    int endOfSentenceModifier() {
        int adjustment = 0;
        // Only a one-character lexeme of this character with POS exactly POS_I qualifies.
        if (length() == 1 && charAt(0) == '\u4e86' && pos == ChineseLexcode.POS_I) {
            adjustment -= 50000;
        }
        Debug.format("    Adjusting score on end of sentence lexeme by %d%n", adjustment);
        // dump also calls getPrimaryCost.
        this.dump();
        return adjustment;
    }

    /**
     * Decides whether this lexeme can be joined with the following one.
     * The cookie is set to -1 when the joined lexeme keeps this lexeme's POS, type and rank,
     * to -2 when the other lexeme should be marked invalid instead of joining, and otherwise
     * to an index into the joiner results table.
     *
     * @param other other lexeme.
     * @param cookie where to store the cookie value.
     * @return whether these two lexemes can be joined.
     */
    boolean joinable(ChineseLexeme other, int[] cookie) {
        boolean joins = false;
        // The default of -1 means any join not given a cookie below keeps this lexeme's tags.
        cookie[0] = -1;

        // this is a special case: join space and non-space separators, allowing
        // us to normalize.
        if (separator && other.separator) {
            joins = true;
        } else {

            int llen = length();
            int olen = other.length();
            // Each branch checks the length before indexing word[start + 1] or word[start + 2]. A
            // 4-character number before NIAN2 is not checked digit by digit, and seconds use the
            // minute range.
            if (LanguageSupport.checkflag(pos, ChineseLexcode.POS_NN)
                    && olen == 1
                    && ((other.word[other.start] == NIAN2 && ((llen == 1 && isNumber(word[start]))
                    || (llen == 2 && isNumber(word[start]) && isNumber(word[start + 1]))
                    || (llen == 4)))
                    || (other.word[other.start] == YUE4 && ((llen == 1 && isNumber(word[start]))
                    || (llen == 2 && isValid2DigitMonth(word[start], word[start + 1]))))
                    || (other.word[other.start] == RI4 && ((llen == 1 && isNumber(word[start]))
                    || (llen == 2 && isValid2DigitDay(word[start], word[start + 1]))
                    || (llen == 3 && isValid3DigitDay(word[start], word[start + 1], word[start + 2]))))
                    || (isHour(other.word[other.start]) && ((llen == 1 && isNumber(word[start]))
                    || (llen == 2 && isValid2DigitHour(word[start], word[start + 1]))))
                    || (other.word[other.start] == FEN1 && ((llen == 1 && isNumber(word[start]))
                    || (llen == 2 && isValid2DigitMinute(word[start], word[start + 1]))))
                    || (other.word[other.start] == MIAO3 && ((llen == 1 && isNumber(word[start]))
                    || (llen == 2 && isValid2DigitMinute(word[start], word[start + 1])))))) {
                // Index 1 gives POS_JOINED_NT, the value that detectInvalidDateTime and the
                // adjacency rules look for. For example, "2" followed by YUE4 joins, but "13"
                // followed by YUE4 does not.
                cookie[0] = 1;
                joins = true;

            } else if (LanguageSupport.checkflag(pos, ChineseLexcode.POS_NN) && olen == 2
                    && (other.word[other.start] == NIAN2
                    && (other.word[other.start + 1] == '\u524d'
                     || other.word[other.start + 1] == '\u4e2d'
                     || other.word[other.start + 1] == '\u5185'
                     || other.word[other.start + 1] == '\u95f4'
                     || other.word[other.start + 1] == '\u671f')
                    || other.word[other.start] == '\u591a' && other.word[other.start + 1] == NIAN2)) {
                // Still returns true; the scanner marks the other lexeme invalid and creates no
                // joined lexeme.
                cookie[0] = -2;
                joins = true;
            } else if (LanguageSupport.checkflag(pos, ChineseLexcode.POS_V)
                    && llen == 1
                    && LanguageSupport.checkflag(other.pos, ChineseLexcode.POS_V)
                    && olen == 2
                    // both start with the same character
                    && word[start] == other.word[other.start]) {
                // Index 4 gives POS_V, NO_TYPE, RANK_B.
                cookie[0] = 4;
                joins = true;
            } else if (LanguageSupport.checkflag(pos, ChineseLexcode.POS_NN) && LanguageSupport.checkflag(other.pos, ChineseLexcode.POS_NN) // join 2 numbers
                    // don't join a lone decimal separator
                    && !(length() == 1 && ChineseLanguageSupport.isHanDecimalSeparator(charAt(0)))
                    && !(other.length() == 1 && ChineseLanguageSupport.isHanDecimalSeparator(other.charAt(0)))) {
                // Leaves the cookie at -1, so the joined number keeps this lexeme's tags.
                joins = true;
            }
        }
        return joins;
    }

    @Override
    boolean mightBeCompound() {
        // && binds tighter than ||. Any decomposition other than atomic or default qualifies;
        // otherwise only a non-user-defined lexeme with POS exactly POS_NC, or POS_NP with TYPE_O,
        // does.
        return !(usesAtomicDecompPattern() || usesDefaultDecompPattern()) || !userDefined
                && (pos == ChineseLexcode.POS_NC || pos == ChineseLexcode.POS_NP && type == ChineseLexcode.TYPE_O);
    }

    private static boolean isHour(char ch) {
        return ch == SHI2 || ch == SHI2_HANT || ch == DIAN3 || ch == DIAN3_HANT;
    }

    private static boolean isNumber(char digitOrHan) {
        return (digitOrHan >= '\uff10' && digitOrHan <= '\uff19')
                || (digitOrHan >= '0' && digitOrHan <= '9')
                || isHanNumber(digitOrHan);
    }

    private static boolean isValid2DigitMonth(char leading, char trailing) {
        // Accepts a zero followed by any numeral, 10 to 12, and ten followed by one or two.
        return (isZero(leading) && isNumber(trailing)) ||
                (isOne(leading) && (isOne(trailing) || isTwo(trailing) || isZero(trailing)))
                || leading == '\u5341' && (trailing == '\u4e00' || trailing == '\u4e8c');
    }

    static boolean isValid3DigitDay(char leading, char middle, char trailing) {
        // Middle must be ten: two-ten followed by any Han numeral, for example two-ten-five, or
        // exactly three-ten-one.
        return middle == '\u5341' && //shi2
                ((leading == '\u4e8c' && isHanNumber(trailing))
                        || (leading == '\u4e09' && trailing == '\u4e00'));
    }


    private static boolean isHanNumber(char digitOrHan) {
        boolean result = false;
        switch (digitOrHan) {
            case '\u4e00': // one
            case '\u4e8c': // two
            case '\u4e09': // three
            case '\u56db': // four
            case '\u4e94': // five
            case '\u516d': // six
            case '\u4e03': // seven
            case '\u516b': // eight
            case '\u4e5d': // nine
            case '\u5341': // ten
            case '\u3007': // zero
            case '\u25cb': // zero
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    // 一二三四五六七八九十
    private static boolean isValid2DigitDay(char leading, char trailing) {
        // Leading one, two or zero takes any numeral; ten takes any Han numeral; three takes only
        // zero, one or ten.
        return (isOne(leading) && isNumber(trailing))
                || (isTwo(leading) && isNumber(trailing))
                || leading == '\u5341' && isHanNumber(trailing)
                || isThree(leading) && (isZero(trailing) || isOne(trailing) || trailing == '\u5341')
                || isZero(leading) && isNumber(trailing);
    }

    static boolean isValid2DigitHour(char leading, char trailing) {
        // Leading zero or one takes any numeral; leading two takes only zero, ten, one, two or three.
        return (isZero(leading) || isOne(leading)) && isNumber(trailing)
                ||
               (isTwo(leading) && (isZero(trailing) || trailing == '\u5341' || isOne(trailing) || isTwo(trailing) || isThree(trailing)));
    }

    private static boolean isValid2DigitMinute(char leading, char trailing) {
        // Leading 0 to 5 in any script, followed by any numeral.
        return (isZero(leading) || isOne(leading) || isTwo(leading) || isThree(leading) || isFour(leading) || isFive(leading)) &&
                isNumber(trailing);
    }


    private static boolean isZero(char ch) {
        return (ch == '\uff10' || ch == '0' || ch == '\u25cb' || ch == '\u3007');
    }

    private static boolean isOne(char ch) {
        return (ch == '\uff11' || ch == '1' || ch == '\u4e00');
    }

    private static boolean isTwo(char ch) {
        return (ch == '\uff12' || ch == '2' || ch == '\u4e8c');
    }

    private static boolean isThree(char ch) {
        return (ch == '\uff13' || ch == '3' || ch == '\u4e09');
    }

    private static boolean isFour(char ch) {
        return (ch == '\uff14' || ch == '4' || ch == '\u56db');
    }

    private static boolean isFive(char ch) {
        return (ch == '\uff15' || ch == '5' || ch == '\u4e94');
    }

    boolean isSeparator() {
        return separator;
    }

    Lexeme.TokenType tokenType() {
        Lexeme.TokenType result = Lexeme.TokenType.KNOWN_WORD;
        // A separator is always INTERSTUFF_WS, whatever its POS.
        if (separator) {
            result = Lexeme.TokenType.INTERSTUFF_WS;
        } else {
            switch (pos) {
                case ChineseLexcode.POS_NN:
                    result = Lexeme.TokenType.NUMERIC_WORD;
                    break;
                case ChineseLexcode.POS_U:
                    result = Lexeme.TokenType.UNKNOWN_WORD;
                    break;
                case ChineseLexcode.POS_FOREIGN:
                    result = Lexeme.TokenType.FOREIGN_WORD;
                    break;
                case ChineseLexcode.POS_PUNCT:
                    result = Lexeme.TokenType.INTERSTUFF_PUNCT;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    void dump() {
        // Also computes the cost, so dumping runs getPrimaryCost.
        Debug.format("\t[%s]%d UD=%d\tPOS:[%x]\tTYPE:[%x]\tRANK:[%x]\tCOST:[%d]\n",
                Segmenter.starControlChars(this),
                invalid ? 1 : 0, userDefined ? 1 : 0, pos, type, rank, getPrimaryCost());
    }

    @Override
    void trace() {
        Debug.format("(%x)", pos);
    }
}
