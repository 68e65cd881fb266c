package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import java.util.List;

class ChineseLexemeScanner extends LexemeScanner<ChineseWordInfo, ChineseWordInfo.Entry, ChineseLexeme> {
    /**
     * Sizes the reusable word-info array; the entry array is sized separately at 60.
     */
    static final int MAX_LEMMAS = 6;

    private ChineseLanguageSupport languageSupport;

    ChineseLexemeScanner(ChineseLanguageSupport languageSupport, Dictionary<ChineseWordInfo, ChineseWordInfo.Entry> dictionary) {
        super(languageSupport, dictionary);
        this.languageSupport = languageSupport; // expose as type we want
        // Fills every slot so lookups can reuse these objects.
        for (int x = 0; x < reusableWordInfo.length; x++) {
            reusableWordInfo[x] = new ChineseWordInfo();
        }
        for (int x = 0; x < reusableWordInfoEntries.length; x++) {
            reusableWordInfoEntries[x] = new ChineseWordInfo.Entry();
        }
    }

    @Override
    ChineseLanguageSupport getLanguageSupport() {
        return languageSupport;
    }

    @Override
    ChineseWordInfo[] newReusableWordInfo() {
        return new ChineseWordInfo[MAX_LEMMAS];
    }

    @Override
    ChineseWordInfo.Entry[] newReusableWordInfoEntries() {
        return new ChineseWordInfo.Entry[60];
    }

    @Override
    protected int getMaxLemmas() {
        return MAX_LEMMAS;
    }

    @Override
    void scan(char[] text, int start, int end, boolean decompoundingRun) {
        // The order matters. Joins need the dictionary lexemes, and the date check must see the
        // POS_JOINED_NT lexemes that joins create. Removal runs last, so lexemes marked by cookie
        // -2 and by the date check are dropped together.
        reset(text, start, end);
        doDictionaryScan();
        joinAdjacentLexemes();
        addUnknownLexemes();
        detectInvalidDateTime();

        dump();
        removeInvalidLexemes();
        dump();

    }

    @Override
    protected void prepareForLookup(int pos, List<ChineseLexeme> posLexemes) {
    }

    @Override
    protected void addOtherLexemes(int pos, List<ChineseLexeme> posLexemes) {
    }

    @Override
    void joinTwoAdjacentLexemes(int pos, List<ChineseLexeme> posLexemes, ChineseLexeme prefix, int prefixLength, ChineseLexeme entry) {
        // if these are joinable, add a joined version if it doesn't already exist.
        int[] cookie = new int[1];
        // The one-element array is the out-parameter for the cookie.
        if (prefix.joinable(entry, cookie)) {
            if (cookie[0] == -2) {
                // mark the following lexeme invalid rather than joining
                entry.invalid = true;
            } else {
                int newLength = prefixLength + entry.length();
                // pos - start converts the text offset to an index into data. The join is skipped
                // when a lexeme of the same length already starts there.
                if (doesNotAlreadyExist(pos - start, newLength)) {
                    ChineseLexeme joined = new ChineseLexeme(prefix, entry, cookie[0]);
                    posLexemes.add(joined);
                    dumpJoin(prefix, entry, joined);
                }
            }
        }
    }

    // Marks a lone time/number-unit lexeme invalid when it can't be a date or time;
    // runs of two or three such lexemes are left alone.
    private void detectInvalidDateTime() {
        ChineseLexeme nt1 = null;
        ChineseLexeme nt2 = null;
        ChineseLexeme nt3 = null;
        // Runs one past the last position so a run that reaches the end is still checked.
        for (int pos = start; pos <= end; pos++) { // note: end is correct
            boolean found = false;
            if (pos != end) {
                List<ChineseLexeme> lexemes = data.get(pos - start);
                // Only the first time/number-unit lexeme at a position counts, and the scan then
                // jumps past its characters.
                for (int i = 0; i < lexemes.size(); i++) {
                    ChineseLexeme entry = lexemes.get(i);
                    if (LanguageSupport.checkflag(entry.pos, ChineseLexcode.POS_JOINED_NT)) {
                        found = true;
                        if (nt1 == null) {
                            nt1 = entry;
                        } else if (nt2 == null) {
                            nt2 = entry;
                        } else if (nt3 == null) {
                            nt3 = entry;
                        } else {
                            // A fourth lexeme in a row clears the run without being recorded, so a
                            // fifth starts a new run of one.
                            nt1 = null;
                            nt2 = null;
                            nt3 = null;
                        }
                        pos += entry.length() - 1; //the for statement will increment
                        break;
                    }
                }
            }
            if (!found) {
                // at the end, or no time/number-unit lexeme at this position
                if (nt3 != null) {
                    nt1 = null;
                    nt2 = null;
                    nt3 = null;
                } else if (nt2 != null) {
                    nt1 = null;
                    nt2 = null;
                } else if (nt1 != null) {
                    // Only a lone lexeme is checked; runs of two or three are accepted as they
                    // are.
                    if (!maybeDateTime(nt1)) {
                        nt1.invalid = true;
                    }
                    nt1 = null; // over now
                }
            }
        }
    }

    // Checks whether the number of characters before the unit character is plausible for that unit.
    private static boolean maybeDateTime(ChineseLexeme timeNumUnit) {
        // The last character is the unit and the rest is the count. For example, four characters
        // before NIAN2 pass but two do not. Month needs at most 2, day at most 2 or a valid
        // 3-character day, and hour 1 or a valid 2-digit hour. Any other unit, including minute
        // and second, fails.
        int length = timeNumUnit.length();
        if (length == 1) {
            return false;
        }
        final int serviceLength = length - 1; // there is a numeral here.
        final char[] chars = timeNumUnit.word;
        switch (chars[timeNumUnit.start + serviceLength]) {
            case ChineseLexeme.NIAN2:
                return serviceLength == 4;
            case ChineseLexeme.YUE4:
                return serviceLength <= 2;
            case ChineseLexeme.RI4:
                return serviceLength <= 2 ||
                        (serviceLength == 3 && ChineseLexeme.isValid3DigitDay(chars[timeNumUnit.start], chars[timeNumUnit.start + 1], chars[timeNumUnit.start + 2]));
            case ChineseLexeme.SHI2_HANT:
            case ChineseLexeme.SHI2:
            case ChineseLexeme.DIAN3:
            case ChineseLexeme.DIAN3_HANT:
                return serviceLength == 1 || (serviceLength == 2 && ChineseLexeme.isValid2DigitHour(chars[timeNumUnit.start], chars[timeNumUnit.start + 1]));
            default:
                return false;
        }
    }
}
