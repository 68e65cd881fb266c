package com.dorrolia.rnt.assistant;

import java.io.Serializable;

/** Additional information about a translation: part of speech, gloss and opaque data.
 *
 */
public class AdditionalInfo implements Serializable {
    private static final long serialVersionUID = 3455410895746761323L;

    /**
     * Empty-string defaults keep equals and hashCode from failing on a no-argument instance; the
     * setters and constructors accept null, which would make them throw.
     */
    private String pos = ""; // part of speech
    private String gloss = ""; // gloss
    private String opaqueData = ""; // opaque, implementation-specific data
    private int opaqueFlags;

    /** The constructor. */
    public AdditionalInfo() { }

    /**
     * Constructs AdditionalInfo from its three constituent parts.
     *
     * @param pos the part of speech
     * @param gloss A gloss for the source.
     * @param opaqueData An opaque blob of data.
     */
    public AdditionalInfo(String pos, String gloss, String opaqueData) {
        this.pos = pos;
        this.gloss = gloss;
        this.opaqueData = opaqueData;
        this.opaqueFlags = 0;
    }

    /**
     * Constructs AdditionalInfo with a flags value.
     *
     * @param pos the part of speech
     * @param gloss A gloss for the source.
     * @param opaqueData An opaque blob of data.
     * @param opaqueFlags implementation-dependent flags.
     */
    public AdditionalInfo(String pos, String gloss, String opaqueData, int opaqueFlags) {
        this.pos = pos;
        this.gloss = gloss;
        this.opaqueData = opaqueData;
        this.opaqueFlags = opaqueFlags;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getGloss() {
        return gloss;
    }

    public void setGloss(String gloss) {
        this.gloss = gloss;
    }

    public String getOpaqueData() {
        return opaqueData;
    }

    public void setOpaqueData(String opaqueData) {
        this.opaqueData = opaqueData;
    }

    /**
     * Only gloss and part of speech take part in equality; opaque data and flags are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AdditionalInfo) {
            return getGloss().equals(((AdditionalInfo) o).getGloss()) && getPos().equals(((AdditionalInfo) o).getPos());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A sum of the two hashes, so swapping gloss and part of speech gives the same hash.
        return getGloss().hashCode() + getPos().hashCode();
    }

    public int getOpaqueFlags() {
        return opaqueFlags;
    }

    public void setOpaqueFlags(int opaqueFlags) {
        this.opaqueFlags = opaqueFlags;
    }

}
