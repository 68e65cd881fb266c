package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

/**
 * Normalize text.
 * @deprecated
 */
@Deprecated
public interface TrackingNormalizer {
    /**
     * Normalize. Track the original position of each output character.
     * @param input input text
     * @param iOffset offset
     * @param inLen length
     * @param outBuffer place to put the result
     * @param offsets array to fill with original positions
     * @return number of characters in output.
     */
    int normalize(char[] input, int iOffset, int inLen, char[] outBuffer, int[] offsets);

    /**
     * When true, whitespace next to hanzi may be dropped, so output can be shorter than input and
     * offsets are needed to map back.
     */
    boolean isRemoveSpaceInHanzi();
    void setRemoveSpaceInHanzi(boolean option);
}
