package com.dorrolia.rnt;

/**
 * Stores the results from segmenting a string into its tokens.
 */
public class SegmentationResult {

    private String segmentedName;

    private double confidence;

    /**
     * Default constructor.
     */
    public SegmentationResult() {
        // Default: empty name with zero confidence.
        segmentedName = "";
        confidence = 0;
    }

    /**
     * Constructor.
     *
     * @param sName The segmented name.
     * @param conf The confidence, from 0 to 1.
     */
    public SegmentationResult(String sName, double conf) {
        segmentedName = sName;
        // The value is stored as given; no 0 to 1 range check is made.
        confidence = conf;
    }

    /**
     * Get the segmented name.
     *
     * @return the segmented name.
     */
    public String getSegmentedName() {
        return segmentedName;
    }

    /**
     * Set the segmented name.
     *
     * @param segName the segmented name.
     */
    public void setSegmentedName(String segName) {
        segmentedName = segName;
    }

    /**
     * Get the confidence score.
     *
     * @return the confidence score.
     */
    public double getConfidence() {
        return confidence;
    }

    /**
     * Set the confidence score.
     *
     * @param conf the confidence score, from 0 to 1.
     */
    public void setConfidence(double conf) {
        confidence = conf;
    }

    @Override
    public String toString() {
        // Confidence is shown to four decimals, e.g. 0.5 prints as "(0.5000)".
        return String.format("<segmentation: %s (%.4f)>", segmentedName, confidence);
    }

}
