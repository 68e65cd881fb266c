/*
 * Supplies a new NameIndexingUpdateRequestProcessor for each update request, each with its own
 * default IndexStoreDataModelFlags and linked to the next processor in the chain; init only passes
 * its arguments to the superclass.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.IndexStoreDataModelFlags;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

/**
 * A factory for the processor which generates extra fields to be indexed.
 */
@Deprecated
public class NameIndexingUpdateRequestProcessorFactory extends UpdateRequestProcessorFactory {

    @Deprecated
    @Override
    public void init(@SuppressWarnings("rawtypes") final NamedList args) {
        super.init(args);
    }
    @Deprecated
    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next) {
        return new NameIndexingUpdateRequestProcessor(new IndexStoreDataModelFlags(), req, rsp, next);
    }
}
