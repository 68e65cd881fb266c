package com.dorrolia.rni.index;

import java.util.List;

/**
 * Information about the results of a query.
 *
 */
public class QueryStats {
    /**
     * This is the document count of the whole index, not of the matching documents.
     */
    private final int numDocs;
    /**
     * A long, unlike numDocs, so the hit total is kept in a wider type.
     */
    private final long totalHits;
    private final List<TermStat> termStats;

    /**
     * @param numDocs number of documents
     * @param totalHits the hits
     * @param termStats terms
     */
    public QueryStats(int numDocs, long totalHits, List<TermStat> termStats) {
        this.numDocs = numDocs;
        this.totalHits = totalHits;
        // The list is stored as given, without a copy, so the caller's later changes show through
        // getTermStats.
        this.termStats = termStats;
    }

    /**
     * The number of documents in the index.
     *
     * @return the count
     */
    public int getNumDocs() {
        return numDocs;
    }

    /**
     * The number of hits.
     * This is the total number of hits returned.
     *
     * @return the number of hits
     */
    public long getTotalHits() {
        return totalHits;
    }

    /**
     * Return the terms used in the search.
     *
     * @return terms.
     */
    public List<TermStat> getTermStats() {
        return termStats;
    }
}
