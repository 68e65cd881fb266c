package com.dorrolia.rlp.names.hmm.topology;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;

import lombok.Getter;

/**
 * A state, with incoming and outgoing edges, and a position.
 * dest holds the indices of the states this state leads to, and
 * source holds the indices of the states leading to it.
 */
@Getter
public class HMMState {
    /**
     * Filled in after construction by HMMCloudSet.buildCloud with indexes of states in the same
     * cloud.
     */
    private final IntArrayList dest = new IntArrayList();
    private final IntArrayList source = new IntArrayList();
    /**
     * Equals the state's position in its cloud list. HMMGraph uses the end state's index to slice
     * observation states.
     */
    private final int index;

    public HMMState(int index) {
        this.index = index;
    }

    public String toString() {
        return "HMMState{" +
              "dest=" + dest +
              ", source=" + source +
              ", index=" + index +
              '}';
    }
}
