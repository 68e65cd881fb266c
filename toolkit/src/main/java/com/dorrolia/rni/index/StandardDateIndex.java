package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.AbstractStandardIndex;
import com.dorrolia.rni.index.internal.ClumpingCollector;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.IndexQuery;
import com.dorrolia.rni.index.internal.LuceneDateUtils;
import com.dorrolia.rni.index.internal.LuceneQueryVisitor;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;
import com.dorrolia.rni.match.internal.DateMatchResult;
import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.shaded.org.apache.lucene.document.Document;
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
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index and retrieve dates.
 */
public final class StandardDateIndex extends AbstractStandardIndex {
    private static final Logger LOG = LoggerFactory.getLogger(StandardDateIndex.class);

    /**
     * Instances come only from the static factories below.
     */
    private StandardDateIndex(OpenMode mode, String indexPathname, String description) throws NameIndexStoreException {
        super(mode, indexPathname, description);
    }

    /**
     * Creates a new, empty, StandardDateIndex.
     *
     * @param indexPathname  The pathname of the index to create.
     * @return               An empty StandardDateIndex at the indexPathName.
     * @throws NameIndexStoreException if there is a problem creating or opening the index.
     */
    public static StandardDateIndex create(String indexPathname) throws NameIndexStoreException {
        return new StandardDateIndex(OpenMode.CREATE, indexPathname, null);
    }

    /**
     * Creates a new, empty, StandardDateIndex with a description.
     *
     * @param indexPathname  The pathname of the index to create.
     * @param description    The description of the index to create.
     * @return               An empty StandardDateIndex at the indexPathName.
     * @throws NameIndexStoreException if there is a problem creating or opening the index.
     */
    public static StandardDateIndex create(String indexPathname, String description) throws NameIndexStoreException {
        return new StandardDateIndex(OpenMode.CREATE, indexPathname, description);
    }

    /**
     * Creates a new, empty, StandardDateIndex of the "memory" type.
     *
     * @return               An empty in-memory StandardDateIndex.
     * @throws NameIndexStoreException if there is a problem creating or opening the memory index.
     */
    public static StandardDateIndex createMemory() throws NameIndexStoreException {
        // A memory index has no pathname and no description.
        return new StandardDateIndex(OpenMode.MEMORY, null, null);
    }

    /**
     * Opens and loads an existing directory-based StandardDateIndex.
     *
     * @param indexPathname  The pathname of the index to open.
     * @return               An existing StandardDateIndex with the contents of the file directory indexPathName.
     * @throws NameIndexStoreException if there is a problem opening the index.
     */
    public static StandardDateIndex open(String indexPathname) throws NameIndexStoreException {
        return new StandardDateIndex(OpenMode.OPEN, indexPathname, null);
    }

    /**
     * Add a single date to the index.
     * Note, for maximum efficiency on large datasets, the AddDates() method should
     * be used instead as it adds all the dates in a single transaction.
     * @param date The date to add to the index.
     * @throws NameIndexException for issues with the dates.
     * @throws IOException for issues reading/writing the index
     **/
    public void addDate(DateSpec date) throws NameIndexException, IOException {
        // Each call makes its own commit, so adding many dates this way costs one commit per date.
        IndexWriter iw = store.getResourcePool().getWriter();
        try {
            Document doc = LuceneDateUtils.deriveDocFromDate(date);
            iw.addDocument(doc);
            iw.commit();
            // This happens after the commit, and the writer is released last.
            store.getResourcePool().markSearcherObsolete();
        } finally {
            store.getResourcePool().releaseWriter();
        }
    }

    /**
     * Does nothing; dates keyed by string ids are not added to the index.
     *
     * @param dates A map of date-IDs to date lists.
     * @throws NameIndexException for issues with the dates.
     * @throws IOException for issues reading/writing the index
     **/
    // string ids cannot be stored in the index anymore. The invalid docs cannot be added to the index.
    public void addDates(Map<String, List<Matchable>> dates) throws NameIndexException, IOException {

    }

    /**
     * Adds multiple dates to the index.
     * This is the most efficient method for adding dates, transaction
     * wise.
     *
     * @param dates Collection of dates to add to the index
     *
     * @throws IOException for issues reading/writing the index
     **/
    void addDates(Collection<DateSpec> dates) throws IOException {
        // All documents go through one writer and one commit. An empty collection still commits.
        IndexWriter iw = store.getResourcePool().getWriter();
        try {
            for (DateSpec ds : dates) {
                iw.addDocument(LuceneDateUtils.deriveDocFromDate(ds));
            }
            iw.commit();
            store.getResourcePool().markSearcherObsolete();
        } finally {
            store.getResourcePool().releaseWriter();
        }
    }

    /**
     * Perform a query against the dates in the index.
     * @param query Parameters for the query
     * @return List of DateIndexQueryResult objects.
     * Results are returned sorted with the best matches first.
     * @throws IOException if there is an issue reading from the Lucene index.
     * @throws com.dorrolia.rnt.RNTException for issues with the query matching.
     **/
    public List<DateIndexQueryResult> query(DateIndexQuery query)
        throws IOException, RNTException {

        List<DateIndexQueryResult> ri = queryFirstPass(query);

        // Second pass, calculate return match info, limit to minimum field and overall name though
        // we MIGHT check all dates
        return querySecondPass(query, ri);
    }

    /**
     * First pass of query process which does a quick lookup and returns all
     * resulting matching dates from the index.
     * @param query The DateIndexQuery containing the search parameters.
     * @return a List of DateIndexQueryResult objects.
     * @throws IOException For problems reading the index.
     */
    public List<DateIndexQueryResult> queryFirstPass(DateIndexQuery query) throws IOException {
        // Validation comes first, so an invalid query fails before any searcher or writer is
        // taken.
        query.validateQuery();
        LOG.debug("StandardDateIndex.lookup: Looking up" + query.getDate().toString());
        List<DateIndexQueryResult> acceptedResults = new ArrayList<>();
        QuerySpec spec = LuceneDateUtils.buildQuerySpec(query);
        Query bq = spec.accept(new LuceneQueryVisitor());
        IndexSearcher txSearcher = store.getResourcePool().getSearcher();
        int maxDates;
        if (query.getMaximumDatesToConsider() == IndexQuery.UNLIMITED_RESULTS) {
            maxDates = store.getResourcePool().getWriter().maxDoc();
            store.getResourcePool().releaseWriter();
        } else {
            maxDates = query.getMaximumDatesToConsider();
        }

        // The search runs inside the LookupIterator constructor, before the searcher is released.
        // Only the hit list is kept in the iterator.
        LookupIterable toReturn = null;
        try {
            toReturn = new LookupIterable(new LookupIterator(txSearcher, bq, maxDates));

            int dateCount = 0;
            for (DateIndexQueryResult storeResult : toReturn) {
                // A hit counts toward maxDates only if it reaches getMinimumScoreToCheck, and
                // lower hits are skipped without counting. The loop still walks every collected
                // hit after the limit is reached.
                if (dateCount < maxDates || maxDates == IndexQuery.UNLIMITED_RESULTS) {
                    if (storeResult.getMatchScore() >= query.getMinimumScoreToCheck()) {
                        acceptedResults.add(storeResult);
                        dateCount++;
                    }
                }

            }


        } finally {
            if (toReturn != null) {
                toReturn.close();
            }
            store.getResourcePool().releaseSearcher(txSearcher);
        }
        return acceptedResults;
    }

    /**
     * Second pass of query match process which takes the results from the first pass
     * and rescores them with the match scorer.
     * @param query The DateIndexQuery containing the search parameters.
     * @param queryIterable The results from the query operation.
     * @return a List of DateIndexQueryResult objects in sorted order, obeying any filtering
     *         options in the query that take affect in the 2nd pass.
     */
    private static List<DateIndexQueryResult> querySecondPass(DateIndexQuery query,
            Iterable<DateIndexQueryResult> queryIterable) {
        // Only the first getMaximumDatesToCheck entries are rescored, so the order of
        // queryIterable decides which dates are dropped.
        List<DateSpec> datesToCheck = getDatesToCheck(query, queryIterable);
        List<DateIndexQueryResult> acceptedResults = new ArrayList<>();
        try (MatchScorer ms = new MatchScorer()) {
            for (DateSpec date : datesToCheck) {

                // Calculate match info
                double minimumMatchScore = query.getDateDataMinimumMatchScore();
                // The first-pass score is not used here. The MatchScorer result replaces it, and
                // the minimum is inclusive.
                DateMatchResult result = ms.getResult(query.getDate(), date,
                        query.getIncludeDebugInfo(), query.getIncludeExplainInfo());
                // Skip out if match score too low.
                if (result.getScore() >= minimumMatchScore) {
                    acceptedResults.add(new DateIndexQueryResult(date, result));
                }
            }
        } // try MatchScorer

        // This sorts by the natural order of DateIndexQueryResult, which the javadoc above
        // describes as best match first.
        Collections.sort(acceptedResults);
        if (query.getMaximumResultsToReturn() != IndexQuery.UNLIMITED_RESULTS
                && acceptedResults.size() > query.getMaximumResultsToReturn()) {
            // The result is a subList view of acceptedResults. With 10 accepted and a maximum of
            // 3, the first 3 after sorting are returned.
            return acceptedResults.subList(0, query.getMaximumResultsToReturn());
        } else {
            return acceptedResults;
        }
    }


    /**
     * @param query The query object
     * @param results List of initial matched dates
     * @return List of dates to assign info.
     */
    private static List<DateSpec> getDatesToCheck(DateIndexQuery query, Iterable<DateIndexQueryResult> results) {
        int maxCount = query.getMaximumDatesToCheck();
        if (maxCount == IndexQuery.UNLIMITED_RESULTS) {
            maxCount = Integer.MAX_VALUE;
        }

        List<DateSpec> rv = new ArrayList<>();
        int count = 0;

        for (DateIndexQueryResult result : results) {
            // The count is raised before the test, so exactly maxCount dates are kept. With
            // maxCount 2, the third result makes count 3 and stops the loop. A maxCount of 0 gives
            // an empty list.
            count++;
            if (count > maxCount) {
                break;
            }

            rv.add(result.getDate());
        }
        return rv;
    }

    /**
     * We're re-using the same searcher, so we only allow an iteration in-house. Also, we may be doing
     * a ranged collection, so accepting anything but a fully-collected result list would be courting trouble.
     */
    private class LookupIterable implements Iterable<DateIndexQueryResult> {
        /**
         * The one iterator is handed out once. A second iterator() call throws instead of
         * restarting or sharing it.
         */
        LookupIterator iterator;
        boolean gaveIterator;

        LookupIterable(LookupIterator iterator) {
            this.iterator = iterator;
        }

        @Override
        public Iterator<DateIndexQueryResult> iterator() {
            if (gaveIterator) {
                throw new RuntimeException("Date lookup Iterables only support a single iteration.");
            }
            gaveIterator = true;
            return this.iterator;
        }

        /**
         * There is nothing to release here; queryFirstPass returns the searcher after iteration.
         */
        public void close() {
        }

        public long getTotalHits() {
            return iterator.getTotalHits();
        }

    }

    /**
     * This walks the hits collected up front by a ClumpingCollector limited to maxHits, and it
     * loads each stored document lazily in next().
     */
    private class LookupIterator implements Iterator<DateIndexQueryResult> {
        private boolean atTheEnd;
        private TopDocs topDocs;
        private int docx;
        private Exception error = null;
        private IndexSearcher searcher;

        LookupIterator(IndexSearcher txSearcher, Query bq, int maxHits)
            throws IOException {
            this.searcher = txSearcher;

            ClumpingCollector collector = new ClumpingCollector(maxHits);
            searcher.search(bq, collector);
            topDocs = collector.topDocs();
        }

        @Override
        public DateIndexQueryResult next() {
            // After a load failure, every later call throws NoSuchElementException carrying the
            // first error's text.
            if (error != null) {
                throw new NoSuchElementException(error.toString());
            }
            if (this.atTheEnd) {
                throw new NoSuchElementException();
            }
            // Running past the end sets atTheEnd, so later calls fail at the earlier check.
            if (this.docx >= topDocs.scoreDocs.length) {
                this.atTheEnd = true;
                throw new NoSuchElementException();
            }

            Document d;
            double score;
            try {
                ScoreDoc sd = topDocs.scoreDocs[docx];
                d = searcher.doc(sd.doc);
                score = sd.score;
                // The position moves only after the document has been loaded.
                this.docx++;
            } catch (IOException e) {
                this.error = e;
                throw new RuntimeException(e);
            }
            // The first-pass score is the raw Lucene hit score.
            return new DateIndexQueryResult(deriveDateFromDoc(d), score);
        }

        long getTotalHits() {
            return topDocs.totalHits;
        }

        @Override
        public boolean hasNext() {
            // This depends only on the position. It does not consult the error or atTheEnd flags.
            return this.docx < topDocs.scoreDocs.length;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    private DateSpec deriveDateFromDoc(Document doc) {
        // The date is read back from the stored binary DATE_STORE field. Without a value, the
        // document cannot be turned into a DateSpec.
        BytesRef dateBytes = doc.getField(IndexFields.DATE_STORE.fieldName()).binaryValue();
        if (dateBytes == null) {
            throw new RuntimeException("Missing stored date data.");
        }
        return DateSpec.deserialize(dateBytes.bytes);
    }

    /**
     * Given a starting date to match against and a collection of dates to match, create a
     * list of DateIndexQueryResult objects in order with the best matches first.
     * @param date A date to match against.
     * @param dates The collections of dates to match.
     * @return List of DateIndexQueryResult objects.
     * @throws RNTException For name processing issues.
     * @throws NameIndexException For NI processing issues.
     */
    public static List<DateIndexQueryResult> filterCollection(DateSpec date, Collection<DateSpec> dates)
        throws RNTException, NameIndexException {
        DateIndexQuery query = new DateIndexQuery(new DateSpecBuilder(date).build());

        query.setMaximumDatesToConsider(IndexQuery.UNLIMITED_RESULTS);
        // All three limits are set to UNLIMITED_RESULTS, so nothing is capped in the second pass.
        query.setMaximumDatesToCheck(IndexQuery.UNLIMITED_RESULTS);
        query.setMaximumResultsToReturn(IndexQuery.UNLIMITED_RESULTS);
        return filterCollection(query, dates);
    }



    /**
     * Filters dates based on a given query.
     *
     * @param query A query explaining the lookup parameters (in particular,
     *   DateIndexQuery.getDate() is the date source, others set scoring and limits)
     * @param dates A collection of dates to filter.
     *
     * @return A list of DateIndexQueryResult objects resulting from the call.
     * @throws NameIndexException for NI processing issues
     * @throws RNTException on classification errors
     */
    public static List<DateIndexQueryResult> filterCollection(DateIndexQuery query, Collection<DateSpec> dates)
        throws NameIndexException, RNTException {

        query.validateQuery();

        // Every input gets a first-pass score of 1.0, so the first-pass score does not rank them.
        // FILTER_COMPARATOR decides the order and therefore which dates fall within
        // getMaximumDatesToCheck.
        List<DateIndexQueryResult> processQueryDateList = new ArrayList<>(dates.size());
        for (DateSpec d : dates) {
            // Each input date is rebuilt through DateSpecBuilder before scoring.
            DateSpec processDate = new DateSpecBuilder(d).build();
            processQueryDateList.add(new DateIndexQueryResult(processDate, 1.0));
        }

        Collections.sort(processQueryDateList, DateIndexQueryResult.FILTER_COMPARATOR);
        return querySecondPass(query, processQueryDateList);
    }
}
