package com.dorrolia.rni.index;

import java.util.List;

/**
 * Abstract base for INameIndexFilter instances.
 */
public abstract class AbstractNameIndexFilter implements INameIndexFilter {
    /**
     * Filters the input NameIndexQueryResults to produce an output list of NameIndexQueryResults.
     * @param query the query
     * @param queryResults an Iterable over the query results
     * @param queryStats the query stats data structure
     * @param optimizeDuplicates whether to optimize the handling of duplicate results
     * @return a list of NameIndexQueryResult instances satisfying the filter constraints
     * @throws NameIndexException if filtering the results fails
     */
    @Override
    public List<NameIndexQueryResult> query(NameIndexQuery query, Iterable<NameIndexQueryResult> queryResults,
        QueryStats queryStats, boolean optimizeDuplicates) throws NameIndexException {
        // Passes null as the extra fifth argument, so subclasses implement only the five-argument
        // form and must accept null there.
        return query(query, queryResults, queryStats, optimizeDuplicates, null);
    }

    /**
     * Filters the input NameIndexQueryResults to produce a stable output list of NameIndexQueryResults.
     * By stable, we mean that all calls to this method with given NameIndexQueryResults and QueryStats
     * will return the same output list.
     * @param query the query
     * @param queryResults an Iterable over the query results
     * @param queryStats the query stats data structure
     * @param optimizeDuplicates whether to optimize the handling of duplicate results
     * @return a list of NameIndexQueryResult instances satisfying the filter constraints
     * @throws NameIndexException if filtering the results fails
     */
    @Override
    public List<NameIndexQueryResult> stableQuery(NameIndexQuery query, Iterable<NameIndexQueryResult> queryResults,
        QueryStats queryStats, boolean optimizeDuplicates) throws NameIndexException {
        // Passes null as the fifth argument, as the non-stable overload does.
        return stableQuery(query, queryResults, queryStats, optimizeDuplicates, null);
    }

}
