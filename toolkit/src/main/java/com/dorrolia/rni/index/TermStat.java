package com.dorrolia.rni.index;

/**
 * A value object to store the statistics for a term (field, data, frequency).
 *
 */
public class TermStat {
    private String fieldName;
    private byte[] value;
    private int freq;

    /**
     * Creates a TermStat record.
     *
     * @param fieldName
     * name of the field
     *
     * @param value
     * value of the field
     *
     * @param freq
     * frequency of value in the field in the index as a whole
     */
    public TermStat(String fieldName, byte[] value, int freq) {
        this.fieldName = fieldName;
        // The byte array is stored as passed, without copying.
        this.value = value;
        this.freq = freq;
    }

    /**
     * Gets the field name.
     *
     * @return
     * the field name
     */
    public String getFieldName() {
        return this.fieldName;
    }

    /**
     * Gets the term frequency for the term, as retrieved from the index.
     *
     * @return
     * the term frequency
     */
    public int getFreq() {
        // Used by getNumToCheck as the per-term frequency compared against the check cap.
        return this.freq;
    }

    /**
     * Gets the term value.
     *
     * @return
     * the term value
     */
    public byte[] getValue() {
        return this.value;
    }
}
