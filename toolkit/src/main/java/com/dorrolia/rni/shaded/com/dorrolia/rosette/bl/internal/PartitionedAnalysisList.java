package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;

import java.util.List;

/**
 * A tuple of analysis lists: the public analyses and the internal ones.
 * @param <T> The type of the lists.
 */
public class PartitionedAnalysisList<T extends Analysis> {
    private final List<T> publicAnalyses;
    private final List<T> internalAnalyses;
    /**
     * Both lists are stored as given, so changes made by their owner show through the getters.
     */
    public PartitionedAnalysisList(List<T> publicAnalyses, List<T> internalAnalyses) {
        this.publicAnalyses = publicAnalyses;
        this.internalAnalyses = internalAnalyses;
    }

    public List<T> getPublicAnalyses() {
        return publicAnalyses;
    }

    public List<T> getInternalAnalyses() {
        return internalAnalyses;
    }
}
