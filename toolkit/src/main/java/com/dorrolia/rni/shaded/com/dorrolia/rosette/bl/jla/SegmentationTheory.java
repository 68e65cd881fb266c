package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.google.common.base.MoreObjects;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A <code>Theory</code> is a possible segmentation strategy for
 * a portion of the text being analyzed, consisting of
 * one or more lexemes that adjoin one another.
 */
abstract class SegmentationTheory<L extends Lexeme> implements Iterable<L> {
    /**
     * Neither constructor allocates segments, so subclasses must set it. The copy constructor
     * copies only the scalar fields, so copy() must supply the segments too.
     */
    protected L[] segments;
    protected int primaryCost;
    /**
     * Stays -1 until a segment gives the theory a nonzero logical length.
     */
    protected int primaryCostNormalized = -1;
    protected int count;

    protected final LanguageSupport<?, ?> languageSupport;
    protected int length; // total length of the segments
    protected int logicalLength;
    protected static final int EXPECTED_ADDITIONS = 16;

    protected boolean lessThanLimit = true;

    /**
     * Constructs an empty <code>Theory</code>.
     */
    SegmentationTheory(LanguageSupport<?, ?> languageSupport) {
        this.languageSupport = languageSupport;
    }

    SegmentationTheory(SegmentationTheory<L> other) {
        languageSupport = other.languageSupport;
        length = other.length;
        logicalLength = other.logicalLength;
        count = other.count;
        primaryCost = other.primaryCost;
        primaryCostNormalized = other.primaryCostNormalized;
        lessThanLimit = other.lessThanLimit;
    }

    protected abstract SegmentationTheory<L> copy();

    /**
     * Determines whether a <code>Theory</code> object is dead,
     * that is, whether the given position lies beyond its segments.
     * @return true if the theory is dead
     */
    boolean isDead(int pos) {
        // A position equal to length is still alive, as the next adjoining segment would start
        // there.
        return pos > length;
    }

    boolean isSegmentEnding(int length) {
        return this.length == length;
    }

    /**
     * Adds a segment to the current theory object and adjusts the cost accordingly.
     */
    void addSegment(L segment, boolean doAdjacencyModification) {
        // The array grows only when full; getBiggerLexemeArray must return one longer than
        // segments.
        try {
            segments[count] = segment;
        } catch (ArrayIndexOutOfBoundsException aio) {
            L[] newSegments = getBiggerLexemeArray();
            System.arraycopy(segments, 0, newSegments, 0, segments.length);
            segments = newSegments;
            segments[count] = segment;
        }
        ++count;

        // length is updated before setCostAndLength so the hook sees the new length. The
        // normalized cost is computed afterwards so it reflects what the hook changed.
        length += segment.length();

        setCostAndLength(segment, doAdjacencyModification);

        // Integer division, e.g. cost 250 over logical length 3 gives 83.
        primaryCostNormalized = logicalLength != 0 ? primaryCost / logicalLength : -1;
    }

    protected abstract L[] getBiggerLexemeArray();

    abstract void setCostAndLength(L segment, boolean doAdjacencyModification);

    /**
     * Returns the cost of the current <code>Theory</code> object, normalized by its logical length.
     *
     * @return the normalized cost, or -1 if the logical length is zero.
     */
    int primaryCost() {
        return primaryCostNormalized;
    }

    /**
     * Adjusts cost 1 by specified value, unless the result would not be positive.
     *
     * @param adjust value by which to adjust the cost
     */
    void adjCost(int adjust) {
        // Keeps the cost positive: cost 5 with adjust -5 stays 5. primaryCost() shows the change
        // only after the next addSegment recomputes the normalized value.
        if ((primaryCost + adjust) > 0) {
            primaryCost += adjust;
        }
    }

    /**
     * Accesses lexeme at the given position.
     *
     * @param index index of the segment
     * @return the <code>Lexeme</code> object at that index
     */
    L get(int index) {
        return segments[index];
    }

    /**
     * Performs each language's automaton cleanup steps, that make sense only when
     * the end of the theory is reached.
     * Each derived class is required to implement this method.
     */
    abstract void processEndOfTheory();

    boolean lessThanLimit() {
        return lessThanLimit;
    }

    void setLessThanLimit(boolean lessThanLimit) {
        this.lessThanLimit = lessThanLimit;
    }

    int getLength() {
        return length;
    }

    void dump() {
        if (!Debug.debug) {
            return;
        }
        // Print the current theory being examined
        Debug.format("\tcost1 = %d\t", primaryCost());

        for (int segment = 0; segment < count; ++segment) {
            Lexeme lexeme = get(segment);
            Debug.format("[");
            Debug.print(Segmenter.starControlChars(lexeme));
            lexeme.trace();
            Debug.format("]");
        }
        Debug.format("%n");
    }

    protected MoreObjects.ToStringHelper getToStringHelper() {
        MoreObjects.ToStringHelper helper =
                MoreObjects.toStringHelper(this)
                        .add("length", length)
                        .add("logicalLength", logicalLength)
                        .add("primaryCost", primaryCost)
                        .add("primaryCostNormalized", primaryCostNormalized)
                        .add("lessThanLimit", lessThanLimit);
        return helper;
    }

    @Override
    public String toString() {
        return getToStringHelper().toString();
    }

    /**
     * Provides read-only access to the segments in the current <code>Theory</code> object.
     *
     * @return a read only iterator to the segments in this theory
     */
    @Override
    public Iterator<L> iterator() {
        return new Iterator<L>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                // Iteration stops at count, not at the array's length, which may hold spare slots.
                return index < count;
            }

            @Override
            public L next() {
                try {
                    return segments[index++];
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new NoSuchElementException();
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

}
