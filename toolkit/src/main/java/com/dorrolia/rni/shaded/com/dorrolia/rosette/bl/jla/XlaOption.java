package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.google.common.collect.ImmutableMap;

import java.util.EnumMap;
import java.util.Map;

/** Options for the Xla tokenizer; each option carries its bit in the tokenizer's setting mask,
 * or 0 if it has none.
 */

public enum XlaOption {
    /** Separate numbers from counters so 1匹 is 1 匹 */
    SeparateNumbersFromCounters(1),
    /** Favor the user dictionary over other sources */
    FavorUserDictionary(2),
    /** Change 東京都 to 東京 都 */
    SeparatePlaceNameFromSuffix(8),
    /** Ignore separators. */
    IgnoreSeparators(16),
    /** If off, non-Japanese words are returned unchanged		*/
    SegmentNonJapanese(32),
    /** Do not try to segment English-like words */
    WhitespaceTokenization(64),
    /** Do not try to segment foreign words (words that don't contain Japanese) */
    ForeignWhitespaceTokenization(128),
    /** Enable compound decomposition	*/
    DecomposeCompounds(256),
    /** Enable deeper compound decomposition use only if {@link #DecomposeCompounds} is enabled */
    DeepCompoundDecomposition(512),
    /** Keep sequences of Latin alphabetic characters as a single token, except in cases where it would violate
     * another rule (e.g. the EnglishWhitespace rule) */
    ConsistentLatinSegmentation(1024),

    /** indicates the caller wants readings in addition to normal token information. */
    Readings(0),
    /** when set, turning on the Readings option, the caller hopes for individual character based readings. * */
    ReadingByCharacter(0),
    /** when set, separate  readings with '|', rather than combining into a single string.
     * This is parallel to ReadingByCharacter in that it requires readings to be enabled. */
    ReadingsSeparateSyllables(0),
    /** Insert breaks around alphanum-punctuation boundaries. */
    BreakAtAlphaNumIntraWordPunct(1 << 15),
    /** Generate all. */
    GenerateAll(0),
    /** Turn off dropping stopwords. */
    IgnoreStopwords(0x20000),
    /** Enable JoinKatakanaNextToMiddleDot. */
    JoinKatakanaNextToMiddleDot(0x40000),
    /** Set the minimum length for a word that may cause a script change to break.  */
    MinLengthForScriptChange(0),
    /** POS Tagging. */
    Pos(((1) << 19)),
    /**
     * Reading type.
     */
    ReadingType(0),
    /**
     * v vs u with diaeresis.
     */
    UseVForUDiaeresis(0),
    /** Set Whitespace is Number Sep On.  * */
    WhiteSpaceIsNumberSep(((1) << 22));

    /**
     * The nonzero masks are distinct single bits, so OR-ing several options never collides. Zero
     * means setting the option leaves the mask unchanged.
     */
    private final int mask;

    XlaOption(final int mask) {
        this.mask = mask;
    }
    /** take the map and produce the setting bit mask for the C tokenizer;
     * options whose value is "true" are set.
     */
    static int asMask(Map<XlaOption, String> set) {
        int mask = 0;
        // A null map gives 0, the same as having no options set.
        if (set == null) {
            return mask;
        }

        for (Map.Entry<XlaOption, String> option : set.entrySet()) {
            // Only a value that parseBoolean reads as true, ignoring case, sets a bit; "yes", "1"
            // and null do not. For example, SeparateNumbersFromCounters and FavorUserDictionary
            // both true give 1 | 2 = 3.
            if (Boolean.parseBoolean(option.getValue())) {
                mask |= option.getKey().asMask();
            }
        }
        return mask;
    }
    int asMask() {
        return mask;
    }

    static EnumMap<XlaOption, String> defaultOptions() {
        // asMask of these defaults is 0x4C0539.
        String tv = Boolean.toString(true);
        // The entries are copied into a fresh EnumMap, so callers get a mutable map they can
        // change without affecting later calls.
        EnumMap<XlaOption, String> options = new EnumMap<XlaOption, String>(ImmutableMap.<XlaOption, String>builder()
            .put(XlaOption.IgnoreSeparators, tv)
            .put(XlaOption.ConsistentLatinSegmentation, tv)
            .put(XlaOption.JoinKatakanaNextToMiddleDot, tv)
            .put(XlaOption.SegmentNonJapanese, tv)
            .put(XlaOption.SeparateNumbersFromCounters, tv)
            .put(XlaOption.SeparatePlaceNameFromSuffix, tv)
            .put(XlaOption.DecomposeCompounds, tv)
            .put(XlaOption.Pos, tv)
            .put(XlaOption.WhiteSpaceIsNumberSep, tv)
            .build());
        return options;
    }

    /**
     * Compared with defaultOptions, this adds WhitespaceTokenization and
     * ForeignWhitespaceTokenization and drops IgnoreSeparators and JoinKatakanaNextToMiddleDot.
     */
    static EnumMap<XlaOption, String> defaultQueryOptions() {
        String tv = Boolean.toString(true);
        EnumMap<XlaOption, String> options = new EnumMap<XlaOption, String>(ImmutableMap.<XlaOption, String>builder()
                .put(XlaOption.ConsistentLatinSegmentation, tv)
                .put(XlaOption.SegmentNonJapanese, tv)
                .put(XlaOption.SeparateNumbersFromCounters, tv)
                .put(XlaOption.SeparatePlaceNameFromSuffix, tv)
                .put(XlaOption.DecomposeCompounds, tv)
                .put(XlaOption.WhitespaceTokenization, tv)
                .put(XlaOption.ForeignWhitespaceTokenization, tv)
                .put(XlaOption.Pos, tv)
                .put(XlaOption.WhiteSpaceIsNumberSep, tv)
                .build());
        return options;
    }
}
