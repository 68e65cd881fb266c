package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.NameIndexFilterComparator;
import com.dorrolia.rni.index.internal.ResultClumper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * A filter that passes query results through, clumping them for stable queries.
 *
 */
public class ClumpingNameIndexFilter extends AbstractNameIndexFilter implements INameIndexFilter {

    /**
     * Does not apply.
     * @param query
     * @return never.
     * @throws NameIndexException 
     */
    @Override
    @Deprecated
    public NameIndexFilterComparator getComparator(NameIndexQuery query) throws NameIndexException {
        // Callers must not ask this filter for a comparator; the call always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * For addresses, we don't worry about similarity between
     * the records we get, and the decision about what to keep
     * and what to discard is made elsewhere: simply return everything
     * @param  query  The query.
     * @param queryIterable
     *            Iterable on results of the query.
     * @param queryStats
     *            Statistics (unused)
     * @param optimizeDuplicates
     *            True to run each unique query record only once. False to run
     *            each query record sepately.
     *            @param pool
     *            workers, if any
     * @return all of the query results.
     * @throws NameIndexException
     *             if anything goes wrong.
     */
    @Override
    public List<NameIndexQueryResult> query(final NameIndexQuery query, Iterable<NameIndexQueryResult> queryIterable,
            QueryStats queryStats, boolean optimizeDuplicates, ExecutorService pool) throws NameIndexException {
        // Copies results in iteration order, with no scoring, filtering, or limit. query,
        // queryStats, optimizeDuplicates and pool are ignored.
        List<NameIndexQueryResult> rv = new ArrayList<>();
        for (NameIndexQueryResult r : queryIterable) {
            rv.add(r);
        }
        return rv;
    }

    /**
     * The stable variant groups results through ResultClumper, passing optimizeDuplicates along
     * with a true flag. The pool and stats are still unused, and the output keeps the clumper's
     * order.
     */
    @Override
    public List<NameIndexQueryResult> stableQuery(final NameIndexQuery query,
            Iterable<NameIndexQueryResult> queryIterable,
            QueryStats queryStats,
            boolean optimizeDuplicates,
            ExecutorService pool)
            throws NameIndexException {
        List<NameIndexQueryResult> rv = new ArrayList<>();
        for (NameIndexQueryResult r : ResultClumper.iterable(queryIterable, query, optimizeDuplicates, true)) {
            rv.add(r);
        }
        return rv;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void close() {
        // nothing!
    }
}
