/*
 * Chooses the Lucene and Solr field types that back each IndexFieldType an index field declares. A
 * static EnumMap is filled once, when the class loads, with Lucene's shared library types or with
 * hand-built frozen types that keep norms. getLuceneFieldType reads that map, while
 * getSolrFieldType builds a new Solr type on each call. Both methods take a multiValued flag. When
 * it is set, not-tokenized kinds are moved onto tokenized or analyzed types. Example: a
 * multi-valued INT_INDEXED_NOT_STORED field gets Lucene's TextField.TYPE_NOT_STORED and a Solr
 * TextField with a KeywordAnalyzer.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.internal.IndexFieldType;
import com.dorrolia.rni.index.internal.IndexFields;

import java.util.EnumMap;
import java.util.Map;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.util.Version;
import org.apache.solr.schema.StrField;

/**
 * Holds lucene and solr field types.
 */
final class FieldTypes {
    /**
     * Written only inside the static initializer, so later reads need no locking. Its values are
     * shared across all callers and must not be changed.
     */
    private static final Map<IndexFieldType, FieldType> LUCENE_FIELD_TYPE_MAP;

    static {
        LUCENE_FIELD_TYPE_MAP = new EnumMap<IndexFieldType, FieldType>(IndexFieldType.class);

        // Both of these kinds get a type that stores the value but does not index it.
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STORED_ONLY, StoredField.TYPE);
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.BINARY, StoredField.TYPE);

        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STRING_INDEXED_TOKENIZED_STORED, TextField.TYPE_STORED);
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED, TextField.TYPE_NOT_STORED);
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STRING_INDEXED_TOKENIZED_STORED_MULTIVALUED, TextField.TYPE_STORED);
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED_MULTIVALUED, TextField.TYPE_NOT_STORED);

        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_STORED, StringField.TYPE_STORED);
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED, StringField.TYPE_NOT_STORED);
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_MULTIVALUED, StringField.TYPE_NOT_STORED);
        // An int field is indexed like a not-stored string, as one untokenized term.
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.INT_INDEXED_NOT_STORED, StringField.TYPE_NOT_STORED);

        // The four WITH_NORMS kinds are built by hand so that omitNorms is set to false
        // explicitly. freeze() makes each instance immutable: later setter calls on it throw,
        // which keeps the shared map entries fixed.
        FieldType f = new FieldType();
        f.setIndexed(true);
        f.setTokenized(false);
        f.setStored(false);
        f.setOmitNorms(false);
        f.freeze();
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS, f);

        f = new FieldType();
        f.setIndexed(true);
        f.setTokenized(true);
        f.setStored(false);
        f.setOmitNorms(false);
        f.freeze();
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED_WITH_NORMS, f);

        f = new FieldType();
        f.setIndexed(true);
        f.setTokenized(false);
        f.setStored(true);
        f.setOmitNorms(false);
        f.freeze();
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STRING_INDEXED_NOT_TOKENIZED_STORED_WITH_NORMS, f);

        f = new FieldType();
        f.setIndexed(true);
        f.setTokenized(true);
        f.setStored(true);
        f.setOmitNorms(false);
        f.freeze();
        LUCENE_FIELD_TYPE_MAP.put(IndexFieldType.STRING_INDEXED_TOKENIZED_STORED_WITH_NORMS, f);

        // Checks for exactly one entry per enum constant, but only when assertions are enabled.
        // Without them, a constant left out of the map shows up as a null return from
        // getLuceneFieldType.
        assert(LUCENE_FIELD_TYPE_MAP.size() == IndexFieldType.values().length);
    }


    private FieldTypes() {
        // nothing
    }

    static org.apache.solr.schema.FieldType getSolrFieldType(IndexFields field, boolean multiValued, Version version) {
        IndexFieldType ft = field.getFieldType();
        org.apache.solr.schema.FieldType solrField = null;
        switch(ft) {
        case STRING_INDEXED_TOKENIZED_NOT_STORED_MULTIVALUED:
        case STRING_INDEXED_TOKENIZED_NOT_STORED:
        case STRING_INDEXED_TOKENIZED_NOT_STORED_WITH_NORMS:
        case STRING_INDEXED_TOKENIZED_STORED:
        case STRING_INDEXED_TOKENIZED_STORED_WITH_NORMS:
        case STRING_INDEXED_TOKENIZED_STORED_MULTIVALUED:
            solrField = new org.apache.solr.schema.TextField();
            // Tokenized kinds are split at whitespace at index time, and the Version is passed to
            // the analyzer's constructor.
            solrField.setIndexAnalyzer(new WhitespaceAnalyzer(version));
            break;
        case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED:
        case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_MULTIVALUED:
        case INT_INDEXED_NOT_STORED:
        case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS:
        case STRING_INDEXED_NOT_TOKENIZED_STORED:
        case STRING_INDEXED_NOT_TOKENIZED_STORED_WITH_NORMS:
            // For a multi-valued field, a text type with a KeywordAnalyzer keeps each value as one
            // token. A single value uses a plain StrField.
            if (multiValued) {
                solrField = new org.apache.solr.schema.TextField();
                solrField.setIndexAnalyzer(new KeywordAnalyzer());
            } else {
                solrField = new StrField();
            }
            break;
        case STORED_ONLY:
        case BINARY:
            solrField = new StrField();
            break;
        // Only reached by enum constants that this switch does not list.
        default:
            throw new RuntimeException("Unsupported IndexFieldType");
        }

        return solrField;
    }

    /**
     * When multi-valued, not-tokenized kinds are swapped for their tokenized counterpart with the
     * same stored and norms settings. Example: STRING_INDEXED_NOT_TOKENIZED_STORED_WITH_NORMS
     * becomes STRING_INDEXED_TOKENIZED_STORED_WITH_NORMS.
     */
    static FieldType getLuceneFieldType(IndexFields field, boolean multiValued) {
        FieldType rv;
        IndexFieldType ft = field.getFieldType();
        if (multiValued) {
            switch(ft) {
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED:
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_MULTIVALUED:
            case INT_INDEXED_NOT_STORED:
                rv = LUCENE_FIELD_TYPE_MAP.get(IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED);
                break;
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS:
                rv = LUCENE_FIELD_TYPE_MAP.get(IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED_WITH_NORMS);
                break;
            case STRING_INDEXED_NOT_TOKENIZED_STORED:
                rv = LUCENE_FIELD_TYPE_MAP.get(IndexFieldType.STRING_INDEXED_TOKENIZED_STORED);
                break;
            case STRING_INDEXED_NOT_TOKENIZED_STORED_WITH_NORMS:
                rv = LUCENE_FIELD_TYPE_MAP.get(IndexFieldType.STRING_INDEXED_TOKENIZED_STORED_WITH_NORMS);
                break;
            // Every other kind, including ones that are already tokenized, keeps its own map
            // entry.
            default:
                rv = LUCENE_FIELD_TYPE_MAP.get(ft);
                break;
            }
        } else {
            rv = LUCENE_FIELD_TYPE_MAP.get(ft);
        }
        assert(rv != null);
        return rv;
    }
}
