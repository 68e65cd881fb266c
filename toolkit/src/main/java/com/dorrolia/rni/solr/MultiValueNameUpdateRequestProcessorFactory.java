/*
 * Plugs MultiValueNameUpdateRequestProcessor into a Solr update chain. getInstance builds a fresh
 * processor for each request, passing it the request, whose schema it scans, and the next
 * processor in the chain.
 */
package com.dorrolia.rni.solr;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

/**
 * The factory for {@link MultiValueNameUpdateRequestProcessor}.
 */
public class MultiValueNameUpdateRequestProcessorFactory extends UpdateRequestProcessorFactory {
    @Override
    public void init(NamedList args) {
        super.init(args);
    }

    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest request, SolrQueryResponse response, UpdateRequestProcessor next) {
        return new MultiValueNameUpdateRequestProcessor(request, next);
    }

}
