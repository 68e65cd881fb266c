/*
 * Holds two names, wrapped as KeyName, in a fixed order chosen by compareForMatch. A pair built
 * from (a, b) and one built from (b, a) store the same earlier and later fields, so they are equal
 * and hash alike. This lets the pair serve as a set or map key where the order of the names is
 * irrelevant.
 */
package com.dorrolia.rni.dedupe;

import com.dorrolia.rni.match.Name;

/**
 * A pair of Name objects, ordered by compareForMatch.
 */
class UnorderedNamePair {
    private KeyName earlierName;

    private KeyName laterName;

    UnorderedNamePair(Name name1, Name name2) {
        // When compareForMatch returns 0, the else branch runs and name2 becomes the earlier name.
        if (name1.compareForMatch(name2) < 0) {
            this.earlierName = new KeyName(name1);
            this.laterName = new KeyName(name2);
        } else {
            this.earlierName = new KeyName(name2);
            this.laterName = new KeyName(name1);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnorderedNamePair that = (UnorderedNamePair) o;

        if (earlierName != null ? !earlierName.equals(that.earlierName) : that.earlierName != null) {
            return false;
        }
        return laterName != null ? laterName.equals(that.laterName) : that.laterName == null;
    }

    @Override
    public int hashCode() {
        // The 31-multiplier combination depends on field order, which is why the constructor fixes
        // that order first.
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
