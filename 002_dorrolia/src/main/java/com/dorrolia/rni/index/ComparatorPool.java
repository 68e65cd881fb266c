/*
 * Hands out one filter comparator per calling thread, built on first use from the shared query and
 * match scorer and cached by thread id. close closes every cached comparator and empties the map,
 * so a later getComparator call builds new ones.
 */
package com.dorrolia.rni.index;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.index.internal.NameIndexFilterComparator;
import com.dorrolia.rni.match.MatchScorer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ComparatorPool implements CloseableThrowsNothing {
    private final Map<Long, NameIndexFilterComparator> table = new ConcurrentHashMap<>();
    private final NameIndexQuery query;
    private final MatchScorer matchScorer;

    ComparatorPool(NameIndexQuery query, MatchScorer matchScorer) {
        this.query = query;
        this.matchScorer = matchScorer;
    }

    NameIndexFilterComparator getComparator() throws NameIndexException {
        // Each thread reads and writes only its own key, so this get-then-put does not compete
        // with other threads for the same entry.
        Long key = Thread.currentThread().getId();
        NameIndexFilterComparator comparator = table.get(key);
        if (comparator == null) {
            comparator = new StandardNameIndexFilter.Comparator(query, matchScorer);
            table.put(key, comparator);
        }

        return comparator;
    }

    @Override
    public void close() {
        for (NameIndexFilterComparator comparator : table.values()) {
            comparator.close();
        }
        table.clear();
    }
}
