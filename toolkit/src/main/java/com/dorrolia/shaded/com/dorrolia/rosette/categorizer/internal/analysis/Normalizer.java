package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.analysis;

/**
 * Rewrites the text of a token before features are taken from it.
 */
public interface Normalizer {
    String normalize(String text);
}
