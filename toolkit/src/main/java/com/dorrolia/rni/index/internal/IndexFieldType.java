/*
 * Maps each kind of index field to the Lucene FieldType used in production and a second one used
 * when debugging. The one-argument constructor uses the same type for both. The two-argument form,
 * used by the NOT_STORED entries, pairs each with its stored counterpart so that field values can
 * be read back during analysis. Private Field subclasses define the norms-enabled string and text
 * types and the int type that some constants refer to.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.org.apache.lucene.document.Field;
import com.dorrolia.shaded.org.apache.lucene.document.FieldType;
import com.dorrolia.shaded.org.apache.lucene.document.StoredField;
import com.dorrolia.shaded.org.apache.lucene.document.StringField;
import com.dorrolia.shaded.org.apache.lucene.document.TextField;
import com.dorrolia.shaded.org.apache.lucene.index.IndexOptions;

public enum IndexFieldType {
    /**
     * STORED_ONLY and BINARY share StoredField.TYPE, so the difference between them lies only in
     * the constant chosen.
     */
    STORED_ONLY(StoredField.TYPE),
    BINARY(StoredField.TYPE),
    STRING_INDEXED_TOKENIZED_STORED(TextField.TYPE_STORED),
    STRING_INDEXED_TOKENIZED_STORED_MULTIVALUED(TextField.TYPE_STORED),
    /**
     * Indexed but not stored in production; stored as well when debugging.
     */
    STRING_INDEXED_TOKENIZED_NOT_STORED(TextField.TYPE_NOT_STORED, TextField.TYPE_STORED),
    STRING_INDEXED_TOKENIZED_NOT_STORED_MULTIVALUED(TextField.TYPE_NOT_STORED, TextField.TYPE_STORED),
    STRING_INDEXED_NOT_TOKENIZED_STORED(StringField.TYPE_STORED),
    STRING_INDEXED_NOT_TOKENIZED_NOT_STORED(StringField.TYPE_NOT_STORED, StringField.TYPE_STORED),
    STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_MULTIVALUED(StringField.TYPE_NOT_STORED, StringField.TYPE_STORED),
    STRING_INDEXED_NOT_TOKENIZED_STORED_WITH_NORMS(StringFieldWithNorms.TYPE_STORED),
    STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS(StringFieldWithNorms.TYPE_NOT_STORED, StringFieldWithNorms.TYPE_STORED),
    STRING_INDEXED_TOKENIZED_STORED_WITH_NORMS(TextFieldWithNorms.TYPE_STORED),
    STRING_INDEXED_TOKENIZED_NOT_STORED_WITH_NORMS(TextFieldWithNorms.TYPE_NOT_STORED, TextFieldWithNorms.TYPE_STORED),    
    /**
     * Uses the local IntField types rather than a Lucene numeric field, so the value is indexed as
     * a plain term.
     */
    INT_INDEXED_NOT_STORED(IntField.TYPE_NOT_STORED, IntField.TYPE_STORED);

    private final FieldType fieldType;
    private final FieldType debuggingFieldType;
    
    IndexFieldType(FieldType fieldType) {
        // Production and debugging types are identical for constants that are already stored.
        this(fieldType, fieldType);
    }
    
    /**
     * Field type for production and for debugging may differ, to aid in problem analysis.
     * 
     * @param fieldType value to return from {@link #getFieldType()}
     * @param debuggingFieldType value to return from {@link #getDebuggingFieldType()}
     */
    IndexFieldType(FieldType fieldType, FieldType debuggingFieldType) {
        this.fieldType = fieldType;
        this.debuggingFieldType = debuggingFieldType;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public FieldType getDebuggingFieldType() {
        return debuggingFieldType;
    }
    
    /**
     * Same as StringField, but with norms enabled.
     */
    private static final class StringFieldWithNorms extends Field {
        static final FieldType TYPE_NOT_STORED = new FieldType();
        static final FieldType TYPE_STORED = new FieldType();

        static {
            // Records positions as well as frequencies so that phrase and positional queries can
            // match these untokenized values.
            TYPE_NOT_STORED.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
            // Keeps norms, so field length takes part in scoring, unlike the plain StringField
            // types.
            TYPE_NOT_STORED.setOmitNorms(false);
            TYPE_NOT_STORED.setTokenized(false);
            // Freezing makes later setter calls on these shared static types fail, so no field can
            // change them for every constant at once.
            TYPE_NOT_STORED.freeze();

            TYPE_STORED.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
            TYPE_STORED.setOmitNorms(false);
            TYPE_STORED.setStored(true);
            TYPE_STORED.setTokenized(false);
            TYPE_STORED.freeze();
        }

        StringFieldWithNorms(String name, String value, Field.Store stored) {
            // Store.YES selects the stored type; any other value selects the indexed-only type.
            super(name, value, stored == Field.Store.YES ? TYPE_STORED : TYPE_NOT_STORED);
        }

    }
    
    /**
     * Same as TextField, but with norms enabled.
     */
    private static final class TextFieldWithNorms extends Field {
        static final FieldType TYPE_NOT_STORED = new FieldType();
        static final FieldType TYPE_STORED = new FieldType();

        static {
            TYPE_NOT_STORED.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
            TYPE_NOT_STORED.setOmitNorms(false);
            // Tokenized, so the value goes through the analyzer, unlike StringFieldWithNorms.
            TYPE_NOT_STORED.setTokenized(true);
            TYPE_NOT_STORED.freeze();

            TYPE_STORED.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
            TYPE_STORED.setOmitNorms(false);
            TYPE_STORED.setStored(true);
            TYPE_STORED.setTokenized(true);
            TYPE_STORED.freeze();
        }

        TextFieldWithNorms(String name, String value, Field.Store stored) {
            // The same choice between the stored and indexed-only types as in
            // StringFieldWithNorms.
            super(name, value, stored == Field.Store.YES ? TYPE_STORED : TYPE_NOT_STORED);
        }

    }

    private static final class IntField extends Field {
        static final FieldType TYPE_NOT_STORED = new FieldType();
        /**
         * The debugging variant is StoredField.TYPE, which stores the value without indexing it.
         */
        static final FieldType TYPE_STORED = StoredField.TYPE;

        static {
            // The value is indexed as a single untokenized term without being stored, so
            // INT_INDEXED_NOT_STORED in production stays searchable through this type.
            TYPE_NOT_STORED.setIndexOptions(IndexOptions.DOCS);
            TYPE_NOT_STORED.setTokenized(false);
            TYPE_NOT_STORED.freeze();
        }

        IntField(String name, String value, Field.Store stored) {
            // The int value is handed over as a String, so it becomes a single term in its text
            // form.
            super(name, value, stored == Field.Store.YES ? TYPE_STORED : TYPE_NOT_STORED);
        }
    }
}
