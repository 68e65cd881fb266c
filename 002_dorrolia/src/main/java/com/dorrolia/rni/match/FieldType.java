package com.dorrolia.rni.match;

/**
 * Defines field types for name fields.
 */
public enum FieldType {
    /**
     * Unknown field value.
     */
    UNKNOWN("U", 0),
    /**
     * Given name.
     */
    GIVEN("G", 1),
    /**
     * Surname.
     */
    SURNAME("R", 2),
    /**
     * Title.
     */
    TITLE("T", 3),
    /**
     * Suffix.
     */
    SUFFIX("S", 4);

    /**
     * The array from values() is cached once, because every call to values() makes a new copy.
     */
    private static final FieldType[] VALUES = FieldType.values();

    private String shortName;
    private int number;

    /**
     * FieldType constructor.
     *
     * @param shortName short name for the field type for logging output
     * @param number number for the field type
     */
    FieldType(String shortName, int number) {
        this.shortName = shortName;
        this.number = number;
    }

    /**
     * Get field type number.
     *
     * @return field type number
     */
    int number() {
        return this.number;
    }

    /**
     * Lookup a type by number.
     *
     * @param number number of the type
     * @return corresponding type (or null if none exists)
     */
    static FieldType lookupByNumber(int number) {
        // Linear scan over the five constants; a number outside 0 to 4 falls through and returns
        // null.
        for (FieldType ft : VALUES) {
            if (ft.number == number) {
                return ft;
            }
        }
        return null;
    }

    /**
     * Get short name for logging output.
     *
     * @return field type short name
     */
    public String getShortName() {
        // Single letters such as "R" for surname keep logging output short; these are not the enum
        // names.
        return this.shortName;
    }

}
