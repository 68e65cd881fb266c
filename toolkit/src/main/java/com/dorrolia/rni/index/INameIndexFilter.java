package com.dorrolia.rni.index;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.index.internal.NameIndexFilterComparator;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Defines filtering/sorting support to allow a session to work
 * collaboratively with a MatcherPool and entity matchers to filter and
 * sort raw index query results.
 */
public interface INameIndexFilter extends CloseableThrowsNothing {
    /**
     * Gathers a list of candidate matches from the last NameIndexQueryResults.
     * @param query nameIndex query object
     * @param objects iterable object for collection of NameIndexQueryResults
     * @param stats collection of statistics
     * @param all boolean
     * @param executorService executor service
     * @return list of matching objects
     * @throws NameIndexException e
     */
    List<NameIndexQueryResult> query(NameIndexQuery query,
                                     Iterable<NameIndexQueryResult> objects,
                                     QueryStats stats,
                                     boolean all,
                                     ExecutorService executorService)
        throws NameIndexException;

    /**
     * Perform stable query.
     * @param query nameIndex query object
     * @param objects iterable object for collection of NameIndexQueryResults
     * @param stats collection of statistics
     * @param all boolean
     * @param executor executor service
     * @return stable query
     * @throws NameIndexException e
     */
    List<NameIndexQueryResult> stableQuery(NameIndexQuery query,
                                     Iterable<NameIndexQueryResult> objects,
                                     QueryStats stats,
                                     boolean all,
                                     ExecutorService executor)
            throws NameIndexException;

    /**
     * Gathers a list of candidate matches from the last NameIndexQueryResults.
     * @param query nameIndex query object
     * @param objects iterable object for collection of NameIndexQueryResults
     * @param stats collection of statistics
     * @param all boolean
     * @return list of matching objects
     * @throws NameIndexException e
     */
    List<NameIndexQueryResult> query(NameIndexQuery query,
                                     Iterable<NameIndexQueryResult> objects,
                                     QueryStats stats,
                                     boolean all)
        throws NameIndexException;

    /**
     * Perform stable query.
     * @param query nameIndex query object
     * @param objects iterable object for collection of NameIndexQueryResults
     * @param stats collection of statistics
     * @param all boolean
     * @return stable query
     * @throws NameIndexException e
     */
    List<NameIndexQueryResult> stableQuery(NameIndexQuery query,
                                     Iterable<NameIndexQueryResult> objects,
                                     QueryStats stats,
                                     boolean all)
            throws NameIndexException;

    /**
     * Obtains a comparator suited to the query specified.
     *
     * @param query the query
     * @return a suitable comparator.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    NameIndexFilterComparator getComparator(NameIndexQuery query) throws NameIndexException;
}
