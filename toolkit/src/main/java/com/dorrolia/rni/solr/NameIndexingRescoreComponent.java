/*
 * Reorders the results of a first-pass Solr search by name-match score. process reads a name index
 * query as JSON from the bt.rni.niq request parameter. It hands the first-pass DocList to rescore
 * unless the request fetches by ids, asks for the first pass only, has isTestNameData false, or
 * found no hits. rescore loads each candidate's stored name, pairs it with its document id in
 * NameWithDocId and filters the names through StandardNameIndexFilter. The returned scores become
 * a new DocList that replaces the response entry.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.RNILicenseException;
import com.dorrolia.rni.index.StandardNameIndexFilter;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.IndexQuery;
import com.dorrolia.rni.index.internal.LuceneNameIndexStoreSessionHelper;
import com.dorrolia.rni.match.Name;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonParser;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.MappingJsonFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.solr.handler.component.ResponseBuilder;
import org.apache.solr.handler.component.SearchComponent;
import org.apache.solr.response.ResultContext;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocList;
import org.apache.solr.search.DocSlice;
import org.apache.solr.search.SolrIndexSearcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Search component that rescores the first-pass results with RNI.
 */
@Deprecated
public class NameIndexingRescoreComponent extends SearchComponent {
    /**
     * Only the stored name field is loaded for each hit during rescoring. The set is filled once
     * by the static block and passed to every document fetch.
     */
    static final Set<String> RETURNED_FIELD_SET = new HashSet<String>();
    static {
        RETURNED_FIELD_SET.add(IndexFields.NAME_STORE.fieldName());
    }

    private static final Logger LOG = LoggerFactory.getLogger(NameIndexingRescoreComponent.class);

    @Deprecated
    @Override
    public void prepare(ResponseBuilder rb) throws IOException {

    }

    @Deprecated
    @Override
    public void process(ResponseBuilder rb) throws IOException {
        boolean fetchById = rb.req.getParams().get("ids") != null;
        if (fetchById) {
            return;
        }
        String niqJson = rb.req.getParams().get("bt.rni.niq");
        // Without a name index query the first pass ran the original query, and its results stand.
        if (niqJson == null) {
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.addMixInAnnotations(Name.class, NameJacksonMixin.class);
        JsonFactory jsonFactory = new MappingJsonFactory(mapper);
        // The bt.rni.niq JSON is read with the Name mixin applied, so derived name properties are
        // not bound from it.
        JsonParser jsonParser = jsonFactory.createJsonParser(niqJson);

        // Malformed JSON makes readValueAs throw, and the exception propagates out of process.
        NameIndexQuery niq = jsonParser.readValueAs(NameIndexQuery.class);

        boolean firstpassonly = rb.req.getParams().get("bt_rni_1stpass") != null;

        ResultContext resultContext = (ResultContext)rb.rsp.getValues().get("response");
        DocList resultList = resultContext.docs;


        // Rescoring runs only when the query asks to test name data, the bt_rni_1stpass parameter
        // is absent and the first pass has at least one hit; otherwise the first-pass response is
        // kept as it is.
        if (!niq.isTestNameData() || firstpassonly || resultList.size() <= 0) {
            return;
        }

        // The old entry is removed first because Solr's NamedList keeps duplicate keys, so adding
        // without removing would leave two response entries.
        rb.rsp.getValues().remove("response");
        DocList improvedDocList;
        try {
            improvedDocList = rescore(niq.getName(), rb.req.getSearcher(), rb.req.getSchema(), resultList, niq);
        } catch (NameIndexException e) {
            // On a name index or license failure the exception is set on the response and nothing
            // is put back under response, since the original entry has already been removed.
            LOG.error("RNI exception on pass 2", e);
            rb.rsp.setException(e);
            return;
        } catch (RNILicenseException e) {
            LOG.error("RNI exception on pass 2", e);
            rb.rsp.setException(e);
            return;
        }
        rb.rsp.add("response", improvedDocList);
        rb.rsp.addToLog("rni-hits", improvedDocList.size());
    }


    @Deprecated
    @Override
    public String getDescription() {
        return "Reorder results for RNI";
    }

    @Deprecated
    @Override
    public String getSource() {
        return "$Id$";
    }

    private DocList rescore(Name queryName, SolrIndexSearcher solrIndexSearcher, IndexSchema indexSchema, final DocList resultList, final NameIndexQuery niq) throws IOException, NameIndexException, RNILicenseException {
        List<Name> nameList = new ArrayList<Name>();
        final DocIterator iterator = resultList.iterator();
        int nToCheck = resultList.size();
        int maxToCheck = niq.getMaximumNamesToCheck();

        // UNLIMITED_RESULTS means no limit on the number of names to check
        if (maxToCheck != IndexQuery.UNLIMITED_RESULTS) {
            // For example, 100 first-pass hits with a maximum of 30 gives nToCheck 30; with
            // UNLIMITED_RESULTS all 100 hits are candidates.
            nToCheck = Math.min(nToCheck, maxToCheck);
        }
        for (int x = 0; x < nToCheck; x++) {
            int id = iterator.nextDoc();
            // The loop stops at the first hit scoring below the minimum rather than skipping it.
            // With scores 9, 7, 3, 8 and a minimum of 5, only the first two hits are kept.
            if (iterator.score() < niq.getMinimumScoreToCheck()) {
                break;
            }
            Document doc = solrIndexSearcher.doc(id, RETURNED_FIELD_SET);
            String nameJson = doc.getField(IndexFields.NAME_STORE.fieldName()).stringValue();
            Name name = new LuceneNameIndexStoreSessionHelper(new IndexStoreDataModelFlags()).deriveNameFromJson(nameJson);
            Name trackableName = new NameWithDocId(id, name);
            nameList.add(trackableName);
        }

        final StandardNameIndexFilter filter = new StandardNameIndexFilter();
        List<NameIndexQueryResult> results;
        try {
            // The new list follows the order of the filter's results, not the first-pass order.
            results =  filter.filterCollection(niq, nameList);
        } finally {
            // The filter is closed whether or not filterCollection succeeds.
            filter.close();
        }

        int[] docs = new int[results.size()];
        float[] scores = new float[results.size()];
        float maxScore = 0.0F;

        int rx = 0;

        for (NameIndexQueryResult niqr : results) {
            // The cast needs each result to hold a NameWithDocId; NameWithDocId overrides clone so
            // that a copied name keeps its document id.
            docs[rx] = ((NameWithDocId)niqr.getName()).getDocId();
            scores[rx] = (float) niqr.getMatchScore();
            maxScore = Math.max(maxScore, scores[rx]);
            rx++;
        }

        // The slice starts at offset 0, and both its length and its match count equal the number
        // of results, so the reported count is the rescored count, not the first-pass count.
        return new DocSlice(0, docs.length, docs, scores, docs.length, maxScore);
    }
}
