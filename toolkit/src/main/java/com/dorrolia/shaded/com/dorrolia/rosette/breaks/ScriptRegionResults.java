/*
 * Holds the result of script-region breaking as three parallel arrays of start offset, end offset
 * and script, plus a count of how many leading entries are valid. Setters store the given arrays
 * and getters return the stored references, so callers and this object share the same arrays.
 * equals and hashCode look only at the first count entries. Two results that differ only past
 * count therefore compare equal.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.util.ISO15924;

import java.util.Arrays;

public class ScriptRegionResults {
    private int count;
    private int[] startOffsets;
    private int[] endOffsets;
    private ISO15924[] scripts;

    public int[] getStartOffsets() {
        return startOffsets;
    }

    public int[] getEndOffsets() {
        return endOffsets;
    }

    public int size() {
        return count;
    }

    /**
     * The count is not checked against the arrays; a count larger than any of the three arrays
     * makes hashCode and equals index past the end.
     */
    public void setSize(int size) {
        this.count = size;
    }
    public void setStartOffsets(int[] startOffsets) {
        this.startOffsets = startOffsets;
    }

    public void setEndOffsets(int[] endOffsets) {
        this.endOffsets = endOffsets;
    }

    public ISO15924[] getScripts() {
        return scripts;
    }

    public void setScripts(ISO15924[] scripts) {
        this.scripts = scripts;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + count;
        // Entries are folded in end, script, start order, covering the same first count entries
        // that equals compares. This keeps equal results at equal hashes.
        for (int x = 0; x < count; x++) {
            result = prime * result + endOffsets[x];
            // A null script within the counted entries throws here.
            result = prime * result + scripts[x].hashCode();
            result = prime * result + startOffsets[x];
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScriptRegionResults other = (ScriptRegionResults) obj;
        if (count != other.count) {
            return false;
        }
        for (int x = 0; x < count; x++) {
            if (endOffsets[x] != other.endOffsets[x]) {
                return false;
            }
            if (startOffsets[x] != other.startOffsets[x]) {
                return false;
            }
            // Scripts are compared by reference, not with equals.
            if (scripts[x] != other.scripts[x]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // The full arrays are printed, including any entries past count.
        builder.append("ScriptRegionResults [count=").append(count).append(", endOffsets=").append(Arrays.toString(endOffsets))
                .append(", scripts=").append(Arrays.toString(scripts)).append(", startOffsets=")
                .append(Arrays.toString(startOffsets)).append(']');
        return builder.toString();
    }
}
