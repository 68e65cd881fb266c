package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import java.util.Objects;

/**
 * Breaks represent a possible separation point in the text,
 * as well as a location where the text must be split.
 * The 'end' represents the index of the character AFTER the
 * character that splits the text.
 */
public final class FragmentCandidate {

    private final int startOffset;
    private final int endOffset;
    /**
     * True for a line kept whole; false for split pieces and list items.
     */
    private final boolean mustBeShortLine;
    /**
     * Number of line terminators ending the candidate, raised by one for each blank line folded
     * in.
     */
    private final int finalNewlines;
    /**
     * Set when a blank line was folded into this candidate.
     */
    private final boolean sentenceBreak;

    public FragmentCandidate(final int startOffset, final int endOffset, final boolean mustBeShortLine,
            final int finalNewlines, final boolean sentenceBreak) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.mustBeShortLine = mustBeShortLine;
        this.finalNewlines = finalNewlines;
        this.sentenceBreak = sentenceBreak;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public boolean mustBeShortLine() {
        return mustBeShortLine;
    }

    public int finalNewlines() {
        return finalNewlines;
    }

    public boolean sentenceBreak() {
        return sentenceBreak;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final FragmentCandidate that = (FragmentCandidate) o;
        return startOffset == that.startOffset &&
            endOffset == that.endOffset &&
            mustBeShortLine == that.mustBeShortLine &&
            finalNewlines == that.finalNewlines &&
            sentenceBreak == that.sentenceBreak;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startOffset, endOffset, mustBeShortLine, finalNewlines, sentenceBreak);
    }

}
