package com.dorrolia.rosette.dm.names;

import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.Name;

import java.util.List;

/**
 * Annotator that picks, from a list of names, the ids of those judged duplicates of another entry
 * in the same list at or above a caller-chosen score.
 */
public interface NameDeduplicationAnnotator extends Annotator {

    /**
     * Identifies potential duplicates in the provided list of {@link Name} object.
     *
     * @param listOfNames The list of names to examine for duplicates. The lists must
     *                    be non-null and must not be empty.
     * @param threshold   A matching score above which two name objects are considered
     *                    matches. Must be in the range 0.0 to 1.0, inclusive.
     * @return A list of string id for the name to be deleted
     */
    List<String> dedupe(List<Name> listOfNames, double threshold);

    /**
     * Closes the annotator and makes all native resources available for release.
     * After calling this method, the annotator must not be used.
     */
    void close();
}
