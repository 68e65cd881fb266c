/*
 * Supplies the one-argument query and the deprecated lookup of a name index session on top of the
 * two-argument query that subclasses provide. The query passes null as its second argument, and
 * lookup runs that query and copies each result's name and match score into a lookup result.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.INameIndexSession;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexLookupResult;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.match.NameMatchingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements some common functionality for search sessions.
 */
public abstract class AbstractNameIndexSession implements INameIndexSession {
    @Override
    public Iterable<NameIndexQueryResult> query(NameIndexQuery query) throws NameIndexException,
                                                                            IOException, NameMatchingException {
        return query(query, null);
    }

    @Override  @Deprecated(forRemoval = true, since = "7.39.0")
    public Iterable<NameIndexLookupResult> lookup(NameIndexQuery query) throws NameIndexException, IOException, NameMatchingException {
        Iterable<NameIndexQueryResult> acceptedResults = query(query);
        // The results are copied into a list, so the whole query result is walked before lookup
        // returns.
        List<NameIndexLookupResult> lookupResults = new ArrayList<>();
        for (NameIndexQueryResult result : acceptedResults) {
            lookupResults.add(new NameIndexLookupResult(result.getName(),
                                                        result.getMatchScore()));
        }
        return lookupResults;
    }
}
