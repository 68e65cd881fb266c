/*
 * Lets an Oracle supply names for a query and splices them into the candidate stream before it
 * reaches the next filter. Both query methods ask the oracle for names when called, wrap the
 * incoming results with OracleResultIterator and delegate to the next filter's query method;
 * stableQuery first passes the results through ResultClumper.iterable. Closing this filter closes
 * the next one.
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

public class OracleNameIndexFilter extends AbstractNameIndexFilter implements INameIndexFilter {
    private final Oracle oracle;
    private final Comparator<Name> nameComparator;
    private final INameIndexFilter nextFilter;

    /**
     * Returns the names to splice in for a query; a null or empty collection leaves the results
     * untouched.
     */
    public interface Oracle {
        Collection<Name> revealTruth(NameIndexQuery query);
    }

    public OracleNameIndexFilter(Oracle oracle, Comparator<Name> nameComparator, INameIndexFilter nextFilter) {
        this.oracle = oracle;
        this.nameComparator = nameComparator;
        this.nextFilter = nextFilter;
    }

    @Override
    @Deprecated(forRemoval = true, since = "7.39.0")
    public NameIndexFilterComparator getComparator(NameIndexQuery query) throws NameIndexException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<NameIndexQueryResult> query(NameIndexQuery query, Iterable<NameIndexQueryResult> queryIterable,
                                            QueryStats queryStats, boolean optimizeDuplicates, ExecutorService executorService) throws NameIndexException {
        // The executor is not passed on here, so the next filter is called with null.
        return nextFilter.query(query, applyOracle(query, queryIterable), queryStats, optimizeDuplicates, null);
    }

    @Override
    public List<NameIndexQueryResult> stableQuery(NameIndexQuery query, Iterable<NameIndexQueryResult> queryIterable,
                                                  QueryStats queryStats, boolean optimizeDuplicates, ExecutorService executorService) throws NameIndexException {
        // ResultClumper runs before the oracle step, so oracle names are merged into its output,
        // and the executor is passed through.
        return nextFilter.query(query, applyOracle(query, ResultClumper.iterable(queryIterable, query, optimizeDuplicates)), queryStats, optimizeDuplicates, executorService);
    }

    private Iterable<NameIndexQueryResult> applyOracle(final NameIndexQuery query, final Iterable<NameIndexQueryResult> queryIterable) {
        // The oracle is asked at once, once per call; each iterator over the returned iterable
        // reads that same collection again.
        return OracleResultIterator.iterable(oracle.revealTruth(query), nameComparator, queryIterable, query);
    }

    @Override
    public void close() {
        nextFilter.close();
    }
}
