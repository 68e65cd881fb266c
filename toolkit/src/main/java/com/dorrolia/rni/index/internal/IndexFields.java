package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.org.apache.lucene.document.FieldType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Enum of fields used in indexes..
 *
 */
public enum IndexFields {
    // Entity stored fields
    ENTITY_KEY_FIELD("bt_rni_entity_key", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_STORED),
    // entity data (stored field only).
    ENTITY_DATA_FIELD("bt_rni_entity_data", IndexFieldType.STORED_ONLY),
    // entity type (stored field only).
    ENTITY_TYPE_FIELD("bt_rni_entity_type", IndexFieldType.STORED_ONLY),

    // Names stored fields
    NAME_STORE("bt_rni_name_store", IndexFieldType.BINARY),
    /**
     * Indexed but not stored: this field can be searched or filtered on, but its value cannot be
     * read back from a hit.
     */
    NAME_ENTITY_UID_FIELD("bt_rni_name_entity_uid", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    NAME_EXTRA_FIELD("bt_rni_name_extra", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),

    // Indexed fields (unstored)
    NAME_INDEX_FIELD1("bt_rni_name_encoded_1", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NAME_INDEX_FIELD2("bt_rni_name_encoded_2", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NAME_INDEX_FIELD3("bt_rni_name_encoded_3", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NAME_INDEX_FIELD4("bt_rni_name_encoded_4", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NAME_INDEX_FIELD5("bt_rni_name_encoded_5", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NAME_INDEX_FIELD6("bt_rni_name_encoded_6", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),

    // Key field holding the name uid.
    NAME_KEY_FIELD("bt_rni_name_uid", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),

    // Name attribute fields (not tokenized).
    NAME_LANGUAGE_FIELD("bt_rni_name_language", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    NAME_PRIMARY_FIELD("bt_rni_name_is_primary", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    NAME_SCRIPT_FIELD("bt_rni_name_script", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    NAME_ORIGIN_LANGUAGE_FIELD("bt_rni_name_origin_language", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    NAME_REGION_OF_ORIGIN_FIELD("bt_rni_name_region_of_origin",
            IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),
    NAME_TYPE_FIELD("bt_rni_name_type", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED),

    /**
     * Like the full-name overrides field, this uses the with-norms type, as do the glued field
     * below.
     */
    ORIGINAL_NAME_FIELD("bt_rni_name_original", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS),
    KEY_BIGRAMS_FIELD("bt_rni_name_bigrams", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),

    NORMALIZED_DATA_FIELD("bt_rni_name_normalized", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    /**
     * Multivalued: one document may carry several translated values under this single field name.
     */
    TRANSLATED_DATA_FIELD("bt_rni_name_translated", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED_MULTIVALUED),

    // holds initials that are found in indexed names.
    FOUND_INITIALS_FIELD("bt_rni_name_initials_found", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    // holds derived initials/initialisms found in indexed names.
    DERIVED_INITIALS_FIELD("bt_rni_name_initials_derived", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    // holds initialisms built from indexed names.
    INDEX_INITIALISM_FIELD("bt_rni_name_initialism_index", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    // holds possible initialisms for the name to index used in query.
    QUERY_INITIALISM_FIELD("bt_rni_name_initialism_query", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    // holds completed name data.
    COMPLETED_DATA_FIELD("bt_rni_name_completed", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),

    // Configured overrides fields.
    TOKEN_OVERRIDES_FIELD("bt_rni_name_overrides_token", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    // note that the following field needs norms.
    FULLNAME_OVERRIDES_FIELD("bt_rni_name_overrides_full",
            IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS),
    FULLNAME_GLUED_FIELD("bt_rni_name_glued", IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS),

    // real world IDs
    REAL_WORLD_ID_FIELD("bt_rni_name_real_world_id",
            IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_MULTIVALUED),

    // Date stored fields.
    DATE_STORE("bt_rni_date_store", IndexFieldType.BINARY),

    // Indexed fields
    DATE_DAY_FIELD("bt_rni_date_day", IndexFieldType.INT_INDEXED_NOT_STORED),
    DATE_MONTH_FIELD("bt_rni_date_month", IndexFieldType.INT_INDEXED_NOT_STORED),
    DATE_YEAR_FIELD("bt_rni_date_year", IndexFieldType.INT_INDEXED_NOT_STORED),
    DATE_CENTURY_FIELD("bt_rni_date_century", IndexFieldType.INT_INDEXED_NOT_STORED),
    DATE_YEAR_MOD_100_FIELD("bt_rni_date_year_mod_100", IndexFieldType.INT_INDEXED_NOT_STORED),
    ;

    /** The NAME_INDEX_FIELD<X> constants as an array. */
    public static final IndexFields[] NAME_INDEX_FIELDS =
            { NAME_INDEX_FIELD1, NAME_INDEX_FIELD2, NAME_INDEX_FIELD3, NAME_INDEX_FIELD4,
                    NAME_INDEX_FIELD5, NAME_INDEX_FIELD6 };

    /** Name fields ignored when building plugin Query objects. */
    public static final IndexFields[] IGNORED_PLUGIN_FILTER_FIELDS = new IndexFields[0];


    /** Maps field name to enum. */
    private static final Map<String, IndexFields> FIELD_NAME_TO_ENUM = new HashMap<String, IndexFields>();
    static {
        // Builds the name-to-constant lookup once, after every constant exists. If two constants
        // ever shared a field name, the one declared later would replace the earlier in the map.
        for (IndexFields f : values()) {
            FIELD_NAME_TO_ENUM.put(f.fieldName(), f);
        }
        // This check runs only when assertions are enabled. It keeps NAME_INDEX_FIELDS in step
        // with the six NAME_INDEX_FIELD constants, so add new ones to both places.
        assert NAME_INDEX_FIELDS.length == 6;
    }

    private final String fieldName;
    private final IndexFieldType fieldType;

    private IndexFields(String fieldName, IndexFieldType fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    /**
     * Returns null for a name no constant declares, because HashMap.get does.
     */
    public static IndexFields fieldForName(String fieldName) {
        return FIELD_NAME_TO_ENUM.get(fieldName);
    }

    /**
     * Returns the lookup map's own key view, not a copy. It iterates in hash order, not
     * declaration order, and removing from it removes the mapping.
     */
    public static Set<String> getFieldNames() {
        return FIELD_NAME_TO_ENUM.keySet();
    }

    public String fieldName() {
        return fieldName;
    }

    /**
     * Only NAME_STORE and DATE_STORE use the BINARY type, so only those two answer true.
     */
    public boolean isBinary() {
        return fieldType == IndexFieldType.BINARY;
    }

    /**
     * Gives the Lucene FieldType used to build the field. Use debuggingFieldType for the variant
     * meant for debugging.
     */
    public FieldType fieldType() {
        return fieldType.getFieldType();
    }

    /** Returns a field type suitable for debugging. */
    public FieldType debuggingFieldType() {
        return fieldType.getDebuggingFieldType();
    }

    public IndexFieldType getFieldType() {
        return fieldType;
    }
}
