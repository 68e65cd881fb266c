package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

class ChineseSegmentationTheory extends SegmentationTheory<ChineseLexeme> {
    ChineseSegmentationTheory(LanguageSupport languageSupport) {
        super(languageSupport);
        // Starts with room for EXPECTED_ADDITIONS lexemes. getBiggerLexemeArray grows the array by
        // that many at a time.
        segments = new ChineseLexeme[SegmentationTheory.EXPECTED_ADDITIONS];
    }

    ChineseSegmentationTheory(SegmentationTheory<ChineseLexeme> other) {
        super(other);
        // The copy gets EXPECTED_ADDITIONS spare slots past the used lexemes, so its first append
        // does not resize.
        segments = new ChineseLexeme[other.count + SegmentationTheory.EXPECTED_ADDITIONS];
        System.arraycopy(other.segments, 0, segments, 0, count);
    }

    @Override
    protected ChineseSegmentationTheory copy() {
        return new ChineseSegmentationTheory(this);
    }

    @Override
    protected ChineseLexeme[] getBiggerLexemeArray() {
        return new ChineseLexeme[(segments.length + SegmentationTheory.EXPECTED_ADDITIONS)];
    }

    /**
     * If the segment isn't a separator, add its cost and
     * increment the logicalLength for its non-whitespace characters.
     * Only if doAdjacencyModification and this is not the first segment,
     * set adjacency modification from this segment to its
     * previous segment.
     *
     * @param segment A Segment
     * @param doAdjacencyModification boolean indicating whether or not to
     *                                set adjacency Modification
     */
    @Override
    protected void setCostAndLength(ChineseLexeme segment, boolean doAdjacencyModification) {
        if (!segment.isSeparator()) {
            for (int i = 0; i < segment.length(); i++) {
                // Whitespace inside a non-separator segment does not count toward logicalLength.
                if (!ChineseLanguageSupport.isWhiteSpace(segment.charAt(i))) {
                    logicalLength++;
                }
            }

            primaryCost += segment.getPrimaryCost();
        }
        // The segment is expected to be appended already, so count - 2 is its predecessor. A first
        // segment has none.
        if (doAdjacencyModification && count > 1) {
            adjCost(segment.calculateAdjacencyModifier(segments[count - 2]));
        }
    }

    /**
     * Add adjacency modification from the last segment to END_OF_SENTENCE.
     */
    @Override
    void processEndOfTheory() {
        // An empty theory gets no end-of-sentence modifier, and its normalized cost is
        // left as is.
        if (count > 0) {
            adjCost(segments[count - 1].endOfSentenceModifier());
            // For example, primaryCost 12 over logicalLength 4 gives 3. An all-whitespace theory
            // gets -1.
            primaryCostNormalized = (logicalLength != 0) ? primaryCost / logicalLength : -1;
        }
    }
}
