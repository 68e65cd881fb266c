package com.dorrolia.rnt;

/**
 * Simple interface to a person name segmenter.
 */
public interface Segmenter {
    /**
     * Return a segmentation result for the input name with the supplied entity type.
     * @param input unsegmented name.
     * @param entityType the name type to which to apply segmentation.
     * @return a segmentation result with confidence and spans.
     */
    SegmentationSpanResult segment(String input, int entityType);
}
