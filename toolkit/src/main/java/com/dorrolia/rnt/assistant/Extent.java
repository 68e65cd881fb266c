package com.dorrolia.rnt.assistant;

import java.io.Serializable;

/**
 * A range of character offsets in a string: start inclusive, end exclusive. The no-argument form
 * is the empty range (0, 0).
 */
public class Extent implements Comparable<Extent>, Serializable {
    private static final long serialVersionUID = 1L;

    private int start;
    private int end;

    public Extent() {
    }

    public Extent(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Orders by start, then by end, so it returns 0 exactly when equals is true.
     */
    @Override
    public int compareTo(Extent o) {
        int rv = Integer.compare(start, o.start);
        return rv != 0 ? rv : Integer.compare(end, o.end);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Extent) {
            Extent e = (Extent) o;
            return e.start == start && e.end == end;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return start * 99 + end;
    }
}
