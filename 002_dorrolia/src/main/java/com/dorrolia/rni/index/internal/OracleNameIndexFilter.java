/*
 * A query-time filter that adds names supplied by an Oracle to the result stream and then passes
 * that stream to the next filter, whose list it returns unchanged. query() feeds the raw results
 * plus the oracle names to the next filter's query with a null executor. stableQuery() first
 * groups the results through ResultClumper, then adds the oracle names, and calls the next
 * filter's query (not stableQuery) with the given executor. Merging and ordering are done lazily
 * by OracleResultIterator; close() only closes the next filter.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.AbstractNameIndexFilter;
import com.dorrolia.rni.index.INameIndexFilter;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.QueryStats;
import com.dorrolia.rni.match.Name;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * A special query time filter that doesn't really filter,
 * but adds to query results the names revealed by an oracle
 * before passing them on to the next filter.
 */
public class OracleNameIndexFilter extends AbstractNameIndexFilter implements INameIndexFilter {

    /**
     * Supplies the names that must appear for a query; a null or empty collection leaves the
     * results untouched.
     */
    public interface Oracle {
        Collection<Name> revealTruth(NameIndexQuery query);
    }

    private final Oracle oracle;
    /**
     * Orders and de-duplicates the oracle names, and decides which regular results count as an
     * already present oracle name.
     */
    private final Comparator<Name> nameComparator;
    private final INameIndexFilter nextFilter;

    public OracleNameIndexFilter(Oracle oracle,
                                 Comparator<Name> nameComparator,
                                 INameIndexFilter nextFilter) {
        this.oracle = oracle;
        this.nameComparator = nameComparator;
        this.nextFilter = nextFilter;
    }

    @Override
    @Deprecated
    public NameIndexFilterComparator getComparator(NameIndexQuery query)
            throws NameIndexException {
        // This filter produces no comparator of its own; callers must use query or stableQuery.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<NameIndexQueryResult> query(NameIndexQuery query,
            Iterable<NameIndexQueryResult> queryIterable, QueryStats queryStats, 
            boolean optimizeDuplicates, ExecutorService executorService) throws NameIndexException {
        return nextFilter.query(query, applyOracle(query, queryIterable), queryStats, optimizeDuplicates, null);
    }

    @Override
    public List<NameIndexQueryResult> stableQuery(NameIndexQuery query,
            Iterable<NameIndexQueryResult> queryIterable, QueryStats queryStats, 
            boolean optimizeDuplicates, ExecutorService executorService) throws NameIndexException {
        // Clumping happens before the oracle step, so oracle names are appended after the clumped
        // stream rather than being grouped with it.
        return nextFilter.query(query, 
                applyOracle(query, 
                            ResultClumper.iterable(queryIterable, query, optimizeDuplicates)), queryStats, optimizeDuplicates, executorService);
    }
    
    private Iterable<NameIndexQueryResult> applyOracle(final NameIndexQuery query, final Iterable<NameIndexQueryResult> queryIterable) {
        return OracleResultIterator.iterable(oracle.revealTruth(query), nameComparator, queryIterable, query);
    }

    @Override
    public void close() {
        nextFilter.close();
    }

}
