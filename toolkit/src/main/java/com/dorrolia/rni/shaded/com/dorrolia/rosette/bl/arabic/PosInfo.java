package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

/**
 * Class designed to hold the PartOfSpeech of a stem which begins a word, together
 * with the number of characters in the stem including the POS.
 * @param <POSTAGS> is the enumeration type of the POS.
 */
public final class PosInfo<POSTAGS> {
    private POSTAGS posCode;
    private int charCount;

    /**
     * A package protected constructor.
     * @param posCode is the POS
     * @param charCount is the number of characters associated with that POS.
     */
    PosInfo(POSTAGS posCode, int charCount) {
        this.posCode = posCode;
        this.charCount = charCount;
    }

    public POSTAGS getPosCode() {
        return posCode;
    }

    public int getCharCount() {
        return charCount;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if posCode is null.
        return String.format("posInfo: pos code  %s, charCount %d", this.posCode.toString(), this.charCount);
    }

}
