package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

/**
 * Dictionaries are used in two ways during segmentation:
 * hard (or 'reference') dictionaries are used to pin down specific words to boundaries;
 * soft (or 'enhancement') dictionaries are used to give additional opportunities
 * to the beam search.
 * Implementations may not support both operations.
 *
 */
public interface Dictionary {
    /**
     * @return true if the specific span is in the dictionary, false otherwise
     */
    boolean lookupExact(char[] data, int offset, int length);

    /**
     * @return length of the longest match at the starting offset, or zero.
     */
    int lookupLongest(char[] data, int offset, int length);
}
