package com.dorrolia.rnt.assistant;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/** Some options that can be set, to modify the behavior of features on a per-request basis.
 */
@XmlType(name = "Options")
public class Options implements Serializable {
    private static final long serialVersionUID = -2982510734294826690L;

    /**
     * The defaults set here are those a new Options gives; the getter comments state them, so both
     * must change together.
     */
    private boolean orthography = true;
    private boolean segment = false;
    private boolean normalize = true;
    private boolean variantSpelling = false;
    /**
     * Region North and South default opposite to each other, and the setters do not keep them
     * exclusive.
     */
    private boolean regionNorth = false;
    private boolean regionSouth = true;
    /**
     * Geography defaults to North Korean true and South Korean false, and the two setters are
     * independent, so both can be true or both false.
     */
    private boolean geographyNorthKorean = true;
    private boolean geographySouthKorean = false;
    private boolean pendingAl = false;

    /** Get the normalization flag. True by default.
     *
     * @return the normalize flag
     */
    public boolean isNormalize() {
        return normalize;
    }

    /** Set the normalization flag.
     *
     * @param normalize the normalization flag
     */
    public void setNormalize(boolean normalize) {
        this.normalize = normalize;
    }

    /** Get the orthography flag. True by default.
     *
     * @return the orthography flag
     */
    public boolean isOrthography() {
        return orthography;
    }

    /** Set the orthography flag.
     *
     * @param orthography the orthography flag value
     */
    public void setOrthography(boolean orthography) {
        this.orthography = orthography;
    }

    /** Get the segmentation flag. False by default.
     *
     * @return the segment flag
     */
    public boolean isSegment() {
        return segment;
    }

    /** Sets the segmentation flag. */
    public void setSegment(boolean segment) {
        this.segment = segment;
    }

    /** Getter for the variant spelling flag. This will be false by default.
     *
     * @return the variant spelling flag.
     */
    public boolean isVariantSpelling() {
        return variantSpelling;
    }

    /** Setter for the variant spelling flag.
     *
     * @param variantSpelling the new variant spelling flag value
     */
    public void setVariantSpelling(boolean variantSpelling) {
        this.variantSpelling = variantSpelling;
    }

    /** Sets the RegionNorth flag. False by default.
     * @param regionNorth the Region North flag
     */
    public void setRegionNorth(boolean regionNorth) {
        this.regionNorth = regionNorth;
    }

    /** Returns the RegionNorth flag
     *
     * @return the Region North flag
     */
    public boolean isRegionNorth() {
        return regionNorth;
    }

    /** Sets the RegionSouth flag. True by default.
     *
     * @param regionSouth the Region South flag
     */
    public void setRegionSouth(boolean regionSouth) {
        this.regionSouth = regionSouth;
    }

    /** Returns the RegionSouth flag
     *
     * @return the Region South flag
     */
    public boolean isRegionSouth() {
        return regionSouth;
    }

    /** Gets the North Korean geography setting. True by default.
     *
     * @return true if northern
     */
    public boolean isGeographyNorthKorean() {
        return geographyNorthKorean;
    }

    /** Sets the North Korean geography setting.
     *
     * @param geographyNorthKorean true if northern
     */
    public void setGeographyNorthKorean(boolean geographyNorthKorean) {
        this.geographyNorthKorean = geographyNorthKorean;
    }

    /** Gets the South Korean geography setting. False by default.
     *
     * @return true if southern
     */
    public boolean isGeographySouthKorean() {
        return geographySouthKorean;
    }

    /** Sets the South Korean geography setting.
     *
     * @param geographySouthKorean true if southern
     */
    public void setGeographySouthKorean(boolean geographySouthKorean) {
        this.geographySouthKorean = geographySouthKorean;
    }

    /**
     * Gets the "pending Al" setting. False by default.
     * @return the value, true or false
     */
    public boolean isPendingAl() {
        return pendingAl;
    }

    /**
     * Sets the "pending Al" setting.
     * @param pendingAl the value, true or false
     */
    public void setPendingAl(boolean pendingAl) {
        this.pendingAl = pendingAl;
    }

}
