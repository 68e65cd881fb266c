package com.dorrolia.rlp.names.hmm.topology;

/**
 * The symbol of an HMM cloud, identified by its index; equal indexes are the same symbol.
 */
public class HMMSymbol {
    private final int id;

    public HMMSymbol(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HMMSymbol && ((HMMSymbol) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
