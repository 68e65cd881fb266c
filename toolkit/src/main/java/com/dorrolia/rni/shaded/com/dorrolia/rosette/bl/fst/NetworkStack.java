/*
 * Holds an ordered list of networks and hands out Matchers that compose them, where each net reads
 * the upper-side output of the one before it.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import java.util.ArrayList;
import java.util.List;

public class NetworkStack {
    private final List<Network> nets;

    public NetworkStack(List<Network> nets) {
        // Copied so later changes to the caller's list do not affect this stack.
        this.nets = new ArrayList<>(nets);
    }

    // convenience.
    public NetworkStack(Network net) {
        this.nets = new ArrayList<>();
        this.nets.add(net);
    }

    public Matcher getMatcher() {
        // Each call returns a new Matcher with its own search stacks.
        return new Matcher(nets);
    }


    public Network getNet(int n) {
        return nets.get(n);
    }


    public int size() {
        return nets.size();
    }


}
