/*
 * Callback through which a decoder reports each token's offsets and analysis.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;

public interface DecoderSegmentationIterator {

    void operate(int startOffset, int lengthOffset, Analysis analysis);
}
