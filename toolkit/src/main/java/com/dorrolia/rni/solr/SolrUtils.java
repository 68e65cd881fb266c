package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.internal.FieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.LuceneNameIndexStoreSessionHelper;
import com.dorrolia.rni.match.Name;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;

/**
 * Util class for adding derived name fields to Solr documents and reading names back from them.
 *
 */

public class SolrUtils {
    private static final ObjectMapper NAME_MAPPER = LuceneNameIndexStoreSessionHelper.getNameObjectMapper();
    private LuceneNameIndexStoreSessionHelper helper;

    public SolrUtils() {
        this.helper = new LuceneNameIndexStoreSessionHelper(new IndexStoreDataModelFlags());
    }

    public SolrUtils(IndexStoreDataModelFlags flags) {
        this.helper = new LuceneNameIndexStoreSessionHelper(flags);
    }

    /**
     * Fields already present on the document win over derived values, so a caller can preset a
     * field and it is kept unchanged.
     */
    public void addFieldsForName(SolrInputDocument doc, Name name) throws NameIndexStoreException {
        // Don't overwrite existing fields.
        for (FieldSpec f : helper.deriveFieldsForName(name)) {
            if (!doc.containsKey(f.getField().fieldName())) {
                doc.setField(f.getField().fieldName(), getSolrValue(f));
            }
        }
    }

    public Name deriveNameFromDoc(SolrDocument sd) throws NameIndexStoreException {
        // Reads the name back from the stored JSON field; the document must carry that field as a
        // String, or the cast fails.
        return helper.deriveNameFromJson((String) sd.getFieldValue(IndexFields.NAME_STORE.fieldName()));
    }

    /**
     * The text a Solr field holds for a derived field. The stored name, serialized bytes in the
     * index store, goes in as the name JSON that the Solr readers parse.
     */
    static String getSolrValue(FieldSpec f) {
        if (!f.isBinary()) {
            return f.getStringValue();
        }
        try {
            return NAME_MAPPER.writeValueAsString(Name.deserialize(f.getBinaryValue()));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to store Name object", e);
        }
    }

    public LuceneNameIndexStoreSessionHelper getHelper() {
        return helper;
    }

}
