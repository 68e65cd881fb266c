package com.dorrolia.rlp.names.hmm.probability;

/**
 * A three-dimensional array of doubles kept in one flat array, all zero at first.
 */
public class Flat3DArray {
    private final int d1;
    private final int d2;
    private final int d3;
    private final double[] data;

    public Flat3DArray(int d1, int d2, int d3) {
        this.d1 = d1;
        this.d2 = d2;
        this.d3 = d3;
        this.data = new double[d1 * d2 * d3];
    }

    public double get(int i, int j, int k) {
        return data[(i * d2 + j) * d3 + k];
    }

    public void set(int i, int j, int k, double value) {
        data[(i * d2 + j) * d3 + k] = value;
    }

    /** @return the size of the first dimension */
    public int d1() {
        return d1;
    }

    /** @return the size of the second dimension */
    public int d2() {
        return d2;
    }
}
