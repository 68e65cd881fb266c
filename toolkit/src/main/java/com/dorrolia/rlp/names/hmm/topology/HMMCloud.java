package com.dorrolia.rlp.names.hmm.topology;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A cloud consists of a set of states in a (potentially) more complicated structure than a
 * simple linear sequence of states.
 */
@Getter
public class HMMCloud {
    private final List<HMMState> states; /// < All the states in the cloud
    /**
     * dest and source hold positions of other clouds in the graph's cloud list. HMMGraph.fire uses
     * them as indexes.
     */
    private final IntList dest;
    private final IntList source;
    private final int sym;
    @Setter
    private int index;
    @Setter
    private int stringSpacePos; //position within the string

    /**
     * @param sym symbol, or state-space, of which this cloud is an instance; special states are 0 and 1
     * @param clup a cloud look-up table
     */
    public HMMCloud(int sym, HMMCloudSet clup) {
        // The state list is taken from the table without copying, so clouds with the same sym
        // share the same HMMState objects. An unknown sym gets an empty list, and getBegin/getEnd
        // then return null.
        List<HMMState> s = clup.getTable().get(sym);
        this.states = s != null ? s : new ArrayList<>();
        this.dest = new IntArrayList();
        this.source = new IntArrayList();
        this.sym = sym;
    }

    /**
     * The states list is null here (used for the start and finish clouds), so getBegin and getEnd
     * throw NullPointerException on these clouds.
     */
    public HMMCloud(int sym) {
        this.states = null;
        this.dest = new IntArrayList();
        this.source = new IntArrayList();
        this.sym = sym;
    }

    public HMMState getBegin() {
        return states.isEmpty() ? null : states.get(0);
    }

    public HMMState getEnd() {
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    public String toString() {
        return "HMMCloud{" +
              "states=" + states +
              ", dest=" + dest +
              ", source=" + source +
              ", index=" + index +
              ", sym=" + sym +
              ", stringSpacePos=" + stringSpacePos +
              '}';
    }
}
