/*
 * Collects into a set, from every cluster, a pair for each two names that are different objects in
 * the same cluster; a cluster with one name adds nothing.
 */
package com.dorrolia.rni.dedupe;

import com.dorrolia.rni.match.Name;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class DedupeUtils {

    private DedupeUtils() {

    }

    static Set<UnorderedNamePair> convertToNamePairs(List<NameCluster> allClusters) {
        Set<UnorderedNamePair> namePairs = new HashSet<UnorderedNamePair>();
        for (NameCluster cluster : allClusters) {
            for (Name name1 : cluster.getNames()) {
                for (Name name2 : cluster.getNames()) {
                    // The test is by reference, so two equal but separate Name objects are still
                    // paired.
                    if (name1 != name2) {
                        final UnorderedNamePair namePair = new UnorderedNamePair(name1, name2);
                        namePairs.add(namePair);
                    }
                }
            }
        }
        return namePairs;
    }
}
