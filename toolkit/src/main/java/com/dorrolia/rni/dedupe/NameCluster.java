package com.dorrolia.rni.dedupe;

import com.dorrolia.rni.match.Name;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A Cluster is a set of Names that are all duplicates of each other, and a directory
 * of the duplication scores between pairs of Names.
 */
public class NameCluster {
    private final List<Name> names;
    private final String uid;

    /**
     * Whether this cluster is flagged as completely linked.
     */
    private final boolean completelyLinked;

    /**
     * Scores between pairs of names in this cluster; set later via
     * {@link #setNamePairScores(Map)}.
     */
    private Map<UnorderedNamePair, Double> namePairScores;

    /**
     * A 'standard' representation of this name cluster, which can
     * (optionally) be used to represent the cluster.
     */
    private Name standardName;

    // Optional scores for this cluster; may be null.
    private List<Double> scores;

    NameCluster(final List<Name> names, final String clusterUID) {
        this(names, clusterUID, false);
    }

    NameCluster(final List<Name> names, String clusterUID,
                final boolean completelyLinked) {
        // With no UID given, the cluster takes the greatest name UID under compareUIDs; for UIDs
        // "9" and "10", "10" wins because it is longer. An empty names list leaves the UID as the
        // empty string.
        if (clusterUID == null) {
            clusterUID = "";
            for (Name name : names) {
                final String newUID = name.getUID();
                if (compareUIDs(clusterUID, newUID) < 0) {
                    clusterUID = newUID;
                }
            }
        }
        // The list is wrapped, not copied, so later changes to the caller's list show through.
        this.names = Collections.unmodifiableList(names);
        this.uid = clusterUID;
        this.completelyLinked = completelyLinked;
    }

    /**
     * Compares UIDs: shorter strings come first, strings of equal length
     * are compared lexicographically.
     */
    static int compareUIDs(final String a, final String b) {
        // Length difference first, so numeric UIDs order numerically: "9" precedes "10", though
        // plain string order would put "10" first.
        final int d = a.length() - b.length();
        if (d != 0) return d;
        return a.compareTo(b);
    }

    public List<Name> getNames() {
        return names;
    }

    public String getUID() {
        return uid;
    }

    void setNamePairScores(Map<UnorderedNamePair, Double> namePairScores) {
        this.namePairScores = namePairScores;
    }

    /**
     * Retrieves the score between two Names in this Cluster.
     * Perfectly matching names score 1.0 and names equal for matching
     * score 0.99; other pairs are looked up in the stored pair scores.
     */
    public Double lookUpScore(final Name a, final Name b) {
        // The perfect-match check must run before the plain match check, or perfect pairs would
        // score 0.99.
        if (a.equalsForPerfectMatch(b)) {
            return 1d;
        }
        if (a.equalsForMatch(b)) {
            return 0.99;
        }
        // Throws if setNamePairScores was never called, and returns null for a pair with no stored
        // score.
        return namePairScores.get(new UnorderedNamePair(a, b));
    }

    public boolean isCompletelyLinked() {
        return completelyLinked;
    }

    void setStandardName(final Name standardName) {
        this.standardName = standardName;
    }

    public Name getStandardName() {
        return standardName;
    }

    void setScores(final List<Double> scores) {
        this.scores = scores;
    }

    public List<Double> getScores() {
        return scores;
    }


}
