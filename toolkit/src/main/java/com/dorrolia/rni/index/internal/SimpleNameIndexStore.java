/*
 * Turns a single query callback into the store, session and cursor interfaces for read-only use.
 * The constructor rejects flags that store entities, and openSession hands out a Session bound to
 * this store. Session.query calls the handler, wraps any NameIndexException in a
 * NameIndexStoreException, and packages the returned Result into a Cursor; when the handler gives
 * only a hit count, the session builds QueryStats from numDocs and that count. Writes,
 * transactions and entity calls throw UnsupportedOperationException, while commit, rollback,
 * optimize and session close do nothing.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.INameIndexTransaction;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.QueryStats;
import com.dorrolia.rni.index.TermStat;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A simplified name index store adapter that makes it easy to implement simple
 * scenarios.
 */
public class SimpleNameIndexStore implements INameIndexStore {
    /**
     * Document count used only when Session builds QueryStats for a Result that carries no stats
     * of its own.
     */
    private final int numDocs;
    private final IndexStoreDataModelFlags flags;
    private final QueryHandler queryHandler;
    /**
     * Optional; close() skips it when null.
     */
    private final Runnable closeHandler;

    /**
     * The simple method for query processing.
     */
    @FunctionalInterface
    public interface QueryHandler {
        /**
         * Applies the query.
         *
         * @param query
         *            NameIndexQuery
         */
        public Result apply(NameIndexQuery query) throws NameIndexException;
    }

    /**
     * Result comes in two forms: the count form leaves queryStats null so that Session builds
     * stats from totalHits, and the stats form sets totalHits to 0, which Session then never reads
     * because the stats are present.
     */
    public static final class Result {
        private final QueryStats queryStats;
        private final int totalHits;
        private final Collection<NameIndexQueryResult> results;
        public Result(int totalHits, Collection<NameIndexQueryResult> results) {
            this.queryStats = null;
            this.totalHits = totalHits;
            this.results = results;
        }
        public Result(QueryStats queryStats, Collection<NameIndexQueryResult> results) {
            this.queryStats = queryStats;
            this.totalHits = 0;
            this.results = results;
        }
    }

    /**
     * Uses freshly constructed default flags and no close handler.
     */
    public SimpleNameIndexStore(int numDocs, QueryHandler queryHandler) {
        this(numDocs, new IndexStoreDataModelFlags(), queryHandler, null);
    }

    public SimpleNameIndexStore(int numDocs, IndexStoreDataModelFlags flags, QueryHandler queryHandler) {
        this(numDocs, flags, queryHandler, null);
    }

    public SimpleNameIndexStore(int numDocs,
                                IndexStoreDataModelFlags flags,
                                QueryHandler queryHandler,
                                Runnable closeHandler) {
        // Checked before any field is assigned, so no instance exists whose flags ask for entity
        // storage.
        if (flags.isStoringEntities()) {
            throw new IllegalArgumentException("SimpleNameIndexStore does not support entity storage.");
        }
        this.numDocs = numDocs;
        this.flags = flags;
        this.queryHandler = queryHandler;
        this.closeHandler = closeHandler;
    }

    @Override
    public void close() {
        if (closeHandler != null) {
            closeHandler.run();
        }
    }

    @Override
    public IndexStoreDataModelFlags getDataModelFlags() {
        return flags;
    }

    @Override
    public IIndexStoreSession<Name, NameIndexQuery, INameIndexStoreCursor> openSession() {
        return new Session(this);
    }

    static final class Cursor implements INameIndexStoreCursor {
        private final Collection<NameIndexQueryResult> results;
        private final QueryStats stats;

        Cursor(Collection<NameIndexQueryResult> results, QueryStats stats) {
            this.results = results;
            this.stats = stats;
        }

        @Override
        public void close() {
        }

        @Override
        public long getTotalHits() {
            // Session always passes non-null stats, so for a count-form Result this equals the
            // handler's totalHits.
            return stats.getTotalHits();
        }

        @Override
        public QueryStats getQueryStats() {
            return stats;
        }

        @Override
        public Iterator<NameIndexQueryResult> iterator() {
            // Iterates the handler's collection as returned; the cursor holds no resources, which
            // is why close() is empty.
            return results.iterator();
        }
    };

    static final class Session implements IIndexStoreSession<Name, NameIndexQuery, INameIndexStoreCursor> {
        private final SimpleNameIndexStore store;

        Session(SimpleNameIndexStore store) {
            this.store = store;
        }

        @Override
        public INameIndexStoreCursor query(NameIndexQuery query) throws NameIndexStoreException {
            Result r;
            try {
                r = store.queryHandler.apply(query);
            } catch (NameIndexException e) {
                // Converts the handler's checked exception into the store-level exception that the
                // session interface declares.
                throw new NameIndexStoreException(e);
            }
            QueryStats stats = r.queryStats;
            // For example, Result(5, list) with numDocs 100 yields QueryStats(100, 5,
            // [TermStat("DUMMY", empty bytes, 5)]), so callers see a document frequency equal to
            // the hit count.
            if (stats == null) {
                stats = new QueryStats(store.numDocs,
                                       r.totalHits,
                                       Collections.singletonList(
                                           new TermStat("DUMMY", new byte[0], r.totalHits)));
            }
            return new Cursor(r.results, stats);
        }

        @Override
        public void close() {
        }

        @Override
        public void optimize() {
        }

        @Override
        public void addDocument(Name document) {
            // Adding is unsupported because the store only answers queries through the handler.
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteDocument(String uid) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void commit() {
        }

        @Override
        public void rollback() {
        }

        @Override
        public void rollbackIfSupported() {
        }

        @Override
        public INameIndexTransaction startTransaction() {
            // Transactions are unsupported, so startTransaction and endTransaction both fail
            // rather than silently doing nothing as commit and rollback do.
            throw new UnsupportedOperationException();
        }

        @Override
        public void endTransaction() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void addEntity(Entity entity) {
            // Entity operations are unsupported, which matches the constructor's refusal of
            // entity-storing flags.
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteEntity(String entityUID) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Entity retrieveEntity(String uid) {
            throw new UnsupportedOperationException();
        }
    }
}
