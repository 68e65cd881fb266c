package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.FieldType;

/**
 * The coarse categories of name token for use in distance and heuristic calculations.
 */
public enum TokenType {
    /** Unknown or unclassified. */
    UNKNOWN,
    /** A given name */
    GIVEN,
    /** a surname (maybe a family name) */
    SURNAME,
    /** Any other which may include titles, and suffixes. */
    OTHER;

    /**
     * Titles and suffixes both collapse to OTHER; any other field type yields null, so callers
     * must handle a null result.
     */
    static TokenType lookupByFieldType(FieldType fieldType) {
        switch (fieldType) {
            case UNKNOWN:
                return TokenType.UNKNOWN;
            case GIVEN:
                return TokenType.GIVEN;
            case SURNAME:
                return TokenType.SURNAME;
            case TITLE:
                return TokenType.OTHER;
            case SUFFIX:
                return TokenType.OTHER;
            default:
                return null;
        }
    }

}
