/*
 * Names a kind of Rosette component by a string, giving an open set of constants: the predefined
 * instances cover known component kinds, and create builds further ones. Identity rests only on
 * the string, so instances compare and hash by value rather than by reference, and services report
 * theirs through componentType().
 */
package com.dorrolia.rosette.osgi;

import java.util.Objects;

public final class RosetteComponentType {

    public static final RosetteComponentType BASE_LINGUISTICS = new RosetteComponentType("base-linguistics");
    public static final RosetteComponentType ENTITY_EXTRACTION = new RosetteComponentType("entity-extraction");
    public static final RosetteComponentType SCRIPT_REGIONS = new RosetteComponentType("script-regions");
    public static final RosetteComponentType SENTENCE_BOUNDARIES = new RosetteComponentType("sentence-boundaries");
    public static final RosetteComponentType CHINESE_SCRIPT_CONVERSION = new RosetteComponentType("chinese-script-conversion");
    public static final RosetteComponentType CATEGORIZATION = new RosetteComponentType("categorization");
    public static final RosetteComponentType SENTIMENT = new RosetteComponentType("sentiment");
    public static final RosetteComponentType LANGUAGE_REGIONS = new RosetteComponentType("language-regions");
    public static final RosetteComponentType WHOLE_DOCUMENT_LANGUAGE = new RosetteComponentType("whole-document-language");

    /**
     * create builds a new instance on each call, just as the constructor calls above do, so these
     * constants behave exactly like the first group.
     */
    public static final RosetteComponentType ENTITY_LINKING = RosetteComponentType.create("entity-linking");
    public static final RosetteComponentType RELATIONSHIP_EXTRACTION = RosetteComponentType.create("relationship-extraction");
    public static final RosetteComponentType NAME_TRANSLATION = RosetteComponentType.create("name-translation");
    public static final RosetteComponentType NAME_MATCHING = RosetteComponentType.create("name-matching");
    public static final RosetteComponentType FAST_ENTITY_LINKING = RosetteComponentType.create("fast-entity-linking");

    /**
     * This string is the whole identity of a type: equals, hashCode and toString all derive from
     * it.
     */
    private final String type;

    private RosetteComponentType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check rejects null and objects of any other class; since the class is
        // final, no subclass instance can reach this point.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RosetteComponentType that = (RosetteComponentType) o;
        // Separately built instances with the same string are equal; for example
        // create("sentiment").equals(SENTIMENT) is true, so compare types with equals rather than
        // ==.
        return Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type);
    }

    @Override
    public String toString() {
        return this.type;
    }

    /**
     * Lets callers name component kinds beyond the constants; the string is not checked, and a new
     * object comes back on each call.
     */
    public static RosetteComponentType create(String type) {
        return new RosetteComponentType(type);
    }
}
