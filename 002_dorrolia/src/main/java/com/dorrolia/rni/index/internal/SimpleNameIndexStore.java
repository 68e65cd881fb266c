/*
 * Answers name queries by passing each query to a supplied handler and wrapping the handler's
 * result in a cursor. Adding names, entity calls and transactions throw
 * UnsupportedOperationException, while commit, rollback and optimize do nothing. The store holds
 * the document count, flags, handler and an optional close hook; every session it opens shares
 * that handler. When the handler returns no statistics, a session builds them from the document
 * count and the handler's hit count.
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
 * A read-only Name Index Store for Simple Name Index that delegates queries to a {@link QueryHandler}.
 */
public class SimpleNameIndexStore implements INameIndexStore {

    /**
     * Called once per session query; a NameIndexException it throws reaches the caller as a
     * NameIndexStoreException.
     */
    @FunctionalInterface
    public interface QueryHandler {
        Result apply(NameIndexQuery query) throws NameIndexException;
    }

    /**
     * Carries either a hit count or ready-made statistics, never both. The field left unused is
     * null or zero.
     */
    public static final class Result {
        private final QueryStats queryStats;
        private final int totalHits;
        private final Collection<NameIndexQueryResult> results;

        @SuppressWarnings("deprecation")
        public Result(int totalHits, Collection<NameIndexQueryResult> results) {
            this.queryStats = null;  // stats are built with a DUMMY term at query time
            this.totalHits = totalHits;
            this.results = results;
        }

        /**
         * totalHits stays zero here because the cursor takes its total from the statistics, not
         * from this field.
         */
        public Result(QueryStats queryStats, Collection<NameIndexQueryResult> results) {
            this.queryStats = queryStats;
            this.totalHits = 0;
            this.results = results;
        }
    }

    private final int numDocs;

    private final IndexStoreDataModelFlags flags;

    private final QueryHandler queryHandler;

    private final Runnable closeHandler;

    public SimpleNameIndexStore(int numDocs, QueryHandler queryHandler) {
        this(numDocs, new IndexStoreDataModelFlags(), queryHandler, null);
    }

    public SimpleNameIndexStore(int numDocs, IndexStoreDataModelFlags flags, QueryHandler queryHandler) {
        this(numDocs, flags, queryHandler, null);
    }

    /**
     * Rejects flags that ask for entity storage, since sessions cannot add or retrieve entities.
     * closeHandler may be null, in which case close does nothing.
     */
    public SimpleNameIndexStore(int numDocs, IndexStoreDataModelFlags flags,
            QueryHandler queryHandler, Runnable closeHandler) {
        if (flags.isStoringEntities()) {
            throw new IllegalArgumentException("SimpleNameIndexStore does not support entity storage.");
        }
        this.numDocs = numDocs;
        this.flags = flags;
        this.queryHandler = queryHandler;
        this.closeHandler = closeHandler;
    }

    /**
     * There is no guard against repeated calls, so the hook runs again on each call to close.
     */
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
    public INameIndexStoreSession openSession() {
        return new Session(this);
    }

    /**
     * Keeps no state apart from the store, which is why close and the commit-style calls can be
     * empty.
     */
    static final class Session implements INameIndexStoreSession {
        private final SimpleNameIndexStore store;

        Session(SimpleNameIndexStore store) {
            this.store = store;
        }

        @Override
        public void close() {
            // NOOP
        }

        @Override
        public void optimize() {
            // NOOP
        }

        @Override
        public void addName(Name name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteName(String document) {
            throw new UnsupportedOperationException();
        }

        /**
         * Example: with numDocs 1000 and a handler returning Result(42, list), the statistics
         * become QueryStats(1000, 42, a single TermStat named "DUMMY" with empty bytes and count
         * 42). A Result built with statistics passes them through unchanged.
         */
        @Override
        public INameIndexStoreCursor query(NameIndexQuery query) throws NameIndexStoreException {
            Result r;
            try {
                r = store.queryHandler.apply(query);
            } catch (NameIndexException e) {
                throw new NameIndexStoreException(e);
            }
            QueryStats stats = r.queryStats;
            if (null == stats) {
                stats = new QueryStats(store.numDocs, r.totalHits,
                    Collections.singletonList(new TermStat("DUMMY", new byte[0], r.totalHits)));
            }
            return new Cursor(r.results, stats);
        }

        @Override
        public void commit() {
            // NOOP
        }

        @Override
        public void rollback() {
            // NOOP
        }

        @Override
        public void rollbackIfSupported() {
            // NOOP
        }

        @Override
        public INameIndexTransaction startTransaction() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endTransaction() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void addEntity(Entity entity) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteEntity(String entityUID) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Entity retrieveEntity(String entityUID) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * iterator() hands out a fresh iterator over the handler's collection on each call. Any
     * filtering or ordering therefore comes from the handler.
     */
    static final class Cursor implements INameIndexStoreCursor {
        private final Collection<NameIndexQueryResult> results;
        private final QueryStats stats;

        Cursor(Collection<NameIndexQueryResult> results, QueryStats stats) {
            this.results = results;
            this.stats = stats;
        }

        @Override
        public void close() {
            // NOOP
        }

        /**
         * The total is read from the statistics, so it can differ from the number of results the
         * iterator yields.
         */
        @Override
        public long getTotalHits() {
            return stats.getTotalHits();
        }

        @Override
        public QueryStats getQueryStats() {
            return stats;
        }

        @Override
        public Iterator<NameIndexQueryResult> iterator() {
            return results.iterator();
        }
    }
}
