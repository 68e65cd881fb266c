package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

/**
 * Sentence breaker.
 */
public interface BufferSentenceBreaker {

    /**
     * @param data (the text to parse)
     * @param startOffset (where to start looking)
     * @param length (how much text to use)
     * @return int array in which each element is the offset of a sentence break.
     */
    public int[] getSentenceBreaks(char data[], int startOffset, int length);

    /**
     * simple convenience wrapper.
     * @param text the text to break
     * @return the sentence breaks in the text
     */
    public int[] getSentenceBreaks(CharSequence text);
}
