/*
 * Writes the hashes for an indexed activation of a state vector into a caller's array.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

public interface DisambiguationRuntimeFeatureHasher {

    int countActivations();

    void hash(int i, int[] stateVec, int[] intoHashes);
}
