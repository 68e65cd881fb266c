/*
 * Builds a standard name index on a read-only store whose queries go to a caller-supplied handler.
 * Constructors differ only in whether flags, a filter and a close hook are given.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.INameIndexFilter;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.index.StandardNameIndexFilter;

/**
 * A Name Index backed by a {@link SimpleNameIndexStore}, whose queries are answered by a query handler.
 */
public class SimpleNameIndex extends StandardNameIndex {
    /**
     * Uses default flags and a new StandardNameIndexFilter.
     */
    public SimpleNameIndex(int numDocs, SimpleNameIndexStore.QueryHandler queryHandler) {
        super(new SimpleNameIndexStore(numDocs, queryHandler), new StandardNameIndexFilter());
    }

    public SimpleNameIndex(
            int numDocs,
            IndexStoreDataModelFlags flags,
            SimpleNameIndexStore.QueryHandler queryHandler) {
        // Flags that ask for entity storage make the store constructor throw
        // IllegalArgumentException.
        super(new SimpleNameIndexStore(numDocs, flags, queryHandler), new StandardNameIndexFilter());
    }

    public SimpleNameIndex(
            int numDocs,
            IndexStoreDataModelFlags flags,
            INameIndexFilter filter,
            SimpleNameIndexStore.QueryHandler queryHandler) {
        super(new SimpleNameIndexStore(numDocs, flags, queryHandler), filter);
    }

    /**
     * This is the only variant that takes a close hook, which runs each time the store is closed.
     */
    public SimpleNameIndex(
            int numDocs,
            IndexStoreDataModelFlags flags,
            INameIndexFilter filter,
            SimpleNameIndexStore.QueryHandler queryHandler,
            Runnable closeHandler) {
        super(new SimpleNameIndexStore(numDocs, flags, queryHandler, closeHandler), filter);
    }
}
