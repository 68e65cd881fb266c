/*
 * Creates or opens a Lucene-backed name index store and hands out sessions over it. All static
 * factories go through one private constructor: the create variants pass create=true, createMemory
 * also passes a null path, and open passes create=false with a null description and flags. Each
 * session shares the store's resource pool and data-model flags, and new sessions are refused once
 * the store no longer reports that it needs closing before shutdown.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.match.Name;

/**
 * A name index store implemented with Lucene as the backing engine.
 */
public final class LuceneNameIndexStore extends AbstractLuceneIndexStore
        implements INameIndexStore {

    private LuceneNameIndexStore(String storePathname, String description, IndexStoreDataModelFlags flags, boolean create)
            throws NameIndexStoreException {
        super(storePathname, description, flags, create);
    }

    public static LuceneNameIndexStore create(String storePathName, IndexStoreDataModelFlags indexStoreFlags)
            throws NameIndexStoreException {
        return new LuceneNameIndexStore(storePathName, null, indexStoreFlags, true);
    }

    public static LuceneNameIndexStore create(String storePathName, String description,
            IndexStoreDataModelFlags indexStoreFlags) throws NameIndexStoreException {
        return new LuceneNameIndexStore(storePathName, description, indexStoreFlags, true);
    }

    public static LuceneNameIndexStore createMemory(IndexStoreDataModelFlags indexStoreFlags) throws NameIndexStoreException {
        return new LuceneNameIndexStore(null, null, indexStoreFlags, true);
    }

    public static LuceneNameIndexStore open(String storePathName) throws NameIndexStoreException {
        return new LuceneNameIndexStore(storePathName, null, null, false);
    }

    @Override
    public IIndexStoreSession<Name, NameIndexQuery, INameIndexStoreCursor> openSession() throws NameIndexStoreException {
        // The open-state check holds the store's lock, but the session is built after that lock is
        // released.
        synchronized (this) {
            if (!needsClosingBeforeShutdown()) {
                throw new NameIndexStoreException("Index store is closed.");
            }
        }

        return new LuceneNameIndexStoreSession(getResourcePool(), getDataModelFlags());
    }
}
