package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.shaded.com.ibm.icu.lang.UCharacterCategory;
import com.dorrolia.shaded.com.ibm.icu.lang.UProperty;
import com.dorrolia.shaded.com.ibm.icu.lang.UScript;

import java.util.List;

class ChineseLanguageSupport extends LanguageSupport<ChineseWordInfo, ChineseLexeme> {

    ChineseLanguageSupport(int options, byte[] skipBytes) {
        super(options, skipBytes);
    }

    @Override
    ChineseLexeme createLexeme(char[] text, int start, int end, ChineseWordInfo wordInfo, int wordInfoEntryIndex) {
        return new ChineseLexeme(text, start, end, wordInfo, wordInfoEntryIndex, options, false);
    }

    @Override
    ChineseLexeme createSeparatorLexeme(char[] text, int start, int end) {
        ChineseWordInfo.Builder wordInfoBuilder = new ChineseWordInfo.Builder();
        wordInfoBuilder.entry(ChineseLexcode.POS_U, ChineseLexcode.NO_TYPE, ChineseLexcode.NO_RANK).wordLength(end - start).atomic(true);
        ChineseWordInfo wordInfo = wordInfoBuilder.build();
        return new ChineseLexeme(text, start, end, wordInfo, 0, options, true);
    }

    @Override
    ChineseLexeme createUnknownLexeme(char[] text, int start, int end, int[] outPos) {
        int pos = start;
        int script = getScript(text[pos]);
        ChineseWordInfo.Builder wordInfoBuilder = new ChineseWordInfo.Builder();
        wordInfoBuilder.atomic(true);

        if (script == UScript.HAN) {
            pos++;
            wordInfoBuilder.entry(ChineseLexcode.POS_U, ChineseLexcode.TYPE_UNKNOWN_HANZI, ChineseLexcode.NO_RANK).wordLength(1);
        } else if (UCharacter.isHighSurrogate(text[pos]) && pos + 1 < end) {
            pos += 2;
            wordInfoBuilder.entry(ChineseLexcode.POS_U, ChineseLexcode.TYPE_UNKNOWN_HANZI, ChineseLexcode.NO_RANK).wordLength(2);
        } else if (isPunctuation(text[pos])) {
            pos++;
            wordInfoBuilder.entry(ChineseLexcode.POS_PUNCT, ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_D).wordLength(1);
        } else if (isSymbol(text[pos])) {
            pos++;
            wordInfoBuilder.entry(ChineseLexcode.POS_U, ChineseLexcode.NO_TYPE, ChineseLexcode.RANK_A).wordLength(1);
        } else if (isSeparator(text[pos])) {
            while (++pos < end && isSeparator(text[pos]) && script == getScript(text[pos])) {
                // NOPMD intentionally empty
            }
            wordInfoBuilder.entry(ChineseLexcode.POS_U, ChineseLexcode.NO_TYPE, ChineseLexcode.NO_RANK).wordLength(pos - start);
        } else {
            while ((++pos >= end || text[pos] != '\r' && text[pos] != '\n') && pos < end
                    && !isPunctuation(text[pos]) &&  !isSymbol(text[pos])
                    && script == getScript(text[pos])) {
                // NOPMD intentionally empty
            }
            wordInfoBuilder.entry(ChineseLexcode.POS_U, ChineseLexcode.TYPE_UNKNOWN_OTHER, ChineseLexcode.NO_RANK).wordLength(pos - start);
        }

        assert (pos > start);
        if (outPos != null) {
            outPos[0] = pos;
        }
        return new ChineseLexeme(text, start, pos, wordInfoBuilder.build(), 0, options, false);
    }

    // Tie breaking:
    //
    // 1. Select the theory having the fewest tokens (words or substrings).
    // 2. If there is a tie, select the theory having the fewest single-character tokens.
    // 3. If there is still a tie, the first such theory is returned.
    @Override
    SegmentationTheory<ChineseLexeme> tieBreak(List<SegmentationTheory<ChineseLexeme>> theories) {
        SegmentationTheory<ChineseLexeme> winner = null;
        int winnerCount = Integer.MAX_VALUE;
        boolean multiple = false;

        for (SegmentationTheory<ChineseLexeme> theory : theories) {
            assert theory.count > 0;

            if (theory.count < winnerCount) {
                winnerCount = theory.count;
                winner = theory;
                multiple = false;
            } else if (theory.count == winnerCount) {
                multiple = true;
            }
        }

        // In the case of multiple theories having the same number of tokens
        // (winnerCount), we tie-break by the least number of single-character
        // tokens.
        if (multiple) {
            int fewestTokens = winnerCount;
            winnerCount = Integer.MAX_VALUE;
            winner = null;

            for (SegmentationTheory<ChineseLexeme> theory : theories) {
                if (theory.count != fewestTokens) {
                    continue;
                }
                int singleCharacterCount = 0;
                for (ChineseLexeme lexeme : theory) {
                    if (lexeme.length() == 1) {
                        singleCharacterCount++;
                    }
                }

                if (singleCharacterCount < winnerCount) {
                    winner = theory;
                    winnerCount = singleCharacterCount;

                    if (winnerCount == 0) {
                        break;
                    }
                }
            }
        }

        Debug.format("Attempting to tie-break between %d choices.%n", theories.size());

        return winner;
    }

    /*************************************************************
     *
     * static funcs
     *
     *************************************************************/

    static int getScript(char ch) {
        if (ch == 0x30fc
                || ch == 0x30fb
                || ch == 0xff65) {    // katakana prolonged sound mark and the katakana middle dots are bridge symbols; treat them as Katakana.
            return UScript.KATAKANA;
        }

        int script = UScript.getScript(ch);
        UCharacter.UnicodeBlock b = UCharacter.UnicodeBlock.of(ch);
        if (script == UScript.COMMON && (b == UCharacter.UnicodeBlock.BASIC_LATIN
                || b == UCharacter.UnicodeBlock.LATIN_1_SUPPLEMENT
                || b == UCharacter.UnicodeBlock.LETTERLIKE_SYMBOLS
                || b == UCharacter.UnicodeBlock.NUMBER_FORMS
                || b == UCharacter.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)) {
            // some ICU's misidentify rare Latin characters as something other than Latin, but
            // perhaps this goes too far
            if (!Character.isWhitespace(ch)) {
                script = UScript.LATIN;
            }
        }

        return script;
    }

    static boolean isNumber(char ch) {
        switch (ch) {
        case '\u3007':
        case '\u25CB':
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
        case '\uFF10':
        case '\uFF11':
        case '\uFF12':
        case '\uFF13':
        case '\uFF14':
        case '\uFF15':
        case '\uFF16':
        case '\uFF17':
        case '\uFF18':
        case '\uFF19':
            return true;
        default:
            return false;
        }
    }

    static boolean isExtendedNumberSeperator(char ch) {
        // Fullwidth solidus and regular solidus, plus thousand and decimal separators.
        return ch == '\uff0f' || ch == '/' || isThousandSeparator(ch) || isDecimalSeparator(ch);
    }

    static boolean isThousandSeparator(char ch) {
        // U+002C: COMMA
        // U+FF0C: FULLWIDTH COMMA
        return ch == ',' || ch == '\uFF0C';
    }

    static boolean isDecimalSeparator(char ch) {
        return isFullStop(ch) || isMiddleDotCharacter(ch);
    }

    static boolean isNumberEnder(char ch) {
        // Percent signs or any currency symbol (general category Sc).
        return ch == '%' || ch == '\uFF05' || UCharacter.getType(ch) == UCharacterCategory.CURRENCY_SYMBOL;
    }

    static boolean isNumberStarter(char ch) {
        // Any currency symbol (general category Sc).
        return UCharacter.getType(ch) == UCharacterCategory.CURRENCY_SYMBOL;
    }

    static boolean isHanNumber(char ch) {
        switch (ch) {
            case '\u3007':
            case '\u4e00':
            case '\u4e03':
            case '\u4e07':
            case '\u4e09':
            case '\u4e5d':
            case '\u4e8c':
            case '\u4e94':
            case '\u4ebf':
            case '\u4f0d':
            case '\u516b':
            case '\u516d':
            case '\u5341':
            case '\u5343':
            case '\u53c1':
            case '\u56db':
            case '\u58f9':
            case '\u62fe':
            case '\u634c':
            case '\u67d2':
            case '\u7396':
            case '\u767e':
            case '\u8086':
            case '\u8d30':
            case '\u9646':
            case '\u96f6':
                return true;
            default:
                return false;
        }
    }

    static boolean isHanDecimalSeparator(char ch) {
        return ch == ChineseLexeme.DIAN3 || ch == ChineseLexeme.DIAN3_HANT;
    }

    static boolean isHanZero(char ch) {
        return ch == '\u3007' || ch == '\u25cb';
    }

    static boolean isHanTenThousand(char ch) {
        return ch == '\u4e07' || ch == '\u842c';
    }

    static boolean isHanNumericChar(char ch) {
        return isHanNumber(ch) || isHanDecimalSeparator(ch)
                || isHanZero(ch) || isHanTenThousand(ch);
    }

    static boolean isNumericChar(char ch) {
        return isNumber(ch) || isHanNumber(ch) || isHanDecimalSeparator(ch) || isHanTenThousand(ch);
    }

    static boolean isWhiteSpace(char ch) {
        switch (ch) {
            case ' ':    // U+0020: space
            case '\u00A0':
            case '\u3000':
            case '\n':
            case '\r':
            case '\t':
            case '\u000b':
            case '\u000c':
            case '\u0085':
                return true;
            default:
                return false;
        }
    }

    @Override
    boolean isSegmentable(char ch) {

        int script = UScript.getScript(ch);

        return script == UScript.HAN && UCharacter.hasBinaryProperty(ch, UProperty.IDEOGRAPHIC)
                || script == UScript.LATIN
                || isNumber(ch) || isNumberEnder(ch) || isFullStop(ch) || isThousandSeparator(ch)
                || isWhiteSpace(ch)
                // hate this, even if it makes sense in isolation.
                || LanguageSupport.checkflag(options, XlaOption.ForeignWhitespaceTokenization.asMask())
                    && isForeignSegmentable(ch)
                || 0x0021 <= ch && ch <= 0x007e     // printable ASCII
                || ch == 0x00a2 || ch == 0x00a3 || ch == 0x00a5 || ch == 0x00a6 || ch == 0x00a9 || ch == 0x00ac || ch == 0x00af
                || 0x2010 <= ch && ch <= 0x206f     // general punctuation
                || 0x2160 <= ch && ch <= 0x216b     // Roman numerals upper case
                || 0x2170 <= ch && ch <= 0x217b     // Roman numerals lower case
                || 0x2190 <= ch && ch <= 0x2193     // arrows
                || 0x2200 <= ch && ch <= 0x22ff     // mathematical symbols
                || 0x2460 <= ch && ch <= 0x24ff     // enclosed alphanumerics
                || ch == 0x2502                     // box drawing vertical line
                || 0x25a0 <= ch && ch <= 0x26ff     // symbols
                || ch == 0x2985 || ch == 0x2986     // white parentheses
                || 0x3001 <= ch && ch <= 0x3007     // CJK punctuation
                || ch == 0x300c || ch == 0x300d     // corner brackets
                || ch == 0x3012                     // postal mark
                || ch == 0x3020                     // postal mark face
                || 0x3031 <= ch && ch <= 0x3037      // vertical kana repeat and such.
                || 0x3041 <= ch && ch <= 0x3094             // basic Hiragana start
                || 0x3099 <= ch && ch <= 0x309e             // voiced sound marks and Hiragana iteration marks
                || 0x30a1 <= ch && ch <= 0x30fe              // basic Katakana start
                || 0x3200 <= ch && ch <= 0x32ff              // enclosed CJK letters and months
                || 0xff00 <= ch && ch <= 0xffef      // halfwidth and fullwidth forms
                || Character.isSurrogate(ch)
                || UCharacter.hasBinaryProperty(ch, UProperty.IDS_BINARY_OPERATOR)
                || UCharacter.hasBinaryProperty(ch, UProperty.IDS_TRINARY_OPERATOR)
                || UCharacter.hasBinaryProperty(ch, UProperty.RADICAL);
    }

    /**
     * @param ch a character
     * @return true if it is one of ':', '=', '?' or a backslash
     */
    private static boolean isForeignSegmentable(char ch) {
        return ch == ':' || ch == '=' || ch == '?' || ch == '\\';
    }
}
