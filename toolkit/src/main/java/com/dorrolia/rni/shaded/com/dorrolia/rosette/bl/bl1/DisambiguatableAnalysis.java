package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

/**
 * Analyses that can be disambiguated implement this interface.
 */

public interface DisambiguatableAnalysis {
    /**
     * As few relevant bits as possible; used for printing and hashing. Mostly something approximating the path
     * to the information to be disambiguated.
     * @return a hopefully simple representation.
     */
    String characteristicString();
}
