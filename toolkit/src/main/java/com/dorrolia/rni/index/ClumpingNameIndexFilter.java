/*
 * Index filter that does no scoring or pruning of its own. query copies the index's results into a
 * new list in the order they arrive. stableQuery instead copies what ResultClumper.iterable
 * yields, passing along the query and optimizeDuplicates. getComparator is not supported, and
 * close does nothing.
 */
package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.NameIndexFilterComparator;
import com.dorrolia.rni.index.internal.ResultClumper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * This is not really an index filter, but rather simply
 * returns the results that the index returns; stableQuery passes them through the ResultClumper.
 *
 */
public class ClumpingNameIndexFilter extends AbstractNameIndexFilter implements INameIndexFilter {

  @Override
  @Deprecated(forRemoval = true, since = "7.39.0")
  public NameIndexFilterComparator getComparator(NameIndexQuery query) throws NameIndexException {
    // Always throws, so callers must go through query or stableQuery.
    throw new UnsupportedOperationException();
  }

  @Override
  public List<NameIndexQueryResult> query(NameIndexQuery query, Iterable<NameIndexQueryResult> queryIterable,
                                          QueryStats queryStats, boolean optimizeDuplicates, ExecutorService executorService)
      throws NameIndexException {
    // Copies the iterable into a list so callers get a list they can size and iterate again.
    List<NameIndexQueryResult> rv = new ArrayList<NameIndexQueryResult>();
    for (NameIndexQueryResult r : queryIterable) {
      rv.add(r);
    }
    return rv;
  }

  @Override
  public List<NameIndexQueryResult> stableQuery(NameIndexQuery query, Iterable<NameIndexQueryResult> queryIterable,
                                                QueryStats queryStats, boolean optimizeDuplicates, ExecutorService executorService)
      throws NameIndexException {
    List<NameIndexQueryResult> rv = new ArrayList<NameIndexQueryResult>();
    // Results come from ResultClumper rather than straight from the index, with the query and the
    // optimizeDuplicates flag passed along.
    for (NameIndexQueryResult r : ResultClumper.iterable(queryIterable, query, optimizeDuplicates, true)) {
      rv.add(r);
    }
    return rv;
  }

  @Override
  public void close() {
  }
  
}
