package com.dorrolia.rnt;

/**
 * Holds the orthography-completed form of the translation input together with its confidence.
 */
public class OrthographyCompletionResult {
    private String completedResult;
    private double confidence;

    /**
     * Defaults to an empty string with zero confidence.
     */
    public OrthographyCompletionResult() {
        completedResult = "";
        confidence = 0.0;
    }

    /**
     * Built by the native translator for non-CJK sources when an improved form scored above zero.
     */
    public OrthographyCompletionResult(String completedResult, double confidence) {
        this.completedResult = completedResult;
        this.confidence = confidence;
    }

    /**
     * Getter for orthography completion result.
     *
     * @return the preprocessed but otherwise unsegmented input to translation
     */
    public String getCompletedResult() {
        return completedResult;
    }

    /**
     * Setter for orthography completion result.
     * @param completedResult the processed input to translation
     */
    public void setCompletedResult(String completedResult) {
        this.completedResult = completedResult;
    }

    /**
     * Getter for confidence.
     * @return the confidence
     */
    public double getConfidence() {
        return confidence;
    }

    /**
     * Setter for the confidence.
     *
     * @param confidence the confidence
     */
    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }
}
