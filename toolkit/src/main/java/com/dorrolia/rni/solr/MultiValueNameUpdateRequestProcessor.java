package com.dorrolia.rni.solr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;

/**
 * An Solr update processor. For each input document it detect NameField fields that are Multivalued
 * and wraps them in {@link MultiValueNameWrapper}.
 */
public class MultiValueNameUpdateRequestProcessor extends UpdateRequestProcessor {
    /**
     * Names of schema fields that are multivalued and of type NameField, collected once per
     * request.
     */
    private List<String> nameFields = new ArrayList<String>();

    /**
     * @param request The solr request that is being saved.
     * @param next Next UpdateRequestProcessor in chain
     */
    public MultiValueNameUpdateRequestProcessor(SolrQueryRequest request, UpdateRequestProcessor next) {
        super(next);
        for(SchemaField field : request.getSchema().getFields().values()) {
            if (field.getType() instanceof NameField && field.multiValued()) {
                nameFields.add(field.getName());
            }
        }
    }

    @Override
    public void processAdd(AddUpdateCommand cmd) throws IOException {
        SolrInputDocument doc = cmd.getSolrInputDocument();
        for (String nameField : nameFields){
            SolrInputField field = doc.getField(nameField);

            // The document may not contain this field; skip it then.
            if (field != null) {
                MultiValueNameWrapper wrapper = new MultiValueNameWrapper(field.getValues());
                // Replaces the field's values with one wrapped string, so later processors and
                // indexing see a single value; the field's boost is kept.
                field.setValue(wrapper.toString(), field.getBoost());
            }
        }
        // The document is passed down the chain only after every listed field has been rewritten.
        super.processAdd(cmd);
    }

    @Override
    public String toString() {
        return nameFields.toString();
    }
}
