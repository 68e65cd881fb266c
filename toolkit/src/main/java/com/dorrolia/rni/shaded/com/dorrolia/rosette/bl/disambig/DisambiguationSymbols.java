package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

public interface DisambiguationSymbols {

    public static final String UNDEF_IDENTIFIER = ":undef";

    public static final int UNDEF_ID = 0;


    /**
     * return the id for a given string.
     * @param identifier the identifier to look up.
     * @return the id for the identifier
     */
    int get(String identifier);

    int get(String identifier, boolean instantiate);

    int getNoInstantiate(String identifier);


    int highestIndexAssigned();
    
    void setInstantiate(boolean instantiate);

    boolean getInstantiate();

    /**
     * When true, as in DisambiguationHashPlusBloomSymbols, the string-based lookups throw instead
     * of returning ids.
     */
    boolean isHashing();
}
