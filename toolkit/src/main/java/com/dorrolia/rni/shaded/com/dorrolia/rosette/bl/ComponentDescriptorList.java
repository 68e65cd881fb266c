/*
 * Growable array of encoded descriptors plus the minimum path distance of the lattice cell holding
 * them; clear resets both but keeps the allocated array for reuse.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

final class ComponentDescriptorList {
    private long[] buffer;
    private int size;
    private int minimumDistance;

    public ComponentDescriptorList() {
        buffer = new long[8];
    }

    public void add(final long componentDescriptor) {
        // Capacity doubles from eight: the ninth add grows it to 16, the seventeenth to 32.
        if (size == buffer.length) {
            // Resize the buffer when we get to the capacity.
            long[] newBuffer = new long[buffer.length * 2];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffer = newBuffer;
        }
        buffer[size] = componentDescriptor;
        size++;
    }

    public long get(int offset) {
        // Reads the array directly, so callers keep offset below size().
        return buffer[offset];
    }

    public int size() {
        return size;
    }

    public void setMinimumDistance(int minimumDistance) {
        this.minimumDistance = minimumDistance;
    }

    public int getMinimumDistance() {
        return minimumDistance;
    }

    public void clear() {
        size = 0;
        minimumDistance = 0;
    }
}
