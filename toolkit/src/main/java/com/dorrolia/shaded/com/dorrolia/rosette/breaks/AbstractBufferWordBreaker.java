package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

/**
 * Base word breaker that supplies a results object for the allocating variant of {@code getWordBreaks}.
 *
 * @deprecated
 */
@Deprecated
public abstract class AbstractBufferWordBreaker implements BufferWordBreaker {
    @Override
    public WordBreakResults getWordBreaks(char[] data, int startOffset, int length, int[] sentenceBreaks, int sentenceBreakCount) {
        // Initial capacity guess: half the number of characters.
        WordBreakResults ret = new WordBreakResults(length / 2);
        // Subclasses implement only the filling overload; this one supplies a fresh results
        // object, fills it and returns it.
        this.getWordBreaks(data, startOffset, length, sentenceBreaks, sentenceBreakCount, ret);
        return ret;
    }
}
