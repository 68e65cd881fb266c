package com.dorrolia.rni.dedupe;

import com.dorrolia.rni.match.Name;

/**
 * Wraps a Name as a map key with match identity: two keys are equal when their names are equal
 * for matching ({@link Name#equalsForMatch(Name)}), whatever their UIDs. The name must be
 * normalized, e.g. completed, before the key is made.
 */
class KeyName {
    final Name name;

    KeyName(Name name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return name.equalsForMatch(((KeyName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashForMatch();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
