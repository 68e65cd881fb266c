package com.dorrolia.rnt.assistant;

import com.dorrolia.rni.match.FieldType;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;

import java.io.Serializable;
import java.util.Map;

/**
 * An alternative segment for output.
 *
 */
public class SegmentOutputAlternative implements Serializable, Comparable<SegmentOutputAlternative> {
    private static final long serialVersionUID = 5344383262835160146L;

    private double confidence;
    private Map<TextDomain, OutputForTextDomain> output;
    private LanguageCode langOfOrigin;
    private AdditionalInfo info;
    private boolean selected;
    private FieldType fieldType = FieldType.UNKNOWN;

    /**
     * Constructor.
     */
    SegmentOutputAlternative() {

    }

    /**
     * Constructor.
     *
     * @param confidence
     * @param output
     * @param langOfOrigin
     * @param additionalInfo
     * @param isSelected
     */
    SegmentOutputAlternative(double confidence,
                             Map<TextDomain, OutputForTextDomain> output,
                             LanguageCode langOfOrigin,
                             AdditionalInfo additionalInfo,
                             boolean isSelected) {
        this.confidence = confidence;
        this.output = output;
        this.langOfOrigin = langOfOrigin;
        this.info = additionalInfo;
        this.selected = isSelected;
    }

    /**
     * Returns the confidence score for this output alternative.
     *
     * @return A score representing confidence in this particular output alternative.
     * Higher scores represent higher confidence.
     */
    public double getConfidence() {
        return confidence;
    }

    /**
     * Sets the confidence score for this alternative
     *
     * @param confidence
     */
    void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    /**
     * Returns the output domain and output string for this alternative.
     *
     * @return The output domain and output string for this alternative.
     */
    public Map<TextDomain, OutputForTextDomain> getOutput() {
        return output;
    }

    /**
     * Set the output for the text domain.
     *
     * @param output
     */
    void setOutput(Map<TextDomain, OutputForTextDomain> output) {
        this.output = output;
    }

    /**
     * Returns the {@code LanguageCode} of this output.
     *
     * @return language code
     */
    public LanguageCode getLangOfOrigin() {
        return langOfOrigin;
    }

    /**
     * Sets the {@code LanguageCode} of this output alternative.
     *
     * @param langOfOrigin language code
     */
    void setLangOfOrigin(LanguageCode langOfOrigin) {
        // The setter normalizes the code, but the constructor stores the given code unchanged.
        this.langOfOrigin = LanguageCode.normalizeNonStandard(langOfOrigin);
    }

    /**
     * Returns additional info.
     *
     * @return Additional info.
     */
    public AdditionalInfo getInfo() {
        return info;
    }

    /**
     * Sets additional info.
     *
     * @param info
     */
    void setInfo(AdditionalInfo info) {
        this.info = info;
    }

    /**
     * Returns whether this alternative is selected.
     *
     * @return whether this alternative is selected
     */
    public boolean getSelected() {
        return selected;
    }

    /**
     * Sets whether this alternative is selected.
     *
     * @param selected whether this alternative is selected
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns the field type of this alternative.
     *
     * @return field type
     */
    public FieldType getFieldType() {
        return fieldType;
    }

    /**
     * Sets the field type for this alternative.
     *
     * @param fieldType field type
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
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof SegmentOutputAlternative) {
            // Confidence must match exactly. Two scores that differ only by rounding count as
            // different.
            if (getConfidence() == ((SegmentOutputAlternative) o).getConfidence()) {
                equal = true;
            }
            // Throws NullPointerException when info is null, as it is after the no-argument
            // constructor. The selected flag and field type are not compared.
            equal = equal && getInfo().equals(((SegmentOutputAlternative) o).getInfo());
            equal = equal && getLangOfOrigin() == ((SegmentOutputAlternative) o).getLangOfOrigin();
            equal = equal && getOutput().equals(((SegmentOutputAlternative) o).getOutput());
        }
        return equal;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The sum is taken in double and then truncated to int. For example, a confidence of 0.9
        // contributes nothing unless it is combined with the other hashes.
        return (int) (getConfidence()
                + getLangOfOrigin().hashCode()
                + getOutput().hashCode()
                + getInfo().hashCode());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return output.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(SegmentOutputAlternative o) {
        // Higher confidence sorts first, so a descending sort needs no comparator reversal.
        if (confidence > o.confidence) {
            return -1;
        } else if (confidence < o.confidence) {
            return 1;
        }

        // Sort alternatives whose output contains '???' to the bottom
        if (o.output.values().stream().anyMatch(v -> "???".equals(v.getOutput()))) {
            return -1;
        } else if (output.values().stream().anyMatch(v -> "???".equals(v.getOutput()))) {
            return 1;
        }

        // When neither alternative ranks above the other, they are treated as equal in order.
        return 0;
    }
}
