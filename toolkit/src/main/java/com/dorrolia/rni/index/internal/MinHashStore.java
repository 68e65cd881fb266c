package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.match.Name;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An abstraction over a back-end that can either serve as is or be customized for different
 * backing engines.
 */
public interface MinHashStore {
    /**
     * Holds the number of hits and the names returned for one query.
     */
    class QueryResult {
        /**
         * May exceed names.size() when the store reports more matches than it returns.
         */
        final int totalHits;
        final List<Name> names;

        /**
         * The list is stored as given, without a copy.
         */
        public QueryResult(int totalHits, List<Name> names) {
            this.totalHits = totalHits;
            this.names = names;
        }
    }

    /**
     * A shared result with zero hits and an immutable empty list.
     */
    static final QueryResult EMPTY_RESULT = new QueryResult(0, Collections.emptyList());

    /**
     * Index a name with a series of index keys.
     *
     * @param name the name
     * @param keys the index keys to use
     */
    void loadName(Name name, Collection<String> keys) throws NameIndexException;

    /**
     * Indicate that indexing is done and optimize the index.
     */
    void finishLoading();

    /**
     * @return the number of names in the index
     */
    int size();

    /**
     * Query the index with one or more index keys. Return no more than 'count' results
     * and the number of hits.
     *
     * @param count         the maximum number of Names to return
     * @param keys          the keys that this name was indexed with
     * @return a QueryResult with the number of hits and the matching names (up to 'count')
     * @throws NameIndexException if the search fails for some reason
     */
    QueryResult query(int count, Collection<String> keys) throws NameIndexException;
}
