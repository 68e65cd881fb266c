package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.NameIndexFilterComparator;
import com.dorrolia.rni.index.internal.ResultClumper;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.UnsupportedDomainPairException;
import com.dorrolia.rni.match.internal.DuplicateMatchResult;
import com.dorrolia.shaded.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a name index filter using the standard {@code MatchScorer}.
 *
 */
public class StandardNameIndexFilter extends AbstractNameIndexFilter implements INameIndexFilter {
    private static final Logger LOG = LoggerFactory.getLogger(StandardNameIndexFilter.class);
    private static final int SCORE_TO_CHECK_MIN_COUNT = 50;
    private static final double SCORE_TO_CHECK_STATS_TRIM = 0.05;

    private MatchScorer matchScorer = new MatchScorer();

    private boolean needsClosingBeforeShutdown = true;

    static class Comparator extends NameIndexFilterComparator {
        private final MatchScorer matchScorer;
        private final MatchScorer.CachedScorer scorer;

        protected Comparator(NameIndexQuery query, MatchScorer matchScorer) throws NameIndexException {
            super(query);

            this.matchScorer = matchScorer;
            try {
                this.scorer = matchScorer.createCachedScorer(query);
            } catch (NameMatchingException e) {
                throw new NameIndexException("Unable to prepare name " + query + " for matching.", e);
            }
        }

        @Override
        public NameIndexQueryResult deriveAcceptableResult(final NameIndexQuery query, Name name) throws NameIndexException {
            final double minimumMatchScore = query.getNameDataMinimumMatchScore();

            MatchResult result;

            try {
                Name completedName = matchScorer.prepNameForCachedScorer(name);
                result = scorer.getResult(completedName);
            } catch (UnsupportedDomainPairException e) {
                // unsupported
                return null;
            } catch (NameMatchingException e) {
                String errorMsg = "Problem matching " + name + " msg:" + e.getMessage();
                if (e.getCause() != null) {
                    errorMsg += " cause: " + e.getCause().getMessage();
                }

                throw new NameIndexException(errorMsg, e);
            }

            // Scores equal to the minimum are accepted.
            if (result.getScore() >= minimumMatchScore) {
                return new NameIndexQueryResult(name, result);
            }

            // not good enough.
            return null;
        }

        @Override
        public synchronized void close() {
            scorer.close();
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                close();
            } finally {
                super.finalize();
            }
        }
    }

    /**
     * Returns a new comparator for comparing and scoring a query name to result records.
     */
    @Override
    @Deprecated
    public NameIndexFilterComparator getComparator(NameIndexQuery query) throws NameIndexException {
        return new Comparator(query, matchScorer);
    }

    /** {@inheritDoc} */
    public List<NameIndexQueryResult> filterCollection(Name name, Collection<Name> names) throws NameIndexException {
        return filterCollection(name, names, null);
    }

    /** {@inheritDoc} */
    public List<NameIndexQueryResult> filterCollection(Name name, Collection<Name> names, ExecutorService executorService) throws NameIndexException {
        NameIndexQuery query = new NameIndexQuery(new Name(name));

        // unlike the default constructor, don't do any filtering
        query.setMaximumNamesToConsider(-99);
        query.setMaximumNamesToCheck(-99);
        query.setMaximumResultsToReturn(-99);

        return filterCollection(query, names, executorService);
    }

    /** {@inheritDoc} */
    public List<NameIndexQueryResult> filterCollection(NameIndexQuery query, Collection<Name> names) throws NameIndexException {
        return filterCollection(query, names, null);
    }

    /** {@inheritDoc} */
    public List<NameIndexQueryResult> filterCollection(NameIndexQuery query, Collection<Name> names, ExecutorService executorService) throws NameIndexException {
        query.validateQuery();

        // to make the low-level interface work a bit better, we artificially turn the
        // input list of plain names into a fake query results list, one with a score
        // of 1.0.
        // By having this list conform to NameIndexQueryResult.FILTER_COMPARATOR,
        // we can then use the stable query to filter, and the names will be in the same
        // preferred order at the end.
        List<NameIndexQueryResult> processQueryNameList = new ArrayList<>(names.size());
        for (Name n : names) {
            // Copies are normalized, so callers' Name objects are never modified.
            Name processName = new Name(n);
            NameStringNormalizer.ensureNormalization(processName);
            processQueryNameList.add(new NameIndexQueryResult(processName, 1.0));
        }
        // The sort yields the order the stable query expects. All scores are 1.0, so
        // FILTER_COMPARATOR decides the order.
        Collections.sort(processQueryNameList, NameIndexQueryResult.FILTER_COMPARATOR);

        return query(query, processQueryNameList, null, true, executorService);
    }

    /** {@inheritDoc} */
    @Override
    public List<NameIndexQueryResult> stableQuery(NameIndexQuery query, Iterable<NameIndexQueryResult> queryIterable, QueryStats queryStats, boolean optimizeDuplicates, ExecutorService executorService) throws NameIndexException {
        return query(query, ResultClumper.iterable(queryIterable, query, optimizeDuplicates), queryStats, optimizeDuplicates, executorService);
    }

    private List<Name> getNamesToCheck(NameIndexQuery query, Iterable<NameIndexQueryResult> results, QueryStats queryStats, boolean optimizeDuplicates) {
        // A missing QueryStats passes -1 as the document count to computeMaximumNamesToCheck.
        int maxCount = query.computeMaximumNamesToCheck(queryStats == null ? -1 : queryStats.getNumDocs());

        if (query.getNamesToCheckAllowance() < 1.0 && queryStats != null) {
            maxCount = getNumToCheck(maxCount,
                    query.getNamesToCheckAllowance(), queryStats);
        }

        List<Name> rv = new ArrayList<>();
        int count = 0;
        Name prevName = null;
        for (NameIndexQueryResult result : results) {
            Name resultName = result.getName();
            // A name that matches the previous counted name is taken without using up the count.
            // This keeps a run of duplicates together past the limit.
            if (optimizeDuplicates && prevName != null && prevName.equalsForMatch(resultName)) {
                rv.add(resultName);
                continue;
            }
            // The count is incremented before the check, so exactly maxCount distinct names are
            // kept. The loop stops at the first one beyond that.
            if (++count > maxCount) {
                break;
            } else {
                rv.add(resultName);
                prevName = resultName;
            }
        }
        return rv;
    }

    private static class ComparisonGroup {
        List<Name> inexactNames = Lists.newArrayList();
        List<Name> exactNames = Lists.newArrayList();
        Pass2PerNameCallable inexactCallable;
        Pass2PerNameCallable exactCallable;

        void addInexact(Name name, ComparatorPool comparatorPool, NameIndexQuery query) {
            inexactNames.add(name);
            if (inexactCallable == null) {
                inexactCallable = new Pass2PerNameCallable(comparatorPool, name, query);
            }
        }

        void addExact(Name name, ComparatorPool comparatorPool, NameIndexQuery query) {
            exactNames.add(name);
            if (exactCallable == null) {
                exactCallable = new Pass2PerNameCallable(comparatorPool, name, query);
            }
        }
    }

    static private NameIndexQueryResult extractResultFromFuture(Future<NameIndexQueryResult> future) throws NameIndexException {
        try {
            NameIndexQueryResult result = future.get();
            return result;
        } catch (InterruptedException e) {
            throw new NameIndexException("Interrupted while processing", e);
        } catch (ExecutionException e) {
            // A NameIndexException thrown inside a callable is rethrown unwrapped, so callers see
            // the original error.
            if (e.getCause() instanceof NameIndexException) {
                throw (NameIndexException)e.getCause();
            }
            throw new NameIndexException("error while processing a name", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<NameIndexQueryResult> query(NameIndexQuery query, Iterable<NameIndexQueryResult> queryIterable, QueryStats queryStats, boolean optimizeDuplicates, ExecutorService executorService) throws NameIndexException {

        // With no executor supplied, DummyExecutorService stands in. Callables are still submitted
        // through the same invokeAll path.
        if (executorService == null) {
            // fake it.
            executorService = new DummyExecutorService();
        }

        List<Name> namesToCheck = getNamesToCheck(query, queryIterable, queryStats, optimizeDuplicates);

        List<NameIndexQueryResult> acceptedResults = new ArrayList<>();

        String queryData = query.getName().getData();

        List<ComparisonGroup> comparisonGroups = Lists.newArrayList();
        ComparisonGroup curComparisonGroup = null;

        // Closing the pool at the end of the try releases its comparators once every future has
        // been read.
        try (ComparatorPool comparatorPool = new ComparatorPool(query, matchScorer)) {
            Name prevName = null;

            for (Name resultName : namesToCheck) {
                // A new group starts at every name unless optimizeDuplicates is on and the name
                // equals the previous one for matching. Only the first name in each exact or
                // inexact half is actually scored.
                if (prevName == null || !prevName.equalsForMatch(resultName) || !optimizeDuplicates) {
                    curComparisonGroup = new ComparisonGroup();
                    comparisonGroups.add(curComparisonGroup);
                }

                // Names whose data equals the query string exactly are grouped apart from the
                // rest, so each half gets its own scorer call and its own result.
                if (queryData.equals(resultName.getData())) {
                    curComparisonGroup.addExact(resultName, comparatorPool, query);
                } else {
                    curComparisonGroup.addInexact(resultName, comparatorPool, query);
                }

                prevName = resultName;
            }

            List<Pass2PerNameCallable> callables = Lists.newArrayList();
            // Within each group the inexact callable is added before the exact one. The
            // future-reading loop below relies on this same order.
            for (ComparisonGroup comparisonGroup : comparisonGroups) {
                if (comparisonGroup.inexactCallable != null) {
                    callables.add(comparisonGroup.inexactCallable);
                }
                if (comparisonGroup.exactCallable != null) {
                    callables.add(comparisonGroup.exactCallable);
                }
            }

            List<Future<NameIndexQueryResult>> futures = null;
            try {
                // invokeAll waits for every callable and returns futures in the order of the input
                // list.
                futures = executorService.invokeAll(callables);
            } catch (InterruptedException e) {
                throw new NameIndexException("ExecutorService shut down or interrupted", e);
            }

            // Futures are consumed in the same group order, inexact first and then exact,
            // mirroring how callables were built.
            Iterator<Future<NameIndexQueryResult>> futuresIt = futures.iterator();
            for (ComparisonGroup comparisonGroup : comparisonGroups) {
                MatchResult inexactResult = null;
                MatchResult exactResult = null;

                if (comparisonGroup.inexactCallable != null) {
                    NameIndexQueryResult nameIndexQueryResult = extractResultFromFuture(futuresIt.next());
                    if (nameIndexQueryResult != null)
                        inexactResult = nameIndexQueryResult.getMatchResult();
                }

                if (comparisonGroup.exactCallable != null) {
                    NameIndexQueryResult nameIndexQueryResult = extractResultFromFuture(futuresIt.next());
                    if (nameIndexQueryResult != null)
                        exactResult = nameIndexQueryResult.getMatchResult();
                }

                processGroupNames(acceptedResults, comparisonGroup.inexactNames, inexactResult);
                processGroupNames(acceptedResults, comparisonGroup.exactNames, exactResult);
            }
        }

        // Sorting happens before truncation, so the returned list keeps the top results. The value
        // -99 means no limit.
        Collections.sort(acceptedResults);
        if (query.getMaximumResultsToReturn() != -99
            && acceptedResults.size() > query.getMaximumResultsToReturn()) {

            // subList is a view backed by the sorted list.
            acceptedResults = acceptedResults.subList(0, query.getMaximumResultsToReturn());
        }
        return acceptedResults;
    }

    private void processGroupNames(List<NameIndexQueryResult> acceptedResults, List<Name> groupNames, MatchResult result) {
        MatchResult duplicated = null;
        boolean first = true;
        Name leader = null;

        // A null result means the group's representative scored below the minimum or its domain
        // pair is unsupported. The whole group is then dropped.
        if (result != null) {
            for (Name name : groupNames) {
                if (first) {
                    leader = name;
                    acceptedResults.add(new NameIndexQueryResult(name, result));
                    first = false;
                } else if (leader.getData().equals(name.getData())) {
                    acceptedResults.add(new NameIndexQueryResult(name, result));
                } else {
                    if (duplicated == null) {
                        duplicated = new DuplicateMatchResult(result);
                    }
                    acceptedResults.add(new NameIndexQueryResult(name, duplicated));
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Instances of this class hold a NativeHandle to a native resource. Calling this
     * method is the only way to release that memory. Failing to call it leaks native resources.
     * </p>
     */
    @Override
    public synchronized void close() {
        matchScorer.close();
        // After an explicit close, finalize will not log or close again.
        needsClosingBeforeShutdown = false;
    }

    /**
     * Garbage collection callback.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // The flag is never reset by finalize itself. A second close only happens if close()
            // is called again explicitly.
            if (needsClosingBeforeShutdown) {
                LOG.debug("GCing an unclosed {} ({}).\n  "
                        + "       Closing this one, but any instances which are not finalized before GC are leaking native resources.\n",
                        this.getClass().toString(),
                        this.toString());
                close();
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public String toString() {
        return "matchScorer=" + matchScorer;
    }

    /**
     * Calculate the limit to apply when checking names, taking into account
     * the query statistics.
     *
     * @param maxToCheck
     * maximum number of names to check if we can't perform the
     * block-max optimization
     * @param maxToCheckAllowance
     * the ratio (0.0 - 1.0 inclusive) to apply if we can perform
     * the block-max optimization
     * @param terms
     * A list of {@link TermStat} representing a query; these
     * contribute to block-max-adjusted count.
     *
     * @return
     * the number of names to check
     */
    public static int getNumToCheck(int maxToCheck, final double maxToCheckAllowance, final List<TermStat> terms) {
        // An empty terms list leaves maxFreq at 0. Any positive cap is then scaled by the
        // allowance.
        int maxFreq = 0;

        for (TermStat stat : terms) {
            maxFreq = Math.max(maxFreq, stat.getFreq());
        }

        // When every term frequency is below the cap, the allowance scales the cap itself.
        // Otherwise it scales the largest frequency, never exceeding the cap. For example, cap
        // 1000, maxFreq 4000 and allowance 0.1 gives min(1000, 400) = 400.
        if (maxFreq < maxToCheck) {
            maxToCheck = (int) Math.ceil(maxToCheck * maxToCheckAllowance);
        } else {
            maxToCheck = Math.min(maxToCheck, (int) Math.ceil(maxFreq * maxToCheckAllowance));
        }

        return maxToCheck;
    }

    /**
     * Calculate the limit to apply when checking names, taking into account
     * the query statistics.
     *
     * @param maxToCheck
     * maximum number of names to check if we can't perform the
     * block-max optimization
     * @param maxToCheckAllowance
     * the ratio (0.0 - 1.0 inclusive) to apply if we can perform
     * the block-max optimization
     * @param stats
     * A {@link QueryStats} object that contains statistics for the
     * query.
     * @return
     * the number of names to check
     */

    public static int getNumToCheck(int maxToCheck, final double maxToCheckAllowance, final QueryStats stats) {
        return getNumToCheck(maxToCheck, maxToCheckAllowance, stats.getTermStats());
    }


    /**
     * Given a sorted list of scores, work out an appropriate cutoff.
     * @param scores The list of scores, non-increasing.
     * @param scoreToCheckRestriction Manipulates the calculation like this:
     *
     * <blockquote>
     *   scoreToCheck = min(scores[49], μ - σ / scoreToCheckRestriction)
     * </blockquote>
     * where μ is the mean, and σ is the standard deviation, of a
     * truncated version of the scores list.
     * @return Minimum Name Data Score.
     */
    public static double calcScoreToCheck(final List<Double> scores, final double scoreToCheckRestriction)
    {
        final int count = scores.size();
        // Fewer than 50 scores, or a non-positive restriction, disables the cutoff by returning
        // 0.0. The early return also keeps scores.get(49) below within range.
        if (count < SCORE_TO_CHECK_MIN_COUNT || scoreToCheckRestriction <= 0.0) {
            return 0.0;
        }

        // Trims 5% from each end of the list before taking statistics. For example, 100 scores
        // give err = 5 and statsCount = 90, so indices 5 through 94 are used.
        final int err = (int) (count * SCORE_TO_CHECK_STATS_TRIM);
        final int statsCount = count - 2 * err;

        double sum = 0.0;
        double sum2 = 0.0;
        // Walks from index count-err-1 down to err, which is exactly statsCount elements. With
        // count >= 50, err is at least 2, so statsCount is always positive.
        for (int i = count - err - 1; i >= err; i--) {
            double v = scores.get(i);
            sum += v;
            sum2 += v * v;
        }

        final double ave = sum / statsCount;
        // Population variance computed as E[v²] - μ². Rounding can make this slightly negative for
        // near-identical scores, so it is clamped at zero before sqrt.
        final double stddev = Math.sqrt(Math.max(0.0, (sum2 / statsCount) - (ave * ave)));
        // Never returns more than the 50th-best score, because scores are non-increasing.
        return Math.min(scores.get(SCORE_TO_CHECK_MIN_COUNT - 1),
                ave - stddev / scoreToCheckRestriction);
    }
}
