package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

/**
 * Word breaker over a region of a character buffer. The API does NOT provide an explicit accessor
 * to the string of characters in the buffer segmented by a token.
 * It is the application's responsibility to keep track of the indexes
 * in the buffer for a token, and map that to characters if needed.
 *
 * @deprecated
 */
@Deprecated
public interface BufferWordBreaker {

    /**
     * Break the text into words, allocating a new results object.
     *
     * @param buffer the data of interest
     * @param start where in buffer the data of interest starts
     * @param length number of characters of interest
     * @param sentences locations we know are sentence breaks
     * @param sentencesLength number of valid entries in sentences
     *
     * @return WordBreakResults Word break data for the buffer.
     *
     * @see WordBreakResults
     */
    public WordBreakResults getWordBreaks(char[] buffer, int start, int length, int[] sentences, int sentencesLength);

    /**
     * @param buffer is the UTF-16 text to break.
     * @param offset is the UTF-16 offset in the array.
     * @param length is the number of characters to break
     * @param sentences sentence breaks
     * @param length2 number of valid entries in the sentence break array
     * @param destResults where the results go.
     */
    void getWordBreaks(char[] buffer, int offset, int length, int[] sentences, int length2, WordBreakResults destResults);

}
