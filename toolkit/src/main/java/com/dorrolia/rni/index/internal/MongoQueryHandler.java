/*
 * Connects SimpleNameIndexStore to the bitmap-indexed MongoDB store in MongoCLI. Names go in
 * through loadName, then makeIndex builds the store's indexes and wraps this handler in a
 * SimpleNameIndex, whose queries come back through apply.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.INameIndex;
import com.dorrolia.rni.index.INameIndexFilter;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.match.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * Query handler backed by a MongoDB collection through {@link MongoCLI}.
 * Each result is returned as a NameIndexQueryResult with a score that decreases with its position in the list.
 */
public class MongoQueryHandler implements SimpleNameIndexStore.QueryHandler {
    private final INameIndexFilter filter;
    private final IndexStoreDataModelFlags flags;
    private final MongoCLI store;

    public MongoQueryHandler(IndexStoreDataModelFlags flags, INameIndexFilter filter) {
        this.flags = flags;
        this.filter = filter;
        // Uses the default local URI and drops the default collection, so each new handler starts
        // from an empty store.
        this.store = new MongoCLI(false);
    }

    public void loadName(Name name) throws NameIndexException {
        name = name.obtainCompletedName();
        store.loadName(name);
    }

    public INameIndex makeIndex() {
        store.finishLoading();
        // Indexes are built before the size is taken and before the returned index sends any query
        // here.
        return new SimpleNameIndex(store.size(), flags, filter, this);
    }

    @Override
    public SimpleNameIndexStore.Result apply(NameIndexQuery query) throws NameIndexException {
        Name name = query.getName().obtainCompletedName();
        // The store size is passed so the query can work out how many candidates to fetch.
        MongoCLI.QueryResult qr = store.query(query.computeMaximumNamesToConsider(store.size()),
                                     MongoCLI.generateQueryFilter(name));

        List<NameIndexQueryResult> results = new ArrayList<>();
        for (Name n : qr.names) {
            // fudgy score
            results.add(new NameIndexQueryResult(n, 0.1 + 890000.0 / (1000000 + results.size())));
        }

        return new SimpleNameIndexStore.Result(qr.totalHits, results);
    }
}
