package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.match.Name;

/**
 * Filter and comparator for a query fixed at construction time; derives an acceptable result
 * for a candidate name. Closeable so that it can release any resources it holds.
 */
public abstract class NameIndexFilterComparator implements CloseableThrowsNothing {
    /**
     * The query is fixed when the object is built and is what getQuery returns;
     * deriveAcceptableResult still receives its own query argument.
     */
    protected NameIndexQuery query;

    protected NameIndexFilterComparator(NameIndexQuery query) {
        this.query = query;
    }

    public abstract NameIndexQueryResult deriveAcceptableResult(
            NameIndexQuery query, Name name) throws NameIndexException;

    public NameIndexQuery getQuery() {
        return query;
    }

    /**
     * Declared without the throws clause of the underlying AutoCloseable.
     */
    @Override
    public abstract void close();
}
