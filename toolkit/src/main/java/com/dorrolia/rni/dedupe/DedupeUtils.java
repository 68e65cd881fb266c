package com.dorrolia.rni.dedupe;

import com.dorrolia.rni.match.Name;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Util functions to support deduplication.
 */
final class DedupeUtils {

    private DedupeUtils() {
    }

    /**
     * Converts given name clusters to set of unordered name pairs.
     * 
     * @param allClusters
     *            the clusters to convert.
     * @return the converted set of name pairs.
     */
    static Set<UnorderedNamePair> convertToNamePairs(List<NameCluster> allClusters) {
        Set<UnorderedNamePair> namePairs = new HashSet<>();
        for (NameCluster cluster : allClusters) {
            for (Name name1 : cluster.getNames()) {
                for (Name name2 : cluster.getNames()) {
                    // NOT equals
                    if (name1 != name2) {
                        UnorderedNamePair namePair = new UnorderedNamePair(name1, name2);
                        namePairs.add(namePair);
                    }
                }
            }
        }
        return namePairs;
    }

}
