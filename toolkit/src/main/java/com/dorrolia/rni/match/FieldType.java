package com.dorrolia.rni.match;

/**
 * Type of a field in fielded name data.
 *
 * <p>
 * <ul>
 * <li>UNKNOWN - an unknown or unspecified field.
 * <li>GIVEN - a given name field.
 * <li>SURNAME - a surname field.
 * <li>TITLE - a title field.
 * <li>SUFFIX - a suffix field.
 * </ul>
 *
 * Each field type has a short name and a number.
 */
public enum FieldType {
    /**
     * An unknown field type.
     */
    UNKNOWN("U", 0),
    /**
     * A given name field.
     */
    GIVEN("G", 1),
    /**
     * A surname field.
     */
    SURNAME("R", 2),
    /**
     * A title field.
     */
    TITLE("T", 3),
    /**
     * A suffix field.
     */
    SUFFIX("S", 4);

    /**
     * Cached once, because values() returns a new array on every call.
     */
    private static final FieldType[] VALUES = values();

    private String shortName;
    private int number;

    FieldType(String shortName, int number) {
        this.shortName = shortName;
        this.number = number;
    }

    int number() {
        return number;
    }

    /**
     * Linear scan over five constants. Returns null for any unlisted number, for example 5 or -1.
     */
    public static FieldType lookupByNumber(int number) {
        for (FieldType ft : VALUES) {
            if (ft.number == number) {
                return ft;
            }
        }
        return null;
    }

    public String getShortName() {
        return this.shortName;
    }

}
