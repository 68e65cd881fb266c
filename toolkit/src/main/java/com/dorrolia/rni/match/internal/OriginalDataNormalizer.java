package com.dorrolia.rni.match.internal;

/**
 * A chance to normalize original data for a particular language.
 */
public interface OriginalDataNormalizer {
    /**
     * Returns the normalized form of origData for the language the implementation handles.
     */
    String normalize(String origData);
}
