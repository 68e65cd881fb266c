package com.dorrolia.rni.index;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.index.internal.AbstractStandardIndex;
import com.dorrolia.rni.index.internal.AddressOverrideTable;
import com.dorrolia.rni.index.internal.ClumpingCollector;
import com.dorrolia.rni.index.internal.FieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.index.internal.LuceneQueryVisitor;
import com.dorrolia.rni.index.internal.MetaphoneEncoder;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.index.internal.QueryVisitor;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.internal.AddressMatchResult;
import com.dorrolia.rni.match.internal.CompleteAddressSpec;
import com.dorrolia.rni.match.internal.StringUtils;
import com.dorrolia.shaded.org.apache.lucene.document.Document;
import com.dorrolia.shaded.org.apache.lucene.document.Field;
import com.dorrolia.shaded.org.apache.lucene.document.FieldType;
import com.dorrolia.shaded.org.apache.lucene.index.IndexWriter;
import com.dorrolia.shaded.org.apache.lucene.index.Term;
import com.dorrolia.shaded.org.apache.lucene.search.IndexSearcher;
import com.dorrolia.shaded.org.apache.lucene.search.Query;
import com.dorrolia.shaded.org.apache.lucene.search.ScoreDoc;
import com.dorrolia.shaded.org.apache.lucene.search.TopDocs;
import com.dorrolia.shaded.org.apache.lucene.util.BytesRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This index/retrieval system is designed to find matching addresses.
 * Candidates are returned based on the strength of their match.
 *
 <h2>Implementation overview</h2>

 Lucene is used for indexing and retrieval. Candidate addresses are prefiltered based on the presence of
 equal tokens (or equal phonetic bigrams).  Candidates are then rescored against the query address using a
 {@link MatchScorer}.
 */
public final class StandardAddressIndex extends AbstractStandardIndex {

    /**
     * Class for configuring an AddressIndex using string based properties.
     */
    public static class Params extends StaticParameterSet {
        boolean debuggableIndex;

        @Override
        protected void setUp() {
            debuggableIndex = getBoolean("debuggableIndex");
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(StandardAddressIndex.class);
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    private StandardAddressIndex(OpenMode mode, String indexPathname, String description) throws NameIndexStoreException {
        super(mode, indexPathname, description);
    }

    /**
     * Create a new, empty address index.
     * @param indexPathname pathname to write the index.
     * @throws NameIndexStoreException if the index cannot be created
     * @return an AddressIndex object
     */
    public static StandardAddressIndex create(String indexPathname) throws NameIndexStoreException {
        return new StandardAddressIndex(OpenMode.CREATE, indexPathname, null);
    }

    /**
     * Create an address index with the designated indexPathname and with the provided description.
     * @param indexPathname pathname to write the index.
     * @param description - description written to the index.
     * @throws NameIndexStoreException if the index cannot be created
     * @return an AddressIndex object
     */
    public static StandardAddressIndex create(String indexPathname, String description) throws NameIndexStoreException {
        return new StandardAddressIndex(OpenMode.CREATE, indexPathname, description);
    }

    /**
     * Open an existing address index.
     * @param indexPathname The pathname to open.
     * @return an AddressIndex object.
     * @throws NameIndexStoreException indicates index failure.
     */
    public static StandardAddressIndex open(String indexPathname) throws NameIndexStoreException {
        return new StandardAddressIndex(OpenMode.OPEN, indexPathname, null);
    }

    /**
     * Create a memory index. Useful for caching a list for filtering.
     * @return an AddressIndex object
     * @throws NameIndexStoreException if the index cannot be created
     */
    public static StandardAddressIndex createMemory() throws NameIndexStoreException {
        return new StandardAddressIndex(OpenMode.MEMORY, null, null);
    }

    private static void addField(Document doc, FieldSpec spec) {
        IndexFields field = spec.getField();
        // The debuggableIndex parameter is read once into a static setting, so it applies to all
        // documents written by this class loader.
        FieldType type = PARAM.debuggableIndex ? field.debuggingFieldType() : field.fieldType();
        String name = field.fieldName();
        // Binary fields take the byte value of the spec and the others its string value; only one
        // of them is used per field.
        if (field.isBinary()) {
            doc.add(new Field(name, spec.getBinaryValue(), type));
        } else {
            doc.add(new Field(name, spec.getStringValue(), type));
        }
    }

    private static Document makeDocument(AddressSpec addr) {
        Document doc = new Document();

        for (FieldSpec fieldSpec : deriveFieldsForAddressWithLicense(addr.obtainCompletedAddress())) {
            addField(doc, fieldSpec);
        }

        return doc;
    }

    private static Set<String> getBigrams(CompleteAddressSpec addr, AddressField.Group group) {
        Set<String> bigrams = new HashSet<>();
        for (AddressField field : group.getFields()) {
            List<String> toks = addr.getNormalized(field);
            if (toks == null) {
                continue;
            }
            for (String tok : toks) {
                // Each token contributes bigrams from both metaphone variants, so the same token
                // can match on either encoding; the set removes duplicates across tokens and
                // fields.
                StringUtils.collectBigrams(bigrams, MetaphoneEncoder.encode(tok, false));
                StringUtils.collectBigrams(bigrams, MetaphoneEncoder.encode(tok, true));
            }
        }
        return bigrams;
    }

    private static String getBigramString(CompleteAddressSpec addr, AddressField.Group group) {
        return String.join(" ", getBigrams(addr, group));
    }

    private static Set<String> getPostCodePathPrefixes(CompleteAddressSpec addr) {
        List<String> pathList = addr.getNormalized(AddressField.POST_CODE_PATH);
        Set<String> rv = new HashSet<>();
        if (pathList == null) {
            return rv;
        }
        // Only the first element of the normalized list is read; any further entries are ignored
        // when assertions are off.
        assert pathList.size() == 1;
        List<String> path = new ArrayList<>();
        int i = 0;
        // Splitting on "/" yields empty elements for leading, trailing or doubled slashes; they
        // are skipped for the prefix but still advance the position counter i, so positions count
        // raw split slots, not kept elements.
        for (String elt : pathList.get(0).split("/")) {
            if (!elt.isEmpty()) {
                path.add(elt);
                // A prefix is emitted only once the raw position reaches 3, so the shortest prefix
                // joins the kept elements of the first four slots. For "/a/b/c/d/e" the split
                // gives "", "a", "b", "c", "d", "e": prefixes "abc" (at i=3), "abcd" and "abcde"
                // are added, with no separator between elements.
                if (i >= 3) {
                    rv.add(String.join("", path));
                }
            }
            i++;
        }
        return rv;
    }

    private static String getPostCodePathString(CompleteAddressSpec addr) {
        return String.join(" ", getPostCodePathPrefixes(addr));
    }


    private static String getTokenString(CompleteAddressSpec addr, AddressField.Group group) {
        Set<String> vals = new HashSet<>();
        for (AddressField field : group.getFields()) {
            List<String> toks = addr.getNormalized(field);
            if (toks == null) {
                continue;
            }
            for (String tok : toks) {
                vals.add(tok);
            }
        }
        return String.join(" ", vals);
    }

    private static void addFieldSpec(Collection<FieldSpec> doc, IndexFields field, String value) {
        // Null or empty values are skipped, so a group with no normalized tokens produces no field
        // at all in the document.
        if (value == null || value.isEmpty()) {
            return;
        }
        doc.add(new FieldSpec(field, value));
    }

    private static Collection<FieldSpec> deriveFieldsForAddressWithLicense(CompleteAddressSpec address) {
        Collection<FieldSpec> doc = new ArrayList<>();
        // The serialized address is always stored, even when every other field is empty, because
        // deriveAddressFromDoc rebuilds results from it.
        doc.add(new FieldSpec(IndexFields.ADDR_STORE, address.serialize()));

        // Without a UID the document has no UID field and cannot be removed through deleteAddress
        // or matched by the UID filter.
        addFieldSpec(doc, IndexFields.ADDR_UID_FIELD, address.getUID());

        addFieldSpec(doc, IndexFields.ADDR_HOUSE_BIGRAMS, getBigramString(address, AddressField.Group.HOUSE));
        addFieldSpec(doc, IndexFields.ADDR_ROAD_BIGRAMS, getBigramString(address, AddressField.Group.ROAD));
        addFieldSpec(doc, IndexFields.ADDR_CITY_BIGRAMS, getBigramString(address, AddressField.Group.CITY));
        addFieldSpec(doc, IndexFields.ADDR_STATE_BIGRAMS, getBigramString(address, AddressField.Group.STATE));
        addFieldSpec(doc, IndexFields.ADDR_COUNTRY_BIGRAMS, getBigramString(address, AddressField.Group.COUNTRY));

        addFieldSpec(doc, IndexFields.ADDR_ROAD_TOKENS, getTokenString(address, AddressField.Group.ROAD));
        addFieldSpec(doc, IndexFields.ADDR_HOUSE_TOKENS, getTokenString(address, AddressField.Group.HOUSE));
        addFieldSpec(doc, IndexFields.ADDR_CITY_TOKENS, getTokenString(address, AddressField.Group.CITY));
        addFieldSpec(doc, IndexFields.ADDR_STATE_TOKENS, getTokenString(address, AddressField.Group.STATE));
        addFieldSpec(doc, IndexFields.ADDR_COUNTRY_TOKENS, getTokenString(address, AddressField.Group.COUNTRY));
        addFieldSpec(doc, IndexFields.ADDR_HOUSE_NUMBER_TOKENS, getTokenString(address, AddressField.Group.HOUSE_NUMBER));

        addFieldSpec(doc, IndexFields.ADDR_UNIT_TOKENS, getTokenString(address, AddressField.Group.UNIT));
        addFieldSpec(doc, IndexFields.ADDR_PO_BOX_TOKENS, getTokenString(address, AddressField.Group.PO_BOX));
        addFieldSpec(doc, IndexFields.ADDR_POST_CODE_TOKENS, getTokenString(address, AddressField.Group.POST_CODE));

        addFieldSpec(doc, IndexFields.ADDR_POST_CODE_PATH_TOKENS, getPostCodePathString(address));

        return doc;
    }

    /**
     * Derive zero or more FieldSpecs from an AddressSpec, after checking the license.
     * @param address an AddressSpec.
     * @return one or more FieldSpecs.
     */
    public static Collection<FieldSpec> deriveFieldsForAddress(AddressSpec address) {
        // The license is checked only on this public entry; internal indexing goes straight to
        // deriveFieldsForAddressWithLicense.
        LicenseChecker.checkLicense();
        return deriveFieldsForAddressWithLicense(address.obtainCompletedAddress());
    }

    /**
     * Add an address to the index.
     * @param addr An AddressSpec to add to this index.
     * @throws IOException If an addition error occurs.
     */
    public void addAddress(AddressSpec addr) throws IOException {
        IndexWriter iw = store.getResourcePool().getWriter();
        try {
            iw.addDocument(makeDocument(addr));
            // Each addition is committed on its own, and the cached searcher is then marked obsolete
            // so later queries see the new document. The writer is released whether or not the
            // add and commit succeed.
            iw.commit();
            store.getResourcePool().markSearcherObsolete(); // addAddress makes the searcher old
        } finally {
            store.getResourcePool().releaseWriter();
        }
    }

    /**
     * Delete an address, given a key, from the existing index.
     * @param key The UID of the address, as given when it was added to the index.
     * @throws NameIndexException If the delete operation fails.
     */
    public void deleteAddress(String key) throws NameIndexException {
        deleteDocumentByTerm(new Term(IndexFields.ADDR_UID_FIELD.fieldName(), key));
    }

    /**
     * Returns a sorted list of results for the highest scoring address matches to the query
     * @param query - query to match to
     * @return sorted list of AddressQueryResults
     * @throws IOException
     * @throws NameMatchingException
     */
    public List<AddressIndexQueryResult> query(AddressIndexQuery query) throws IOException, NameMatchingException {
        List<AddressIndexQueryResult> resultList = queryFirstPass(query);
        return querySecondPass(query, resultList);
    }

    /**
     * Builds a query according to the input AddressQuery, and matches to address index according to these rules
     * @param query - query to match to
     * @return List of AddressQueryResults
     * @throws IOException
     */
    public List<AddressIndexQueryResult> queryFirstPass(AddressIndexQuery query) throws IOException {
        query.validateQuery();
        LOG.debug("StandardAddressIndex.lookup: Looking up" + query.getAddress().toString());
        List<AddressIndexQueryResult> acceptedResults = new ArrayList<>();
        // Built the same way as buildQuerySpec, so the public query spec and the executed Lucene
        // query stay in step.
        QuerySpec spec = makeBooleanQuery(buildQueryClauses(query), 0, true);
        Query bq = spec.accept(new LuceneQueryVisitor());

        IndexSearcher txSearcher = store.getResourcePool().getSearcher();
        int maxAddresses;

        // -99 means unlimited
        if (query.getMaximumAddressesToConsider() == -99) {
            IndexWriter iw = store.getResourcePool().getWriter();
            maxAddresses = iw.maxDoc();
            store.getResourcePool().releaseWriter();
        } else {
            maxAddresses = query.getMaximumAddressesToConsider();
        }

        // The search runs fully inside the LookupIterator constructor and only the collected top
        // documents are kept; the iterator still reads stored documents through that searcher,
        // so the searcher is released only after iteration.
        LookupIterable toReturn = null;
        try {
            toReturn = new LookupIterable(new LookupIterator(txSearcher, bq, maxAddresses));
            int addressCount = 0;
            for (AddressIndexQueryResult storeResult : toReturn) {
                // Once maxAddresses results are accepted, the loop keeps running to the end but
                // skips everything, so the iterator is always drained. A result is also skipped
                // when its score is below the minimum, and a NaN score fails the comparison and is
                // skipped too.
                if (((addressCount >= maxAddresses) && (!(maxAddresses == -99)))
                    || (!(storeResult.getMatchScore() >= query.getMinimumScoreToCheck()))) {
                    continue;
                }
                acceptedResults.add(storeResult);
                addressCount++;
            }
        } finally {
            if (toReturn != null) {
                toReturn.close();
            }
            store.getResourcePool().releaseSearcher(txSearcher);
        }
        return acceptedResults;
    }

    private static List<AddressIndexQueryResult> querySecondPass(AddressIndexQuery query, Iterable<AddressIndexQueryResult> queryResultIterable) throws NameMatchingException {
        List<AddressSpec> addressesToCheck = getAddressesToCheck(query, queryResultIterable);

        List<AddressIndexQueryResult> acceptedResults = new ArrayList<>();

        try (MatchScorer ms = new MatchScorer()) {
            for (AddressSpec address : addressesToCheck) {
                // The minimum is read from the query on every iteration, so a change to the query
                // during scoring would take effect mid-loop.
                double minimumMatchScore = query.getAddressDataMinimumMatchScore();

                AddressMatchResult result = ms.getResult(query.getAddress(), address);

                if (result.getScore() >= minimumMatchScore) {
                    acceptedResults.add(new AddressIndexQueryResult(address, result));
                }
            }
        }

        // Sorting uses the natural ordering of AddressIndexQueryResult, applied only to results at
        // or above the minimum match score.
        Collections.sort(acceptedResults);

        // -99 disables the cap; otherwise the sorted list is cut to the first N entries, returned
        // as a view backed by the full list.
        if (query.getMaximumResultsToReturn() != -99 && acceptedResults.size() > query.getMaximumResultsToReturn()) {
            return acceptedResults.subList(0, query.getMaximumResultsToReturn());
        } else {
            return acceptedResults;
        }
    }

    /**
     * Takes an AddressIndexQuery and an AddressSpec and returns the AddressIndexQueryResult if they match
     * @param addressQuery - Address to match to
     * @param addressToMatch - the Address being matched to the addressQuery
     * @return  AddressQueryResult if addresses match, otherwise an empty result
     * @throws NameMatchingException
     */
    public static AddressIndexQueryResult matchAddresses(AddressIndexQuery addressQuery, AddressSpec addressToMatch) throws NameMatchingException {
        // When the score falls short, the default-constructed result is returned, never null.
        AddressIndexQueryResult result = new AddressIndexQueryResult();
        // This scorer is closed, like the one in querySecondPass.
        try (MatchScorer ms = new MatchScorer()) {

            double minimumMatchScore = addressQuery.getAddressDataMinimumMatchScore();
            AddressMatchResult addressMatchResult = ms.getResult(addressQuery.getAddress(), addressToMatch);

            if (addressMatchResult.getScore() >= minimumMatchScore) {
                result = (new AddressIndexQueryResult(addressToMatch, addressMatchResult));
            }
        }

        return result;
    }

    private static List<AddressSpec> getAddressesToCheck(AddressIndexQuery query, Iterable<AddressIndexQueryResult> queryResultIterable) {
        // -99 means no limit. The count is incremented before the test, so with maxCount 2 the
        // third result triggers the break and exactly two addresses are kept.
        int maxCount = query.getMaximumAddressesToCheck();
        if (maxCount == -99) {
            maxCount = Integer.MAX_VALUE;
        }
        List<AddressSpec> rv = new ArrayList<>();
        int count = 0;
        for (AddressIndexQueryResult result : queryResultIterable) {
            count++;
            if (count > maxCount) {
                break;
            }
            rv.add(result.getAddress());
        }
        return rv;
    }

    private class LookupIterable implements Iterable<AddressIndexQueryResult> {
        LookupIterator iterator;
        boolean gaveIterator;

        LookupIterable(LookupIterator iterator) {
            this.iterator = iterator;
        }


        @Override
        public Iterator<AddressIndexQueryResult> iterator() {
            if (gaveIterator) {
                // The wrapped iterator is stateful and consumed once, so a second call to
                // iterator() fails rather than returning an exhausted iterator.
                throw new RuntimeException("Address lookup Iterables only support a single iteration.");
            } else {
                gaveIterator = true;
                return iterator;
            }
        }

        public void close() {
            // nothing to release
        }

        public long getTotalHits() {
            return iterator.getTotalHits();
        }
    }

    private class LookupIterator implements Iterator<AddressIndexQueryResult> {
        private boolean atTheEnd;
        private TopDocs topDocs;
        private int docx;
        private Exception error = null;
        private IndexSearcher searcher;

        LookupIterator(IndexSearcher txSearcher, Query bq, int maxHits) throws IOException {
            this.searcher = txSearcher;
            ClumpingCollector collector = new ClumpingCollector(maxHits);
            searcher.search(bq, collector);
            topDocs = collector.topDocs();
        }

        @Override
        public AddressIndexQueryResult next() {
            // After an IOException on a stored-document read, every later call reports the saved
            // error instead of retrying the same document, since docx was not advanced.
            if (error != null) {
                throw new NoSuchElementException(error.toString());
            }
            if (atTheEnd) {
                throw new NoSuchElementException();
            }
            // Reaching the end latches atTheEnd so later calls fail at once; hasNext alone still
            // returns false here without setting it.
            if (docx >= topDocs.scoreDocs.length) {
                atTheEnd = true;
                throw new NoSuchElementException();
            }
            Document d;
            double score;
            try {
                ScoreDoc sd = topDocs.scoreDocs[docx];
                d = searcher.doc(sd.doc);
                score = sd.score;
                // The position advances only after the document loads, so a failed read leaves
                // docx on the failing entry.
                ++docx;
            } catch (IOException e) {
                error = e;
                throw new RuntimeException(e);
            }
            return new AddressIndexQueryResult(deriveAddressFromDoc(d), score);
        }

        long getTotalHits() {
            return topDocs.totalHits;
        }

        @Override
        public boolean hasNext() {
            return docx < topDocs.scoreDocs.length;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private AddressSpec deriveAddressFromDoc(Document doc) {
        BytesRef addressBytes;
        // The stored field must be present; a document without ADDR_STORE fails with a
        // NullPointerException before the null check on its bytes.
        addressBytes = doc.getField(IndexFields.ADDR_STORE.fieldName()).binaryValue();
        if (addressBytes != null) {
            // The whole backing array of the BytesRef is passed, ignoring its offset and length,
            // so this relies on the stored value filling its array from index zero.
            return AddressSpec.deserialize(addressBytes.bytes);
        } else {
            throw new RuntimeException("Missing stored address data.");
        }
    }

    /**
     * Build a query.
     * @param query The query.
     * @return a query
     * @throws NameIndexStoreException for anything bad.
     */
    public static QuerySpec buildQuerySpec(AddressIndexQuery query) throws NameIndexStoreException {
        return makeBooleanQuery(buildQueryClauses(query), 0, true);
    }

    private static List<QueryVisitor.ClauseSpec> buildQueryClauses(AddressIndexQuery query) {
        List<QueryVisitor.ClauseSpec> clauses = new ArrayList<>();
        List<QueryVisitor.ClauseSpec> filterClauses = buildFilterClauses(query);
        // The UID filter is added only when requested, as a filter clause, so it restricts
        // candidates without affecting their scores; the remaining clauses are optional matches.
        if (filterClauses.size() != 0) {
            addFilterClause(clauses, makeBooleanQuery(filterClauses));
        }

        CompleteAddressSpec address = query.getAddress().obtainCompletedAddress();
        addTextFieldClauses(address, clauses, AddressField.Group.HOUSE, IndexFields.ADDR_HOUSE_BIGRAMS, IndexFields.ADDR_HOUSE_TOKENS);
        addTextFieldClauses(address, clauses, AddressField.Group.ROAD, IndexFields.ADDR_ROAD_BIGRAMS, IndexFields.ADDR_ROAD_TOKENS);
        addTextFieldClauses(address, clauses, AddressField.Group.CITY, IndexFields.ADDR_CITY_BIGRAMS, IndexFields.ADDR_CITY_TOKENS);
        addTextFieldClauses(address, clauses, AddressField.Group.STATE, IndexFields.ADDR_STATE_BIGRAMS, IndexFields.ADDR_STATE_TOKENS);
        addTextFieldClauses(address, clauses, AddressField.Group.COUNTRY, IndexFields.ADDR_COUNTRY_BIGRAMS, IndexFields.ADDR_COUNTRY_TOKENS);
        addNormalizedTokensToQuery(address, clauses, AddressField.Group.HOUSE_NUMBER, IndexFields.ADDR_HOUSE_NUMBER_TOKENS);
        addNormalizedTokensToQuery(address, clauses, AddressField.Group.UNIT, IndexFields.ADDR_UNIT_TOKENS);
        addNormalizedTokensToQuery(address, clauses, AddressField.Group.PO_BOX, IndexFields.ADDR_PO_BOX_TOKENS);
        addNormalizedTokensToQuery(address, clauses, AddressField.Group.POST_CODE, IndexFields.ADDR_POST_CODE_TOKENS);

        for (String tok : getPostCodePathPrefixes(address)) {
            addShouldClause(clauses, IndexFields.ADDR_POST_CODE_PATH_TOKENS, tok);
        }
        
        return clauses;
    }
    
    private static void addTextFieldClauses(CompleteAddressSpec address, List<QueryVisitor.ClauseSpec> clauses, AddressField.Group group, IndexFields bigramsField, IndexFields tokensField) {
        addBigramsAsQuerySpec(address, clauses, group, bigramsField);
        addNormalizedTokensToQuery(address, clauses, group, tokensField);
    }

    private static void addBigramsAsQuerySpec(CompleteAddressSpec address, List<QueryVisitor.ClauseSpec> clauses, AddressField.Group group, IndexFields field) {
        Set<String> bigrams = getBigrams(address, group);
        if (bigrams.isEmpty()) {
            return;
        }
        List<QuerySpec> specs = new ArrayList<>();
        for (String bigram : bigrams) {
            if (bigram.length() > 0) {
                addQuerySpec(specs, field, bigram);
            }
        }
        addShouldClausesAsSubQuery(clauses, specs);
    }
    
    private static void addNormalizedTokensToQuery(CompleteAddressSpec address, List<QueryVisitor.ClauseSpec> clauses, AddressField.Group group, IndexFields indexField) {
        // Collect the normalized tokens of the group, plus their expansions from the override table,
        // into one set, and then add them to the query.
        Set<String> normToks = new HashSet<>();
        for (AddressField field : group.getFields()) {
            List<String> toks = address.getNormalized(field);
            if (toks == null) {
                continue;
            }
            normToks.addAll(toks);
            // Expansions come from the override table for this group and are added into the same
            // set as the raw tokens, so an expansion that equals a token yields only one clause.
            AddressOverrideTable.get(group).addExpansions(normToks, toks);
        }

        for (String normTok : normToks) {
            // Empty tokens are dropped here because a clause on an empty term would add nothing
            // useful to the query.
            if (normTok.length() > 0) {
                addShouldClause(clauses, indexField, normTok);
            }
        }
    }

    private static List<QueryVisitor.ClauseSpec> buildFilterClauses(AddressIndexQuery query) {       
        /* Query special handling cases:
         * These build queries on specific subsets of the data:
         * UID matches.
         */
        List<QueryVisitor.ClauseSpec> clauses = new ArrayList<>();
        if (query.isTestAddressUID()) {
            addMustClause(clauses, IndexFields.ADDR_UID_FIELD, query.getAddress().getUID());
        }
        return clauses;
    }

    /**
     * Filter a collection of addresses against a query, and return the highest scoring addresses at least as good
     * as the minimum score.
     * @param addr an AddressSpec with filtering criteria.  The criteria can, for example, suggest only a UID-matched address be returned.
     * @param addrs a collection of AddressSpecs to search.
     * @return Scored addresses from the collection that are at least as good as the required minimum score.
     * @throws NameMatchingException if name matching fails
     */
    public static List<AddressIndexQueryResult> filterCollection(AddressSpec addr, Collection<AddressSpec> addrs) throws NameMatchingException {
        AddressIndexQuery query = new AddressIndexQuery(addr);
        // -99 removes each limit, so every address in the collection is scored and every passing
        // one is returned.
        query.setMaximumAddressesToConsider(-99);
        query.setMaximumAddressesToCheck(-99);
        query.setMaximumResultsToReturn(-99);
        return filterCollection(query, addrs);
    }

    /**
     * Filter a collection of addresses against a query, and return the highest scoring addresses at least as good
     * as the minimum score.
     * @param query an AddressIndexQuery.  The query can, for example, suggest only a UID-matched address be returned.
     * @param addrs a collection of AddressSpecs to search.
     * @return Scored addresses from the collection that are at least as good as the required minimum score.
     * @throws NameMatchingException if name matching fails.
     */
    public static List<AddressIndexQueryResult> filterCollection(AddressIndexQuery query, Collection<AddressSpec> addrs) throws NameMatchingException {
        query.validateQuery();

        List<AddressIndexQueryResult> processQueryAddrList = new ArrayList<>(addrs.size());

        for (AddressSpec a : addrs) {
            // Every collection member starts with score 1.0, so no member is dropped before
            // rescoring, and the order given by FILTER_COMPARATOR decides which addresses survive
            // the check limit in the second pass.
            processQueryAddrList.add(new AddressIndexQueryResult(a, 1.0));
        }

        Collections.sort(processQueryAddrList, AddressIndexQueryResult.FILTER_COMPARATOR);

        return querySecondPass(query, processQueryAddrList);
    }
}
