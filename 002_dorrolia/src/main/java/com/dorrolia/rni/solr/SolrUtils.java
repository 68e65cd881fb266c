package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.internal.FieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.LuceneNameIndexStoreSessionHelper;
import com.dorrolia.rni.match.Name;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;

/**
 * Util class for adding derived name fields to Solr documents and reading names back from them.
 *
 */

public class SolrUtils {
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
                doc.setField(f.getField().fieldName(), f.getStringValue());
            }
        }
    }

    public Name deriveNameFromDoc(SolrDocument sd) throws NameIndexStoreException {
        // Reads the name back from the stored JSON field; the document must carry that field as a
        // String, or the cast fails.
        return helper.deriveNameFromJson((String) sd.getFieldValue(IndexFields.NAME_STORE.fieldName()));
    }

    public LuceneNameIndexStoreSessionHelper getHelper() {
        return helper;
    }

}
