/*
 * Gives callers add, delete, query and lookup operations over a Lucene index reached through a
 * shared resource pool, all within a transaction. Each data operation first calls
 * ensureTransaction, which lazily opens a local transaction when none is active. Writes go to that
 * transaction's writer, and reads use its reader and searcher. A transaction started through the
 * public startTransaction is non-local: commit and rollback refuse it, and endTransaction detaches
 * it instead. Queries are turned into a QuerySpec by the helper and then into a Lucene query by
 * LuceneQueryVisitor. Their hits are gathered eagerly into a single-use cursor that also carries
 * per-term document frequencies.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.INameIndexTransaction;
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
 * This class provides a way to communicate with a Lucene name index store.
 */
public class LuceneNameIndexStoreSession implements INameIndexStoreSession {
    private static final Logger LOG = LoggerFactory.getLogger(LuceneNameIndexStoreSession.class);
    /**
     * Set the bt.rni.explain system property to true to get Lucene explaination text
     * of the queries we run. Note that this really does generate a lot of output.
     */
    private static boolean logLuceneExplains = Boolean.parseBoolean(System.getProperty("bt.rni.explain"));

    /**
     * Converts entities and names to Lucene documents and back, and builds query specs; its layout
     * depends on the flags passed to the constructor.
     */
    private LuceneNameIndexStoreSessionHelper helper;
    /**
     * Every transaction this session opens is created from this pool.
     */
    private final LuceneResourcePool pool;

    /**
     * Null when no transaction is active; each data operation then starts a new local one.
     */
    private LuceneNameIndexTransaction transaction;
    /**
     * True when the transaction was opened implicitly by ensureTransaction, false when opened
     * through the public startTransaction. Ending a transaction does not reset it, so it keeps
     * describing the last one.
     */
    private boolean localTransaction;

    /**
     * Create a new session based on a lucene data.
     *
     * @param pool            session pool
     * @param indexStoreFlags set of flags to globally configure index store
     */
    LuceneNameIndexStoreSession(LuceneResourcePool pool, IndexStoreDataModelFlags indexStoreFlags) {
        this.pool = pool;
        helper = new LuceneNameIndexStoreSessionHelper(indexStoreFlags);
        // Load the helper singleton up front.
        StandardNameIndexHelperSingleton.getInstance();
    }

    @Override
    public void addEntity(Entity entity) throws NameIndexStoreException, InvalidIndexStorageException {
        // With no active transaction, this opens a local one, so the added document stays pending
        // until commit or close.
        ensureTransaction();

        try {
            this.transaction.getWriter().addDocument(helper.deriveDocForEntity(entity));
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    @Override
    public void addName(Name name) throws NameIndexStoreException {
        ensureTransaction();
        try {
            this.transaction.getWriter().addDocument(helper.deriveDocForName(name));
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    @Override
    public void optimize() throws NameIndexStoreException {
        ensureTransaction();

        try {
            // Merges every segment of the index into one, which rewrites the whole index.
            this.transaction.getWriter().forceMerge(1);
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    @Override
    public void deleteEntity(String entityUID) throws NameIndexStoreException {
        // The deletion goes through the same transaction writer as additions, so it takes effect
        // only when that transaction commits.
        deleteDocumentByTerm(LuceneNameIndexStoreSessionHelper.getDeleteEntityTerm(entityUID));
    }

    @Override
    public void deleteName(String key) throws NameIndexStoreException {
        deleteDocumentByTerm(LuceneNameIndexStoreSessionHelper.getDeleteNameTerm(key));
    }

    /**
     * Iterates over the top hits of a query, which are collected eagerly when the
     * iterator is created.
     */
    private class LookupIterator implements Iterator<NameIndexQueryResult> {
        /**
         * The reader's live document count passed in by query; it is used only for QueryStats, not
         * to bound iteration.
         */
        final int numDocs;
        final TopDocs topDocs;
        final IndexSearcher searcher;
        final QuerySpec debugQuerySpec;
        final Query debugQuery;
        /**
         * Index into topDocs.scoreDocs of the next hit to return.
         */
        int docx;
        boolean atTheEnd;
        /**
         * Set when loading a stored document fails, so every later call to next reports that
         * failure.
         */
        Exception error = null;

        LookupIterator(IndexSearcher txSearcher, QuerySpec spec, Query bq, int numDocs, int maxHits) throws IOException {
            this.searcher = txSearcher;
            this.debugQuerySpec = spec;
            this.debugQuery = bq;

            // The whole search runs here in the constructor, and the collector keeps at most
            // maxHits hits. Iteration therefore only walks a fixed array.
            ClumpingCollector collector = new ClumpingCollector(maxHits);
            searcher.search(bq, collector);
            this.numDocs = numDocs;
            this.topDocs = collector.topDocs();
        }

        @Override
        public NameIndexQueryResult next() {
            if (error != null) {
                throw new NoSuchElementException(error.toString());
            }
            if (atTheEnd) {
                throw new NoSuchElementException();
            }

            // topDocs take care of deleted docs, but that's not true of numDocs.
            if (docx >= topDocs.scoreDocs.length) {
                // Remembers the end so later calls throw without checking the array again.
                atTheEnd = true;
                throw new NoSuchElementException();
            }

            Document d;
            double score;
            try {
                ScoreDoc sd = topDocs.scoreDocs[docx];
                d = searcher.doc(sd.doc);
                score = sd.score;
                // Explaining reruns scoring for this document, so this adds a search-sized cost to
                // every hit returned.
                if (logLuceneExplains) {
                    LOG.info(String.format("%n---query---%n%sScore = %f%n---explaination---%n%s",
                            FormattingQueryVisitor.format(debugQuerySpec), score, searcher.explain(debugQuery, sd.doc)));
                }
                // The position advances only after the document has loaded successfully.
                docx++;
            } catch (IOException e) {
                error = e;
                throw new RuntimeException(e);
            }
            return new NameIndexQueryResult(helper.deriveNameFromDoc(d), score);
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
     * Cursor that hands out its one prebuilt LookupIterator exactly once.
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
            // The iterator keeps its position, so handing it out twice would give a second caller
            // a partly consumed sequence.
            if (gaveIterator) {
                throw new RuntimeException("Name lookup Iterables only support a single iteration.");
            }
            gaveIterator = true;
            return iterator;
        }

        /**
         * Holds nothing to release, because all hits were collected when the iterator was built.
         */
        @Override
        public void close() {
        }

        @Override
        public long getTotalHits() {
            return iterator.getTotalHits();
        }

        @Override
        public QueryStats getQueryStats() {
            // Combines the reader's document count, the collector's total hit count, and the
            // document frequency of each allowance term.
            return new QueryStats(iterator.numDocs, getTotalHits(), this.termStats);
        }
    }

    @Override
    public INameIndexStoreCursor query(NameIndexQuery query) throws NameIndexStoreException {
        ensureTransaction();
        try {
            // The count comes from the transaction's reader, and maxNames derived from it bounds
            // both the Lucene query built by the visitor and the number of hits the collector
            // keeps.
            int numDocs = this.transaction.getReader().numDocs();
            int maxNames = query.computeMaximumNamesToConsider(numDocs);
            QuerySpec spec = helper.buildQuerySpec(query);
            IndexSearcher txSearcher = this.transaction.getSearcher();
            // Java evaluates arguments left to right, so the search inside LookupIterator runs
            // before collectTermStats gathers the frequencies.
            LookupIterable toReturn = new LookupIterable(
                    new LookupIterator(txSearcher, spec,
                            spec.accept(new LuceneQueryVisitor(maxNames)),
                            numDocs,
                            maxNames
                    ),
                    collectTermStats(spec, txSearcher));
            return toReturn;
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    /**
     * Extract the allowance terms from the query and collect the document frequency of each one.
     * @param querySpec the query to extract the terms from
     * @param searcher the searcher whose index supplies the frequencies
     * @return a list of term stats
     * @throws IOException on I/O error
     */
    private List<TermStat> collectTermStats(QuerySpec querySpec, IndexSearcher searcher) throws IOException {
        List<TermStat> termStats = new ArrayList<>();
        // Adds one TermStat per allowance term in the spec. TermContext.build looks the term up
        // across all leaves of the searcher's reader, and Lucene's docFreq still counts documents
        // that are deleted but not yet merged away.
        for (ExtractTermsQueryVisitor.TermSpec termSpec : ExtractTermsQueryVisitor.extractAllowanceTermSet(querySpec)) {
            Term term = new Term(termSpec.getField().fieldName(), termSpec.getValue());
            TermContext termContext = TermContext.build(searcher.getTopReaderContext(), term);
            termStats.add(
                    new TermStat(termSpec.getField().fieldName(),
                            termSpec.getValue().getBytes(),
                            termContext.docFreq()));
        }
        return termStats;
    }

    @Override
    public Entity retrieveEntity(String entityUID) throws NameIndexStoreException {
        ensureTransaction();

        Document doc;
        try {
            IndexSearcher searcher = this.transaction.getSearcher();

            // Requests a single hit ordered by the helper's sort, with scores tracked. If several
            // documents share the UID, the sort decides which one is returned.
            TopDocs hits = searcher.search(LuceneNameIndexStoreSessionHelper.buildQueryForEntity(entityUID), 1,
                    LuceneNameIndexStoreSessionHelper.getSort(), true, true);
            // An unknown UID yields null rather than an exception.
            if (hits.totalHits == 0) {
                return null;
            }
            doc = searcher.doc(hits.scoreDocs[0].doc);
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
        return LuceneNameIndexStoreSessionHelper.deriveEntityFromDoc(doc);
    }

    //-------------------------------------------------------------------------
    // private methods.
    //-------------------------------------------------------------------------

    /**
     * Delete name/entity by term, the term could be entity id or entity name
     *
     * @param term the term matching the documents to delete
     * @throws NameIndexStoreException on I/O error
     */
    private void deleteDocumentByTerm(Term term) throws NameIndexStoreException {
        ensureTransaction();
        try {
            // Removes every document that matches the term once the transaction commits.
            this.transaction.getWriter().deleteDocuments(term);
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    //-------------------------------------------------------------------------
    // Session management methods.
    //-------------------------------------------------------------------------

    @Override
    public void commit() throws NameIndexStoreException {
        synchronized (this) {
            // The lock covers only this null check. With no transaction, commit does nothing.
            if (this.transaction == null) {
                return;
            }
        }
        // A distributed transaction belongs to its caller, who must end it with endTransaction.
        if (!localTransaction) {
            throw new NameIndexStoreException("Cannot commit a session that is part of a distributed transaction");
        }
        this.transaction.commit();
        // Clearing the transaction makes the next data operation open a fresh local one.
        endTransactionInternal();
    }
    
    @Override
    public void rollback() throws NameIndexStoreException {
        synchronized (this) {
            if (this.transaction == null) {
                return;
            }
        }
        if (!localTransaction) {
            throw new NameIndexStoreException("Cannot rollback a session that is part of a distributed transaction");
        }
        this.transaction.rollback();
        endTransactionInternal();
    }


    @Override
    public void rollbackIfSupported() throws NameIndexStoreException {
        // This implementation supports rollback.
        rollback();
    }

    @Override
    public INameIndexTransaction startTransaction() throws NameIndexStoreException {
        // Transactions started by callers are marked non-local, so this session will not commit or
        // roll them back.
        return startTransaction(false);
    }
    
    /**
     * Synchronized so that two threads cannot both see a null transaction and each start one.
     */
    private synchronized void ensureTransaction() throws NameIndexStoreException {
        if (this.transaction == null) {
            startTransaction(true);
        }
    }

    private INameIndexTransaction startTransaction(boolean local) throws NameIndexStoreException {
        // Only an active local transaction blocks a new one; an active non-local transaction is
        // simply replaced.
        if (this.transaction != null && localTransaction) {
            throw new NameIndexStoreException("A session can only participate in one transaction at a time");
        }
        this.transaction = new LuceneNameIndexTransaction(pool);
        localTransaction = local;
        return this.transaction;
    }

    @Override
    public void endTransaction() throws NameIndexStoreException {
        // Only a non-local transaction may be detached here; if none was ever started, the flag is
        // false and this just clears the field.
        if (localTransaction) {
            throw new NameIndexStoreException("This session is not associated with a distributed transaction.");
        }
        endTransactionInternal();
    }

    private void endTransactionInternal() {
        this.transaction = null;
    }

    @Override
    public void close() throws NameIndexStoreException {
        // Commits pending local work and leaves a non-local transaction to its owner. If a local
        // transaction was already committed, commit returns at once because the transaction is
        // null.
        if (localTransaction) {
            commit();
        }
    }
}
