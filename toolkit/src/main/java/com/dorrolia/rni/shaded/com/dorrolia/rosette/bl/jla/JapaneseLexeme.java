/*
 * Holds one candidate span of a shared character buffer, tagged with dictionary bitfields (pos,
 * subpos, conjug, flags), and supplies the rules that segmentation applies to it. Candidates are
 * made through Builder, either from a dictionary entry or by copying an existing lexeme.
 * internalJoin then decides whether a left lexeme can absorb its right neighbour, by testing rules
 * from the tables indexed by JapaneseJoinRules.joinRuleTables, and join applies the merge. Scoring
 * combines getPrimaryCost for each lexeme, calculateAdjacencyModifier and getConnectiveCost for
 * each pair, and the start and end of sentence modifiers. Lower scores are preferred. After
 * segmentation, tokenType, the part-of-speech getters and generateLemma report on the chosen
 * lexemes. The lemma of a joined inflected form depends on the rule and table recorded in
 * inflectionInfo during join.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.NumericToken;
import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.shaded.com.ibm.icu.lang.UScript;

import java.util.BitSet;
import java.util.Objects;

/**
 * A lexeme found in a Japanese language dictionary.
 * Post-construction fields are set via class InternalInfo.<br>
 */

public class JapaneseLexeme extends Lexeme {

    //Special composite POS and conjugation masks
    static final int VERB = 14417920;
    /**
     * Conjugation mask used by getConnectiveCost as the right-hand conjug test for the
     * compound-verb connection table.
     */
    static final int ANY_CONJUG = 131071;
    /**
     * Left-hand pos mask that, together with a right particle or a two-character verb, selects
     * g_NC_ConnectionRules in getConnectiveCost.
     */
    static final int NOUN_PHRASE = 2157700;

    /**
     * Sentinel for "no rule index", carried in whichRule, cookie and inflectionInfo.rule. Every
     * method that takes a rule index compares against it before indexing a table: internalJoin,
     * getEnding, matchPOS and the okayToJoin methods.
     */
    static final int NO_RULE_ASSIGNED = 0x07FFFFFF;
    /**
     * Written alongside NO_RULE_ASSIGNED in join. Because the rule sentinel is always checked
     * first, this value is never used to index joinRuleTables.
     */
    private static final int NO_TABLE_ASSIGNED =  0x07FFFFFF;
    /**
     * When true, mightBeCompound returns true whatever the decomposition pattern says.
     */
    final boolean compound;
    /**
     * Compared in equals. Builder defaults it to -1 when no dictionary id is supplied.
     */
    final int dictID;
    /**
     * XlaOption bit masks tested with checkflag. The SeparateNumbersFromCounters bit is kept with
     * the sense given by Builder.options, so read it only through the methods here.
     */
    final int options;
    /**
     * Stored and compared in equals only; no method shown here reads it otherwise.
     */
    final boolean hasMiddleDot;
    final boolean lessThanLimit;
    /**
     * Character count excluding separators. It drives every length-scaled cost, and on a join it
     * becomes the sum of both sides, for example 3 + 2 = 5.
     */
    int lengthNoSeparator;
    /**
     * Set by join whenever the merged result is pos e_POS_NP with subpos e_SUBPOS_NP_P. joinUsing
     * then refuses eRight rules for this lexeme, so a place name absorbs a suffix only once.
     */
    boolean NP_P_WS_Join;
    /**
     * Set by join when the accepting rule has its inflection flag. generateLemma then builds the
     * lemma from inflectionInfo instead of from the pos tests.
     */
    boolean inflectable;
    /**
     * Raised by join when the accepting rule is marked derived. It is never cleared and is only
     * compared in equals.
     */
    boolean derived;
    /**
     * Holds the inflection point and the rule/table pair of the inflecting join. join writes into
     * it without a null check, so a lexeme that can take an inflecting join needs a non-null
     * instance; Builder() always creates one.
     */
    InflectionInfo inflectionInfo;
    /**
     * Part-of-speech bitfield. A value of 0 marks a whitespace or separator run, which costs 0 in
     * getPrimaryCost and reports INTERSTUFF_WS or INTERSTUFF_PUNCT in tokenType.
     */
    int pos;
    int subpos;
    int conjug;
    int flags;

    /**
     * Passes the span and the shared flags to Lexeme and keeps the Japanese tags. derived always
     * starts false, because only join can raise it.
     */
    public JapaneseLexeme(char[] word, int start, int end, boolean atomic, DecompPattern decompPattern,
            boolean userDefined, boolean compound, int dictID, int options, int lengthNoSeparator,
            boolean invalid, boolean hasMiddleDot, boolean lessThanLimit, boolean NP_P_WS_Join,
            boolean inflectable, int pos, int subpos, int conjug, int flags, InflectionInfo inflectionInfo) {
        super(word, start, end, atomic, decompPattern, userDefined, invalid);
        this.compound = compound;
        this.dictID = dictID;
        this.options = options;
        this.lengthNoSeparator = lengthNoSeparator;
        this.hasMiddleDot = hasMiddleDot;
        this.lessThanLimit = lessThanLimit;
        this.NP_P_WS_Join = NP_P_WS_Join;
        this.inflectable = inflectable;
        this.pos = pos;
        this.subpos = subpos;
        this.conjug = conjug;
        this.flags = flags;
        this.inflectionInfo = inflectionInfo;
    }


    /** Check whether all characters in a range are katakana letters.
     * @param chars text to consider
     * @param offset first character to examine
     * @param lim one past end of range
     * @return true if all are katakana letters
     */
    static boolean isPureKatakana(char[] chars, int offset, int lim) {
        // An empty range, where offset equals lim, returns true.
        for (int i = offset; i < lim; i++) {
            if (!JapaneseLanguageSupport.isKatakanaLetter(chars[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * check for strings that are all katakana or middle dot.
     * @param chars text to consider
     * @param offset first character to examine
     * @param lim one past end of region
     * @return true if all are katakana letters or middle dots
     */
    static boolean isKatakanaOrMiddleDot(char[] chars, int offset, int lim) {
        // A character passes if it is either a katakana letter or a middle dot, so a range made
        // only of middle dots also returns true, as does an empty range.
        for (int i = offset; i < lim; i++) {
            if (!JapaneseLanguageSupport.isKatakanaLetter(chars[i]))  {
                if (!LanguageSupport.isMiddleDotCharacter(chars[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers every tag and option plus the exact characters, so two lexemes at
        // different buffer offsets with the same text and tags are equal.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JapaneseLexeme that = (JapaneseLexeme) o;
        // length() is compared here so that the character loop below can index both lexemes with
        // the same bound.
        if (atomic != that.atomic
                || userDefined != that.userDefined
                || invalid != that.invalid
                || compound != that.compound
                || dictID != that.dictID
                || options != that.options
                || hasMiddleDot != that.hasMiddleDot
                || lessThanLimit != that.lessThanLimit
                || lengthNoSeparator != that.lengthNoSeparator
                || NP_P_WS_Join != that.NP_P_WS_Join
                || inflectable != that.inflectable
                || derived != that.derived
                || pos != that.pos
                || subpos != that.subpos
                || conjug != that.conjug
                || flags != that.flags
                || length() != that.length()
                || !Objects.equals(decompPattern, that.decompPattern)
                || !Objects.equals(inflectionInfo, that.inflectionInfo)) {
            return false;
        }
        // Compares through charAt rather than the raw arrays, because the two lexemes may sit in
        // different buffers or at different start offsets.
        for (int x = 0; x < length(); x++) {
            if (charAt(x) != that.charAt(x)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses only pos, subpos, conjug and the characters, which is a subset of what
        // equals compares. For example, pos 1 with subpos 0, conjug 0 and an empty span gives
        // 1*17+1 = 18, then 18*31 = 558, then 558*13 = 7254.
        int hash = 1;
        hash = hash * 17 + pos;
        hash = hash * 31 + subpos;
        hash = hash * 13 + conjug;
        // Reads word[start..end) directly rather than calling charAt.
        for (int x = start; x < end; x++) {
            hash = 31 * hash + word[x];
        }
        return hash;
    }

    /**
     * Exact whole-text match: the lexeme must be exactly w1len characters long and equal the first
     * w1len characters of w1, so w1 may be longer than the text it holds.
     */
    boolean compareStr(char[] w1, int w1len) {
        if (length() != w1len) {
            return false;
        }
        for (int x = 0; x < length(); x++) {
            if (w1[x] != charAt(x)) {
                return false;
            }
        }
        return true;
    }

    boolean matchEnding(char[] ending, int endingLen) {
        // An ending longer than the lexeme can never match, and this test keeps the index below
        // from going negative.
        if (endingLen > length()) {
            return false;
        }

        // Aligns the ending with the tail of the lexeme. For a 4-character lexeme and a
        // 2-character ending, characters 2 and 3 are compared with ending[0] and ending[1].
        int lexemeEndingStart = length() - endingLen;

        for (int i = 0; i < endingLen; i++) {
            if (ending[i] != charAt(lexemeEndingStart + i)) {
                return false;
            }
        }
        // and if we get here, then we got a match!
        return true;
    }

    private static boolean matchJoinRule(int tableIndex, int ruleIndex, JapaneseJoinRule[] joinRules,
                                         int ruleId) {
        // The table is identified by array reference (==), not by contents, and the rule by its id
        // field rather than its position. Because && short-circuits, the rule array is indexed
        // only after the table check passes.
        return (JapaneseJoinRules.joinRuleTables[tableIndex] == joinRules
                && JapaneseJoinRules.joinRuleTables[tableIndex][ruleIndex].id == ruleId);
    }


    /**
     * Counts adjacent pairs that form a halfwidth katakana voiced-mark pair and removes them from
     * lengthNoSeparator. For example, 4 with one pair gives 3. If the subtraction would not leave
     * a positive number, as with 1 and one pair, the unadjusted length is returned.
     */
    int getLengthMinusVoiceMark() {
        int voiceMarks = 0;
        for (int i = 0; i < length(); i++) {
            if (i + 1 < length() && JapaneseLanguageSupport.isValidHalfwidthKatakanaVoicedMarkPair(charAt(i), charAt(i + 1))) {
                voiceMarks++;
            }
        }
        if (lengthNoSeparator > voiceMarks) {
            return lengthNoSeparator - voiceMarks;
        }
        return lengthNoSeparator;
    }

    /**
     * Applies a merge that the caller already found, with ruleIndex and index naming the rule and
     * table, and overwrites this lexeme's span and tags with the result. The caller must already
     * have established that the pair joins; the result is only asserted.
     */
    void join(JapaneseLexeme rhl, int ruleIndex, int index, LanguageSupport<?, ?> languageSupport) {
        InternalInfo newInfo = new JapaneseLexeme.InternalInfo();
        // One-element arrays act as out-parameters, so internalJoin can report the inflection and
        // derived flags and the rule and table it used.
        boolean[] inflection = new boolean[1];
        boolean[] newDerived = new boolean[1];
        int[] whichRule = new int[1];
        int[] tableIndex = new int[1];

        // For the unknown-token and whitespace tables the supplied rule is ignored and
        // internalJoin searches afresh. A preset rule is kept only for the other tables.
        if (JapaneseJoinRules.joinRuleTables[index] != JapaneseJoinRules.g_UNKNOWN_JoinRules
                && JapaneseJoinRules.joinRuleTables[index] != JapaneseJoinRules.g_WHITESPACE_JoinRules) {
            whichRule[0] = ruleIndex;
            tableIndex[0] = index;
        } else {
            whichRule[0] = NO_RULE_ASSIGNED;
            tableIndex[0] = NO_TABLE_ASSIGNED;
        }
        // When no rule is preset, the search may settle on a table other than index, and it writes
        // the one it used back into whichRule and tableIndex.
        boolean okayToJoin = internalJoin(rhl, newInfo, inflection, newDerived,  whichRule, tableIndex, languageSupport);
        assert okayToJoin;
        if (inflection[0]) {
            this.inflectable = true;
            // Must run before start and end are overwritten further down: the inflection point is
            // the pre-merge length of this lexeme, which is where the right side's text begins.
            this.inflectionInfo.inflectionPoint = end - start;
            // back up for trailing spaces.
            for (int i = length(); i > 0 && languageSupport.isSeparator(charAt(i - 1)); i--) {
                inflectionInfo.inflectionPoint--;
            }
            // Recording the rule and table lets generateLemmaForInflectable fetch the ending to
            // append through getEnding.
            this.inflectionInfo.rule = whichRule[0];
            this.inflectionInfo.tableIndex = tableIndex[0];
        }
        if (newDerived[0]) {
            this.derived = true;
        }
        // The merged span continues to use this lexeme's buffer. finishJoinAnalysis has already
        // moved end to the right lexeme's end.
        this.word = newInfo.word;
        this.start = newInfo.start;
        this.end = newInfo.end;
        this.lengthNoSeparator = newInfo.wordLengthNoSeparator;
        this.pos = newInfo.pos;
        this.subpos = newInfo.subpos;
        this.conjug = newInfo.conjug;
        this.flags = newInfo.flags;
        //adjust NP_P_WS flags on lexeme
        if (LanguageSupport.checkflag(newInfo.pos, JapaneseLexcode.e_POS_NP) && LanguageSupport.checkflag(newInfo.subpos, JapaneseLexcode.e_SUBPOS_NP_P)) {
            this.NP_P_WS_Join = true;
        }
        //adjust invalid flag on lexeme
        invalid = (JapaneseJoinRules.joinRuleTables[index] == JapaneseJoinRules.g_WHITESPACE_JoinRules);

    }

    /**
     * Extends this span over rhl by growing end by rhl's length, and leaves the tags unchanged.
     * rhl must follow this lexeme directly in the same buffer. For example, 3 characters plus a
     * 1-character rhl gives 4.
     */
    void joinSingleKatakanaChar(JapaneseLexeme rhl) {
        end += rhl.end - rhl.start;
        lengthNoSeparator += rhl.lengthNoSeparator;
    }

    boolean isKatakana() {
        // An unknown-katakana lexeme counts as katakana without its characters being checked.
        return  isKatakanaUnknown() || isPureKatakana(word, start, end);
    }

    boolean isKatakanaMiddleDot() {
        return isKatakanaUnknown() || isKatakanaOrMiddleDot(word, start, end);
    }

    boolean isKatakanaUnknown() {
        // Uses exact equality rather than checkflag, so a pos or subpos with extra bits set does
        // not count.
        return pos == JapaneseLexcode.e_POS_UNKNOWN && subpos == JapaneseLexcode.e_SUBPOS_UNKNOWN_1;
    }


    /**
     * Tests one rule against this lexeme as the left side and jright as the right. In the rule,
     * ANY in a POS, SUBPOS or CONJUG field means any value. An lCONJUG of 0 also demands that this
     * lexeme's conjug be exactly 0; rCONJUG has no such case. newInfo is written only when the
     * rule accepts, since the eRight and eNeither branches are reached only after every test
     * passed. With null newInfo this is a pure test, though inflection and derived are still set.
     */
    boolean joinUsing(int whichRule, int tableIndex, JapaneseLexeme jright, JapaneseLexeme.InternalInfo newInfo,
                      boolean[] inflection, boolean[] derived) {
        boolean joinable = true;
        // The array is indexed directly, so whichRule must lie within table tableIndex. The
        // callers guard against NO_RULE_ASSIGNED before they get here.
        JapaneseJoinRule rule = JapaneseJoinRules.joinRuleTables[tableIndex][whichRule];

        if (rule.optionsMask != 0 && (rule.optionsMask & options) != rule.optionsMask) {// every option in the mask must be set
            joinable = false;
        } else if (rule.lPOS != JapaneseJoinRule.ANY && !LanguageSupport.checkflag(pos, rule.lPOS)) {
            joinable = false;
        } else if (rule.rPOS != JapaneseJoinRule.ANY && !LanguageSupport.checkflag(jright.pos, rule.rPOS)) {
            joinable = false;
        } else if (rule.lSUBPOS != JapaneseJoinRule.ANY && !LanguageSupport.checkflag(subpos, rule.lSUBPOS)) {
            joinable = false;
        } else if (rule.rSUBPOS != JapaneseJoinRule.ANY && !LanguageSupport.checkflag(jright.subpos, rule.rSUBPOS)) {
            joinable = false;
        } else if (rule.lCONJUG != JapaneseJoinRule.ANY && (rule.lCONJUG == 0 && conjug != 0
                        || rule.lCONJUG != 0 && !LanguageSupport.checkflag(conjug, rule.lCONJUG))) {
            joinable = false;
        } else if (rule.rCONJUG != JapaneseJoinRule.ANY && !LanguageSupport.checkflag(jright.conjug, rule.rCONJUG)) {
            joinable = false;
        } else if (rule.composSource == JapaneseJoinRule.How.eLeft) {
            // eLeft rules never join through this path, even when every field test above has
            // passed.
            joinable = false;
        } else if (rule.composSource == JapaneseJoinRule.How.eRight) {
            if (NP_P_WS_Join || !LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_NP)
                    || !LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_NP_P)) {// can only qualify for join if part of NP+P+WS sequence
                joinable = false;
            } else if (newInfo != null) {
                // An eRight merge is relabelled as a place name whatever the rule's THIS fields
                // say. conjug and flags keep the zeroes that internalJoin seeded.
                newInfo.pos = JapaneseLexcode.e_POS_NP;
                newInfo.subpos = JapaneseLexcode.e_SUBPOS_NP_P;
            }
        } else {
            assert rule.composSource == JapaneseJoinRule.How.eNeither;
            if (newInfo != null) {
                // An eNeither merge takes the rule's resulting pos and conjug. subpos stays at the
                // 0 seeded by internalJoin.
                newInfo.pos = rule.THISPOS;
                newInfo.conjug = rule.THISCONJUG;
            }
        }
        // The two flags are only ever raised here, never cleared. internalJoin resets them before
        // each search, so a rejected rule leaves them as they were.
        if (joinable) {
            // Handle inflection points, if any.
            if (rule.inflection) {
                inflection[0] = true;
            }
            if (rule.derived) {
                derived[0] = true;
            }
            JapaneseJoinRule.How composSource = rule.composSource;
            debugNoteJoin(composSource, whichRule, tableIndex, jright, newInfo);
        }
        return joinable;
    }

    /**
     * name().substring(1) drops the first character of the constant's name, so eRight prints as
     * Right. The two lexemes are dumped only on probe calls, where newInfo is null.
     */
    private void debugNoteJoin(JapaneseJoinRule.How composSource, int whichRule, int tableIndex, JapaneseLexeme jright,
            JapaneseLexeme.InternalInfo newInfo) {
        if (Debug.debug) {
            Debug.format("    %s Joinable, table = %d, rule = %d%n",
                    composSource.name().substring(1), tableIndex, whichRule);
            if (newInfo == null) {
                Debug.format("    this lexeme = ");
                dump();
                Debug.format("    jright lexeme = ");
                jright.dump();
            }
        }
    }

    /**
     * Decides whether this lexeme can absorb jright. With a preset rule, only that rule is tested.
     * Otherwise it first tries to absorb a following run of separators, then tries the tables in a
     * fixed order: 0 to 7, then 9 to 13. The first table whose guard holds and that has an
     * accepting rule wins. With null newinfo it only probes; otherwise newinfo receives the merged
     * result.
     */
    boolean internalJoin(JapaneseLexeme jright,
                         JapaneseLexeme.InternalInfo newinfo,
                         boolean[] inflection, boolean[] derived,
                         int[] whichrule, int[] tableIndex,
                         LanguageSupport<?, ?> languageSupport) {

        boolean joinable = false;
        // Reset first so that flags left over from an earlier call cannot leak into this result.
        inflection[0] = false;
        derived[0] = false;
        if (newinfo != null) {
            // Seeds the result with this lexeme's span and clears subpos, conjug and flags. pos is
            // left for the accepting branch to set, and finishJoinAnalysis maps a pos still at 0
            // to unknown.
            newinfo.word = word;
            newinfo.start = start;
            newinfo.end = end;
            newinfo.wordLengthNoSeparator = lengthNoSeparator;
            newinfo.subpos = 0;
            newinfo.conjug = 0;
            newinfo.flags = 0;
        }
        // Check whichRule passed, need not do redundant search below
        if (whichrule[0] != NO_RULE_ASSIGNED) {
            joinable = joinUsing(whichrule[0], tableIndex[0], jright, newinfo, inflection, derived);
            return finishJoinAnalysis(jright, newinfo, joinable);
        }

        // Join a following run of separators onto this lexeme
        if (pos != JapaneseLexcode.e_POS_NN && jright.pos == 0 && !isKatakana()) {
            // Check for all spaces
            boolean isWhiteSpace = true;
            // Every character must be a separator that is not a middle dot. An empty jright
            // therefore also counts as whitespace.
            for (int i = 0; i < jright.length(); i++) {
                if (!languageSupport.isSeparator(jright.charAt(i))
                        || LanguageSupport.isMiddleDotCharacter(jright.charAt(i))) {
                    isWhiteSpace = false;
                }
            }
            if (isWhiteSpace) {
                joinable = true;
                if (newinfo != null) {
                    // The merged lexeme keeps all of this lexeme's tags, so trailing whitespace
                    // does not change its part of speech.
                    newinfo.pos = pos;
                    newinfo.subpos = subpos;
                    newinfo.conjug = conjug;
                    newinfo.flags = flags;
                }
                // No table was searched, so table 8, rule 0 is reported as the rule used. This
                // pair is what join and getEnding later see.
                whichrule[0] = 0;
                tableIndex[0]  = 8;
                return finishJoinAnalysis(jright, newinfo, joinable);
            }
        }
        // Standard joins

        if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_NN)
                && LanguageSupport.checkflag(jright.pos, 36864)) {
            // tableIndex is set before the loop so that joinUsing reads from this table. If no
            // rule accepts, it keeps this value, and later blocks overwrite it, so callers must
            // rely on the return value rather than on tableIndex.
            tableIndex[0] = 0;
            // The loop bound comes from the named array, so it must be the same array that is
            // stored at slot 0 of joinRuleTables.
            int rulecount = JapaneseJoinRules.g_NN_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                // The first accepting rule in table order wins, and its index is reported.
                // Reordering a table changes which rule is chosen.
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }

            }
        }
        // Table 1 covers two alternative pair shapes. Every later block is also guarded by
        // !joinable, so at most one table's rule is ever accepted.
        if (!joinable
                && ((LanguageSupport.checkflag(pos, 525318)
                        && LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_V) && LanguageSupport.checkflag(jright.conjug, JapaneseLexcode.e_CONJUG_R))
                    || (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_V1)
                                && LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_FS)
                                && LanguageSupport.checkflag(jright.conjug, JapaneseLexcode.e_CONJUG_V1)))) {
            tableIndex[0] = 1;
            int rulecount = JapaneseJoinRules.g_V1_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }
        // Table 2 needs an AJ left side and a right side that is FS with subpos FS_I and conjug
        // AJ.
        if (!joinable
                && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_AJ)
                    && LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_FS)
                    && LanguageSupport.checkflag(jright.subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                    && LanguageSupport.checkflag(jright.conjug, JapaneseLexcode.e_CONJUG_AJ))) {
            tableIndex[0] = 2;
            int rulecount = JapaneseJoinRules.g_AJ_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }
        // Table 3 applies the same conjugation mask to both sides: the left V5 and the right FS
        // must each pass it.
        if (!joinable
                && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_V5)
                    && LanguageSupport.checkflag(conjug, 511)
                    && LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_FS)
                    && LanguageSupport.checkflag(jright.conjug, 511))) {
            tableIndex[0] = 3;
            int rulecount = JapaneseJoinRules.g_V5_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }
        // Table 4 is for VS left sides. Its left and right conjug masks differ, unlike table 3.
        if (!joinable
                && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_VS)
                    && LanguageSupport.checkflag(conjug, 576)
                    && LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_FS)
                    && LanguageSupport.checkflag(jright.subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                    && LanguageSupport.checkflag(jright.conjug, 786432))) {
            tableIndex[0] = 4;
            int rulecount = JapaneseJoinRules.g_VS_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }
        // Table 5 is for VX left sides and uses one conjug mask on both sides, as table 3 does.
        if (!joinable
                && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_VX)
                    && LanguageSupport.checkflag(conjug, 64512)
                    && LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_FS)
                    && LanguageSupport.checkflag(jright.subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                    && LanguageSupport.checkflag(jright.conjug, 64512))) {
            tableIndex[0] = 5;
            int rulecount = JapaneseJoinRules.g_VX_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }
        // Table 6 is where the place-name plus whitespace-suffix joins live. joinUsing's eRight
        // branch applies the NP_P_WS_Join guard for it.
        if (!joinable
                && (LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_WS)
                    && LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_NP)
                    && LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_NP_P))) {
            tableIndex[0] = 6;
            int rulecount = JapaneseJoinRules.g_WS_NP_P_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }
        // Unknown tokens are tried against the unknown-token join rules
        if (!joinable && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_UNKNOWN))) {
            // Reached for any unknown left lexeme whose pair failed every earlier table, with no
            // check on the right side here.
            tableIndex[0] = 7;
            int rulecount = JapaneseJoinRules.g_UNKNOWN_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }
        // Table 9 follows table 7 because table 8 is reserved for the separator absorption
        // reported above.
        if (!joinable
                && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_WS)
                    && LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_WS_A)
                    && LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_FS)
                    && LanguageSupport.checkflag(jright.subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                    && LanguageSupport.checkflag(jright.conjug, JapaneseLexcode.e_CONJUG_AJ))) {
            tableIndex[0] = 9;
            int rulecount = JapaneseJoinRules.g_WS_A_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }

        // Tables 10 to 13 mirror tables 1, 3, 4 and 5 with e_CONJUG_AN required on the right. They
        // are tried only after those earlier tables have failed.
        if (!joinable
                && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_V1)
                    && LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_FS)
                    && LanguageSupport.checkflag(jright.subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                    && LanguageSupport.checkflag(jright.conjug, JapaneseLexcode.e_CONJUG_AN))) {
            tableIndex[0] = 10;
            int rulecount = JapaneseJoinRules.g_V1_AN_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }
        if (!joinable
                && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_V5) && LanguageSupport.checkflag(conjug, 511)
                       && LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_FS)
                       && LanguageSupport.checkflag(jright.subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                       && LanguageSupport.checkflag(jright.conjug, JapaneseLexcode.e_CONJUG_AN))) {
            tableIndex[0] = 11;
            int rulecount = JapaneseJoinRules.g_V5_AN_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }
        if (!joinable
                && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_VS)
                    && LanguageSupport.checkflag(conjug, 576)
                    && LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_FS)
                    && LanguageSupport.checkflag(jright.subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                    && LanguageSupport.checkflag(jright.conjug, JapaneseLexcode.e_CONJUG_AN))) {
            tableIndex[0] = 12;
            int rulecount = JapaneseJoinRules.g_VS_AN_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }
        if (!joinable
                && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_VX)
                    && LanguageSupport.checkflag(conjug, 64512)
                    && LanguageSupport.checkflag(jright.pos, JapaneseLexcode.e_POS_FS)
                    && LanguageSupport.checkflag(jright.subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                    && LanguageSupport.checkflag(jright.conjug, JapaneseLexcode.e_CONJUG_AN))) {
            tableIndex[0] = 13;
            int rulecount = JapaneseJoinRules.g_VX_AN_JoinRules.length;
            for (int i = 0; i < rulecount; i++) {
                joinable = joinUsing(i, tableIndex[0], jright, newinfo, inflection, derived);
                if (joinable) {
                    whichrule[0] = i;
                    break;
                }
            }
        }
        // On failure, newinfo keeps only the seed values, because finishJoinAnalysis extends it
        // only on success.
        return finishJoinAnalysis(jright, newinfo, joinable);
    }

    /**
     * On success, newInfo is extended to jright's end within this lexeme's word array. This
     * requires jright to follow this lexeme directly in the same buffer. The lengths add, e.g. 3 +
     * 2 gives 5. Only this lexeme's flags are merged in, not jright's. A pos still 0 here becomes
     * the unknown pair e_POS_UNKNOWN/e_SUBPOS_UNKNOWN_4, so a merged lexeme never keeps the
     * whitespace pos.
     */
    private boolean finishJoinAnalysis(JapaneseLexeme jright, JapaneseLexeme.InternalInfo newInfo,
            boolean joinable) {
        if (joinable && newInfo != null) {
            // Only end moves, because the merged span starts where this lexeme starts.
            newInfo.end = jright.end;
            newInfo.wordLengthNoSeparator += jright.lengthNoSeparator;
            newInfo.word = word;
            // Only this lexeme's flags are merged in, and they are ORed onto whatever the branch
            // set, which is 0 unless a later change writes flags there.
            newInfo.flags |= flags;
            if (newInfo.pos == 0) {
                newInfo.pos = JapaneseLexcode.e_POS_UNKNOWN;
                newInfo.subpos = JapaneseLexcode.e_SUBPOS_UNKNOWN_4;
            }
        }
        return joinable;
    }

    /**
     * The branches are tried in order and the first match decides, so a lexeme with several pos
     * bits is scored by the earliest branch it meets. Only the user-dictionary costs and the pos
     * == e_POS_UNKNOWN costs scale with length.
     */
    @Override
    int getPrimaryCost() {
        // give a score based upon POS, SUBPOS, etc. The higher the score, the lower probability
        // of this being selected as the next sub-lexeme to use in segmentation
        if (pos == 0) {
            //Whitespace
            return 0;
        } else if (userDefined) {
            //User Dictionary
            if (LanguageSupport.checkflag(options, XlaOption.FavorUserDictionary.asMask())) {
                // With FavorUserDictionary set, the cost is 5000 minus the length, clamped at 0.
                // For example, length 3 gives 4997, and any length of 5000 or more gives 0.
                int x = 5000;
                int y = 1;
                return x < y * lengthNoSeparator ? 0 : x - y * lengthNoSeparator;
            } else {
                // Without that option, user entries cost a flat 99999, because y is 0 and length
                // has no effect.
                int x = 99999;
                int y = 0;
                return x + y * lengthNoSeparator;
            }
        }  else if (pos == JapaneseLexcode.e_POS_UNKNOWN) {
            // Cost is x + y * lengthNoSeparator, e.g. subpos e_SUBPOS_UNKNOWN_0 with length 3 gives
            // 200000 + 300000 = 500000. subpos is matched by exact value, so combined subpos bits
            // fall to the default case.
            int x;
            int y;
            switch (subpos) {
            case 1: case JapaneseLexcode.e_SUBPOS_UNKNOWN_2:
                // A disallowed first hiragana character returns a flat 10000000 before any length
                // scaling, which effectively rules the candidate out.
                if (JapaneseLanguageSupport.isInvalidStartHiraganaCharacter(charAt(0))) {
                    return 10000000;
                }
                // For example, length 2 gives 200000 + 2 * 100000 = 400000.
                x = 200000;
                y = 100000;
                break;
            case JapaneseLexcode.e_SUBPOS_UNKNOWN_0: case JapaneseLexcode.e_SUBPOS_UNKNOWN_3:
                x = 200000;
                y = 100000;
                break;
            case JapaneseLexcode.e_SUBPOS_UNKNOWN_1:
                //Invalid start Katakana penalty
                if (lengthNoSeparator == 1 && JapaneseLanguageSupport.isInvalidStartKatakanaCharacter(charAt(0))) {
                    return 500000;
                }
                x = 110000;
                // Voiced-mark pairs are subtracted as in getLengthMinusVoiceMark. For example,
                // length 3 with one pair gives 110000 + 80000 * 2 = 270000.
                y = 80000 ;
                // Compensate for voice mark (these aren't lexemes)
                int voicemarks = 0;
                for (int i = 0; i < length(); i++) {
                    if (i + 1 < length() && JapaneseLanguageSupport.isValidHalfwidthKatakanaVoicedMarkPair(charAt(i), charAt(i + 1))) {
                        voicemarks++;
                    }
                }
                if (lengthNoSeparator > voicemarks) {
                    return x + y * (lengthNoSeparator - voicemarks);
                } else {
                    return x + y * lengthNoSeparator;
                }
            case JapaneseLexcode.e_SUBPOS_UNKNOWN_AUX:
                // Auxiliary unknown entries are scored exactly like user-dictionary entries,
                // including the FavorUserDictionary case.
                if (LanguageSupport.checkflag(options, XlaOption.FavorUserDictionary.asMask())) {
                    int x1 = 5000;
                    int y1 = 1;
                    return x1 < y1 * lengthNoSeparator ? 0 : x1 - y1 * lengthNoSeparator;
                } else {
                    x = 99999;
                    y = 0;
                    break;
                }
            default:
                // Any other subpos costs 300000 * (1 + length), so length 2 gives 900000, the
                // steepest of the length-scaled unknown costs.
                x = 300000;
                y = 300000;
                break;
            }
            return x + y * lengthNoSeparator;
        } else if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_FS)
                && LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                && LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_SURU)) {
            // These fixed values come before the generic verb branch, so an FS lexeme matching
            // them is never scored as a verb.
            return 30000;
        } else if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_FS) && LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_FS_M)) {
            return 90000;
        }
        // A verb that misses every return in this block falls through to the general checks below.
        if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_V)) {
            if (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_SURU)
                    || LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_ZURU)) {
                return  30000;
            } else if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_VERY_HIGH_FREQUENCY)) {
                return  40000;
            } else {
                // When none of flags e_FLAGS_HIGH_FREQUENCY, e_FLAGS_MEDIUM_FREQUENCY or
                // e_FLAGS_LOW_FREQUENCY is set, this modifier is dropped and scoring continues with
                // the checks below.
                int modifier = 0;
                // For example, a high-frequency verb written all in hiragana and not exempted by
                // applyHiraganaVerbMalus costs 42000 + 80000 = 122000. A non-hiragana verb stem
                // costs 42000 + 60000 = 102000.
                if (isAllHiragana() && applyHiraganaVerbMalus()) {
                    // all-hiragana verbs get the largest penalty
                    modifier = 80000;
                } else if (isVerbStem()) {
                    modifier = 60000;
                }
                if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_HIGH_FREQUENCY)) {
                    return 42000 + modifier;
                } else if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_MEDIUM_FREQUENCY)) {
                    return 44000 + modifier;
                } else if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_LOW_FREQUENCY)) {
                    return 46000 + modifier;
                }
            }
        }
        if ((LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_AN)) && LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_AN)) {
            if (charAt(0) == 0x304c) { // "ga" kana
                return 50000;
            }
            return 40000;
        } else if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_AJ)
                   && LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_AJ)) {
            // A two-character lexeme with exactly these characters is penalised at 120000 instead
            // of the usual 40000.
            if (lengthNoSeparator == 2 && charAt(0) == 0x3044 && charAt(1) == 0x304f) {
                return 120000;
            }
            return 40000;
        } else if ((lengthNoSeparator == 1) && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_PL))
                && (LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_PL_NONE))
                && (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_VERY_HIGH_FREQUENCY))) {
            return 47000;
        } else if ((LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_PL))
                   && (LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_PL_0))
                   && (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_VERY_HIGH_FREQUENCY))) {
            return 47000;
        } else if ((LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_PL))
                   && (LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_PL_2))) {
            return 40000;
        } else if ((lengthNoSeparator == 1) &&
                   (    ((LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_NC))
                            && (charAt(0) == '\u306e'))
                        || ((LanguageSupport.checkflag(pos, VERB))
                            && (charAt(0) == '\u304b'))
                        || ((LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_AJ))
                            && (charAt(0) == '\u306a')))
                ) {
            return 150000;
        } else if ((lengthNoSeparator == 2)
                   && (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_NP))
                   && (charAt(0) == '\u3088')
                   && (charAt(1) == '\u3046')) {
            return  150000;
        } else if ((lengthNoSeparator == 3)
                   && (LanguageSupport.checkflag(pos, 33555456))
                   && ((charAt(0) == '\u3068') || (charAt(0) == '\u3069'))
                   && (charAt(1) == '\u304A')
                   && (charAt(2) == '\u308A')) {
            return 80000;
        } else if (LanguageSupport.checkflag(pos, 13631488)) {
            return 130000;
        } else if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_VERY_HIGH_FREQUENCY)) {
            return  90000;
        } else if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_HIGH_FREQUENCY)) {
            return  98500;
        } else if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_MEDIUM_FREQUENCY)) {
            return  99000;
        } else if (LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_LOW_FREQUENCY)) {
            return  99500;
        } else {
            return 100000;
        }
    }

    @Override
    String getPartOfSpeech() {
        // pos 0 is handled before tokenType is called, so the middle-dot branch of tokenType,
        // which can shorten end, is not reached from here.
        if (pos == 0) {
            return "UNKNOWN";  //Distinguish from punctuation
        } else if (tokenType() == TokenType.INTERSTUFF_PUNCT || LanguageSupport.isPunctuation(this)) {
            return Segmenter.punctuationPartOfSpeech(charAt(0));
        } else {
            // Returns only the first name produced from the pos bitfield, even when several pos
            // bits are set.
            return JapanesePosData.posBitfieldToStrings(pos).get(0);
        }
    }

    @Override
    String getSecondaryPartOfSpeech() {
        // Matches exact subpos values, so a subpos with combined bits, or any non-proper-noun
        // value, returns null.
        switch (subpos) {
        case JapaneseLexcode.e_SUBPOS_NP_P:
            return SecondaryPartOfSpeech.PLACE.name();
        case JapaneseLexcode.e_SUBPOS_NP_G:
            return SecondaryPartOfSpeech.GIVEN_NAME.name();
        case JapaneseLexcode.e_SUBPOS_NP_S:
            return SecondaryPartOfSpeech.SURNAME.name();
        case JapaneseLexcode.e_SUBPOS_NP_SG:
            return SecondaryPartOfSpeech.PERSON.name();
        case JapaneseLexcode.e_SUBPOS_NP_O:
            return SecondaryPartOfSpeech.ORGANIZATION.name();
        case JapaneseLexcode.e_SUBPOS_NP_W_P:
            return SecondaryPartOfSpeech.FOREIGN_PLACE.name();
        case JapaneseLexcode.e_SUBPOS_NP_W_G:
            return SecondaryPartOfSpeech.FOREIGN_GIVEN_NAME.name();
        case JapaneseLexcode.e_SUBPOS_NP_W_S:
            return SecondaryPartOfSpeech.FOREIGN_SURNAME.name();
        default:
            return null;
        }
    }

    /**
     * Connective score.
     * @param lLexeme left-hand side.
     * @return score.
     */
    private int getConnectiveCost(JapaneseLexeme lLexeme) {
        //Use connective rules to further adjust scores on pairs
        int lPOS = lLexeme.pos;
        // Here this lexeme is the right side and lLexeme the left. Exactly one rule table is
        // chosen by the first matching branch below.
        int lSUBPOS = lLexeme.subpos;
        int lCONJUG = lLexeme.conjug;
        int rPOS = pos;
        int rSUBPOS = subpos;
        int rCONJUG = conjug;
        int result = 0;
        ConnectionRule2[] ruleTable;
        // Exact two-character pairs are checked first, so they win over the broader pos-based
        // tables further down.
        if (lLexeme.length() == 2 && lLexeme.charAt(0) == 0x3057 && lLexeme.charAt(1) == 0x3066 && length() == 2
                && charAt(0) == 0x3044 && charAt(1) == 0x304f) {
            ruleTable = JapaneseJoinRules.g_SI_TE_I_KU_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, 9216)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)
                   && LanguageSupport.checkflag(rSUBPOS, JapaneseLexcode.e_SUBPOS_PL_2)) {
            ruleTable = JapaneseJoinRules.g_PL2_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, NOUN_PHRASE)
                   && (   (LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)
                               && LanguageSupport.checkflag(rSUBPOS, JapaneseLexcode.e_SUBPOS_PL_0))
                          || (LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_V)
                              && rSUBPOS == 0 && length() == 2))) {

            ruleTable = JapaneseJoinRules.g_NC_ConnectionRules;
        } else if (((LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_NP)
                    && LanguageSupport.checkflag(lSUBPOS, 3145728))
                   || LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_NC))
                && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_HS)) {
            ruleTable = JapaneseJoinRules.g_NP_HS_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_PL)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)) {
            ruleTable = JapaneseJoinRules.g_PL_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_AJ)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)) {
            ruleTable = JapaneseJoinRules.g_AJ_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_D)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)) {
            ruleTable = JapaneseJoinRules.g_D_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_AA)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)) {
            ruleTable = JapaneseJoinRules.g_AA_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_AN)
                   && LanguageSupport.checkflag(lSUBPOS, JapaneseLexcode.e_SUBPOS_AN_TARU)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_FS)
                   && LanguageSupport.checkflag(rSUBPOS, JapaneseLexcode.e_SUBPOS_FS_M)
                   && ((lLexeme.length() == 2 && lLexeme.charAt(0) == 0x305f && lLexeme.charAt(1) == 0x308b)
                       || (lLexeme.length() == 1 && lLexeme.charAt(0) == 0x3068))) {
            ruleTable = JapaneseJoinRules.g_AN_TARU_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_AN)) {
            ruleTable = JapaneseJoinRules.g_AN_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_VN)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_FS)
                   && LanguageSupport.checkflag(rSUBPOS, JapaneseLexcode.e_SUBPOS_FS_I)
                   && LanguageSupport.checkflag(rCONJUG, JapaneseLexcode.e_CONJUG_SURU)) {
            // Two different right-hand shapes after a VN left side share the same connection
            // table.
            ruleTable = JapaneseJoinRules.g_VN_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_VN)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_V)
                   && LanguageSupport.checkflag(rCONJUG, JapaneseLexcode.e_CONJUG_V1)) {
            ruleTable = JapaneseJoinRules.g_VN_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_V5)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_V1)) {
            ruleTable = JapaneseJoinRules.g_V5_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_NN)
                   && (LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_NU)
                           || (LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_NC)
                               && length() == 2 && charAt(0) == 0x65E5 && charAt(1) == 0x4ED8))) {
            ruleTable = JapaneseJoinRules.g_NN_ConnectionRules;
        } else if (LanguageSupport.checkflag(options, XlaOption.SeparatePlaceNameFromSuffix.asMask())
                   && LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_NP)
                   && LanguageSupport.checkflag(lSUBPOS, JapaneseLexcode.e_SUBPOS_NP_P)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_WS)
                   && LanguageSupport.checkflag(rSUBPOS, JapaneseLexcode.e_SUBPOS_WS_NP_P)) {
            ruleTable = JapaneseJoinRules.g_WS_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_V)
                   && lSUBPOS == 0
                   && lCONJUG == 0
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)
                   && LanguageSupport.checkflag(rSUBPOS, JapaneseLexcode.e_SUBPOS_PL_0)
                   && length() == 1 && charAt(0) == 0x304B) {
            ruleTable = JapaneseJoinRules.g_V_KA_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_NR)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)
                   && LanguageSupport.checkflag(rSUBPOS, JapaneseLexcode.e_SUBPOS_PL_0)) {
            ruleTable = JapaneseJoinRules.g_NR_PL_0_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_WS)
                   && LanguageSupport.checkflag(lSUBPOS, JapaneseLexcode.e_SUBPOS_WS_M)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_FS)
                   && LanguageSupport.checkflag(rSUBPOS, JapaneseLexcode.e_SUBPOS_FS_M)) {
            ruleTable = JapaneseJoinRules.g_WS_M_FS_M_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, VERB)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)
                   && compareStr(JapaneseJoinRules.str_GA, 1)) {
            ruleTable = JapaneseJoinRules.g_V_GA_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, VERB)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)
                   && compareStr(JapaneseJoinRules.str_KARA, 2)) {
            ruleTable = JapaneseJoinRules.g_V_KARA_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, VERB)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)
                   && compareStr(JapaneseJoinRules.str_KEREDO, 3)) {
            ruleTable = JapaneseJoinRules.g_V_KEREDO_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, VERB)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)
                   && compareStr(JapaneseJoinRules.str_NONI, 2)) {
            ruleTable = JapaneseJoinRules.g_V_NONI_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, VERB)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)
                   && compareStr(JapaneseJoinRules.str_SHI, 1)) {
            ruleTable = JapaneseJoinRules.g_V_SHI_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, VERB)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)
                   && compareStr(JapaneseJoinRules.str_TO, 1)) {
            ruleTable = JapaneseJoinRules.g_V_TO_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_V)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_V)) {
            ruleTable = JapaneseJoinRules.g_V_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_PL)
                   && LanguageSupport.checkflag(lSUBPOS, JapaneseLexcode.e_SUBPOS_PL_0)
                   && lLexeme.length() == 1
                   && lLexeme.charAt(0) == 0x306B
                   && LanguageSupport.checkflag(rPOS, VERB)) {
            ruleTable = JapaneseJoinRules.g_NI_Verb_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, 524320)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_V)
                   && LanguageSupport.checkflag(rCONJUG, ANY_CONJUG)) {
            ruleTable = JapaneseJoinRules.g_Compound_Verb_ConnectionRules;
        } else if (LanguageSupport.checkflag(lPOS, JapaneseLexcode.e_POS_I)
                   && LanguageSupport.checkflag(rPOS, JapaneseLexcode.e_POS_PL)) {
            ruleTable = JapaneseJoinRules.g_I_ConnectionRules;
        } else if (lLexeme.isVerbStem()) {
            ruleTable = JapaneseJoinRules.g_STEM_ConnectionRules;
        } else {
            // No table applies, so the pair gets no connective adjustment.
            return 0;
        }
        // Run thru list of conjs to find match
        boolean lMatch;
        boolean rMatch;
        // Rules are tried in table order and the first whose left and right sides both match
        // decides. In a rule, ANY means any value, and a SUBPOS or CONJUG of 0 also matches a
        // lexeme value of 0. A word or ending length of 0 means no text constraint.
        for (int i = 0; i < ruleTable.length; i++) {
            // Both flags are reset for each rule. The right side is tested only after the left
            // side has matched.
            lMatch = rMatch = false;
            ConnectionRule2 rule = ruleTable[i];
            // Left match
            if ((rule.lPOS == JapaneseJoinRule.ANY || LanguageSupport.checkflag(lPOS, rule.lPOS))
                    && (rule.lSUBPOS == JapaneseJoinRule.ANY || LanguageSupport.checkflag(lSUBPOS, rule.lSUBPOS) || (lSUBPOS == 0 && rule.lSUBPOS == 0))
                    && (rule.lCONJUG == JapaneseJoinRule.ANY || LanguageSupport.checkflag(lCONJUG, rule.lCONJUG) || (lCONJUG == 0 && rule.lCONJUG == 0))
                    && (rule.lWordLen == 0 || lLexeme.compareStr(rule.lWord, rule.lWordLen))
                    && (rule.lEndingLen == 0 || lLexeme.matchEnding(rule.lEnding, rule.lEndingLen))) {
                lMatch = true;
            }
            // Right match
            if (lMatch
                    && (rule.rPOS == JapaneseJoinRule.ANY || LanguageSupport.checkflag(rPOS, rule.rPOS))
                    && (rule.rSUBPOS == JapaneseJoinRule.ANY || LanguageSupport.checkflag(rSUBPOS, rule.rSUBPOS) || (rSUBPOS == 0 && rule.rSUBPOS == 0))
                    && (rule.rCONJUG == JapaneseJoinRule.ANY || LanguageSupport.checkflag(rCONJUG, rule.rCONJUG) || (rCONJUG == 0 && rule.rCONJUG == 0))
                    && (rule.rWordLen == 0 || compareStr(rule.rWord, rule.rWordLen))
                    && (rule.rEndingLen == 0 || matchEnding(rule.rEnding, rule.rEndingLen))) {
                rMatch = true;
            }
            // On Match, return COST
            if (lMatch && rMatch) {
                if (Debug.debug) {
                    Debug.format("    =Connection rule[%d] rule_id=%d, matched\t", i, rule.id);
                    Debug.format("Left Rule: Word=[%s]\tEnding=[%s]\t%s\t%s\t%s",
                            new String(rule.lWord, 0, rule.lWordLen),
                            new String(rule.lEnding, 0, rule.lEndingLen),
                            (rule.lPOS == JapaneseJoinRule.ANY) ? "ANY" : Integer.toHexString(rule.lPOS),
                            (rule.lSUBPOS == JapaneseJoinRule.ANY) ? "ANY" : Integer.toHexString(rule.lSUBPOS),
                            (rule.lCONJUG == JapaneseJoinRule.ANY) ? "ANY" : Integer.toHexString(rule.lCONJUG));
                    Debug.format("\t");
                    Debug.format("Right Rule: Word=[%s]\tEnding=[%s]\t%s\t%s\t%s%n",
                            new String(rule.rWord, 0, rule.rWordLen),
                            new String(rule.rEnding, 0, rule.rEndingLen),
                            (rule.rPOS == JapaneseJoinRule.ANY) ? "ANY" : Integer.toHexString(rule.rPOS),
                            (rule.rSUBPOS == JapaneseJoinRule.ANY) ? "ANY" : Integer.toHexString(rule.rSUBPOS),
                            (rule.rCONJUG == JapaneseJoinRule.ANY) ? "ANY" : Integer.toHexString(rule.rCONJUG));
                    lLexeme.dump();
                    dump();
                }

                // The adjustment scales the sum of the two primary costs. For example, 100000 +
                // 40000 with a connectionCost of 2 gives 70000, and the method returns -70000. A
                // zero connectionCost gives 0, and a negative one flips the sign of the result.
                if (rule.connectionCost > 0) {
                    result = (int) ((getPrimaryCost() + lLexeme.getPrimaryCost()) / rule.connectionCost);
                } else {
                    result = (int) ((getPrimaryCost() + lLexeme.getPrimaryCost()) * rule.connectionCost);
                }
                // The first matching rule ends the search, so a rule placed earlier in a table
                // shadows later rules that would also match.
                break;
            }
        }

        return -result;     //NB: score is inverted score
    }

    int startOfSentenceModifier() {
        int modifier = 0;
        // A two-character NR lexeme with this final character is favoured by 90000 at the start of
        // a sentence. Every other lexeme gets 0.
        if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_NR)
                && length() == 2 && (charAt(1) == 0x308c)) {
            modifier -= 90000;
        }
        if (Debug.debug && modifier != 0) {
            Debug.format("    Adjusting score on start of sentence lexeme by %d%n", modifier);
            dump();
        }
        return modifier;
    }

    @Override
    int endOfSentenceModifier() {
        int modifier = 0;
        if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_FS)
                && LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_FS_M)) {
            // For example, an FS_M lexeme that is also a verb stem longer than one character ends
            // at -50000 - 20000 = -70000. The debug line above prints the value before the stem
            // adjustment.
            modifier -= 50000;
        }
        if (Debug.debug && modifier != 0) {
            Debug.format("    Adjusting score on end of sentence lexeme by %d%n", modifier);
            dump();
        }
        if (isVerbStem()) {
            // The stem adjustment applies only to spans longer than one character, measured by end
            // - start, which includes any separators.
            if (end - start > 1) {
                modifier -= 20000;
            }
        }
        return modifier;
    }

    int calculateAdjacencyModifier(JapaneseLexeme jpl) {
        // jpl is the left neighbour; it is passed on as the left side to getConnectiveCost. A null
        // neighbour, as at the start of input, adds nothing.
        if (jpl == null) {
            return 0;
        }
        int modifier = 0;
        // Lexeme starting with a prolonged sound mark
        if (charAt(0) == 0x30fc || charAt(0) == 0xff70) {
            modifier = 500000;
            if (Debug.debug) {
                Debug.format("    Adjusting score on adjacent lexemes by %d%n", modifier);
                jpl.dump();
                dump();
            }
            return modifier;
        }

        if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_NC)
                && LanguageSupport.checkflag(jpl.pos, JapaneseLexcode.e_POS_HP)) {
            if (jpl.length() < length()) {
                // Applies only when the HP left side is shorter than this lexeme. For example,
                // costs of 100000 here and 40000 for jpl give -(140000/2) - 40000 + 40000 =
                // -70000.
                modifier = -((getPrimaryCost() + jpl.getPrimaryCost()) / 2) - jpl.getPrimaryCost() + 40000;
            }
        } else if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_V)
                && length() >= 2 && charAt(length() - 2) == 0x306A && charAt(length() - 1) == 0x3044 // NAI
                   && jpl.length() == 2 && jpl.charAt(0) == 0x306F && jpl.charAt(1) == 0x3044) { // HAI
            modifier = 30570;
        } else if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_AJ) && LanguageSupport.checkflag(jpl.pos, JapaneseLexcode.e_POS_V1)
                   && length() == 2 && charAt(0) == 0x306a
                   && charAt(1) == 0x3044) {
            modifier = 12500;
        } else if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_FS) && LanguageSupport.checkflag(jpl.pos, JapaneseLexcode.e_POS_PL)
                && length() == 1 && charAt(0) == 0x3057 && jpl.length() == 2
                && jpl.charAt(0) == 0x3057 && jpl.charAt(1) == 0x304b) {
            modifier = 13000;
        } else if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_NC)
                   && LanguageSupport.checkflag(jpl.pos, JapaneseLexcode.e_POS_AJ)
                   && length() == 2 && charAt(0) == 0x305f && charAt(1) == 0x3081
                   && jpl.length() == 2 && jpl.charAt(0) == 0x306a
                   && jpl.charAt(1) == 0x3044) {
            modifier = -40000;
        }

        // Added in every case that did not return early, so the fixed pair values above combine
        // with the rule-table adjustment.
        modifier += getConnectiveCost(jpl);

        if (Debug.debug && modifier != 0) {
            Debug.format("    Adjusting score on adjacent lexemes by %d%n", modifier);
            jpl.dump();
            dump();
        }
        return modifier;
    }

    boolean oKToJoinAdjacentLexemes(int ruleIndex, int tableIndex) {

        // Rules that carry the SeparateNumbersFromCounters bit are decided only by that bit in
        // this lexeme's options, which Builder stores inverted.
        if (LanguageSupport.checkflag(JapaneseJoinRules.joinRuleTables[tableIndex][ruleIndex].optionsMask,
                    XlaOption.SeparateNumbersFromCounters.asMask())) {
            return LanguageSupport.checkflag(options, XlaOption.SeparateNumbersFromCounters.asMask());
        } else {
            // All other rules may join unless the rule is id 22 of the place-name whitespace table
            // and SeparatePlaceNameFromSuffix is set.
            return (!(matchJoinRule(tableIndex, ruleIndex, JapaneseJoinRules.g_WS_NP_P_JoinRules, 22)
                      && LanguageSupport.checkflag(options, XlaOption.SeparatePlaceNameFromSuffix.asMask())));
        }
    }

    void performJoinableAlreadyExists(JapaneseLexeme right, JapaneseLexeme existingLexeme, int cookie, int tableIndex) {
        // Called when the joined text also exists as a dictionary lexeme, and decides which of the
        // two stays valid. The early returns below leave every invalid flag unchanged.
        if (existingLexeme.subpos == JapaneseLexcode.e_SUBPOS_UNKNOWN_AUX) {
            return;
        }

        if (cookie == NO_RULE_ASSIGNED) {
            return;
        }

        // For the place-name whitespace table, invalidation happens only when
        // SeparatePlaceNameFromSuffix is set and the existing entry might be a compound.
        if ((JapaneseJoinRules.joinRuleTables[tableIndex] == JapaneseJoinRules.g_WS_NP_P_JoinRules)
                && (!(LanguageSupport.checkflag(options, XlaOption.SeparatePlaceNameFromSuffix.asMask())
                      && existingLexeme.mightBeCompound()))) {
            return;
        }

        if (LanguageSupport.checkflag(existingLexeme.pos, JapaneseLexcode.e_POS_NN)) {
            return;
        }

        // NN rule ids 1 and 2, and the four *_AN tables, keep both the joined and the dictionary
        // lexeme.
        if ((matchJoinRule(tableIndex, cookie, JapaneseJoinRules.g_NN_JoinRules, 1))
            || (matchJoinRule(tableIndex, cookie, JapaneseJoinRules.g_NN_JoinRules, 2))
            ) {
            // Do nothing
        } else if (JapaneseJoinRules.joinRuleTables[tableIndex] == JapaneseJoinRules.g_V1_AN_JoinRules
                   || JapaneseJoinRules.joinRuleTables[tableIndex] == JapaneseJoinRules.g_V5_AN_JoinRules
                   || JapaneseJoinRules.joinRuleTables[tableIndex] == JapaneseJoinRules.g_VS_AN_JoinRules
                   || JapaneseJoinRules.joinRuleTables[tableIndex] == JapaneseJoinRules.g_VX_AN_JoinRules) {
            // Do nothing
        } else {
            // Otherwise prefer the join string over what we found in the dictionary

            existingLexeme.invalid = true;    //Invalidate lexemes found in the dictionary only
            // The joined lexeme becomes valid. The right lexeme is invalidated only for an
            // unknown-katakana merge by rule 24 whose right side starts with a disallowed
            // character and is not a single character.
            invalid = false;
            right.invalid = matchJoinRule(tableIndex, cookie, JapaneseJoinRules.g_UNKNOWN_JoinRules, 24) /* Invalidate original right lexeme on merge of two unknown */
                                              && LanguageSupport.checkflag(right.pos, JapaneseLexcode.e_POS_UNKNOWN)
                                              && LanguageSupport.checkflag(right.subpos, JapaneseLexcode.e_SUBPOS_UNKNOWN_1)
                                              && JapaneseLanguageSupport.isInvalidStartKatakanaCharacter(right.charAt(0))
                                              && right.lengthNoSeparator != 1;
            if (Debug.debug) {
                Debug.format("    Invalidate dictionary entry = ");
                existingLexeme.dump();
            }
        }
    }

    /**
     * The compound flag wins. With the default decomposition pattern the flag e_FLAGS_CMPD
     * decides; any other pattern counts unless it is the atomic one.
     */
    @Override
    boolean mightBeCompound() {
        // The compound flag is checked first.
        if (compound) {
            return true;
        }
        if (usesDefaultDecompPattern()) {
            return LanguageSupport.checkflag(flags, JapaneseLexcode.e_FLAGS_CMPD);
        } else {
            return !usesAtomicDecompPattern();
        }
    }

    boolean okayToJoinExistingAdjacentLexemes(int cookie, int tableIndex, JapaneseLexeme existingLexeme) {
        // The sentinel and numeric existing lexemes are rejected before anything indexes a table.
        if (cookie == NO_RULE_ASSIGNED) {
            return false;
        }

        if (LanguageSupport.checkflag(existingLexeme.pos, JapaneseLexcode.e_POS_NN)) {
            return false;
        }

        //Join this item if the following matching rule matches, otherwise, don't join
        return


            (matchJoinRule(tableIndex, cookie, JapaneseJoinRules.g_UNKNOWN_JoinRules, 24))

            || (matchJoinRule(tableIndex, cookie, JapaneseJoinRules.g_V1_JoinRules, 3))
            || (matchJoinRule(tableIndex, cookie, JapaneseJoinRules.g_V1_JoinRules, 4))

            || (matchJoinRule(tableIndex, cookie, JapaneseJoinRules.g_AJ_JoinRules, 4))
            || (matchJoinRule(tableIndex, cookie, JapaneseJoinRules.g_WS_A_JoinRules, 25))

            || (JapaneseJoinRules.joinRuleTables[tableIndex] == JapaneseJoinRules.g_V5_JoinRules)
            || (JapaneseJoinRules.joinRuleTables[tableIndex] == JapaneseJoinRules.g_VS_JoinRules)
            || (JapaneseJoinRules.joinRuleTables[tableIndex] == JapaneseJoinRules.g_VX_JoinRules)
            || (JapaneseJoinRules.joinRuleTables[tableIndex] == JapaneseJoinRules.g_AJ_JoinRules)
            || (JapaneseJoinRules.joinRuleTables[tableIndex] == JapaneseJoinRules.g_WS_A_JoinRules)
            ;
    }

    boolean matchPOS(JapaneseLexeme existingLexeme, int cookie, int tableIndex) {
        // The sentinel test comes first, so the table is never indexed with NO_RULE_ASSIGNED. Both
        // the pos and the conjug of the existing lexeme must pass the rule's resulting THISPOS and
        // THISCONJUG.
        return  (cookie != NO_RULE_ASSIGNED)
                && (LanguageSupport.checkflag(existingLexeme.pos, JapaneseJoinRules.joinRuleTables[tableIndex][cookie].THISPOS))
                && (LanguageSupport.checkflag(existingLexeme.conjug, JapaneseJoinRules.joinRuleTables[tableIndex][cookie].THISCONJUG));
    }

    boolean validLeftCompoundVerb() {
        // Besides verb stems, a single character tagged FS, FS_I and K2 qualifies, but only when
        // it is one of the two characters shown.
        return isVerbStem()
                || ((LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_FS)
                      && LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                      && LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_K2)
                      && length() == 1)
                    && ((charAt(0) == 0x304D)                  //き
                    || (charAt(0) == 0x6765)));               //来
    }

    /**
     * An empty lexeme is never a stem, and this test must precede charAt(length() - 1). pos
     * e_POS_V1 counts whatever its text. pos e_POS_V counts only when one of its conjug bits pairs
     * with the listed final kana; with several bits set, any matching pair is enough.
     */
    private boolean isVerbStem() {
        char lastChar;

        if (length() == 0) {
            return false;
        }
        if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_V1)) {
            return true;
        }
        // Safe to read here, because the empty case has already returned.
        lastChar = charAt(length() - 1);
        // A V lexeme whose conjug bits match none of the listed final characters falls through to
        // false.
        if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_V)) {
            if (
                (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_B)
                 && (lastChar == 0x3073)                            //び
                )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_G)
                        && (lastChar == 0x304E)                            //ぎ
                    )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_M)
                    && (lastChar == 0x307f)                         //み
                    )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_N)
                    && (lastChar == 0x306b)                            //に
                    )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_R)
                    && ((lastChar == 0x308a)                        //り
                        || (lastChar == 0x308c)                         //れ
                        )
                    )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_R1)
                    && (lastChar == 0x308a)                            //り
                    )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_R2)
                    && (lastChar == 0x308a)                            //り
                    )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_S)
                    && (lastChar == 0x3057)                            //し
                    )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_T)
                    && (lastChar == 0x3061)                            //ち
                    )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_W)
                    && (lastChar == 0x3044)                            //い
                    )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_Z)
                    && (lastChar == 0x3058)                            //じ
                    )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_K1)
                    && (lastChar == 0x304D)                            //き
                    )
                || (LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_K)
                    && (lastChar == 0x304D)                            //き
                    )
                ) {
                return true;
            }
        }
        return false;
    }

    // Ending of the join rule that produced the word, used to generate its lemma.
    private static String getEnding(int whichRule, int tableIndex) {
        // Returns the rule's whole ending array as a String, or null for the sentinel, so that
        // callers can tell "no rule" from an empty ending.
        return (whichRule != NO_RULE_ASSIGNED)
                ? new String(JapaneseJoinRules.joinRuleTables[tableIndex][whichRule].ending,
                    0, JapaneseJoinRules.joinRuleTables[tableIndex][whichRule].ending.length)
                : null;
    }

    private String generateLemmaForInflectable(JapaneseLanguageSupport languageSupport) {
        // Look for grammar code that produced this lexeme
        String ending = getEnding(inflectionInfo.rule, inflectionInfo.tableIndex);
        if (ending == null) {
            return null;
        }
        assert inflectionInfo.inflectionPoint <= length();
        StringBuilder lemmaBuilder = new StringBuilder();
        // Keeps the non-separator characters before the inflection point, then appends the rule's
        // ending. For example, an inflection point of 3 over "ab c…" keeps "ab" plus the ending.
        for (int x = 0; x < inflectionInfo.inflectionPoint; x++) {
            // Skip over separators
            char c = charAt(x);
            if (languageSupport.isSeparator(c)) {
                continue;
            }
            lemmaBuilder.append(charAt(x));
        }
        lemmaBuilder.append(ending);
        return lemmaBuilder.toString();
    }

    String generateLemma(String normalizedText, JapaneseLanguageSupport languageSupport) {
        // if numeric, normalize
        if (tokenType() == TokenType.NUMERIC_WORD) {
            // NumericToken is given the lexeme's text and the two characters ',' and '.'. When the
            // text does not parse as numeric, lemma generation continues with the checks below.
            NumericToken numericToken = new NumericToken(toString(), ',', '.');
            if (numericToken.isNumeric()) {
                return numericToken.getNormalized();
            }
        }
        if (inflectable) {
            return generateLemmaForInflectable(languageSupport);
        }
        // This lookup is done on the caller's normalizedText, not on this lexeme's own characters.
        if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_V)
                && LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_F)) {
            return HiraganaVerbs.findHiraganaDictForm(normalizedText.toCharArray(), 0, normalizedText.length());
        }
        // The lemma is the lexeme's text plus the ending of rule 0 of table 1. The slot is fixed,
        // so reordering that table changes these lemmas.
        if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_V1)) {
            // Grab ending from the first rule of join table 1 (hard coded)
            String ending = getEnding(0, 1);
            if (ending != null) {
                return toString() + ending;
            }
        } else if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_FS)
                && LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                && LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_K2)) {
            return "来る";
        } else if (LanguageSupport.checkflag(pos, JapaneseLexcode.e_POS_FS)
                && LanguageSupport.checkflag(subpos, JapaneseLexcode.e_SUBPOS_FS_I)
                && LanguageSupport.checkflag(conjug, JapaneseLexcode.e_CONJUG_SURU)) {
            return "する";
        }
        // null means no lemma for this lexeme.
        return null;
    }

    /**
     * Is the character a Unicode space, line or paragraph separator?
     * @param c char to check.
     * @return true if separator.
     */
    private static boolean isSeparator(char c) {
        // Uses ICU general categories, so tab and newline, which are control characters (Cc), are
        // not separators here. tokenType counts them through the isISOControl branch instead.
        int t = UCharacter.getType(c);
        return t == com.dorrolia.shaded.com.ibm.icu.lang.UCharacterCategory.SPACE_SEPARATOR
                || t == com.dorrolia.shaded.com.ibm.icu.lang.UCharacterCategory.LINE_SEPARATOR
                || t == com.dorrolia.shaded.com.ibm.icu.lang.UCharacterCategory.PARAGRAPH_SEPARATOR;
    }


    private boolean onlyWhitespaceAfter() {
        // Checks that everything after the first character is whitespace.
        for (int i = start + 1; i < end; i++) {
            if (!LanguageSupport.isWhiteSpace(word[i])) {
                return false;
            }
        }
        // Side effect: on success the span is trimmed to its first character. On failure the span
        // is left unchanged.
        end = start + 1; // shorten it to be one long
        return true;
    }

    TokenType tokenType() {
        // Checks run in a fixed order: exact pos values first, then, if none decides, a scan of
        // the characters.
        if (pos == JapaneseLexcode.e_POS_NN) {
            return TokenType.NUMERIC_WORD;
        } else if (pos == 0 && LanguageSupport.isMiddleDotCharacter(word[start]) && (length() == 1 || onlyWhitespaceAfter())) {
            return TokenType.INTERSTUFF_PUNCT;
        } else if (pos == 0) {
            return TokenType.INTERSTUFF_WS;
        } else if (pos == JapaneseLexcode.e_POS_UNKNOWN && subpos != JapaneseLexcode.e_SUBPOS_UNKNOWN_AUX) {
            // A single punctuation character is reported as punctuation even though it is tagged
            // unknown. Longer unknown spans are UNKNOWN_WORD.
            if (length() == 1 && JapaneseLanguageSupport.isPunctuation(word[start])) {
                return TokenType.INTERSTUFF_PUNCT;
            }
            return TokenType.UNKNOWN_WORD;
        } else if (pos == JapaneseLexcode.e_POS_O) {
            //check for a mix of latin, word-join and katakana characters only
            int p = start;
            int latinCount = 0;
            int wordJoinCount = 0;
            int katakanaCount = 0;
            while (p < end) {
                if (LanguageSupport.isLatinCharacter(word[p])) {
                    latinCount++;
                } else if (JapaneseLanguageSupport.isWordJoinCharacter(word[p])) {
                    wordJoinCount++;
                } else if (JapaneseLanguageSupport.isKatakanaLetter(word[p])) {
                    katakanaCount++;
                } else {
                    break;
                }
                p++;
            }
            // The scan must reach end, and each of the three kinds must occur at least once;
            // otherwise the general scan below decides.
            if (p == end && latinCount > 0 && katakanaCount > 0 && wordJoinCount > 0) {
                return TokenType.UNKNOWN_WORD;
            }
        }
        // Letters, including surrogate halves, are sorted into Japanese or foreign by script.
        // Every other character ORs a TokenType mask into cumulative, and the masks are then read
        // in a fixed priority order.
        int cumulative = 0;
        int p = start;
        boolean japaneseLetters = false;
        boolean foreignLetters = false;
        while (p < end) {
            if (UCharacter.isLetter(word[p]) || Character.isSurrogate(word[p])) {
                BitSet bitSet = new BitSet();
                // A letter counts as Japanese if either the returned script code or the filled
                // BitSet names hiragana, katakana or Han.
                int scx = UScript.getScriptExtensions(word[p], bitSet);
                // keep costs down, look at immediate script and not too deep.
                if (scx == UScript.HIRAGANA
                        || scx == UScript.KATAKANA
                        || scx == UScript.HAN
                        || bitSet.get(UScript.HIRAGANA)
                        || bitSet.get(UScript.KATAKANA)
                        || bitSet.get(UScript.HAN)) {
                    japaneseLetters = true;
                } else {
                    foreignLetters = true;
                }
            } else if (LanguageSupport.isPunctuation(word[p])) {
                cumulative |= TokenType.INTERSTUFF_PUNCT.mask();
            } else if (word[p] == '+' || word[p] == '＋') {
                cumulative |= TokenType.INTERSTUFF_PUNCT.mask();
            } else if (isSeparator(word[p])) {
                cumulative |= TokenType.INTERSTUFF_WS.mask();
            } else if (JapaneseLanguageSupport.isNumericCharacter(word[p])) {
                cumulative |= TokenType.NUMERIC_WORD.mask();
            } else if (UCharacter.isISOControl(word[p])) {
                cumulative |= TokenType.INTERSTUFF_CTRL.mask();
            } else {
                cumulative |= TokenType.UNKNOWN_WORD.mask();
            }
            p++;
        }

        // Priority: Japanese letters, then foreign letters, then numeric, punctuation, control and
        // whitespace. A span with none of these, such as an empty one, is UNDEFINED.
        if (japaneseLetters) {
            return TokenType.KNOWN_WORD; // any Japanese letter makes it known
        } else if (foreignLetters) {
            return TokenType.FOREIGN_WORD;
        } else if (0 != (cumulative & TokenType.NUMERIC_WORD.mask())) {
            return TokenType.NUMERIC_WORD;
        } else if (0 != (cumulative & TokenType.INTERSTUFF_PUNCT.mask())) {
            return TokenType.INTERSTUFF_PUNCT;
        } else if (0 != (cumulative & TokenType.INTERSTUFF_CTRL.mask())) {
            return TokenType.INTERSTUFF_CTRL;
        } else if (0 != (cumulative & TokenType.INTERSTUFF_WS.mask())) {
            return TokenType.INTERSTUFF_WS;
        }
        return TokenType.UNDEFINED;
    }

    /**
     * Are all the characters hiragana?.
     * @return true if all the characters are hiragana
     */
    boolean isAllHiragana() {
        for (int i = start; i < end; i++) {
            if (word[i] < '\u3041' || word[i] > '\u3096') {
                return false;
            }
        }
        return true;
    }

    /**
     * Should the hiragana verb penalty be applied to this token? Not for words starting
     * with した or ある, nor for copulas.
     * @return true if there should be a penalty
     */
    boolean applyHiraganaVerbMalus() {
        // The length test guards the read of charAt(1).
        if (end - start >= 2) {
            if (charAt(0) == '\u3057' && charAt(1) == '\u305f'
                    || charAt(0) == '\u3042' && charAt(1) == '\u308b') {
                return false;
            }
        }
        if (isCopula()) {
            return false;
        }
        return true;
    }

    /**
     * Is this a hiragana version of Japanese copula?
     * @return true if copula
     */
    boolean isCopula() {
        // && binds tighter than ||. Spans of two or more characters qualify by their first
        // character, by a first pair, or by a final pair that is read from word[end - 2] and
        // word[end - 1].
        return end - start == 1 && (charAt(0) == '\u3060' || charAt(0) == '\u306a')
                || end - start >= 2 && (charAt(0) == '\u3067' || charAt(0) == '\u3058' && charAt(1) == '\u3041'
                || word[end - 2] == '\u308d' && word[end - 1] == '\u3046');
    }

    @Override
    void dump() {
        // Prints invalid and userDefined as 0 or 1 and the bitfields in hex, and calls
        // getPrimaryCost anew for the COST column.
        Debug.format("\t[%s]%d UD=%d\tPOS:[%x]\tSUBPOS:[%x]\tCONJUG:[%x]\tFLAGS:[%x]\tCOST:[%d]%n",
                Segmenter.starControlChars(this), invalid ? 1 : 0, userDefined ? 1 : 0, pos, subpos, conjug, flags, getPrimaryCost());
    }

    //Debugging only
    @Override
    void trace() {
        Debug.format("(%x)", pos);
    }

    /*
     * InternalInfo.
     */
    static class InternalInfo {
        /**
         * Scratch result of a join. internalJoin seeds it, joinUsing sets its tags,
         * finishJoinAnalysis extends its span, and join copies it back into the lexeme.
         */
        char[] word;
        int start;
        int end;
        int wordLengthNoSeparator;
        int pos;
        int subpos;
        int conjug;
        int flags;
    }

    /*
     * Builder for JapaneseLexeme.
     */
    static class Builder {
        InflectionInfo inflectionInfo;
        private char[] word;
        private int start;
        private int end;
        private boolean atomic;
        private DecompPattern decompPattern;
        private boolean userDefined;
        private boolean compound;
        /**
         * -1 is the default when no dictionary id is set.
         */
        private int dictID = -1;
        private int options;
        private int lengthNoSeparator;
        private boolean invalid;
        private boolean hasMiddleDot;
        private boolean lessThanLimit;
        private boolean NP_P_WS_Join;
        private boolean inflectable;
        private int pos;
        private int subpos;
        private int conjug;
        private int flags;

        Builder() {
            // A fresh InflectionInfo is created so that join can write an inflection point on any
            // lexeme built this way.
            inflectionInfo = new InflectionInfo();
        }

        Builder(JapaneseLexeme existing) {
            if (existing.inflectionInfo != null) {
                // Takes existing.inflectionInfo.clone() rather than the shared reference. When
                // existing has none, the builder's stays null.
                this.inflectionInfo = existing.inflectionInfo.clone();
            }
            // The buffer array itself is shared, not copied. derived is not carried over, so the
            // rebuilt lexeme starts with derived false.
            this.word = existing.word;
            this.start = existing.start;
            this.end = existing.end;
            this.atomic = existing.atomic;
            this.decompPattern = existing.decompPattern;
            this.userDefined = existing.userDefined;
            this.compound = existing.compound;
            this.dictID = existing.dictID;
            this.options = existing.options;
            this.lengthNoSeparator = existing.lengthNoSeparator;
            this.invalid = existing.invalid;
            this.hasMiddleDot = existing.hasMiddleDot;
            this.lessThanLimit = existing.lessThanLimit;
            this.NP_P_WS_Join = existing.NP_P_WS_Join;
            this.inflectable = existing.inflectable;
            this.pos = existing.pos;
            this.subpos = existing.subpos;
            this.conjug = existing.conjug;
            this.flags = existing.flags;
        }

        Builder word(char[] word, int start, int end) {
            this.word = word;
            this.start = start;
            this.end = end;
            return this;
        }

        Builder atomic(boolean v) {
            this.atomic = v;
            return this;
        }

        boolean atomic() {
            return this.atomic;
        }

        Builder decompPattern(DecompPattern decompPattern) {
            this.decompPattern = decompPattern;
            return this;
        }

        Builder userDefined(boolean v) {
            this.userDefined = v;
            return this;
        }

        Builder compound(boolean v) {
            this.compound = v;
            return this;
        }

        Builder dictID(int v) {
            this.dictID = v;
            return this;
        }

        // The separate-numbers-from-counters bit is stored inverted.
        Builder options(int v) {
            // The SeparateNumbersFromCounters bit is flipped on the way in. An input with the bit
            // set is stored with it cleared, and an input with it clear is stored with it set; all
            // other bits pass through unchanged.
            this.options = v & ~XlaOption.SeparateNumbersFromCounters.asMask();   // clear
            if (!LanguageSupport.checkflag(v, XlaOption.SeparateNumbersFromCounters.asMask())) {
                this.options = this.options | XlaOption.SeparateNumbersFromCounters.asMask();
            }
            return this;
        }

        Builder lengthNoSeparator(int v) {
            this.lengthNoSeparator = v;
            return this;
        }

        Builder invalid(boolean v) {
            this.invalid = v;
            return this;
        }

        Builder hasMiddleDot(boolean v) {
            this.hasMiddleDot = v;
            return this;
        }

        Builder lessThanLimit(boolean v) {
            this.lessThanLimit = v;
            return this;
        }

        Builder NP_P_WS_Join(boolean v) {
            this.NP_P_WS_Join = v;
            return this;
        }

        Builder inflectable(boolean v) {
            this.inflectable = v;
            return this;
        }

        Builder inflectionInfo(InflectionInfo v) {
            this.inflectionInfo = v;
            return this;
        }

        Builder fromWordInfo(JapaneseWordInfo wordInfo, int position) {
            // Also overwrites userDefined and decompPattern. Setters called before this are lost,
            // so any override must be made after it.
            this.lengthNoSeparator = wordInfo.wordLength;
            // position selects one of the word's entries and must be a valid index into
            // wordInfo.entries.
            JapaneseWordInfo.Entry entry = wordInfo.entries.get(position);
            this.pos = entry.pos;
            this.subpos = entry.subpos;
            this.conjug = entry.conjug;
            this.flags = entry.flags;
            this.userDefined = wordInfo.userDictionary;
            this.decompPattern = DecompPattern.toDecompPattern(entry.decompPattern);
            return this;
        }

        JapaneseLexeme build() {
            // Fields that were never set keep Java defaults: false, 0 or null, except dictID (-1)
            // and, for the no-argument constructor, inflectionInfo.
            return new JapaneseLexeme(word, start, end, atomic, decompPattern, userDefined, compound,
                    dictID, options, lengthNoSeparator, invalid, hasMiddleDot, lessThanLimit, NP_P_WS_Join,
                    inflectable, pos, subpos, conjug, flags, inflectionInfo);
        }


    }
}
