package com.dorrolia.shaded.com.dorrolia.rosette.seg.internal.common;

/**
 * Segments a span of text into words.
 */
public interface Decoder {
    /**
     * Segments data[startOffset, endOffset).
     */
    void decode(char[] data, int startOffset, int endOffset);

    /**
     * @return the result of the last decode, its words separated by spaces.
     */
    String getSegmentation();

    boolean isTrace();

    void setTrace(boolean trace);
}
