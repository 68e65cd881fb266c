package com.dorrolia.rosette.dm.names;

import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.Name;

/**
 * Annotator that scores one pair of names; the dedupe threshold in NameDeduplicationAnnotator uses
 * the same 0.0 to 1.0 scale.
 */
public interface PairwiseNameMatcherAnnotator extends Annotator {

    /**
     * Computes the similarity between two {@link Name} objects.
     *
     * @param name1 The first name to compare. Must not be null, and must contain
     *              at least the {@link Name#getName() string} field.
     * @param name2 The second name to compare. Must not be null, and must contain
     *              at least the {@link Name#getName() string} field.
     * @return A value from 0.0 to 1.0, where 1.0 is a perfect match. This value
     * represents the match score between the two names and the score is
     * determined by the matching strategy as well as multiple other
     * factors including entity type, language, and script.
     */
    double match(Name name1, Name name2);

    /**
     * Closes the annotator and makes all native resources available for release.
     * After calling this method, the annotator must not be used.
     */
    void close();
}
