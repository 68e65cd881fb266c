package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

/**
 * Describes the interface that break iterators for break ScriptRegions must conform to.
 */
public interface ScriptRegionBreaker {
    /**
     * Breaks buffer into script regions.
     * This returns a ScriptRegionResults structure containing the start and end offset and ISO15924 code for
     * each ScriptRegion found in the buffer.
     * @param buf the input
     * @param start beginning offset of region in the buffer to break.
     * @param length length in the buffer to break.
     * @return a ScriptRegionResults object containing the breaks.
     */
    ScriptRegionResults locateScriptRegions(char[] buf, int start, int length);

    /**
     * Sets the minimum non-han region length.
     * @param len the length.
     */
    public void setMinimumNonHanRegionLength(int len);

    /**
     * @return the configured minimum non-han region length.
     */
    public int getMinimumNonHanRegionLength();

}
