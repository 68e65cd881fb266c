/*
 * Lists the roles a name token can have and groups those roles through simple predicates.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.FieldType;

/**
 * Type of tokens in names.
 */
public enum TokenType {

    UNKNOWN,

    PREFIX,
    GIVEN,
    MIDDLE,
    PATRONYMIC,
    SURNAME,
    SURNAME2,
    SUFFIX;

    /**
     * Lookup a {@code TokenType} by {@code FieldType}.
     * @param fieldType the {@code FieldType}
     * @return a {@code TokenType}
     */
    static TokenType lookupByFieldType(FieldType fieldType) {
        // Only GIVEN, SURNAME, TITLE and SUFFIX map to a role here, with TITLE becoming PREFIX.
        // Every other field type gives UNKNOWN, so MIDDLE, PATRONYMIC and SURNAME2 never come from
        // this lookup.
        switch (fieldType) {
            case GIVEN:
                return GIVEN;
            case SURNAME:
                return SURNAME;
            case TITLE:
                return PREFIX;
            case SUFFIX:
                return SUFFIX;
            default:
                return UNKNOWN;
        }
    }

    public boolean isGiven() {
        // MIDDLE counts as given as well.
        return this == GIVEN || this == MIDDLE;
    }

    public boolean isSurname() {
        return this == SURNAME || this == SURNAME2;
    }

    public boolean isPatronymic() {
        return this == PATRONYMIC;
    }

    public boolean isPrefix() {
        return this == PREFIX;
    }

    public boolean isOther() {
        // PREFIX is included, so a prefix token answers true to both isPrefix and isOther.
        return this == SUFFIX || this == PREFIX;
    }
}
