/*
 * Mutable pair of a segmented name string and its confidence score. The no-argument constructor
 * gives an empty name with confidence 0.
 */
package com.dorrolia.rnt;

public class SegmentationResult {
    private String segmentedName;
    private double confidence;

    public SegmentationResult() {
        this.segmentedName = "";
        this.confidence = 0;
    }

    public SegmentationResult(String segmentedName, double confidence) {
        this.segmentedName = segmentedName;
        this.confidence = confidence;
    }

    public String getSegmentedName() {
        return segmentedName;
    }

    public void setSegmentedName(String segmentedName) {
        this.segmentedName = segmentedName;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    @Override
    public String toString() {
        // Prints confidence to four decimals, so "a b" with 0.5 renders as "<segmentation: a b
        // (0.5000)>".
        return String.format("<segmentation: %s (%.4f)>", segmentedName, confidence);
    }
}
