package com.dorrolia.rnt;

import com.dorrolia.rni.match.Span;

/**
 * Stores the results from segmenting a string into its tokens,
 * providing an array of <code>Span</code>s where each element
 * gives the position of the corresponding token in the source string.
 */
public class SegmentationSpanResult extends SegmentationResult {

    private Span[] spans;

    /**
     * Constructor.
     *
     * @param sName The segmented name, with individual tokens separated by spaces.
     * @param spn   The array of spans.
     */
    public SegmentationSpanResult(String sName, Span[] spn) {
        // Span results always start with confidence 0. A value can be set later through
        // setConfidence.
        super(sName, 0d);
        // The array is stored and returned as the same reference, not a copy.
        spans = spn;
    }

    /**
     * Get the array of <code>Span</code>s.
     *
     * @return the array of <code>Span</code>s.
     */
    public Span[] getSpans() {
        return spans;
    }
}
