package com.dorrolia.shaded.com.dorrolia.rosette.csc;

import java.util.Locale;

/**
 * How far Chinese script conversion goes.
 */
public enum CSConversionLevel {
    /** Character by character, through the code-point table only. */
    codepoint,
    /** Word by word, to the spelling of the same word in the target script. */
    orthographic,
    /** Word by word, to the word used in the target region where it differs, e.g. for loanwords. */
    lexemic;

    public String levelName() {
        return name();
    }

    /**
     * Matching ignores case.
     * @throws IllegalArgumentException for an unknown name
     */
    public static CSConversionLevel lookupByName(String levelName) {
        return valueOf(levelName.toLowerCase(Locale.ROOT));
    }
}
