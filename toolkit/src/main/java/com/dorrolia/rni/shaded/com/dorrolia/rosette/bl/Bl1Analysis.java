package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.DisambiguatableAnalysis;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Represents the linguistic analysis of a lexical token, together with the data used for disambiguation.
 */
@Deprecated
public class Bl1Analysis extends FstAnalysis implements DisambiguatableAnalysis {

    /**
     * Shared empty array so every new analysis has non-null compound components without allocating
     * one per instance.
     */
    private static final String[] NO_COMPS = new String[0];

    private int posSymbol;

    private String partOfSpeechForDisambiguation;

    private ByteBuffer disambiguationData;

    /**
     * Default constructor.
     */
    public Bl1Analysis() {
        // -1 means no part-of-speech symbol; getPosSymbol returns it until setPosSymbol is called.
        this.posSymbol = -1;
        compoundComponents = NO_COMPS;
    }

    @Override
    public String characteristicString() {
        return getPartOfSpeech();
    }

    /**
     * Get the symbol corresponding to the part of speech.
     * @return -1 if it doesn't exist.
     */
    public int getPosSymbol() {
        return posSymbol;
    }

    public void setPosSymbol(int posSymbol) {
        this.posSymbol = posSymbol;
    }

    public void setPartOfSpeechForDisambiguation(String s) {
        this.partOfSpeechForDisambiguation = s;
    }

    /**
     * Returns the part of speech used in disambiguation. It may be absent if there was no disambiguation.
     * @return the part of speech for disambiguation
     */
    public String getPartOfSpeechForDisambiguation() {
        return partOfSpeechForDisambiguation;
    }

    void setDisambiguationData(ByteBuffer data) {
        this.disambiguationData = data;
    }

    /**
     * Additional raw data used to disambiguate the token.
     */
    ByteBuffer getDisambiguationData() {
        return disambiguationData;
    }

    @Override
    public int hashCode() {
        // Hashes posSymbol but not the disambiguation fields. Equal objects still hash alike,
        // because equals also compares posSymbol.
        return posSymbol + super.hashCode() * 31;
    }

    @Override
    public boolean equals(Object o) {
        // The && chain runs the casts only after super.equals has returned true.
        // disambiguationData uses ByteBuffer.equals, which compares only the remaining bytes, so
        // buffer positions affect the result.
        return super.equals(o) && Objects.equals(this.posSymbol, ((Bl1Analysis) o).posSymbol)
                && Objects.equals(this.partOfSpeechForDisambiguation, ((Bl1Analysis) o).partOfSpeechForDisambiguation)
                && Objects.equals(this.disambiguationData, ((Bl1Analysis) o).disambiguationData);
    }
}
