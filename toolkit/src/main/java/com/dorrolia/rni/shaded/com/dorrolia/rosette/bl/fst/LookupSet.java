/*
 * Holds the parsed network stacks, the symbol tables built across them and the flag diacritic
 * intern used while reading them, and hands out Lookup objects that share all of these.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import java.util.List;

public class LookupSet {
    private final LookupSharedData lookupSharedData;
    private final List<NetworkStack> stacks;
    private final FlagDiacriticIntern flagDiacriticIntern;
    public LookupSet(List<NetworkStack> stacks, FlagDiacriticIntern flagDiacriticIntern) {
        this.stacks = stacks;
        lookupSharedData = new LookupSharedData(stacks);
        this.flagDiacriticIntern = flagDiacriticIntern;
    }

    /**
     * Each call returns a new Lookup with its own scratch space over the same stacks and shared
     * data.
     */
    public Lookup newLookup() {
        return new Lookup(this.stacks, this.lookupSharedData);
    }

    public List<NetworkStack> getNetworks() {
        return stacks;
    }

    public FlagDiacriticIntern getFlagDiacriticIntern() {
        return flagDiacriticIntern;
    }

    public LookupSharedData getLookupSharedData() {
        return lookupSharedData;
    }
}
