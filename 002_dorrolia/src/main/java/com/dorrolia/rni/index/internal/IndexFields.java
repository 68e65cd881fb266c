package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.org.apache.lucene.document.FieldType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Each constant pairs a Lucene field name with its IndexFieldType. The field names must stay
 * distinct, because the name-to-constant map built below keeps only the last constant registered
 * under a given name.
 */
public enum IndexFields {
    /** General UID. The UID of the entity (if there is one), or of the name entry, composed by the entityType, a tag char and
     * the reference variant. */
    ENTITY_KEY_FIELD("bt_rni_entity_key", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_STORED),
    /** Data field for storing the entity data. */
    ENTITY_DATA_FIELD("bt_rni_entity_data", IndexFieldType.STORED_ONLY),
    /** The type, this is an artificially added entity type if none appears in the entity data. */
    ENTITY_TYPE_FIELD("bt_rni_entity_type", IndexFieldType.STORED_ONLY),

    /** Contains the name data. */
    NAME_STORE("bt_rni_name_store", IndexFieldType.BINARY),

    /**
     * Contains the entity UID (if there is an entity). If there is no entity (the name is only a reference to
     * a name, or the name has no entity and no reference) this contains a random string that is guaranteed to be unique.
     */
    NAME_ENTITY_UID_FIELD("bt_rni_name_entity_uid", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    /**
     * Contains extra data that is used in the similarity computation. Various whitespace concatenated data fields.
     */
    NAME_EXTRA_FIELD("bt_rni_name_extra", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),

    /**
     * Contains encoded name keys for matching.
     */
    NAME_INDEX_FIELD1("bt_rni_name_encoded_1", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    /**
     * NAME_INDEX_FIELD1 to NAME_INDEX_FIELD6 are grouped in NAME_INDEX_FIELDS below, so adding or
     * removing one here also means updating that array and its length assertion.
     */
    NAME_INDEX_FIELD2("bt_rni_name_encoded_2", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NAME_INDEX_FIELD3("bt_rni_name_encoded_3", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NAME_INDEX_FIELD4("bt_rni_name_encoded_4", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NAME_INDEX_FIELD5("bt_rni_name_encoded_5", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NAME_INDEX_FIELD6("bt_rni_name_encoded_6", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),

    NAME_KEY_FIELD("bt_rni_name_uid", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    NAME_LANGUAGE_FIELD("bt_rni_name_language", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    NAME_PRIMARY_FIELD("bt_rni_name_is_primary", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    NAME_SCRIPT_FIELD("bt_rni_name_script", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    NAME_ORIGIN_LANGUAGE_FIELD("bt_rni_name_origin_language", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    NAME_TYPE_FIELD("bt_rni_name_type", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    /**
     * Unlike the plain untokenized fields around it, this one uses a WITH_NORMS type, as do the
     * full-name override and glued fields.
     */
    ORIGINAL_NAME_FIELD("bt_rni_name_original", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS),
    KEY_BIGRAMS_FIELD("bt_rni_name_bigrams", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NORMALIZED_DATA_FIELD("bt_rni_name_normalized", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    /**
     * This is the only tokenized field whose type is MULTIVALUED; REAL_WORLD_ID_FIELD is its
     * untokenized multivalued counterpart.
     */
    TRANSLATED_DATA_FIELD("bt_rni_name_translated", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED_MULTIVALUED),
    FOUND_INITIALS_FIELD("bt_rni_name_initials_found", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    DERIVED_INITIALS_FIELD("bt_rni_name_initials_derived", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    INDEX_INITIALISM_FIELD("bt_rni_name_initialism_index", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    QUERY_INITIALISM_FIELD("bt_rni_name_initialism_query", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    COMPLETED_DATA_FIELD("bt_rni_name_completed", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    TOKEN_OVERRIDES_FIELD("bt_rni_name_overrides_token", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    FULLNAME_OVERRIDES_FIELD("bt_rni_name_overrides_full", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS),
    FULLNAME_GLUED_FIELD("bt_rni_name_glued", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS),
    REAL_WORLD_ID_FIELD("bt_rni_name_real_world_id", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_MULTIVALUED),

    /** Contains the underlying addr data. One doc per address. */
    ADDR_STORE("bt_rni_addr_store", IndexFieldType.BINARY),

    /**
     * UID from address data. The UID is composed by the entityType, a tag char and
     * the reference variant.
     */
    ADDR_UID_FIELD("bt_rni_addr_uid", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),

    /** Address bigram match fields. */
    ADDR_HOUSE_BIGRAMS("bt_rni_addr_house_bigrams", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_ROAD_BIGRAMS("bt_rni_addr_road_bigrams", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_CITY_BIGRAMS("bt_rni_addr_city_bigrams", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_STATE_BIGRAMS("bt_rni_addr_state_bigrams", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_COUNTRY_BIGRAMS("bt_rni_addr_country_bigrams", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),

    /** Address component exact match fields. */
    ADDR_HOUSE_TOKENS("bt_rni_addr_house_tokens", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_ROAD_TOKENS("bt_rni_addr_road_tokens", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_CITY_TOKENS("bt_rni_addr_city_tokens", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_STATE_TOKENS("bt_rni_addr_state_tokens", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_COUNTRY_TOKENS("bt_rni_addr_country_tokens", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_HOUSE_NUMBER_TOKENS("bt_rni_addr_house_number_tokens", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_UNIT_TOKENS("bt_rni_addr_unit_tokens", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_PO_BOX_TOKENS("bt_rni_addr_po_box_tokens", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_POST_CODE_TOKENS("bt_rni_addr_post_code_tokens", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    ADDR_POST_CODE_PATH_TOKENS("bt_rni_addr_post_code_path_tokens", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),

    /** Stores the bare data for a date when there is no entity to store it. */
    DATE_STORE("bt_rni_date_store", IndexFieldType.BINARY),
    /**
     * The date parts are stored as separate int fields so that each part (day, month, year,
     * century, year modulo 100) can be matched on its own.
     */
    DATE_DAY_FIELD("bt_rni_date_day", IndexFieldType.INT_INDEXED_NOT_STORED),
    DATE_MONTH_FIELD("bt_rni_date_month", IndexFieldType.INT_INDEXED_NOT_STORED),
    DATE_YEAR_FIELD("bt_rni_date_year", IndexFieldType.INT_INDEXED_NOT_STORED),
    DATE_CENTURY_FIELD("bt_rni_date_century", IndexFieldType.INT_INDEXED_NOT_STORED),
    DATE_YEAR_MOD_100_FIELD("bt_rni_date_year_mod_100", IndexFieldType.INT_INDEXED_NOT_STORED);

    /**
     * The array keeps the fields in order 1 to 6, so position i holds NAME_INDEX_FIELD(i+1).
     */
    public static final IndexFields[] NAME_INDEX_FIELDS = new IndexFields[] {
            NAME_INDEX_FIELD1, NAME_INDEX_FIELD2, NAME_INDEX_FIELD3, NAME_INDEX_FIELD4, NAME_INDEX_FIELD5, NAME_INDEX_FIELD6 };

    /**
     * This is an empty array, so there are no fields for callers to skip.
     */
    public static final IndexFields[] IGNORED_PLUGIN_FILTER_FIELDS = new IndexFields[0];

    /**
     * The map is filled once in the static block below and is never modified afterwards.
     */
    private static final Map<String, IndexFields> FIELD_NAME_TO_ENUM = new HashMap<>();

    static {
        // Enum constants are built before this static block runs, so values() already returns
        // every field here.
        for (IndexFields f : IndexFields.values()) {
            FIELD_NAME_TO_ENUM.put(f.fieldName(), f);
        }
        // This check only runs when assertions are enabled, and it ties the array above to exactly
        // six fields.
        assert NAME_INDEX_FIELDS.length == 6;
    }

    // The Lucene name for the field.
    private final String fieldName;
    // The FieldType for the field.
    private final IndexFieldType fieldType;

    private IndexFields(String fieldName, IndexFieldType fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    /**
     * Find the field for a given Lucene name. Returns null if the name is not
     * found.
     *
     * @param fieldName the name.
     * @return the enum member.
     */
    public static IndexFields fieldForName(String fieldName) {
        // The lookup is an exact, case-sensitive string match, and it returns null for an unknown
        // name or for null.
        return FIELD_NAME_TO_ENUM.get(fieldName);
    }

    /**
     * Returns the set of the field names, ignoring the FieldType.
     *
     * @return a Set containing the names of Index Fields
     */
    public static Set<String> getFieldNames() {
        // The returned set is the map's own key set, not a copy, so any change made through it
        // also changes what fieldForName finds.
        return FIELD_NAME_TO_ENUM.keySet();
    }

    /** Returns the actual field name for the field. */
    public String fieldName() {
        return fieldName;
    }

    /** Convenience method that returns true for binary fields. */
    public boolean isBinary() {
        // Only the three store fields (name, address and date) use the BINARY type.
        return fieldType == IndexFieldType.BINARY;
    }

    /** Returns the field type for production mode. */
    public FieldType fieldType() {
        // This returns the production FieldType, while debuggingFieldType returns the variant used
        // for debugging.
        return fieldType.getFieldType();
    }

    /** For debugging. Returns a field type with more information. */
    public FieldType debuggingFieldType() {
        return fieldType.getDebuggingFieldType();
    }

    /** Returns the underlying IndexFieldType. */
    public IndexFieldType getFieldType() {
        return fieldType;
    }
}
