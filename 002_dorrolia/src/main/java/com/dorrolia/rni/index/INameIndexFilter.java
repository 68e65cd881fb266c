package com.dorrolia.rni.index;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.index.internal.NameIndexFilterComparator;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * This is the post-query based filtering and disposition-ing.  This produces nameIndexQueryResults based on
 * the scores that you pass.
 */
public interface INameIndexFilter extends CloseableThrowsNothing {
  
    /**
     * Obtain a comparator that will sort a collection of {@link com.dorrolia.rni.index.NameIndexQueryResult}
     * For example:
     *
     * <pre>
     * Iterable &lt;NameIndexQueryResult&gt; queryResults = getQueryResults();
     * NameIndexFilterComparator comparator = getComparator(query);
     * comparator.sort(queryResults);
     * </pre>
     *
     * @param query The associated query.  Directly bound to the comparator for now.  We need it through the
     *              life of the comparator.
     */
    @Deprecated
    public NameIndexFilterComparator getComparator(NameIndexQuery query) throws NameIndexException;
  
    /**
     *
     * @param nameIndexQuery takes the query just for slice data off
     * @param queryResults the query results as an iterable
     * @param queryStats  the object that stores the microsecond level time breakdown for the query
     * @param sortQueryResults true if the returned list should be sorted
     * @param executorService an executor service that, if non-null, will allow this method to parallelize scoring.
     * @return a transform of these query results
     * @throws NameIndexException if this doesn't result in a successful transform
     */
    List<NameIndexQueryResult> query(NameIndexQuery nameIndexQuery, 
                              Iterable<NameIndexQueryResult> queryResults, 
                              QueryStats queryStats, 
                              boolean sortQueryResults,
                              ExecutorService executorService) throws NameIndexException;
    
    /**
     *
     * @param nameIndexQuery takes the query just for slice data off
     * @param queryResults the query results as an iterable
     * @param queryStats  the object that stores the microsecond level time breakdown for the query
     * @param sortQueryResults true if the returned list should be sorted
     * @return a transform of these query results
     * @throws NameIndexException if this doesn't result in a successful transform
     */
    List<NameIndexQueryResult> query(NameIndexQuery nameIndexQuery, 
			      Iterable<NameIndexQueryResult> queryResults, 
			      QueryStats queryStats, 
			      boolean sortQueryResults
			     ) throws NameIndexException;
    
    /**
     *
     * @param nameIndexQuery takes the query just for slice data off
     * @param queryResults the query results as an iterable
     * @param queryStats  the object that stores the microsecond level time breakdown for the query
     * @param sortQueryResults true if the returned list should be sorted
     * @return a transform of these query results
     * @throws NameIndexException if this doesn't result in a successful transform
     */
    List<NameIndexQueryResult> stableQuery(NameIndexQuery nameIndexQuery, 
                              Iterable<NameIndexQueryResult> queryResults, 
                              QueryStats queryStats, 
                              boolean sortQueryResults) throws NameIndexException;
    
    /**
    * @param nameIndexQuery takes the query just for slice data off
    * @param queryResults the query results as an iterable
    * @param queryStats  the object that stores the microsecond level time breakdown for the query
    * @param sortQueryResults true if the returned list should be sorted
    * @param executorService an executor service that, if non-null, will allow this method to parallelize scoring.
    * @return a transform of these query results
    * @throws NameIndexException if this doesn't result in a successful transform
    * */
    List<NameIndexQueryResult> stableQuery(NameIndexQuery nameIndexQuery, 
                              Iterable<NameIndexQueryResult> queryResults, 
                              QueryStats queryStats, 
                              boolean sortQueryResults,
                              ExecutorService executorService) throws NameIndexException;
}
