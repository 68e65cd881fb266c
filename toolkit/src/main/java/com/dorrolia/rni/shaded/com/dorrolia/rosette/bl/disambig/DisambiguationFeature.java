package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;

import java.util.List;

/**
 * DisambiguationFeature is the abstract base class for all disambiguation features.
 */
public abstract class DisambiguationFeature {

    public static final int DISAMBIGUATION_FEATURE_HASH_METASEED = 1759;
    
    /**
     * Constructor, and automatically compute the base hash of the identifier.
     */
    public DisambiguationFeature(String id) {
        identifier = id;
        // Features with different identifiers get different seeds, which keeps their hashes in
        // separate ranges.
        baseHashSeed = hashChars(DISAMBIGUATION_FEATURE_HASH_METASEED, identifier);
    }

    /** Identifies the current feature */
        String identifier;

    /** To prevent collisions, hash feature instance into a different range for each different feature,
      * so that tokens from one feature do not spuriously match strings from another.
      * This is computed based on the identifier.
      */
    protected int baseHashSeed;
    
    /**
     * Hash a String into an int value
     * 
     * @param hashSeed   use this as the base for the hashing.
     * @param data   use all these characters from data as the numbers to be hashed.
     * @return an int value.
     */
    protected static int hashChars(int hashSeed, String data) {
        // Polynomial hash where overflow wraps silently. An empty string gives 0. With seed 1759,
        // "ab" gives 97 * 1759 + 98 = 170721.
        int hash = 0;
        for (int x = 0; x < data.length(); x++) {
            hash = hashSeed * hash + data.charAt(x);
        }
        return hash;
    }
    
    public abstract List<DisambiguationActivation> getActivations(DisambiguationHypothesis hypothesis);

    
    /**
     * Returns one hash per activation, in list order, each seeded with hashSeed.
     */
    protected int[] getActivationHashes(DisambiguationHypothesis hypothesis, int hashSeed) {
        List<DisambiguationActivation> activations = getActivations(hypothesis);
        int []rv = new int[activations.size()];
        int i = 0;
        for (DisambiguationActivation a : activations) {
            rv[i] = a.hash(hashSeed);
            i++;
        }
        return rv;
    }

    /****************************************************************
     * Returns a descriptive string for a single analysis of the given
     * token.
     ****************************************************************/
    public abstract String getAnalysisDebugCharacterizationString(Analysis analysis);


    /**
     * Returns the feature template name as a debug string
     */
    @Override
    public String toString() {
        return identifier; 
    }
    
    public static int hashCharsExt(int seed, String s) {
        return hashChars(seed, s);
    }

    public int getBaseHashSeed() {
        return baseHashSeed;
    }
}
