package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.QueryStats;

/**
 * Clients can only iterate forward in these cursors. Once one has been used up, another one needs
 * to be created.
 * <p>
 * The iterator() on the <code>Iterable&lt;NameIndexQueryResult&gt;</code>
 * interface returns an Iterator which does <b>NOT</b> support remove(): <code>Iterator.remove</code>
 * will throw an UnsupportedOperationException.
 * <p>
 * No code should rely upon end-of-stream state of a cursor. Repeated calls to NameIndexStoreCursor
 * after end of stream will result in unspecified results.
 */
public interface INameIndexStoreCursor extends Iterable<NameIndexQueryResult>, CloseableThrowsNothing {
    /**
     * Close before end of stream is reached and release resources such as tokenizers. This
     * can be called several times, but only the first call has any effect.
     *
     */
    @Override
    void close();

    /**
     * Number of hits. To get the max score and statistics, it is necessary to consume or
     * close a cursor first.
     * @return total hits from the query.
     */
    long getTotalHits();

    /**
     * @return statistics for the query.
     */
    QueryStats getQueryStats();

}
