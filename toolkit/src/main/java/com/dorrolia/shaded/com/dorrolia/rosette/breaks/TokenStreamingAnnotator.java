/*
 * A token annotator that also reports sentence and fragment ends.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rosette.dm.Token;

public interface TokenStreamingAnnotator extends StreamingAnnotator<Token> {
    boolean isEOS();
    boolean isEndOfFragment();
}
