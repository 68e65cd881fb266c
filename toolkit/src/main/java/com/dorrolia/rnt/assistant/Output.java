package com.dorrolia.rnt.assistant;

import com.dorrolia.util.TextDomain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the details of the current state of the output produced with an
 * RNTAssistant
 *
 */
public class Output implements Serializable {

    private static final long serialVersionUID = 4983923098990917704L;
    /**
     * Starts as an empty map, so a fresh Output reports no text for any domain rather than
     * returning null.
     */
    private Map<TextDomain, String> finalOutput = new HashMap<>();
    /**
     * Starts as an empty Segmentation at input offset zero with no segments.
     */
    private Segmentation segmentation = new Segmentation();

    /**
     * Constructor.
     */
    Output() {

    }

    /**
     * Returns a mapping of the complete output string for each TextDomain.
     *
     * <p>
     * The output here is a concatenation of all the individual Segments selected
     * so far.
     * </p>
     *
     * @return final output text for all text domains
     */
    public Map<TextDomain, String> getFinalOutput() {
        // Returns the stored map itself, so changes made by a caller are seen by this Output.
        return finalOutput;
    }

    /**
     * Set the final output of RNT.
     *
     * @param finalOutput
     */
    void setFinalOutput(Map<TextDomain, String> finalOutput) {
        // Stores the given map as is; passing null makes getFinalOutput return null.
        this.finalOutput = finalOutput;
    }

    /**
     * Returns the Segmentation object representing the current segmentation and
     * alternatives available for each possible output Segment.
     *
     * @return the Segmentation object defining the current output string and
     *         alternatives available.
     */
    public Segmentation getSegmentation() {
        return segmentation;
    }

    /**
     * Sets the Segmentation object that is being used for the current
     * transliteration.
     *
     * @param segmentation
     */
    void setSegmentation(Segmentation segmentation) {
        this.segmentation = segmentation;
    }

}
