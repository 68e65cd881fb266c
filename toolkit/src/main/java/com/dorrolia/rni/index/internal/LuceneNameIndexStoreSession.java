/*
 * Runs name queries and name or entity writes against one Lucene index, inside the transaction
 * held by the superclass. A helper built from the store's data-model flags turns names and
 * entities into documents and back. Each public operation first calls ensureTransaction and wraps
 * any IOException in a NameIndexStoreException. A query turns its QuerySpec into a Lucene Query
 * and collects the top hits eagerly into a LookupIterator. It then wraps those hits, with per-term
 * document frequencies, in a cursor that can be iterated once, and stored documents are loaded one
 * per next call.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.InvalidIndexStorageException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.QueryStats;
import com.dorrolia.rni.index.TermStat;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.shaded.org.apache.lucene.document.Document;
import com.dorrolia.shaded.org.apache.lucene.index.Term;
import com.dorrolia.shaded.org.apache.lucene.index.TermContext;
import com.dorrolia.shaded.org.apache.lucene.search.IndexSearcher;
import com.dorrolia.shaded.org.apache.lucene.search.Query;
import com.dorrolia.shaded.org.apache.lucene.search.ScoreDoc;
import com.dorrolia.shaded.org.apache.lucene.search.TopDocs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Open session/transaction against an individual name index.  Compatible with a single thread at a
 * time.
 */
public class LuceneNameIndexStoreSession extends AbstractLuceneIndexStoreSession
        implements IIndexStoreSession<Name, NameIndexQuery, INameIndexStoreCursor> {
    private static final Logger LOG = LoggerFactory.getLogger(LuceneNameIndexStoreSession.class);

    /**
     * Read once, when the class loads, from the bt.rni.explain system property; when true, each
     * returned hit logs the query and Lucene's score explanation, which costs one extra explain
     * call per result.
     */
    private static boolean logLuceneExplains = Boolean.parseBoolean(System.getProperty("bt.rni.explain"));

    private LuceneNameIndexStoreSessionHelper helper;

    LuceneNameIndexStoreSession(LuceneResourcePool pool, IndexStoreDataModelFlags indexStoreFlags) {
        super(pool);
        helper = new LuceneNameIndexStoreSessionHelper(indexStoreFlags);
        // trigger initialization
        StandardNameIndexHelperSingleton.getInstance();
    }

    @Override
    public INameIndexStoreCursor query(NameIndexQuery query) throws NameIndexStoreException {
        ensureTransaction();
        try {
            // The live document count of the transaction's reader both bounds how many names the
            // query considers and is reported again in QueryStats.
            int numDocs = transaction.getReader().numDocs();

            int maxNames = query.computeMaximumNamesToConsider(numDocs);

            // The same QuerySpec is used three ways: it is translated by a LuceneQueryVisitor
            // sized by maxNames, which also sets the promising-term thresholds; it is kept for
            // explain logging; and it is scanned for term statistics.
            final QuerySpec spec = helper.buildQuerySpec(query);

            IndexSearcher txSearcher = transaction.getSearcher();
            // The search runs inside the LookupIterator constructor, so all hits are collected
            // before the cursor is returned, and term statistics are gathered after the search.
            LookupIterable toReturn = new LookupIterable(
                    new LookupIterator(txSearcher, spec, spec.accept(new LuceneQueryVisitor(maxNames)), numDocs, maxNames),
                    collectTermStats(spec, txSearcher));
            return toReturn;
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    private List<TermStat> collectTermStats(QuerySpec querySpec, IndexSearcher searcher) throws IOException {
        List<TermStat> termStats = new ArrayList<>();
        // For each allowance term, builds a TermContext over the whole top reader to read its
        // document frequency; the value's bytes come from String.getBytes, so they use the
        // platform default charset.
        for (ExtractTermsQueryVisitor.TermSpec termSpec : ExtractTermsQueryVisitor.extractAllowanceTermSet(querySpec)) {
            Term term = new Term(termSpec.getField().fieldName(), termSpec.getValue());
            TermContext termContext = TermContext.build(searcher.getTopReaderContext(), term);
            termStats.add(new TermStat(termSpec.getField().fieldName(), termSpec.getValue().getBytes(), termContext.docFreq()));
        }
        return termStats;
    }

    @Override
    public void addDocument(Name doc) throws NameIndexStoreException {
        ensureTransaction();
        try {
            transaction.getWriter().addDocument(helper.deriveDocForName(doc));
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    @Override
    public void deleteDocument(String key) throws NameIndexStoreException {
        // Deletion goes through the shared deleteDocumentByTerm; names and entities each get their
        // own kind of delete term from the helper.
        deleteDocumentByTerm(LuceneNameIndexStoreSessionHelper.getDeleteNameTerm(key));
    }

    @Override
    public void addEntity(Entity entity) throws NameIndexStoreException, InvalidIndexStorageException {
        ensureTransaction();
        try {
            transaction.getWriter().addDocument(helper.deriveDocForEntity(entity));
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    @Override
    public Entity retrieveEntity(String entityUID) throws NameIndexStoreException {
        ensureTransaction();
        try {
            IndexSearcher searcher = transaction.getSearcher();
            // Asks for at most one hit, in the helper's sort order; if several documents share the
            // UID, only the first in that order is returned, and zero hits give null.
            TopDocs hits = searcher.search(LuceneNameIndexStoreSessionHelper.buildQueryForEntity(entityUID), 1,
                    LuceneNameIndexStoreSessionHelper.getSort(), true, true);
            if (hits.totalHits == 0) {
                return null;
            }

            Document doc = searcher.doc(hits.scoreDocs[0].doc);
            return LuceneNameIndexStoreSessionHelper.deriveEntityFromDoc(doc);
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    @Override
    public void deleteEntity(String entityUID) throws NameIndexStoreException {
        deleteDocumentByTerm(LuceneNameIndexStoreSessionHelper.getDeleteEntityTerm(entityUID));
    }

    /**
     * Walks the hits captured at construction; docx is the index of the next hit to return.
     */
    private class LookupIterator implements Iterator<NameIndexQueryResult> {
        final int numDocs;
        final TopDocs topDocs;
        final IndexSearcher searcher;
        final QuerySpec debugQuerySpec;
        final Query debugQuery;
        int docx;
        boolean atTheEnd;
        Exception error = null;

        LookupIterator(IndexSearcher txSearcher, QuerySpec spec,
                Query bq, int numDocs, int maxHits) throws IOException {
            searcher = txSearcher;
            debugQuerySpec = spec;
            debugQuery = bq;

            // The collector keeps up to maxHits results; getTotalHits reports the totalHits of the
            // collected TopDocs.
            ClumpingCollector collector = new ClumpingCollector(maxHits);
            searcher.search(bq, collector);

            this.numDocs = numDocs;
            topDocs = collector.topDocs();
        }

        @Override
        public NameIndexQueryResult next() {
            // After an IOException, every later call fails with that error's message; docx was not
            // advanced, so the same document is not retried.
            if (error != null) {
                throw new NoSuchElementException(error.toString());
            }

            if (atTheEnd) {
                throw new NoSuchElementException();
            }

            // hasNext uses the same docx comparison; atTheEnd only makes later calls fail fast
            // after the first overrun.
            if (docx >= topDocs.scoreDocs.length) {
                atTheEnd = true;
                throw new NoSuchElementException();
            }

            Document d;
            double score;

            try {
                final ScoreDoc sd = topDocs.scoreDocs[docx];
                d = searcher.doc(sd.doc);
                score = sd.score;

                if (logLuceneExplains) {
                    // Reads the stored name from the bt_rni_name_store field only for logging;
                    // explain scores this one document again.
                    LOG.info(String.format("%n---query---%n%sDoc = %s%nScore = %f%n---explanation---%n%s",
                            FormattingQueryVisitor.format(debugQuerySpec),
                            Name.deserialize(d.getBinaryValue("bt_rni_name_store").bytes).getData(),
                            score,
                            searcher.explain(debugQuery, sd.doc)));
                }
                // docx advances only after the document has loaded and been logged, so a failed
                // load leaves the position unchanged.
                docx++;
            } catch (IOException e) {
                error = e;
                throw new RuntimeException(e);
            }
            NameIndexQueryResult result = new NameIndexQueryResult(helper.deriveNameFromDoc(d), score);
            return result;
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

    /**
     * The cursor returned by query; iterator can be taken only once because the LookupIterator
     * cannot be rewound, and close has nothing to release because the hits are already in memory.
     */
    private class LookupIterable implements INameIndexStoreCursor {
        LookupIterator iterator;
        boolean gaveIterator;
        private List<TermStat> termStats;

        LookupIterable(LookupIterator iterator, List<TermStat> termStats) {
            this.iterator = iterator;
            this.termStats = termStats;
        }

        @Override
        public Iterator<NameIndexQueryResult> iterator() {
            if (gaveIterator) {
                throw new RuntimeException("Name lookup Iterables only support a single iteration.");
            }

            gaveIterator = true;
            return iterator;
        }

        @Override
        public void close() {
        }

        @Override
        public long getTotalHits() {
            return iterator.getTotalHits();
        }

        @Override
        public QueryStats getQueryStats() {
            // Pairs the live document count taken before the search with the collector's total
            // hits and the term frequencies gathered at query time.
            return new QueryStats(iterator.numDocs, getTotalHits(), termStats);
        }
    }

}
