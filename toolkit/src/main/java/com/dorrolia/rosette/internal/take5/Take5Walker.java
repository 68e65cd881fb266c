package com.dorrolia.rosette.internal.take5;

/**
 * Represents a virtual walker callback interface.
 *
 */
public interface Take5Walker {
    /**
     * Callback for a match found at the given length in text.
     */
    void foundAccept(Take5Match m, char[] text, int length);

    void foundLimit(Take5Match m, char[] text, int length);

    void foundBoth(Take5Match m, char[] text, int length);
}
