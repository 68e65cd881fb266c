package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.INameIndexSession;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexLookupResult;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Partial abstract implementation of {@link INameIndexSession} for the purpose of code sharing between
 * implementations.
 */
public abstract class AbstractNameIndexSession implements INameIndexSession {

    /**
     * @param query The query to be made against the index.
     * @return Iterable over matches.
     * @throws NameIndexException for errors querying the index.
     */
    @Override
    public Iterable<NameIndexQueryResult> query(NameIndexQuery query) throws NameIndexException {
        // A null second argument is passed, so behaviour of the two-argument overload for null
        // governs plain queries.
        return query(query, null);
    }

    @Deprecated
    @Override
    public Iterable<NameIndexLookupResult> lookup(NameIndexQuery query) throws NameIndexException {
        // Results are copied eagerly into a list, so the whole result iterable is consumed before
        // anything is returned.
        Iterable<NameIndexQueryResult> acceptedResults = query(query);
        List<NameIndexLookupResult> lookupResults = new ArrayList<>();

        for (NameIndexQueryResult result : acceptedResults) {
            lookupResults.add(new NameIndexLookupResult(result.getName(), result.getMatchScore()));
        }

        return lookupResults;
    }
}
