package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

/**
 * The <code>SecondaryPartOfSpeech</code> enum lists the possible values for a secondary part-of-speech tag.
 */
public enum SecondaryPartOfSpeech {
    /**
     * Foreign given name
     */
    FOREIGN_GIVEN_NAME,

    /**
     * Foreign person
     */
    FOREIGN_PERSON,

    /**
     * Foreign place
     */
    FOREIGN_PLACE,

    /**
     * Foreign surname
     */
    FOREIGN_SURNAME,

    /**
     * Given name
     */
    GIVEN_NAME,

    /**
     * Organization
     */
    ORGANIZATION,

    /**
     * Person
     */
    PERSON,

    /**
     * Place
     */
    PLACE,

    /**
     * Surname
     */
    SURNAME
}
