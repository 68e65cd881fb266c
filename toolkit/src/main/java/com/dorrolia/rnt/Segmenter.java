package com.dorrolia.rnt;

/**
 * Specifies methods for tokenizing strings.
 */
public interface Segmenter {

    /**
     * Segment the supplied name, and return the top {@code maxResults} results.
     *
     * @param name the name.
     * @param maxResults the maximum number of results.
     * @return the segmentation results.
     */
    SegmentationSpanResult segment(String name, int maxResults);
}
