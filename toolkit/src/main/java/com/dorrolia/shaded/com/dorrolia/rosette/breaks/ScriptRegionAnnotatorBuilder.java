package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rosette.dm.Annotator;

/**
 * Builder for ScriptRegionAnnotator.
 * @see ScriptRegionAnnotator
 */
public class ScriptRegionAnnotatorBuilder {
    /**
     * The value is copied into each annotator at build time. Changing the builder afterwards
     * leaves built annotators unchanged.
     */
    private int minimumNonHanRegionLength = 10;

    /**
     * Sets the min length of a non-han script region.
     * Default is 10
     *
     * @param minimumNonHanRegionLength min length for non-han char sequence.
     * @return this builder
     */
    public ScriptRegionAnnotatorBuilder minimumNonHanRegionLength(int minimumNonHanRegionLength) {
        this.minimumNonHanRegionLength = minimumNonHanRegionLength;
        return this;
    }

    /**
     * Gets the min length of a non-han script region.
     *
     * @return min length for non-han char sequence.
     * @see #minimumNonHanRegionLength(int)
     */
    public int minimumNonHanRegionLength() {
        return this.minimumNonHanRegionLength;
    }

    /**
     * Builds the ScriptRegionAnnotator.
     *
     * @return the annotator.
     */
    public Annotator build() {
        // Each call creates a new annotator with its own breaker.
        return new ScriptRegionAnnotator(minimumNonHanRegionLength);
    }
}
