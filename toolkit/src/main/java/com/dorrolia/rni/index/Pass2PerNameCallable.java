/*
 * One pass-2 comparison, run as a Callable for a thread pool. Each call takes a comparator from
 * the shared ComparatorPool and returns the acceptable result for this candidate name against the
 * query.
 */
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Name;

import java.util.concurrent.Callable;

/**
 * Helper class for multithreaded pass2 comparisons
 */
class Pass2PerNameCallable implements Callable<NameIndexQueryResult> {
    private final Name resultName;
    private final NameIndexQuery query;
    private final ComparatorPool comparatorPool;

    Pass2PerNameCallable(ComparatorPool comparatorPool, Name resultName, NameIndexQuery query) {
        this.comparatorPool = comparatorPool;
        this.resultName = resultName;
        this.query = query;
    }

    @Override
    public NameIndexQueryResult call() throws Exception {
        return comparatorPool.getComparator().deriveAcceptableResult(query, resultName);
    }
}
