/*
 * Holds a fixed array of LSHDeduplicator instances and sends each request to all of them. The
 * array is built either as hashCount instances of one hashSize or as one instance per supplied key
 * array. getAllClusters concatenates the dedupe output of every child, and numberOfSharedBins
 * counts how many children put two names in a shared bin. Equality and hashing follow the array
 * contents in order.
 */
package com.dorrolia.rni.dedupe;

import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.match.Name;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Container class for multiple LSHDeduplicators.
 */
class MultiLSHDeduplicator implements Serializable {
    private static final long serialVersionUID = 7767207893225410141L;
    private final LSHDeduplicator[] deduplicators;

    MultiLSHDeduplicator(int hashCount, int hashSize) {
        deduplicators = new LSHDeduplicator[hashCount];
        for (int i = 0; i < hashCount; i++) {
            deduplicators[i] = new LSHDeduplicator(hashSize);
        }
    }

    /**
     * Makes one deduplicator per row of keys, in the same order. An empty keys array gives an
     * empty container, for which getAllClusters returns an empty list and numberOfSharedBins
     * returns 0.
     */
    MultiLSHDeduplicator(int[][] keys) {
        deduplicators = new LSHDeduplicator[keys.length];
        int i = 0;
        for (int[] key : keys) {
            deduplicators[i] = new LSHDeduplicator(key);
            i++;
        }
    }

    /**
     * Gets all the clusters that exist in any of the child LSHDeduplicators.
     *
     * Duplicate clusters can be output from this method.
     */
    List<NameCluster> getAllClusters(Name[] names) throws NameIndexException {
        List<NameCluster> bigClusterList = new ArrayList<>();
        for (LSHDeduplicator lshDeduplicator : deduplicators) {
            List<NameCluster> smallClusterList = lshDeduplicator.dedupe(names);
            // No merging is done, so a cluster found by several children appears once for each of
            // those children.
            bigClusterList.addAll(smallClusterList);
        }
        return bigClusterList;
    }

    int numberOfSharedBins(Name name0, Name name1) throws NameIndexException {
        int sharedBinCount = 0;
        for (LSHDeduplicator lshD : deduplicators) {
            if (lshD.doShareBin(name0, name1)) {
                sharedBinCount++;
            }
        }
        return sharedBinCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MultiLSHDeduplicator that = (MultiLSHDeduplicator) o;

        return Arrays.equals(deduplicators, that.deduplicators);
    }

    LSHDeduplicator[] getDeduplicators() {
        return deduplicators;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(deduplicators);
    }
}
