package com.dorrolia.rni.index;

import java.util.Arrays;

/**
 * A set of keys associated with a particular name.
 *
 */
public class HighRecallKeys {

    /**
     * An empty array of strings, to be used in cases where a field would otherwise be null
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private String[] normalized;

    private String[] fullNameOverrides;

    /**
     * These three arrays default to empty rather than null, so callers may iterate them without a
     * null check unless a setter stored null. Other fields start as null.
     */
    private String[] foundInitialisms = EMPTY_STRING_ARRAY;
    private String[] derivedInitialisms = EMPTY_STRING_ARRAY;

    private String[] realWorldIds = EMPTY_STRING_ARRAY;

    /**
     * Several fields are two-dimensional, with one row per alternative. Getters that index [0]
     * expose only the first alternative and throw if the field was never set.
     */
    private String[][] completed;

    /**
     * Full-string representation of alternatives for each token
     */
    private String[][][] tokenOverrides;

    /**
     * Alternates representating the entire weak full name.
     */
    private String[][] multiTokenOverrides;

    /**
     * Translation expansion and augmentation 
     */
    private String[][] translation;
        
    private String[][] doubleMetaphone;
    private String[][] altDoubleMetaphone;
    private String[][] bigrams;
    private String[][] initials;

    HighRecallKeys() {
    }

    /**
     * 
     * The completed keys.
     * 
     * @return string array.
     */
    public String[] getCompleted() {
        // This throws NullPointerException before setCompleted has been called, and
        // ArrayIndexOutOfBounds if the array is empty.
        return completed[0];
    }

    public void setCompleted(String[][] completed) {
        this.completed = completed;
    }
    
    /**
     * Get the normalized key.
     * 
     * @return A string array.
     */
    public String[] getNormalized() {
        return normalized;
    }

    /**
     * Set the normalized key.
     * 
     * @param normalized
     *            A string array.
     */
    public void setNormalized(String[] normalized) {
        this.normalized = normalized;
    }

    /**
     * get the metaphones.
     * 
     * @return A string array.
     */
    public String[][] getDoubleMetaphone() {
        return doubleMetaphone;
    }

    /**
     * Set the metaphones.
     * 
     * @param doubleMetaphone
     *            A string array.
     */
    public void setDoubleMetaphone(String[][] doubleMetaphone) {
        this.doubleMetaphone = doubleMetaphone;
    }

    /**
     * get the alt metaphones.
     * 
     * @return A string array.
     */
    public String[][] getAltDoubleMetaphone() {
        return altDoubleMetaphone;
    }

    /**
     * Set the alt metaphones.
     * 
     * @param altDoubleMetaphone
     *            A string array.
     */
    public void setAltDoubleMetaphone(String[][] altDoubleMetaphone) {
        this.altDoubleMetaphone = altDoubleMetaphone;
    }

    /**
     * Get the bigrams key.
     * 
     * @return A string array.
     */
    public String[] getBigrams() {
        return bigrams[0];
    }

    /**
     * Set the bigrams key.
     * 
     * @param bigrams
     *            A string array.
     */
    public void setBigrams(String[][] bigrams) {
        this.bigrams = bigrams;
    }

    public String[] getInitials() {
        return initials[0];
    }
    /**
     * Unlike getInitials, this returns every alternative row.
     */
    public String[][] allInitials() {
        return initials;
    }
    /**
     * Set the initials key.
     * 
     * @param initials
     *            string array
     */
    public void setInitials(String[][] initials) {
        this.initials = initials;
    }

    public void setDerivedInitialisms(String[] derivedInitialisms) {
        this.derivedInitialisms = derivedInitialisms;
    }

    public String[] getDerivedInitialisms() {
        return derivedInitialisms;
    }

    public void setRealWorldIds(String[] realWorldIds) {
        this.realWorldIds = realWorldIds;
    }

    public String[] getRealWorldIds() {
        return realWorldIds;
    }


    /**
     * Set the initialisms key.
     *
     * @param foundInitialisms
     *            string array
     */
    public void setFoundInitialisms(String[] foundInitialisms) {
        this.foundInitialisms = foundInitialisms;
    }

    /**
     * Return the initialisms key.
     * 
     * @return A string array.
     */
    public String[] getFoundInitialisms() {
        return foundInitialisms;
    }

    /**
     * Get the token override keys.
     * 
     * @return A string array.
     */
    public String[][] getTokenOverrides() {
        return tokenOverrides[0];
    }

    /**
     * Set the token overrides key.
     * 
     * @param tokenOverrides
     *            A string array.
     */
    public void setTokenOverrides(String[][][] tokenOverrides) {
        this.tokenOverrides = tokenOverrides;
    }

    /**
     * Get the multi-token overrides keys.
     *
     * @return A string array.
     */
    public String[] getMultiTokenOverrides() {
        return multiTokenOverrides[0];
    }

    /**
     * Set the multi-token overrides key.
     *
     * @param multiTokenOverrides
     *            A string array.
     */
    public void setMultiTokenOverrides(String[][] multiTokenOverrides) {
        this.multiTokenOverrides = multiTokenOverrides;
    }
    
    /**
     * Get the full name overrides keys.
     * 
     * @return A string array.
     */
    public String[] getFullNameOverrides() {
        return fullNameOverrides;
    }

    /**
     * Set the full name overrides key.
     * 
     * @param fullNameOverrides
     *            A string array.
     */
    public void setFullNameOverrides(String[] fullNameOverrides) {
        this.fullNameOverrides = fullNameOverrides;
    }
   
    public void setTranslation(String[][] translation) {
        this.translation = translation;
    }

    public String[][] getTranslation() {
        return translation;
    }

    /**
     * The count comes from completed, so the other two-dimensional fields are assumed to have the
     * same number of rows. It throws if completed is unset.
     */
    public int countAlternatives() {
        return this.completed.length;
    }

    @Override
    public String toString() {
        StringBuilder toBuilder = new StringBuilder();

        // Only the first alternative's token overrides are printed, as one array per token. For
        // example [[a, b], [c]].
        if (tokenOverrides == null) {
            toBuilder.append("null");
        }
        else {
            toBuilder.append("[");

            for (int x = 0; x < tokenOverrides[0].length; x++) {
                toBuilder.append(Arrays.toString(tokenOverrides[0][x]));

                if (x != tokenOverrides[0].length - 1) {
                    toBuilder.append(", ");
                }
            }

            toBuilder.append("]");
        }

        // multiTokenOverrides and translation are left out.
        return String
            .format(
                "HighRecallKeys [completed=%s, normalized=%s, realWorldIds=%s, doubleMetaphone=%s, altDoubleMetaphone=%s, bigrams=%s, initials=%s, initialisms=%s&%s, tokenOverrides=%s, " +
                    "fullNameOverrides=%s]",
                Arrays.deepToString(completed),
                Arrays.toString(normalized),
                Arrays.toString(realWorldIds),
                Arrays.deepToString(doubleMetaphone),
                Arrays.deepToString(altDoubleMetaphone),
                Arrays.deepToString(bigrams),
                Arrays.deepToString(initials),
                Arrays.toString(derivedInitialisms),
                Arrays.toString(foundInitialisms),
                toBuilder.toString(),
                Arrays.toString(fullNameOverrides));
    }

}
