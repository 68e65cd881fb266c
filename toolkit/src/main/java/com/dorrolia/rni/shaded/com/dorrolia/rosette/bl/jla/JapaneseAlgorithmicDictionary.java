/*
 * Recognizes tokens from character rules instead of stored entries. Each lookup goes through
 * internalFind, which picks one scanner from the options and the first character: Latin or
 * punctuation runs in whitespace mode, digit runs, Latin runs, or a fixed set of hiragana
 * contraction spellings. The result is one built word info with a length and a lexcode entry, or
 * null. The scanners are static and keep no state between calls. The consistentLatinSegmentation
 * and segmentNonJapanese flags choose between alternative run rules for digits and Latin text.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

class JapaneseAlgorithmicDictionary extends Dictionary<JapaneseWordInfo, JapaneseWordInfo.Entry> {

    JapaneseAlgorithmicDictionary(int dictId) {
        super(dictId);
    }

    @Override
    public JapaneseWordInfo findExact(char[] data, int start, int end, LookupOptions lookupOptions) {
        // Exact and longest lookups share one path, so the length of the match is set by the
        // scanner and not by the lookup mode.
        return internalFind(data, start, end, lookupOptions);
    }

    @Override
    public JapaneseWordInfo findLongest(char[] data, int start, int end, LookupOptions lookupOptions) {
        return internalFind(data, start, end, lookupOptions);
    }

    @Override
    public JapaneseWordInfo[] findAllMatches(char[] data, int start, int end, int maxMatches, LookupOptions lookupOptions) {
        // maxMatches has no effect because there can be at most one match; when there is none the
        // result is null, not an empty array.
        JapaneseWordInfo result = internalFind(data, start, end, lookupOptions);
        if (result == null) {
            return null;
        }
        return new JapaneseWordInfo[]{result};
    }

    @Override
    public int findAllMatches(char[] data, int start, int end, int maxMatches, LookupOptions lookupOptions, JapaneseWordInfo[] wordInfoPool, int wordInfoPoolIndex, JapaneseWordInfo.Entry[] entryPool, int[] entryPoolIndex) {
        // Copies the single match into the caller's pooled slot at wordInfoPoolIndex and returns
        // how many slots were filled, 1 or 0; entryPool and entryPoolIndex are not read or written
        // here.
        JapaneseWordInfo result = internalFind(data, start, end, lookupOptions);
        if (result != null) {
            wordInfoPool[wordInfoPoolIndex].copy(result);
            // TODO: what to do about the entry?
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Order matters: whitespace tokenization overrides every other rule, a numeric or numeric-join
     * first character is tested before Latin, and the kana patterns come last, longest first, so
     * that っちゃえば is taken whole by the five-character rule before the four-character っちゃえ rule can
     * match.
     */
    private static JapaneseWordInfo internalFind(char[] text, int start, int end, LookupOptions lookupOptions) {
        if (lookupOptions.foreignWhitespaceTokenization) {
            return latinFind2(text, start, end);
        } else if (JapaneseLanguageSupport.isNumericCharacter(text[start]) || JapaneseLanguageSupport.isNumericJoinCharacter(text[start])) { // [0-9]
            return numericFind(text, start, end, lookupOptions);
        } else if (JapaneseLanguageSupport.isLatinCharacter(text[start])) {
            return latinFind(text, start, end, lookupOptions);
        }
        // Each length guard keeps the reads at start+1 through start+4 inside the range the caller
        // asked about before any character is compared.
        int len = end - start;
        if (len >= 5
                && ((text[start] == 'っ' && text[start + 1] == 'ち' && text[start + 2] == 'ゃ' && text[start + 3] == 'っ' && text[start + 4] == 'た')
                || (text[start] == 'っ' && text[start + 1] == 'ち' && text[start + 2] == 'ゃ' && text[start + 3] == 'え' && text[start + 4] == 'ば')
                || (text[start] == 'ん' && text[start + 1] == 'じ' && text[start + 2] == 'ゃ' && text[start + 3] == 'っ' && text[start + 4] == 'た')
                || (text[start] == 'ん' && text[start + 1] == 'じ' && text[start + 2] == 'ゃ' && text[start + 3] == 'え' && text[start + 4] == 'ば')
                || (text[start] == 'ん' && text[start + 1] == 'じ' && text[start + 2] == 'ゃ' && text[start + 3] == 'お' && text[start + 4] == 'う')
                || (text[start] == 'っ' && text[start + 1] == 'ち' && text[start + 2] == 'ゃ' && text[start + 3] == 'お' && text[start + 4] == 'う')
                )) { // [っちゃった]
            JapaneseWordInfo.Builder builder = new JapaneseWordInfo.Builder();
            // The five-, four- and three-character ちゃう-style forms all get the same FS entry with
            // subcode I; only wordLength differs.
            return builder.entry(JapaneseLexcode.e_POS_FS, JapaneseLexcode.e_SUBPOS_FS_I, 0x101ff, 0, null).wordLength(5).build();
        } else if (len >= 4
                && ((text[start] == 'っ' && text[start + 1] == 'ち' && text[start + 2] == 'ゃ' && text[start + 3] == 'う')
                || (text[start] == 'っ' && text[start + 1] == 'ち' && text[start + 2] == 'ゃ' && text[start + 3] == 'え')
                || (text[start] == 'っ' && text[start + 1] == 'ち' && text[start + 2] == 'ゃ' && text[start + 3] == 'お')
                || (text[start] == 'ん' && text[start + 1] == 'じ' && text[start + 2] == 'ゃ' && text[start + 3] == 'う')
                || (text[start] == 'ん' && text[start + 1] == 'じ' && text[start + 2] == 'ゃ' && text[start + 3] == 'え')
                || (text[start] == 'ん' && text[start + 1] == 'じ' && text[start + 2] == 'ゃ' && text[start + 3] == 'お')
                || (text[start] == 'い' && text[start + 1] == 'ち' && text[start + 2] == 'ゃ' && text[start + 3] == 'う')
                )) { // [っちゃう]
            JapaneseWordInfo.Builder builder = new JapaneseWordInfo.Builder();
            return builder.entry(JapaneseLexcode.e_POS_FS, JapaneseLexcode.e_SUBPOS_FS_I, 0x101ff, 0, null).wordLength(4).build();
        } else if (len >= 3
                && ((text[start] == 'ち' && text[start + 1] == 'ゃ' && text[start + 2] == 'う')
                || (text[start] == 'ち' && text[start + 1] == 'や' && text[start + 2] == 'う'))) { // [ちゃう]
            JapaneseWordInfo.Builder builder = new JapaneseWordInfo.Builder();
            return builder.entry(JapaneseLexcode.e_POS_FS, JapaneseLexcode.e_SUBPOS_FS_I, 0x101ff, 0, null).wordLength(3).build();
        } else if (len >= 3 && text[start] == 'ち' && text[start + 1] == 'ゃ' && text[start + 2] == 'お') { // [ちゃお]
            JapaneseWordInfo.Builder builder = new JapaneseWordInfo.Builder();
            return builder.entry(JapaneseLexcode.e_POS_V, 0, JapaneseLexcode.e_CONJUG_W, 0, null).wordLength(3).build();
        }
        return null;
    }

    /**
     * Defines the run boundary used when segmentNonJapanese is off. A run continues through
     * anything that is not kanji, hiragana, katakana, an option-defined separator or a surrogate
     * half, so digits, Latin letters and symbols merge into one token.
     */
    private static boolean glomableCharacter(char c, LookupOptions lookupOptions) {
        return !JapaneseLanguageSupport.isCJKIdeographicCharacter(c)
                && !JapaneseLanguageSupport.isHiraganaLetter(c)
                && !JapaneseLanguageSupport.isKatakanaLetter(c)
                && !lookupOptions.isSeparatorChar(c)
                && !Character.isSurrogate(c);
    }

    /**
     * In consistent mode a leading numeric join character is a one-character e_POS_O token.
     * Otherwise the scan takes digits and consistent number joiners, and crosses a number
     * separator only when a digit follows it. For example, digit, digit, separator, digit gives
     * length 4.
     */
    private static JapaneseWordInfo consistentNumericFind(char[] text, int start, int end) {
        if (JapaneseLanguageSupport.isNumericJoinCharacter(text[start])) {
            JapaneseWordInfo.Builder builder = new JapaneseWordInfo.Builder();
            return builder.entry(JapaneseLexcode.e_POS_O, 0, 0,0, null).
                    wordLength(1).build();
        }
        if (!JapaneseLanguageSupport.isNumericCharacter(text[start])) {
            return null;
        }

        // Becomes true at the first joiner that is not itself a digit and then stays true; it
        // chooses e_POS_O over e_POS_NN for the whole token.
        boolean fLatinSeen = false;
        int p = start;
        while (p < end) {
            if (JapaneseLanguageSupport.isNumericCharacter(text[p]) || JapaneseLanguageSupport.isConsistentNumberJoiner(text[p])) {
                if (!fLatinSeen) {
                    if (!JapaneseLanguageSupport.isNumericCharacter(text[p])
                            && LanguageSupport.isConsistentNumberJoiner(text[p])) {
                        fLatinSeen = true;
                    }
                }
                ++p;
            } else {
                // p moves onto the digit after the separator, and the next pass of the loop
                // consumes that digit; a separator at the end, or one followed by a non-digit,
                // ends the token outside it.
                if (JapaneseLanguageSupport.isNumberSeparator(text[p])) {
                    if (p + 1 < end && JapaneseLanguageSupport.isNumericCharacter(text[p + 1])) {
                        p += 1;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        int length = p - start;
        // A one-character match that is a CJK ideograph is rejected, so only runs of two or more
        // such characters become numeric tokens.
        if (length == 1 && JapaneseLanguageSupport.isCJKIdeographicCharacter(text[start])) {
            return null;
        }
        // This holds because text[start] was checked to be numeric, so the loop advances at least
        // once.
        assert length > 0;
        JapaneseWordInfo.Builder builder = new JapaneseWordInfo.Builder();
        builder.wordLength(length).atomic(true);
        if (fLatinSeen) {
            builder.entry(JapaneseLexcode.e_POS_O, 0, 0, 0, null);
        } else {
            builder.entry(JapaneseLexcode.e_POS_NN, 0, 0, 0, null);
        }
        return builder.build();
    }

    /**
     * Outside consistent mode, a token must start with a digit. With segmentNonJapanese, digits
     * are taken, and a numeric join character is taken only together with the digit after it, so
     * digit, join, digit, join at the end gives length 3. Without segmentNonJapanese, the glomable
     * run rule applies.
     */
    private static JapaneseWordInfo numericFind(char[] text, int start, int end, LookupOptions lookupOptions) {
        if (lookupOptions.consistentLatinSegmentation) {
            return consistentNumericFind(text, start, end);
        }
        if (JapaneseLanguageSupport.isNumericJoinCharacter(text[start])) {
            // legal start.
            JapaneseWordInfo.Builder builder = new JapaneseWordInfo.Builder();
            return builder.entry(JapaneseLexcode.e_POS_O, 0, 0,0, null).
                    wordLength(1).build();
        }
        if (!JapaneseLanguageSupport.isNumericCharacter(text[start])) {
            return null;
        }
        // In glom mode a non-glomable first character would give a zero-length run and break the
        // length > 0 assertion, so such a start is rejected here.
        if (! (lookupOptions.segmentNonJapanese || glomableCharacter(text[start], lookupOptions))) {
            return null;
        }

        int p = start;
        if (lookupOptions.segmentNonJapanese) {
            while (p < end) {
                if (JapaneseLanguageSupport.isNumericCharacter(text[p])) {
                    ++p;
                } else {
                    if (p + 1 < end && JapaneseLanguageSupport.isNumericJoinCharacter(text[p])
                            && JapaneseLanguageSupport.isNumericCharacter(text[p + 1])) {
                        p += 2;
                    } else {
                        break;
                    }
                }
            }
        } else {
            while (p < end && glomableCharacter(text[p], lookupOptions)) {
                ++p;
            }
        }
        int length = p - start;
        if (length == 1 && JapaneseLanguageSupport.isCJKIdeographicCharacter(text[start])) {
            return null;
        }
        assert length > 0;
        JapaneseWordInfo.Builder builder = new JapaneseWordInfo.Builder();
        builder.wordLength(length).atomic(true);
        // A glom-mode run may contain letters or symbols, and any character that is neither
        // numeric nor a numeric join character turns the tag into e_POS_O: 12 stays e_POS_NN while
        // 12ab becomes e_POS_O. In segmentNonJapanese mode the run holds only those two kinds, so
        // the check is skipped.
        boolean fUseOtherInfo = false;
        if (! lookupOptions.segmentNonJapanese) {
            for (int i = 0; i < length; ++i) {
                if (!JapaneseLanguageSupport.isNumericCharacter(text[i + start])
                        && !JapaneseLanguageSupport.isNumericJoinCharacter(text[i + start])) {
                    fUseOtherInfo = true;
                    break;
                }
            }
        }
        if (fUseOtherInfo) {
            builder.entry(JapaneseLexcode.e_POS_O, 0, 0, 0, null);
        } else {
            builder.entry(JapaneseLexcode.e_POS_NN, 0, 0, 0, null);
        }
        return builder.build();
    }

    /**
     * Period, comma and colon are the only characters consistent Latin mode lets through, and only
     * directly after a numeric character.
     */
    private static boolean consistentLatinJoiner(char c) {
        switch (c) {
            case '.':
            case ',':
            case ':':
                return true;
            default:
                return false;
        }
    }

    /**
     * Scans Latin characters; a non-Latin character continues the token only if it is a joiner and
     * the previous character was numeric. Clearing fLastWasDigit means two joiners in a row end
     * the token. A joiner right after a digit is kept even when no Latin character follows it.
     */
    private static JapaneseWordInfo consistentLatinFind(char fc[], int start, int end) {
        int i = start;

        boolean fLastWasDigit = false;
        while (i < end) {
            if (LanguageSupport.isLatinCharacter(fc[i])) {
                fLastWasDigit = JapaneseLanguageSupport.isNumericCharacter(fc[i]);
                ++i;
            } else {
                if (!fLastWasDigit) {
                    break;
                }
                fLastWasDigit = false;
                if (! consistentLatinJoiner(fc[i])) {
                    break;
                }
                ++i;
            }
        }
        JapaneseWordInfo.Builder builder = new JapaneseWordInfo.Builder();
        return builder.entry(JapaneseLexcode.e_POS_O, 0, 0,0, null).
                wordLength(i - start).build();
    }

    /**
     * With segmentNonJapanese, Latin runs are joined across a word join character when Latin
     * follows it. When katakana follows, the katakana run is taken and the token ends. Otherwise
     * the glomable run rule applies.
     */
    private static JapaneseWordInfo latinFind(char fc[], int start, int end, LookupOptions lookupOptions) {
        if (lookupOptions.consistentLatinSegmentation) {
            return consistentLatinFind(fc, start, end);
        }
        int p = start;
        if (lookupOptions.segmentNonJapanese) {
            while (p < end) {
                if (LanguageSupport.isLatinCharacter(fc[p])) {
                    ++p;
                } else {
                    if (p + 1 < end && JapaneseLanguageSupport.isWordJoinCharacter(fc[p])) {
                        if (LanguageSupport.isLatinCharacter(fc[p + 1])) {
                            p += 2;
                        } else if (JapaneseLanguageSupport.isKatakanaLetter(fc[p + 1])) {
                            p += 2;
                            while (p < end && JapaneseLanguageSupport.isKatakanaLetter(fc[p])) {
                                ++p;
                            }
                            // After a katakana tail no further Latin is taken, so Latin, join,
                            // three katakana, Latin gives length 5.
                            break;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        } else {
            while (p < end && glomableCharacter(fc[p], lookupOptions)) {
                ++p;
            }
        }
        JapaneseWordInfo.Builder builder = new JapaneseWordInfo.Builder();
        return builder.entry(JapaneseLexcode.e_POS_O, 0, 0,0, null).
                wordLength(p - start).build();
    }

    /**
     * Used only for whitespace tokenization: the maximal run of Latin characters and punctuation
     * or symbols, tagged e_POS_O. Any other first character gives null, and internalFind tries no
     * other scanner.
     */
    private static JapaneseWordInfo latinFind2(char fc[], int start, int end) {
        if (LanguageSupport.isLatinCharacter(fc[start]) || JapaneseLanguageSupport.isPunctuationOrSymbol(fc[start])) {
            int x = start;
            while (x < end && (LanguageSupport.isLatinCharacter(fc[x]) || JapaneseLanguageSupport.isPunctuationOrSymbol(fc[x]))) {
                ++x;
            }
            JapaneseWordInfo.Builder builder = new JapaneseWordInfo.Builder();
            return builder.entry(JapaneseLexcode.e_POS_O, 0, 0,0, null).
                    wordLength(x - start).build();
        }
        return null;
    }
}
