package com.dorrolia.rni.index;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.index.internal.AbstractStandardIndex;
import com.dorrolia.rni.index.internal.ClumpingCollector;
import com.dorrolia.rni.index.internal.DateFieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.index.internal.LuceneQueryVisitor;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.index.internal.QueryVisitor;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;
import com.dorrolia.rni.match.internal.DateMatchResult;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.shaded.org.apache.lucene.document.Document;
import com.dorrolia.shaded.org.apache.lucene.document.Field;
import com.dorrolia.shaded.org.apache.lucene.document.IntPoint;
import com.dorrolia.shaded.org.apache.lucene.index.IndexWriter;
import com.dorrolia.shaded.org.apache.lucene.search.IndexSearcher;
import com.dorrolia.shaded.org.apache.lucene.search.Query;
import com.dorrolia.shaded.org.apache.lucene.search.ScoreDoc;
import com.dorrolia.shaded.org.apache.lucene.search.TopDocs;
import com.dorrolia.shaded.org.apache.lucene.util.BytesRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A date index.
 *
 * <p>Dates are indexed by their day, month, century and year fields and looked up
 * in two passes: a coarse Lucene range query followed by date match scoring.</p>
 */
public final class StandardDateIndex extends AbstractStandardIndex {
    private static final Logger LOG =
            LoggerFactory.getLogger(StandardDateIndex.class);

    /**
     * Parameters are read once per class load from the static profile and shared by all instances.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * First-pass range parameters of the date index.
     *
     */
    public static class Params extends StaticParameterSet {
        /** Range for checking day fields. */
        int dayRange;
        /** Range for month fields. */
        int monthRange;
        /** Range for year fields. */
        int yearRange;

        @Override
        protected void setUp() {
            // The three ranges bound how far an indexed day, month or two-digit year may differ
            // from the query and still pass the first pass.
            dayRange = getInt("firstPassDayRange");
            monthRange = getInt("firstPassMonthRange");
            yearRange = getInt("firstPassYearRange");
        }
    }

    /**
     * Constructor that initializes an index from the given name.
     *
     * @param mode of operation
     * @param indexPathname is the name of the index directory.
     * @param description is a description of the builder (may be null)
     * @throws NameIndexStoreException on tx error
     */
    private StandardDateIndex(final OpenMode mode,
                              final String indexPathname,
                              final String description)
            throws NameIndexStoreException {
        super(mode, indexPathname, description);
    }

    /**
     * Create a new Date-based Index, probably overwriting the content of the existing index
     * in this location.
     *
     * @param indexPathname location in filesystem
     * @return date index
     * @throws NameIndexStoreException on IO error
     */
    public static StandardDateIndex create(String indexPathname) throws NameIndexStoreException {
        return new StandardDateIndex(OpenMode.CREATE, indexPathname, null);
    }

    /**
     * Create a new Date-based Index, probably overwriting the content of the existing index
     * in this location.
     *
     * @param indexPathname location in filesystem
     * @param description of the index
     * @return date index
     * @throws NameIndexStoreException on IO error
     */
    public static StandardDateIndex create(String indexPathname, String description) throws NameIndexStoreException {
        return new StandardDateIndex(OpenMode.CREATE, indexPathname, description);
    }

    /**
     * Create a new in-memory Date-based Index.
     * @return a new in-memory index
     * @throws NameIndexStoreException if the underlying transactional store could not be created
     */
    public static StandardDateIndex createMemory() throws NameIndexStoreException {
        return new StandardDateIndex(OpenMode.MEMORY, null, null);
    }

    /**
     * Open an existing Date-based Index.
     * @param indexPathname directory containing the existing index.
     * @return a usable index.
     * @throws NameIndexStoreException if the index is not found
     */
    public static StandardDateIndex open(String indexPathname) throws NameIndexStoreException {
        return new StandardDateIndex(OpenMode.OPEN, indexPathname, null);
    }

    /**
     * Add a single Date to the index in its own transaction.
     *
     * @param date does NOT have to be unique.
     * @throws NameIndexException on NSX error
     * @throws IOException on IO error
     */
    public void addDate(final DateSpec date) throws NameIndexException, IOException {
        // The searcher is marked obsolete only after commit, so later searches see the new
        // document.
        final IndexWriter iw = store.getResourcePool().getWriter();
        try {
            Document doc = getDocFromDate(date);
            iw.addDocument(doc);
            iw.commit();
            store.getResourcePool().markSearcherObsolete();
        } finally {
            store.getResourcePool().releaseWriter();
        }
    }

    /**
     * All dates go into one commit, so readers see the whole batch together rather than one date
     * at a time.
     */
    void addDates(Collection<DateSpec> dates) throws IOException {
        final IndexWriter iw = store.getResourcePool().getWriter();
        try {
            for (DateSpec ds : dates) {
                iw.addDocument(getDocFromDate(ds));

            }
            iw.commit();
            store.getResourcePool().markSearcherObsolete();
        } finally {
            store.getResourcePool().releaseWriter();
        }
    }

    private Document getDocFromDate(final DateSpec date) {

        // Add a document.
        Document doc = new Document();
        // Integer fields become points, the stored date goes in as binary.
        for (DateFieldSpec f : deriveFieldsForDate(date)) {
            // Integer fields become IntPoints so they can be range-queried. The serialized date is
            // stored as binary so the full DateSpec can be rebuilt from a hit.
            if (f.isInt()) {
                doc.add(new IntPoint(f.getField().fieldName(), f.getIntValue()));
            } else {
                doc.add(new Field(f.getField().fieldName(), f.getBinaryValue(), f.getField().debuggingFieldType()));
            }
        }
        return doc;
    }

    /**
     * Split a DateSpec into a collection of fields we will index.
     * @param date the date to look for.
     * @return a collection of fields.
     */
    public static Collection<DateFieldSpec> deriveFieldsForDate(DateSpec date) {
        LicenseChecker.checkLicense();
        Collection<DateFieldSpec> doc = new ArrayList<>();
        // The serialized date is always stored. Day, month and year are indexed only when
        // specified, but the century is always indexed.
        doc.add(new DateFieldSpec(IndexFields.DATE_STORE, date.serialize()));

        // Add all available atom fields separately
        if (date.isDaySpecified()) {
            doc.add(new DateFieldSpec(IndexFields.DATE_DAY_FIELD, date.getDay()));
        }
        if (date.isMonthSpecified()) {
            doc.add(new DateFieldSpec(IndexFields.DATE_MONTH_FIELD, date.getMonth()));
        }
        doc.add(new DateFieldSpec(IndexFields.DATE_CENTURY_FIELD, date.getCentury()));
        if (date.isYearSpecified()) {
            doc.add(new DateFieldSpec(IndexFields.DATE_YEAR_FIELD, date.getYear()));
            // The two-digit year is indexed separately so queries can match it regardless of
            // century.
            doc.add(new DateFieldSpec(IndexFields.DATE_YEAR_MOD_100_FIELD, date.getYearWithoutCentury()));
        }
        return doc;
    }

    /**
     * Look up a date in the tables.
     * @param query the query
     * @return the collection of results or an empty collection.
     * @throws java.io.IOException on IO error
     * @throws com.dorrolia.rnt.RNTException tx error
     */
    public List<DateIndexQueryResult> query(DateIndexQuery query) throws IOException, RNTException {
        List<DateIndexQueryResult> ri = queryFirstPass(query);
        return querySecondPass(query, ri);
    }

    /**
     * Return a list of dates from the index that match the search parameters in the specified query.
     * @param query the search parameters.
     * @return collection of dates that match the query.
     * @throws IOException on IO error
     */
    public List<DateIndexQueryResult> queryFirstPass(DateIndexQuery query) throws IOException {
        query.validateQuery();
        LOG.debug("StandardDateIndex.lookup: Looking up" + query.getDate().toString());

        List<DateIndexQueryResult> acceptedResults = new ArrayList<>();

        QuerySpec spec = makeBooleanQuery(buildQueryClauses(query), 0, true);

        Query bq = spec.accept(new LuceneQueryVisitor());

        IndexSearcher txSearcher = store.getResourcePool().getSearcher();

        int maxDates;
        // -99 means no limit, and the writer's maxDoc then serves as the hit cap. The writer is
        // borrowed only for that count and released at once.
        if (query.getMaximumDatesToConsider() == -99) {
            maxDates = store.getResourcePool().getWriter().maxDoc();
            store.getResourcePool().releaseWriter();
        } else {
            maxDates = query.getMaximumDatesToConsider();
        }
        Iterable<DateIndexQueryResult> toReturn = null;
        try {
            toReturn = new LookupIterable(new LookupIterator(txSearcher, bq, maxDates));
            int dateCount = 0;
            for (DateIndexQueryResult storeResult : toReturn) {
                // TODO: scoring. For now, filter date results that are beginning to fall below
                // the date score threshold we mandate for 'good' dates. The second pass will
                // reject them anyway, but we can save some time.
                if ((dateCount < maxDates || maxDates == -99)
                        && storeResult.getMatchScore() >= query.getMinimumScoreToCheck()) {
                    acceptedResults.add(storeResult);
                    dateCount++;
                }
            }
        } finally {
            if (toReturn != null) {
                ((LookupIterable)toReturn).close();
            }
            store.getResourcePool().releaseSearcher(txSearcher);
        }
        return acceptedResults;
    }

    /**
     * Do the second pass on the given set of results. This is the pass that uses the date scoring
     * routines to produce the final ordering.
     * @param query how we got here
     * @param queryIterable first pass results.
     * @return second pass results
     */
    private static List<DateIndexQueryResult> querySecondPass(
            DateIndexQuery query,
            Iterable<DateIndexQueryResult> queryIterable) {
        List<DateSpec> datesToCheck = getDatesToCheck(query, queryIterable);

        // loop through each one and score it against the input date.

        List<DateIndexQueryResult> acceptedResults = new ArrayList<>();

        try (MatchScorer ms = new MatchScorer()) {
            for (DateSpec date : datesToCheck) {
                // Only results scoring at or above the query's date data minimum are kept. The
                // first-pass score is discarded and replaced by the match result.
                double minimumMatchScore = query.getDateDataMinimumMatchScore();
                DateMatchResult result =
                        ms.getResult(query.getDate(), date);
                if (result.getScore() >= minimumMatchScore) {
                    acceptedResults.add(new DateIndexQueryResult(date, result));
                }
            }
        }
        // sort by score.
        Collections.sort(acceptedResults);
        if (query.getMaximumResultsToReturn() != -99
                && acceptedResults.size() > query.getMaximumResultsToReturn()) {
            // subList returns a view backed by the full list, not a copy.
            return acceptedResults.subList(0, query.getMaximumResultsToReturn());
        }

        return acceptedResults;
    }


    /**
     * Given the first results converts them to a List of dates, capped at the
     * maximum number of dates to check set in the query (-99 means no cap).
     *
     * @param query the query holding the cap
     * @param results first pass results
     * @return the dates to score in the second pass
     */
    private static List<DateSpec> getDatesToCheck(DateIndexQuery query,
            Iterable<DateIndexQueryResult> results) {
        int count;
        int maxCount = query.getMaximumDatesToCheck();
        // Integer.MAX_VALUE stands in for no cap, so the count test below never breaks the loop.
        if (maxCount == -99) {
            maxCount = Integer.MAX_VALUE; // essentially infinite.
        }
        List<DateSpec> rv = new ArrayList<>();
        count = 0;
        for (DateIndexQueryResult result : results) {
            count++;
            // The count is checked after incrementing, so exactly maxCount dates are kept. With a
            // cap of 0, none are kept.
            if (count > maxCount) {
                break;
            }
            rv.add(result.getDate());
        }
        return rv;
    }


    /**
     * Builds the first pass boolean query. It only has to narrow the index down to candidates;
     * the real scoring occurs in the second pass.
     *
     * <p>Range clauses on day, month and year are combined into one required clause;
     * boosted clauses for closer values are added as SHOULD clauses.
     *
     * @param query the query
     * @return list of query clauses
     */
    private static List<QueryVisitor.ClauseSpec> buildQueryClauses(final DateIndexQuery query) {

        // Build the query search struct.
        List<QueryVisitor.ClauseSpec> clauses = new ArrayList<>();

        List<QueryVisitor.ClauseSpec> mustClauses = new ArrayList<>();

        // Each specified field adds a wide range to the required set and two boosted SHOULD
        // clauses, exact and half range, so nearer values rank higher. Integer division makes the
        // half range of 1 equal to 0.
        if (query.getDate().isDaySpecified()) {
            addShouldClause(mustClauses, IndexFields.DATE_DAY_FIELD,
                    query.getDate().getDay(), PARAM.dayRange);
            addShouldClause(clauses, IndexFields.DATE_DAY_FIELD,
                    query.getDate().getDay(), 0, 1.2f);
            addShouldClause(clauses, IndexFields.DATE_DAY_FIELD,
                    query.getDate().getDay(), PARAM.dayRange / 2, 1.1f);
        }

        if (query.getDate().isMonthSpecified()) {
            addShouldClause(mustClauses, IndexFields.DATE_MONTH_FIELD,
                    query.getDate().getMonth(), PARAM.monthRange);
            addShouldClause(clauses, IndexFields.DATE_MONTH_FIELD,
                    query.getDate().getMonth(), 0, 1.2f);
            addShouldClause(clauses, IndexFields.DATE_MONTH_FIELD,
                    query.getDate().getMonth(), PARAM.monthRange / 2, 1.1f);
        }

        if (query.getDate().isYearSpecified()) {

            if (query.getDate().isCenturySpecified()) {
                // The full year gets a range four times the year range with a heavy boost. It is
                // only a SHOULD clause, so it ranks candidates without excluding any.
                addShouldClause(clauses, IndexFields.DATE_YEAR_FIELD,
                        query.getDate().getYear(), PARAM.yearRange * 4, 5.0f);

                addShouldClause(clauses, IndexFields.DATE_CENTURY_FIELD,
                        query.getDate().getCentury(), 0, (float) 5.0); // no range.
            }

            int yearWithoutCentury = query.getDate().getYearWithoutCentury();
            addShouldClause(clauses, IndexFields.DATE_YEAR_MOD_100_FIELD,
                    yearWithoutCentury, 0, 1.2f);

            // The two-digit year, not the full year, carries the required range, so a query year
            // matches indexed years in other centuries.
            addShouldClause(mustClauses, IndexFields.DATE_YEAR_MOD_100_FIELD,
                    yearWithoutCentury, PARAM.yearRange);
            addShouldClause(clauses, IndexFields.DATE_YEAR_MOD_100_FIELD,
                    yearWithoutCentury, PARAM.yearRange / 2, 1.1f);

            // the two-digit year wraps around, e.g. 99 is close to 00
            addShouldClauseSimulateLooping(mustClauses, IndexFields.DATE_YEAR_MOD_100_FIELD,
                    yearWithoutCentury, PARAM.yearRange, 1.0f, 0, 99);
            addShouldClauseSimulateLooping(clauses, IndexFields.DATE_YEAR_MOD_100_FIELD,
                    yearWithoutCentury, PARAM.yearRange / 2, 1.1f, 0, 99);
        }

        // combine the range clauses into one required clause.
        addMustClause(clauses, makeBooleanQuery(mustClauses, 1, false));
        return clauses;
    }

    /**
     * Extra clauses go into the same list as the plain range clause, so a wrapped match is
     * accepted just like a match inside the plain range. Nothing is added when the value sits at
     * least range away from both ends.
     */
    private static void addShouldClauseSimulateLooping(List<QueryVisitor.ClauseSpec> clauses,
                                                       IndexFields field,
                                                       int value, int range, float boost, int minVal, int maxVal) {
        // Add clauses that simulate the range wrapping around between minVal and maxVal.
        if (range > maxVal) {
            return; // wrapping is not supported for ranges wider than the field's values.
        }
        if (value - minVal < range) {
            // the range runs below minVal: continue it downward from maxVal.
            int maxOverlap = (range - (value - minVal)) - 1;
            addShouldClause(clauses, field, maxVal, maxOverlap, boost);
        }
        if (maxVal - value < range) {
            // the range runs above maxVal: continue it upward from minVal.
            int maxOverlap = (range - (maxVal - value)) - 1;
            addShouldClause(clauses, field, minVal, maxOverlap, boost);
        }
    }

    private static void addShouldClause(List<QueryVisitor.ClauseSpec> clauses,
                                   IndexFields field,
                                   int value,
                                   int range) {
        addShouldClause(clauses, new DateFieldSpec(field, value, range));

    }

    private static void addShouldClause(List<QueryVisitor.ClauseSpec> clauses,
                                        IndexFields field,
                                        int value,
                                        int range,
                                        float boost) {
        addShouldClause(clauses, new DateFieldSpec(field, value, range, boost));
    }

    /** Implementation of Iterable (single use).
     *
     */
    private class LookupIterable implements Iterable<DateIndexQueryResult> {

        LookupIterator iterator;
        boolean gaveIterator;


        LookupIterable(LookupIterator iterator) {
            this.iterator = iterator;
        }

        @Override
        public Iterator<DateIndexQueryResult> iterator() {
            // The single iterator is shared, so a second iteration would see it already consumed.
            // Instead the call throws.
            if (gaveIterator) {
                throw new RuntimeException("Date lookup Iterables only support a single iteration.");
            }
            gaveIterator = true;
            return iterator;
        }

        // Nothing to release.
        public void close() {
        }

        public long getTotalHits() {
            return iterator.getTotalHits();
        }
    }

    /** Implementation of Iterator.
     *
     */
    private class LookupIterator implements Iterator<DateIndexQueryResult> {

        private boolean atTheEnd;

        private TopDocs topDocs;
        private int docx;

        private Exception error = null;

        private IndexSearcher searcher;

        LookupIterator(IndexSearcher txSearcher, Query bq, int maxHits) throws IOException {

            searcher = txSearcher;

            ClumpingCollector collector = new ClumpingCollector(maxHits);

            searcher.search(bq, collector);
            topDocs = collector.topDocs();
        }

        @Override
        public DateIndexQueryResult next() {
            // Once a stored-document read has failed, every later call fails as well, carrying the
            // original error.
            if (error != null) {
                throw new NoSuchElementException(error.toString());
            }
            if (atTheEnd) {
                throw new NoSuchElementException();
            }

            // Running past the end sets atTheEnd, so later calls fail fast. hasNext does not read
            // that flag.
            if (docx >= topDocs.scoreDocs.length) {
                atTheEnd = true;
                throw new NoSuchElementException();
            }
            ScoreDoc sd;
            Document d;
            double score;
            try {
                sd = topDocs.scoreDocs[docx];
                d = searcher.doc(sd.doc);
                score = sd.score;
                // The index advances only after a successful read, so a failed read does not skip
                // the document.
                docx++;
            } catch (IOException e) {
                // remember the failure so later calls fail as well.
                error = e;
                throw new RuntimeException(e);
            }
            return new DateIndexQueryResult(deriveDateFromDoc(d), score);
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

    private DateSpec deriveDateFromDoc(final Document doc) {
        BytesRef dateBytes = doc.getField(IndexFields.DATE_STORE.fieldName()).binaryValue();
        // Every document made by getDocFromDate carries this field, so a missing value means the
        // document was not written by this class.
        if (dateBytes == null) {
            throw new RuntimeException("Missing stored date data.");
        }
        // The whole backing array of the BytesRef is passed, ignoring its offset and length.
        return DateSpec.deserialize(dateBytes.bytes);
    }

    /**
     * For testing, retrieving a raw Lucene query, for Lucene 1st pass 'explain'
     * @param query the query
     * @return the query spec
     * @throws NameIndexStoreException on index error
     */
    public static QuerySpec buildQuerySpec(final DateIndexQuery query) throws NameIndexStoreException {
        return makeBooleanQuery(buildQueryClauses(query), 0, true);
    }

    /**
     * Use the date match algorithm to filter a collection.
     * This does not scale well to large data sets...
     * Results are sorted based on the date score.
     * @param date for lookup
     * @param dates  The set to be filtered.  No duplicates (probably not a good idea anyways, would potentially
     * lead to some odd behavior in this engine).
     * @return the filtered dates.
     * @throws RNTException for tx err
     * @throws NameIndexException for regular err
     */
    public static List<DateIndexQueryResult> filterCollection(
            final DateSpec date,
            final Collection<DateSpec> dates)
            throws RNTException, NameIndexException {
        // Copying the date through the builder keeps the caller's DateSpec out of the query. Every
        // cap is -99, so all matching dates are returned.
        DateIndexQuery query = new DateIndexQuery(new DateSpecBuilder(date).build());
        query.setMaximumDatesToConsider(-99);
        query.setMaximumDatesToCheck(-99);
        query.setMaximumResultsToReturn(-99);
        return filterCollection(query, dates);
    }


    /**
     * Use the date match algorithm to filter a collection.
     * Pass in a setup date index query, and the collection you want filtered.
     * This does not scale well to large data sets...
     * Results are sorted based on the date score.
     * @param query the query
     * @param dates  The set to be filtered.  No duplicates (probably not a good idea anyways, would potentially
     * lead to some odd behavior in this engine).
     * @return the filtered dates.
     * @throws NameIndexException on low level failure
     * @throws RNTException on tx error
     */
    public static List<DateIndexQueryResult> filterCollection(
            final DateIndexQuery query,
            final Collection<DateSpec> dates)
            throws NameIndexException, RNTException {
        query.validateQuery();

        // Make the DateIndexQueryResults, which just hold the date and a placeholder score.
        List<DateIndexQueryResult> processQueryDateList = new ArrayList<>(dates.size());
        for (DateSpec d : dates) {
            // Each date is rebuilt through the builder before scoring. The 1.0 score is a fixed
            // placeholder, since only the second-pass score survives.
            DateSpec processDate = new DateSpecBuilder(d).build();
            processQueryDateList.add(new DateIndexQueryResult(processDate, 1.0));
        }

        // sort with the filter comparator to enforce a predictable ordering.
        Collections.sort(processQueryDateList, DateIndexQueryResult.FILTER_COMPARATOR);
        return querySecondPass(query, processQueryDateList);
    }

}
