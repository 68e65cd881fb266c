package com.dorrolia.rnt.assistant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the current segmentation and the available alternative
 * output segments at the current index.
 *
 */
public class Segmentation implements Serializable {

    private static final long serialVersionUID = 5309924609041356204L;

    private int currentInputOffset;
    private List<Segment> segments;

    /**
     * Constructor.
     */
    Segmentation() {
        // A new segmentation starts at input offset zero with an empty, mutable segment list.
        currentInputOffset = 0;
        segments = new ArrayList<>();
    }

    /**
     * Gets the current input offset.
     *
     * @return The current input offset number
     */
    public int getCurrentInputOffset() {
        return currentInputOffset;
    }

    /**
     * Sets the current input offset.
     *
     * @param currentInputOffset
     */
    void setCurrentInputOffset(int currentInputOffset) {
        this.currentInputOffset = currentInputOffset;
    }

    /**
     * Gets a list of all output segments available for the input string.
     *
     * This is the primary data structure for building a user interface for
     * viewing the current segmentation choices and, through the currentInputOffset
     * (and some index into the alternatives for that segment), giving users a
     * way to select a different output for the particular segment.
     *
     * @return List of all output segments available for the input string.
     */
    public List<Segment> getSegments() {
        // Returns the live list, so callers can add or remove segments directly.
        return segments;
    }

    /**
     * Sets the list of all output segments available for the input string.
     *
     * @param segments List of all output segments available for the input string.
     */
    void setSegments(List<Segment> segments) {
        this.segments = segments;
    }

    /**
     * Obtain a list of {@code Segment}s starting at the current input offset.
     *
     * @return a list of {@code Segment}s starting at the current input offset.
     */
    public List<Segment> findSegmentsStartingAtCurrentInputIndex() {
        // Returns a fresh list that is empty when nothing starts at the offset. Changing it does
        // not affect the segmentation.
        List<Segment> currentSegments = new ArrayList<>();
        for (Segment segment : segments) {
            // Matches only segments that start exactly at the offset, not segments that cover it.
            if (segment.getExtentOfInputString().getStart() == currentInputOffset) {
                currentSegments.add(segment);
            }
        }
        return currentSegments;
    }

    /**
     * Obtain a list of {@code SegmentOutputAlternative}s starting at the current input offset.
     *
     * @return a list of {@code SegmentOutputAlternative}s starting at the current input offset.
     */
    public List<SegmentOutputAlternative> findAlternativesAtCurrentInputIndex() {
        List<SegmentOutputAlternative> alternatives = new ArrayList<>();
        for (Segment segment : findSegmentsStartingAtCurrentInputIndex()) {
            // Alternatives keep the order of segments and then the order within each segment.
            alternatives.addAll(segment.getOutputAlternatives());
        }
        return alternatives;
    }

    /**
     * Given a SegmentOutputAlternative, find the Segment that owns it.
     * @param choice a choice for an output segment
     * @return the segment that owns the alternative
     * @throws IllegalArgumentException if the choice isn't available.
     */
    public Segment findSegmentForAlternative(SegmentOutputAlternative choice) throws IllegalArgumentException {
        for (Segment segment : segments) {
            if (segment.getExtentOfInputString().getStart() == currentInputOffset) {
                // The search uses SegmentOutputAlternative.equals, so an equal alternative in
                // another segment at the same offset can match first. Segments at other offsets
                // are never searched.
                if (segment.getOutputAlternatives().contains(choice)) {
                    return segment;
                }
            }
        }
        throw new IllegalArgumentException("Could not find the given SegmentOutputAlternative");
    }
}
