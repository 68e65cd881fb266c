/*
 * One fired feature instance, reduced to an int hash under a caller-chosen seed.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

public interface DisambiguationActivation {
    int hash(int hashSeed);
}
