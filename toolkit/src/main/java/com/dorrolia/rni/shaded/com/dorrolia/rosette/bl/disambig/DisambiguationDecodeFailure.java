package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

/**
 * An exception that the Disambiguator can throw if something went
 * haywire in the decoding.  Should not occur in normal usage.  If this
 * gets thrown, we've done something wrong somewhere.
 *
 */
public class DisambiguationDecodeFailure extends Exception {
    /**
     * Fixed so that serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Checked exception thrown when decoding a token sequence fails.
     */
    public DisambiguationDecodeFailure(String message) {
        super(message);
    }

    public DisambiguationDecodeFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
