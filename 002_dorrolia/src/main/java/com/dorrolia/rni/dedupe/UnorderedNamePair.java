/*
 * Makes a map key for a pair of names that is the same for either argument order. The constructor
 * sorts the two names by compareForMatch and wraps each one in a KeyName, and equals and hashCode
 * compare only those two sorted fields. NameCluster.lookUpScore builds one of these to find a
 * stored pair score.
 */
package com.dorrolia.rni.dedupe;

import com.dorrolia.rni.match.Name;

/**
 * A pair of {@link Name}s whose order does not matter, usable as a
 * {@link java.util.HashMap} key.
 */
class UnorderedNamePair {
    private KeyName earlierName;
    private KeyName laterName;

    UnorderedNamePair(Name name1, Name name2) {
        // A negative result puts name1 first. Zero or a positive result puts name2 first, so when
        // the two names tie, the second argument becomes the earlier name.
        final int signum = name1.compareForMatch(name2);
        if (signum < 0) {
            earlierName = new KeyName(name1);
            laterName = new KeyName(name2);
        } else {
            earlierName = new KeyName(name2);
            laterName = new KeyName(name1);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UnorderedNamePair that = (UnorderedNamePair) o;

        if (earlierName != null ? !earlierName.equals(that.earlierName) : that.earlierName != null) {
            return false;
        }
        return laterName != null ? laterName.equals(that.laterName) : that.laterName == null;
    }

    @Override
    public int hashCode() {
        // Hashes both fields in their sorted order, which matches equals: equals compares earlier
        // with earlier and later with later.
        int result = earlierName != null ? earlierName.hashCode() : 0;
        result = 31 * result + (laterName != null ? laterName.hashCode() : 0);
        return result;
    }

    Name getEarlierName() {
        return earlierName.name;
    }

    @Override
    public String toString() {
        return "UnorderedNamePair{" +
                "earlierName=" + earlierName +
                ", laterName=" + laterName +
                '}';
    }

    Name getLaterName() {
        return laterName.name;
    }
}
