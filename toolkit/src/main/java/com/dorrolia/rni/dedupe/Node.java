/*
 * A vertex of the clustering. Each node wraps one name with an integer uid and starts as a cluster
 * that holds only itself. It collects scored Result arcs and the nodes it has already failed
 * against. toString shows the cluster size only while parent is null, and -1 otherwise.
 */
package com.dorrolia.rni.dedupe;

import com.dorrolia.rni.match.Name;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node in the clustering hierarchy, holding a name.
 */
class Node {
    final List<Name> names = new ArrayList<Name>();
    final Name name;
    Node parent;
    List<Node> cluster = new ArrayList<Node>();
    final List<Result> results = new ArrayList<Result>();
    final int uid;
    final Set<Node> alreadyFailed = new HashSet<Node>();

    Node(Name name, int uid) {
        assert name.checkComplete();
        this.name = name;
        this.uid = uid;
        this.cluster.add(this);
    }

    @Override
    public String toString() {
        return String.format("<Node %d for %s (%d)>", uid, name.dataToString(),
                parent == null ? cluster.size() : -1);
    }
}
