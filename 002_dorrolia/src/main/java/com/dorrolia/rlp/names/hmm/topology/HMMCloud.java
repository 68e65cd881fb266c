package com.dorrolia.rlp.names.hmm.topology;

import com.dorrolia.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

/**
 * A HMM cloud is a repeatable sequence of HMM states (including observation states) and transitions.
 * Below, see the definitions for some state types.
 * <p>Observation states: have observations on their downstream outgoing arcs.
 */
public class HMMCloud {

    private List<HMMState> states;
    private int[] stateIndices;
    /**
     * Entries are indices into the graph's cloud list, resolved in HMMGraph.fire.
     */
    private IntList dest; // indices of following clouds - indicated via an integer in the following cloud's state list
    /**
     * indices of preceding clouds, indicated via an integer in the preceding cloud's state list
     */
    private IntList source;
    private int index;  // index used as row or column of the graph's cloud transition probability matrix
    private HMMSymbol sym;
    private HMMState begin;
    private HMMState end;
    private int stringSpacePos;
    private int numStates;

    /**
     * Constructs the start cloud or the finish cloud.
     */
    public HMMCloud() {
        setSym(null);
        source = new IntArrayList();
        dest = new IntArrayList();
    }

    public HMMCloud(HMMSymbol sym, HMMCloudSet cloudSet) {
        // The state list is shared with the cloud set's template, not copied, so every cloud of a
        // symbol sees the same HMMState objects.
        setStates(cloudSet.getTable().get(sym));
        if (getStates() != null) {
            setBegin(getStates().get(0));
            setEnd(getStates().get(getStates().size() - 1));
        } else {
            setStates(new ArrayList<>());
        }
        setSym(sym); // associate this cloud with the given symbol
        dest = new IntArrayList(); // init blank list for later population
        source = new IntArrayList(); // init blank list for later population
        // numStates is cached here and does not follow later setStates calls.
        numStates = getStates().size();
    }

    /**
     * Return the number of states in this cloud.
     *
     * @return the number of states in this cloud
     */
    public final int numStates() {
        return numStates;
    }

    public List<HMMState> getStates() {
        return states;
    }

    public void setStates(List<HMMState> states) {
        this.states = states;

        // stateIndices is rebuilt on each call and mirrors the state list order.
        if (states == null) {
            stateIndices = null;
        } else {
            stateIndices = new int[states.size()];
            for (int x = 0; x < states.size(); x++) {
                this.stateIndices[x] = this.states.get(x).getIndex();
            }
        }
    }

    public int[] getStateIndices() {
        return stateIndices;
    }

    public IntList getDest() {
        return dest;
    }

    public void setDest(IntList dest) {
        this.dest = dest;
    }

    public IntList getSource() {
        return source;
    }

    public void setSource(IntList source) {
        this.source = source;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public HMMSymbol getSym() {
        return sym;
    }

    public void setSym(HMMSymbol sym) {
        this.sym = sym;
    }

    public HMMState getBegin() {
        return begin;
    }

    public void setBegin(HMMState begin) {
        this.begin = begin;
    }

    public HMMState getEnd() {
        return end;
    }

    public void setEnd(HMMState end) {
        this.end = end;
    }

    public int getStringSpacePos() {
        return stringSpacePos;
    }

    public void setStringSpacePos(int stringSpacePos) {
        this.stringSpacePos = stringSpacePos;
    }
}
