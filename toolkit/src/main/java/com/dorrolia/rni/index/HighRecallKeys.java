/*
 * Holds the search keys computed for one query name, each kind in its own array, and is filled
 * only through its setters after the package-private constructor runs. Most kinds are
 * two-dimensional, with the outer index naming an alternative form of the name; several getters
 * return only alternative 0, while countAlternatives and allInitials expose every alternative. The
 * setters keep the array they are given, and toString renders the stored keys for inspection.
 */
package com.dorrolia.rni.index;

import java.util.Arrays;

/**
 * Holds the high-recall keys generated for a query name, for use in matching.
 */
public class HighRecallKeys {
    /**
     * A zero-length default lets the initialism and real-world-id getters return an empty array
     * instead of null until their setters run; one instance can serve every field because it has
     * no elements to change.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private String[] normalized;
    private String[] fullNameOverrides;
    private String[] foundInitialisms = EMPTY_STRING_ARRAY;
    private String[] derivedInitialisms = EMPTY_STRING_ARRAY;
    private String[] realWorldIds = EMPTY_STRING_ARRAY;
    /**
     * Outer index is the alternative; countAlternatives reports this array's length, so it is the
     * count the other per-alternative arrays are read against.
     */
    private String[][] completed;
    /**
     * Three levels: alternative, then token, then that token's override strings; getTokenOverrides
     * returns the two-level slice for alternative 0.
     */
    private String[][][] tokenOverrides;
    private String[][] multiTokenOverrides;
    private String[][] translation;
    private String[][] doubleMetaphone;
    private String[][] altDoubleMetaphone;
    private String[][] bigrams;
    private String[][] initials;

    /**
     * Internal use only.
     */
    HighRecallKeys() {
    }

    /**
     * Reads alternative 0 only; throws NullPointerException if setCompleted was never called, and
     * ArrayIndexOutOfBoundsException if it was given an empty outer array.
     */
    public String[] getCompleted() {
        return completed[0];
    }

    public void setCompleted(String[][] completed) {
        this.completed = completed;
    }

    public String[] getNormalized() {
        return normalized;
    }

    public void setNormalized(String[] normalized) {
        this.normalized = normalized;
    }

    public String[][] getDoubleMetaphone() {
        return doubleMetaphone;
    }

    public void setDoubleMetaphone(String[][] doubleMetaphone) {
        this.doubleMetaphone = doubleMetaphone;
    }

    public String[][] getAltDoubleMetaphone() {
        return altDoubleMetaphone;
    }

    public void setAltDoubleMetaphone(String[][] altDoubleMetaphone) {
        this.altDoubleMetaphone = altDoubleMetaphone;
    }

    public String[] getBigrams() {
        return bigrams[0];
    }

    public void setBigrams(String[][] bigrams) {
        this.bigrams = bigrams;
    }

    /**
     * Same alternative-0 rule as getCompleted; allInitials below returns every alternative.
     */
    public String[] getInitials() {
        return initials[0];
    }

    public String[][] allInitials() {
        return initials;
    }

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

    public void setFoundInitialisms(String[] foundInitialisms) {
        this.foundInitialisms = foundInitialisms;
    }

    public String[] getFoundInitialisms() {
        return foundInitialisms;
    }

    public String[][] getTokenOverrides() {
        return tokenOverrides[0];
    }

    public void setTokenOverrides(String[][][] tokenOverrides) {
        this.tokenOverrides = tokenOverrides;
    }

    public String[] getMultiTokenOverrides() {
        return multiTokenOverrides[0];
    }

    public void setMultiTokenOverrides(String[][] multiTokenOverrides) {
        this.multiTokenOverrides = multiTokenOverrides;
    }

    public String[] getFullNameOverrides() {
        return fullNameOverrides;
    }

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
     * @return the number of completed alternatives.
     */
    public int countAlternatives() {
        // Throws NullPointerException when setCompleted has not been called.
        return completed.length;
    }

    @SuppressWarnings("checkstyle:LineLength")
    @Override
    public String toString() {
        StringBuilder toBuilder = new StringBuilder();

        // Only the first alternative's token overrides are printed.
        if (tokenOverrides == null) {
            toBuilder.append("null");
        } else {
            toBuilder.append("[");
            // Joins each token's override list with ", " and no separator after the last; for
            // {{"a","b"},{"c"}} this gives "[[a, b], [c]]", and an empty alternative 0 gives "[]".
            for (int x = 0; x < tokenOverrides[0].length; x++) {
                toBuilder.append(Arrays.toString(tokenOverrides[0][x]));
                if (x != tokenOverrides[0].length - 1) {
                    toBuilder.append(", ");
                }
            }
            toBuilder.append("]");
        }
        // Derived initialisms print before found ones, joined by "&"; translation and multi-token
        // overrides do not appear in the text.
        return String.format("HighRecallKeys [completed=%s, normalized=%s, realWorldIds=%s, doubleMetaphone=%s, altDoubleMetaphone=%s, bigrams=%s, initials=%s, initialisms=%s&%s, tokenOverrides=%s, fullNameOverrides=%s]", //$NON-NLS-1$
                Arrays.deepToString(completed), Arrays.toString(normalized), Arrays.toString(realWorldIds), Arrays.deepToString(doubleMetaphone),
                Arrays.deepToString(altDoubleMetaphone), Arrays.deepToString(bigrams), Arrays.deepToString(initials),
                Arrays.toString(derivedInitialisms), Arrays.toString(foundInitialisms), toBuilder.toString(), Arrays.toString(fullNameOverrides));
    }


}
