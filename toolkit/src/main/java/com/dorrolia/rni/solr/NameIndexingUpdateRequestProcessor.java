/*
 * Derives the indexing fields for a name before a Solr document is added. processAdd passes the
 * incoming document to improveNameDocument. That method reads either one name string or up to five
 * numbered fielded parts, plus optional script, language, entity type and identity fields, and
 * builds a Name from them. It completes the Name through the shared helper singleton and lets
 * SolrUtils add the resulting fields to the same document. The add goes down the chain only after
 * all of this succeeds.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.StandardNameIndexHelperSingleton;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The update request processor for RNI names queries.
 */
@Deprecated
public class NameIndexingUpdateRequestProcessor extends UpdateRequestProcessor {
    /**
     * These are the free-form name field and the base name of the numbered fielded-name fields.
     * The other three inputs use the same names as the index fields they map to.
     */
    static final String INPUT_NAME_FIELD = "bt_rni_name";
    static final String INPUT_FIELDED_NAME_FIELD = "bt_rni_Name_Field";
    static final String INPUT_LANGUAGE_FIELD = IndexFields.NAME_LANGUAGE_FIELD.fieldName();
    static final String INPUT_SCRIPT_FIELD = IndexFields.NAME_SCRIPT_FIELD.fieldName();
    static final String INPUT_ENTITY_TYPE_FIELD = IndexFields.NAME_TYPE_FIELD.fieldName();

    private static final Logger LOG = LoggerFactory.getLogger(NameIndexingUpdateRequestProcessor.class);
    /**
     * Both fields are set in the constructor; if setup throws, the error is only logged and the
     * fields keep their null defaults.
     */
    private StandardNameIndexHelperSingleton nihSingleton;
    private SolrUtils solrUtil;

    /**
     * Construct the processor.
     * @param indexStoreFlags the flags to use
     * @param request the incoming request
     * @param response the response we will give
     * @param next the next clause down in the update request processor chain
     */
    @Deprecated
    public NameIndexingUpdateRequestProcessor(IndexStoreDataModelFlags indexStoreFlags, SolrQueryRequest request, SolrQueryResponse response, UpdateRequestProcessor next) {
        super(next);
        try {
            nihSingleton = StandardNameIndexHelperSingleton.getInstance();
            solrUtil = new SolrUtils(indexStoreFlags);
        } catch (Throwable e) {
            // suppress all errors
            LOG.error("Error setting up", e);
        }
    }

    @Deprecated
    @Override
    public void processAdd(AddUpdateCommand cmd) throws IOException {
        SolrInputDocument doc = cmd.getSolrInputDocument();
        try {
            // Any failure, including parse and cast errors from the document's field values, is
            // logged and rethrown as an IOException with a generic message. The add is then never
            // passed on.
            improveNameDocument(doc);
        } catch (Throwable t) {
            LOG.error("Exception improving name", t);
            throw new IOException("Error processing name");
        }
        super.processAdd(cmd);
    }

    private void improveNameDocument(SolrInputDocument doc) throws ImpossibleNameContentException, NameIndexStoreException, IOException {
        String inputName = (String)doc.getFieldValue(INPUT_NAME_FIELD);

        List<String> values = new ArrayList<String>();
        // Would be nice to have a batched getFields()!
        for (int x = 1; x < 6; x++) {
            String fieldName = INPUT_FIELDED_NAME_FIELD + Integer.toString(x);

            SolrInputField f = doc.getField(fieldName);
            // there are no holes.
            if (f == null) {
                break;
            }
            values.add((String)f.getValue());
        }
        String[] fieldedInputName = null;
        if (values.size() > 0) {
            fieldedInputName = values.toArray(new String[values.size()]);
        }

        // A document with neither form of name is passed through unchanged.
        if (inputName == null && fieldedInputName == null) {
            return;
        }

        if (inputName != null && fieldedInputName != null) {
            throw new IOException(String.format("Both %s and %s fields provided, only one is permitted.",
                    INPUT_NAME_FIELD, INPUT_FIELDED_NAME_FIELD));
        }

        // The key bigrams field exists, so the name has already been processed
        // and we don't need to reprocess it
        if (doc.containsKey(IndexFields.KEY_BIGRAMS_FIELD.fieldName())) {
            return;
        }

        String scriptStr = (String)doc.getFieldValue(INPUT_SCRIPT_FIELD);
        String languageStr = (String)doc.getFieldValue(INPUT_LANGUAGE_FIELD);
        Object etFieldValue = doc.getFieldValue(INPUT_ENTITY_TYPE_FIELD);
        // Entity type defaults to 0 and must otherwise be a decimal integer string. A value such
        // as "PERSON" fails Integer.parseInt, and the add fails with an IOException.
        int entityType = 0;
        if (etFieldValue != null) {
            entityType = Integer.parseInt((String)etFieldValue);
        }
        // A missing script falls back to ISO15924.Zyyy and a missing language to
        // LanguageCode.UNKNOWN.
        ISO15924 script = ISO15924.Zyyy;
        if (scriptStr != null) {
            script = ISO15924.lookupByCode4(scriptStr);
        }

        LanguageCode language = LanguageCode.UNKNOWN;
        if (languageStr != null) {
            language = LanguageCode.lookupByISO639(languageStr);
        }

        Name name = null;
        // Fielded parts build the name through fieldedData and a single string through data; both
        // get the same language, script and entity type.
        if (fieldedInputName != null) {
            name = NameBuilder.fieldedData(fieldedInputName)
                    .language(language)
                    .script(script)
                    .entityType(entityType)
                    .build();
        } else {
            name = NameBuilder.data(inputName)
                    .language(language)
                    .script(script)
                    .entityType(entityType)
                    .build();
        }
        String uid = (String)doc.getFieldValue(IndexFields.NAME_KEY_FIELD.fieldName());
        if (uid != null) {
            name.setUID(uid);
        }
        String isPrimary = (String)doc.getFieldValue(IndexFields.NAME_PRIMARY_FIELD.fieldName());
        if (isPrimary != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so values such
            // as "yes" or "1" mark the name as not primary.
            name.setPrimary(Boolean.parseBoolean(isPrimary));
        }
        String entityUid = (String)doc.getFieldValue(IndexFields.NAME_ENTITY_UID_FIELD.fieldName());
        if (entityUid != null) {
            name.setEntityUID(entityUid);
        }
        String extra = (String)doc.getFieldValue(IndexFields.NAME_EXTRA_FIELD.fieldName());
        if (extra != null) {
            name.setExtra(extra);
        }
        String loo = (String)doc.getFieldValue(IndexFields.NAME_ORIGIN_LANGUAGE_FIELD.fieldName());
        if (loo != null) {
            name.setLanguageOfOrigin(LanguageCode.lookupByISO639(loo));
        }

        // The name is completed before its fields are written. The fields go into the same input
        // document that the rest of the chain receives.
        nihSingleton.completeName(name);
        solrUtil.addFieldsForName(doc, name);
    }
}
