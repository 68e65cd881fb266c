/*
 * Scores one candidate segmentation of Japanese text as lexemes are appended, adding each lexeme's
 * primary cost plus adjacency, start-of-sentence and end-of-sentence modifiers. It also tracks
 * runs of consecutive katakana lexemes. When a run closes, or processEndOfTheory is reached,
 * calculateKatakanaModifier adjusts the cost according to how the run's pieces might join. Copies
 * share lexeme objects but not the array, so a branched theory can grow on its own.
 * processEndOfTheory must run after the last segment, since it closes any open run and computes
 * the normalized cost.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.google.common.base.MoreObjects;

class JapaneseSegmentationTheory extends SegmentationTheory<JapaneseLexeme> {
    /**
     * True while the most recently added lexemes form an open katakana run that starts at
     * firstKatakanaPos.
     */
    private boolean addingKatakanaLexeme;
    private int firstKatakanaPos;

    /**
     * Keep track of the last non-empty segment, to deal with separators.
     */
    private int lastNonSeparatorToken;
    /**
     * Read from the language support options; when set, separator lexemes are skipped when
     * choosing the neighbour for adjacency costs.
     */
    private final boolean ignoreSeparators;

    JapaneseSegmentationTheory(LanguageSupport<?, ?> languageSupport) {
        super(languageSupport);
        segments = new JapaneseLexeme[SegmentationTheory.EXPECTED_ADDITIONS];
        ignoreSeparators = LanguageSupport.checkflag(languageSupport.options, XlaOption.IgnoreSeparators.asMask());
    }

    JapaneseSegmentationTheory(JapaneseSegmentationTheory other) {
        super(other);
        ignoreSeparators = LanguageSupport.checkflag(languageSupport.options, XlaOption.IgnoreSeparators.asMask());
        // Reserves EXPECTED_ADDITIONS spare slots. Only the first count lexeme references are
        // copied; the lexemes themselves are shared.
        segments = new JapaneseLexeme[other.count + SegmentationTheory.EXPECTED_ADDITIONS];
        System.arraycopy(other.segments, 0, segments, 0, count);
        this.firstKatakanaPos = other.firstKatakanaPos;
        this.addingKatakanaLexeme = other.addingKatakanaLexeme;
        this.lastNonSeparatorToken = other.lastNonSeparatorToken;
    }

    @Override
    protected JapaneseSegmentationTheory copy() {
        return new JapaneseSegmentationTheory(this);
    }

    @Override
    void adjCost(int adjust) {
        if (Debug.debug) {
            // Computes a projected value for the log only, applying adjust just when the sum stays
            // above zero; the real change comes from super.adjCost.
            int adjusted = primaryCost;
            if (adjusted + adjust > 0) {
                adjusted = adjusted + adjust;
            }
            Debug.format("    adjCost %d, %d -> %d%n", primaryCost, adjust, adjusted);
        }
        super.adjCost(adjust);
    }

    @Override
    protected JapaneseLexeme[] getBiggerLexemeArray() {
        // The array grows by EXPECTED_ADDITIONS slots on each call.
        return new JapaneseLexeme[segments.length + SegmentationTheory.EXPECTED_ADDITIONS];

    }

    @Override
    protected void setCostAndLength(JapaneseLexeme segment, boolean doAdjacencyModification) {
        int adjust;
        primaryCost += segment.getPrimaryCost();
        if (doAdjacencyModification) {
            // A leading separator adds nothing to logicalLength, so the next segment still counts
            // as the start and gets the start-of-sentence modifier.
            if (logicalLength == 0) { // at start.
                adjCost(segment.startOfSentenceModifier());
                if (segment.lengthNoSeparator > 0) {
                    lastNonSeparatorToken = count - 1;
                }
            } else {
                if (ignoreSeparators) {
                    // The neighbour is the last lexeme with non-separator length, skipping any
                    // separators in between.
                    adjust = segment.calculateAdjacencyModifier(segments[lastNonSeparatorToken]);
                    if (segment.lengthNoSeparator > 0) {
                        lastNonSeparatorToken = count - 1;
                    }
                } else {
                    adjust = segment.calculateAdjacencyModifier(segments[count - 2]);
                }
                adjCost(adjust);
            }
        }
        logicalLength += segment.lengthNoSeparator;
        // A lone middle dot counts as katakana, so it continues a run.
        boolean isKatakana = segment.isKatakana() ||
                (segment.length() == 1 && LanguageSupport.isMiddleDotCharacter(segment.charAt(0)));
        boolean hasMiddleDot = segment.hasMiddleDot;
        // Lexemes that carry an internal middle dot neither open nor close a run.
        if (!hasMiddleDot) {
            if (!addingKatakanaLexeme) {
                if (isKatakana) {
                    addingKatakanaLexeme = true;
                    firstKatakanaPos = count - 1;
                }
            } else {
                if (!isKatakana) {
                    if (doAdjacencyModification) {
                        // The run covers firstKatakanaPos up to but not including the current
                        // lexeme, which ended it. The run state resets even when no cost
                        // adjustment is applied.
                        adjCost(calculateKatakanaModifier(firstKatakanaPos, count - 1));
                    }
                    addingKatakanaLexeme = false;
                    firstKatakanaPos = 0;
                }
            }
        }
    }

    /**
     * Scores the lexemes in [startPos, endPos). Unknown katakana costs 500 per logical char, and
     * known lexemes add their logical length. If there is a lone middle dot plus either an unknown
     * lexeme or a known lexeme containing a dot, a known dotted lexeme gives knownLength*400 +
     * unknownCost and otherwise the result is -unknownCost. Without that combination, any unknown
     * length gives -unknownCost and otherwise the result is -knownLength*700. For example, one
     * unknown lexeme of 3 chars gives -1500, and two known 2-char lexemes give -2800.
     */
    private int calculateKatakanaModifier(int startPos, int endPos) {
        int knownLength = 0;
        int unknownLength = 0;
        int unknownCost = 0;
        boolean hasMiddleDot = false;
        int middleDotCount = 0;
        int unknownSegmentCount = 0;
        int knownSegmentWithMiddleDotCount = 0;

        assert startPos <= endPos;

        for (int i = startPos; i < endPos; i++) {
            JapaneseLexeme lexeme = segments[i];
            if (lexeme.isKatakanaUnknown()) {
                unknownSegmentCount += 1;
                unknownLength += lexeme.lengthNoSeparator; // logical length, excluding separators
                unknownCost += lexeme.lengthNoSeparator * 500;
            } else if (lexeme.length() == 1 && LanguageSupport.isMiddleDotCharacter(lexeme.charAt(0))) {
                middleDotCount += 1;
            } else {
                // Reset for each lexeme so the flag reports only that lexeme.
                hasMiddleDot = false;
                knownLength += lexeme.lengthNoSeparator;
                for (int j = 0; j < lexeme.length(); j++) {
                    if (LanguageSupport.isMiddleDotCharacter(lexeme.charAt(j))) {
                        hasMiddleDot = true;
                    }
                }
                if (hasMiddleDot) {
                    knownSegmentWithMiddleDotCount += 1;
                }
            }
        }
        if (middleDotCount != 0 && (unknownSegmentCount != 0 || knownSegmentWithMiddleDotCount != 0)) {
            int modifier;
            if (knownSegmentWithMiddleDotCount != 0) {
                // known has middle dot
                modifier = knownLength * 400 + unknownCost;
            } else {
                modifier = -unknownCost; // negative means assuming they went together.
            }
            return modifier;
        } else {
            int modifier;
            if (unknownLength != 0) {
                modifier = -unknownCost; // negative means assuming they went together.
            } else {
                modifier = -knownLength * 700; // negative means assuming they went together.
            }
            return modifier;
        }
    }

    @Override
    void processEndOfTheory() {
        // A run still open at the end is closed with its katakana modifier.
        if (addingKatakanaLexeme) {
            // An open run extends through the last lexeme, hence count as the end position.
            adjCost(calculateKatakanaModifier(firstKatakanaPos, count));
            addingKatakanaLexeme = false;
            firstKatakanaPos = 0;
        }
        adjCost(segments[count - 1].endOfSentenceModifier());
        // Integer division, so a cost of 3000 over logical length 4 gives 750; -1 marks a theory
        // with no non-separator text.
        primaryCostNormalized = logicalLength != 0 ? primaryCost / logicalLength : -1;
    }

    @Override
    public MoreObjects.ToStringHelper getToStringHelper() {
        return super.getToStringHelper()
                .add("lastNonSeparatorToken", lastNonSeparatorToken)
                .add("addingKatakanaLexeme", addingKatakanaLexeme)
                .add("firstKatakanaPos", firstKatakanaPos);
    }

}
