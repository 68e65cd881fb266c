package com.dorrolia.rnt.assistant;

import com.dorrolia.rni.match.FieldType;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines one part of the output, including a list of all possible alternatives.
 *
 */
public class Segment implements Serializable, Comparable<Segment> {
    private static final long serialVersionUID = 1386392701229418260L;

    private Extent extentOfInputString;
    /**
     * The selected output per text domain, separate from the list of alternatives.
     */
    private Map<TextDomain, OutputForTextDomain> output = new HashMap<>();
    private List<SegmentOutputAlternative> outputAlternatives = new ArrayList<>();
    private LanguageCode languageOfOrigin;
    private int opaqueFlags;
    /**
     * Starts empty rather than null.
     */
    private String opaqueData = "";
    private FieldType fieldType = FieldType.UNKNOWN;
    /**
     * Not read or written by any method here and has no getter or setter, so the bean info skips
     * it.
     */
    private int indexOfSelectedAlternative;

    /**
     * Constructor.
     */
    public Segment() {
    }

    /**
     * Constructor.
     *
     * @param extentOfInput
     */
    public Segment(Extent extentOfInput) {
        this.extentOfInputString = extentOfInput;
    }

    /**
     * Constructor.
     *
     * @param extentOfInput
     * @param languageOfOrigin
     */
    public Segment(Extent extentOfInput, LanguageCode languageOfOrigin) {
        this.extentOfInputString = extentOfInput;
        this.languageOfOrigin = languageOfOrigin;
    }

    /**
     * Returns the extent of the current input string that produces this output segment.
     *
     * @return the extent of the current input string that produces this output segment
     */
    public Extent getExtentOfInputString() {
        return extentOfInputString;
    }

    /**
     * Sets the extent of the current input string that produces this output segment.
     *
     * @param inputSubstring
     */
    public void setExtentOfInputString(Extent inputSubstring) {
        this.extentOfInputString = inputSubstring;
    }

    /**
     * Returns the newly selected output for this segment.
     *
     * @return the newly selected output for this segment.
    */
    public Map<TextDomain, OutputForTextDomain> getOutput() {
        return output;
    }

    /**
     * Sets the selected output for this segment.
     *
     * @param selectedOutput
     */
    public void setOutput(Map<TextDomain, OutputForTextDomain> selectedOutput) {
        this.output = selectedOutput;
    }

    /**
     * Returns the opaque flags.
     *
     * @return Opaque flags.
     */
    public int getOpaqueFlags() {
        return opaqueFlags;
    }

    /**
     * Sets the opaque flags.
     *
     * @param opaqueFlags
     */
    public void setOpaqueFlags(int opaqueFlags) {
        this.opaqueFlags = opaqueFlags;
    }

    /**
     * Returns opaque data.
     *
     * @return opaque data
     */
    public String getOpaqueData() {
        return opaqueData;
    }

    /**
     * Sets opaque data.
     *
     * @param opaqueData
     */
    void setOpaqueData(String opaqueData) {
        this.opaqueData = opaqueData;
    }

    /**
     * Returns a list of each alternative for this output segment. By default the
     * first alternative is selected.
     *
     * @return A list of each alternative for this output segment. By default the
     *         first alternative is selected.
     */
    public List<SegmentOutputAlternative> getOutputAlternatives() {
        return outputAlternatives;
    }

    /**
     * Sets all the possible output alternatives for this segment.
     *
     * @param outputAlternatives
     */
    void setOutputAlternatives(List<SegmentOutputAlternative> outputAlternatives) {
        this.outputAlternatives = outputAlternatives;
    }

    /**
     * Sets a language for the segment.
     *
     * @param languageOfOrigin
     */
    public void setLanguageOfOrigin(LanguageCode languageOfOrigin) {
        this.languageOfOrigin = languageOfOrigin;
    }

    /**
     * Returns a language for the segment.
     *
     * @return segment language
     */
    public LanguageCode getLanguageOfOrigin() {
        return languageOfOrigin;
    }

    /**
     * Returns the field type.
     *
     * @return Field type.
     */
    public FieldType getFieldType() {
        return fieldType;
    }

    /**
     * Sets the field type.
     *
     * @param fieldType
     */
    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Segment)) {
            return false;
        }
        // Equality depends only on the input extent, so two segments covering the same span are
        // equal whatever their outputs. Throws NullPointerException when this segment has no
        // extent.
        return this.getExtentOfInputString().equals(((Segment) obj).getExtentOfInputString());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int hash = 29;
        // Uses the same single field as equals, so equal segments share a hash.
        return hash * getExtentOfInputString().hashCode();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Segment " + getExtentOfInputString().getStart() + ":" + getExtentOfInputString().getEnd();
    }

    /**
     * Orders by input extent. Segments with equal extents are equal and so compare as 0. The
     * return of 1 is reached only if equals disagrees with the extent comparison.
     */
    @Override
    public int compareTo(Segment o) {
        int val = getExtentOfInputString().compareTo(o.getExtentOfInputString());
        if (val == 0) {
            if (this.equals(o)) {
                return 0;
            }
            return 1;
        } else {
            return val;
        }
    }
}
