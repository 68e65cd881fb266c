package com.dorrolia.rnt;

import com.dorrolia.rni.match.Span;

/**
 * A SegmentationSpanResult, which is just the segmentation result with spans.
 */
public class SegmentationSpanResult extends SegmentationResult {
    private Span[] spans;

    /**
     * Confidence is always 0 for span results.
     */
    public SegmentationSpanResult(String segmentedName, Span[] spans) {
        super(segmentedName, 0);
        this.spans = spans;
    }

    /**
     * Returns the spans.
     * @return Span[]
     */
    public Span[] getSpans() {
        return spans;
    }
}
