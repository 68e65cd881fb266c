package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

/**
 * An Arc represents a transformation applied to the input of a
 * transducer.  This usually means matching the input symbol, then
 * altering that symbol to a new output symbol before continuing
 * processing.
 */
public final class Arc {

    private int upSymbolId;
    private int downSymbolId;
    private int targetStateId;

    public int getUpSymbolId() {
        return upSymbolId;
    }

    public void setUpSymbolId(int upSymbolId) {
        this.upSymbolId = upSymbolId;
    }

    public int getDownSymbolId() {
        return downSymbolId;
    }

    public void setDownSymbolId(int downSymbolId) {
        this.downSymbolId = downSymbolId;
    }

    public int getTargetStateId() {
        return targetStateId;
    }

    public void setTargetStateId(int targetStateId) {
        this.targetStateId = targetStateId;
    }

    /**
     * Equality compares all three ids. A mutated Arc held in a hash-based collection no longer
     * finds its own bucket.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        Arc otherArc = (Arc) other;
        return (upSymbolId == otherArc.upSymbolId) && (downSymbolId == otherArc.downSymbolId)
                && (targetStateId == otherArc.targetStateId);
    }

    @Override
    public int hashCode() {
        // Leaves out upSymbolId but stays consistent with equals. Arcs that differ only in their
        // up symbol share a hash.
        return downSymbolId ^ targetStateId;
    }

    @Override
    public String toString() {
        return "[ up=" + upSymbolId + ", down=" + downSymbolId + ", target=" + targetStateId + " ]";
    }

}
