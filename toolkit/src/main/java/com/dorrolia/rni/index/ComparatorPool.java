/*
 * Creates one StandardNameIndexFilter.Comparator per calling thread for a fixed query and scorer,
 * only when that thread first asks for one. Each comparator is cached in a ConcurrentHashMap keyed
 * by thread id, so later calls from the same thread reuse it. close closes every cached comparator
 * and empties the map, so a later getComparator builds fresh ones.
 */
package com.dorrolia.rni.index;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.index.internal.NameIndexFilterComparator;
import com.dorrolia.rni.match.MatchScorer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one comparator per thread for a query.
 */
class ComparatorPool implements CloseableThrowsNothing {
    private final Map<Long, NameIndexFilterComparator> table;
    private final NameIndexQuery query;
    private final MatchScorer matchScorer;

    ComparatorPool(NameIndexQuery query, MatchScorer matchScorer) {
        this.table = new ConcurrentHashMap<>();
        this.query = query;
        this.matchScorer = matchScorer;
    }

    NameIndexFilterComparator getComparator() throws NameIndexException {
        Long key = Thread.currentThread().getId();
        NameIndexFilterComparator rv = table.get(key);
        if (rv == null) {
            rv = new StandardNameIndexFilter.Comparator(query, matchScorer);
            table.put(key, rv);
        }

        return rv;
    }

    @Override
    public void close() {
        // Comparators are closed before the map is cleared; clearing first would leave none to
        // close.
        for (NameIndexFilterComparator c : table.values()) {
            c.close();
        }
        table.clear();
    }
}
