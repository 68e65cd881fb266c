package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationActivation;

/** Simple shell to allow translation between interfaces. */
class Bl1ActivationShell implements DisambiguationActivation {

    private int hash;

    /**
     * Sole constructor.
     * @param hash the precomputed activation hash
     */
    Bl1ActivationShell(int hash) {
        this.hash = hash;
    }

    @Override
    public int hash(int hashSeed) {
        // The seed is ignored; the hash computed when this shell was built is returned unchanged.
        return hash;
    }

}
