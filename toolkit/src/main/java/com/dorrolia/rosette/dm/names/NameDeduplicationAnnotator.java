package com.dorrolia.rosette.dm.names;

import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.Name;

import java.io.IOException;
import java.util.List;

/**
 * An annotator that computes the similarity of a list of names.
 */
public interface NameDeduplicationAnnotator extends Annotator {

    /**
     * Compute which names are similar to each other.
     * @param names the list of name annotations
     * @param threshold the similarity threshold on a 0 to 1 scale.
     * @return a list of "directed edge" such as "2 -> 4", "4 -> 3", etc.
     *  This roughly reads as `names[2] is a partial match within names[4]`,
     *  `names[4] is a partial match within names[3]`, etc.
     * @throws IOException from the underlying operator.
     */
    List<String> dedupe(List<Name> names, double threshold) throws IOException;

    /** Release all underlying resources. */
    void close();

}
