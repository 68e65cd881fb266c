package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.IndexQuery;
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
 * A 'standard' name index filter that scores candidate names against
 * a query using a {@link MatchScorer}.
 */
public class StandardNameIndexFilter extends AbstractNameIndexFilter implements INameIndexFilter {
    private static final Logger LOG = LoggerFactory.getLogger(StandardNameIndexFilter.class);

    /**
     * One scorer is shared by this filter and by every Comparator and ComparatorPool it creates,
     * and close() closes it for all of them.
     */
    private MatchScorer matchScorer = new MatchScorer();

    /**
     * Comparator that scores names against the query with a cached scorer.
     */
    static class Comparator extends NameIndexFilterComparator {
        /**
         * The cached scorer is prepared once from the query in the constructor and reused for
         * every candidate. close() releases it.
         */
        private final MatchScorer matchScorer;
        private final MatchScorer.CachedScorer scorer;

        /**
         * Constructor.
         *
         * @param query name index query to use
         * @param matchScorer a match scorer instance to perform the matching of names
         * @throws NameIndexException if the query name cannot be prepared for matching
         */
        protected Comparator(NameIndexQuery query, MatchScorer matchScorer) throws NameIndexException {
            super(query);
            this.matchScorer = matchScorer;
            try {
                // A NameMatchingException while preparing the query is rethrown as
                // NameIndexException, so construction either yields a ready scorer or fails.
                this.scorer = this.matchScorer.createCachedScorer(query);
            } catch (NameMatchingException e) {
                throw new NameIndexException("Unable to prepare name "
                        + query + " for matching.", e);
            }
        }

        /**
         * Returns null both when the two name domains cannot be compared and when the score is
         * below the query's minimum. Only other matching failures throw.
         */
        @Override
        public NameIndexQueryResult deriveAcceptableResult(NameIndexQuery query, Name name) throws NameIndexException {
            double minimumMatchScore = query.getNameDataMinimumMatchScore();

            MatchResult result;
            try {
                // Candidates must go through prepNameForCachedScorer before the cached scorer can
                // score them.
                Name completedName = this.matchScorer.prepNameForCachedScorer(name);
                result = scorer.getResult(completedName);
            } catch (UnsupportedDomainPairException e) {
                // An unsupported domain pair counts as a non-match, not an error, so one such
                // candidate does not abort the whole query.
                return null;
            } catch (NameMatchingException e) {
                String errorMsg = "Problem matching " + name + " msg:" + e.getMessage();
                if (e.getCause() != null) {
                    errorMsg += " cause: " + e.getCause().getMessage();
                }
                throw new NameIndexException(errorMsg, e);
            }

            // The minimum is inclusive: a score equal to it is accepted.
            if (result.getScore() >= minimumMatchScore) {
                return new NameIndexQueryResult(name, result);
            }

            return null;
        }

        @Override
        public synchronized void close() {
            scorer.close();
        }
    }

    @Override
    @Deprecated(forRemoval = true, since = "7.39.0")
    public NameIndexFilterComparator getComparator(NameIndexQuery query) throws NameIndexException {
        return new Comparator(query, matchScorer);
    }

    public List<NameIndexQueryResult> filterCollection(Name name, Collection<Name> names) throws NameIndexException {
        return this.filterCollection(name, names, null);
    }

    public List<NameIndexQueryResult> filterCollection(Name name, Collection<Name> names, ExecutorService executorService) throws NameIndexException {
        NameIndexQuery query = new NameIndexQuery(new Name(name));
        // UNLIMITED_RESULTS is the value query() checks to skip the result cap. All three limits
        // are set to it here.
        query.setMaximumNamesToConsider(IndexQuery.UNLIMITED_RESULTS);
        query.setMaximumNamesToCheck(IndexQuery.UNLIMITED_RESULTS);
        query.setMaximumResultsToReturn(IndexQuery.UNLIMITED_RESULTS);
        return this.filterCollection(query, names, executorService);
    }

    public List<NameIndexQueryResult> filterCollection(NameIndexQuery query, Collection<Name> names) throws NameIndexException {
        return this.filterCollection(query, names, null);
    }

    public List<NameIndexQueryResult> filterCollection(NameIndexQuery query, Collection<Name> names,
            ExecutorService executorService) throws NameIndexException {
        query.validateQuery();
        // Each candidate is wrapped with a placeholder score of 1.0. Its real score comes from the
        // matching in query().
        List<NameIndexQueryResult> processQueryNameList = new ArrayList<>(names.size());
        for (Name n : names) {
            Name processName = new Name(n);
            NameStringNormalizer.ensureNormalization(processName);
            processQueryNameList.add(new NameIndexQueryResult(processName, 1.0));
        }
        // The duplicate optimization only compares each name with the one before it, so this
        // ordering decides which equal names get merged.
        Collections.sort(processQueryNameList, NameIndexQueryResult.FILTER_COMPARATOR);
        // No QueryStats are passed, so the stats-based shrinking of the names-to-check count never
        // applies here. Duplicate optimization is always on.
        return this.query(query, processQueryNameList, null, true, executorService);
    }

    @Override
    public List<NameIndexQueryResult> stableQuery(NameIndexQuery query, Iterable<NameIndexQueryResult> queryIterable,
            QueryStats queryStats, boolean optimizeDuplicates, ExecutorService executorService) throws NameIndexException {
        return query(query, ResultClumper.iterable(queryIterable, query, optimizeDuplicates),
                queryStats, optimizeDuplicates, executorService);
    }

    /**
     * Takes candidates in iterator order until maxCount counted names are taken. With maxCount of
     * 0 or less the list is empty. Names matching the last counted name are added without
     * counting. Once the limit is passed, the rest of the iterable is never read.
     */
    private List<Name> getNamesToCheck(NameIndexQuery query, Iterable<NameIndexQueryResult> results,
            QueryStats queryStats, boolean optimizeDuplicates) {
        int maxCount = query.computeMaximumNamesToCheck(queryStats == null ? -1 : queryStats.getNumDocs());

        // An allowance of 1 or more leaves maxCount untouched. A smaller one scales it, but only
        // when stats are given.
        if ((query.getNamesToCheckAllowance() < 1) && (queryStats != null)) {
            maxCount = getNumToCheck(maxCount, query.getNamesToCheckAllowance(), queryStats);
        }

        List<Name> rv = new ArrayList<>();
        int count = 0;
        Name prevName = null;
        // Optimization: When the previous name is the same as the current name
        // keep adding names to the return value (do not count these).
        for (NameIndexQueryResult result : results) {
            Name resultName = result.getName();

            // Do duplicate optimization only when we've got some candidates.
            if (optimizeDuplicates && prevName != null
                // A match for the previous name means the current name also matches.
                && prevName.equalsForMatch(resultName)) {
                // Accumulate these names regardless of maxCount.
                rv.add(resultName);
            } else {
                count++;
                if (count <= maxCount) {
                    rv.add(resultName);
                    // prevName moves only on counted names, so a run of duplicates is compared
                    // with its first name, not its latest member.
                    prevName = resultName;
                } else {
                    break;
                }
            }
        }
        return rv;
    }

    /**
     * Holds list of result names for a particular comparison string.
     * Exact (same comparison text) and inexact name-match groups are
     * stored separately.
     */
    private static final class ComparisonGroup {
        /**
         * Only the first name added to each list gets a callable. Later names in that list share
         * its result in processGroupNames.
         */
        List<Name> inexactNames = Lists.newArrayList();
        List<Name> exactNames = Lists.newArrayList();
        Pass2PerNameCallable inexactCallable;
        Pass2PerNameCallable exactCallable;

        void addInexact(Name name, ComparatorPool comparatorPool, NameIndexQuery query) {
            this.inexactNames.add(name);
            if (this.inexactCallable == null) {
                this.inexactCallable = new Pass2PerNameCallable(comparatorPool, name, query);
            }
        }

        void addExact(Name name, ComparatorPool comparatorPool, NameIndexQuery query) {
            this.exactNames.add(name);
            if (this.exactCallable == null) {
                this.exactCallable = new Pass2PerNameCallable(comparatorPool, name, query);
            }
        }
    }

    /**
     * A NameIndexException thrown inside a task is rethrown unchanged. Any other task failure is
     * wrapped.
     */
    private static NameIndexQueryResult extractResultFromFuture(Future<NameIndexQueryResult> future) throws NameIndexException {
        try {
            NameIndexQueryResult result = future.get();
            return result;
        } catch (InterruptedException e) {
            throw new NameIndexException("Interrupted while processing", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof NameIndexException) {
                throw (NameIndexException) e.getCause();
            }
            throw new NameIndexException("error while processing a name", e);
        }
    }

    // Minimum number of scores needed for computing the score to check.
    private static final int SCORE_TO_CHECK_MIN_COUNT = 50;
    // Percentage of outliers to eliminate.
    // Should be less than 0.5 for proper mean and standard deviation calculations.
    // A sensible value would be 0.05 (get rid of top and bottom 5%).
    private static final double SCORE_TO_CHECK_STATS_TRIM = 0.05;

    /**
     * Example with maxToCheck 1000 and allowance 0.5: maxFreq 400 gives ceil(500) = 500, maxFreq
     * 1500 gives min(1000, 750) = 750, and maxFreq 3000 gives 1000. An empty term list counts as
     * maxFreq 0.
     */
    public static int getNumToCheck(int maxToCheck, double maxToCheckAllowance, List<TermStat> terms) {
        // Determine what is max frequency from stats.
        int maxFreq = 0;
        for (TermStat stat: terms) {
            maxFreq = Math.max(maxFreq, stat.getFreq());
        }
        if (maxFreq < maxToCheck) {
            // Max freq is less than max to check, scale max to check by the allowance.
            maxToCheck = (int) Math.ceil(maxToCheck * maxToCheckAllowance);
        } else {
            // Max freq is larger than max to check, adjust max to check based on max freq.
            maxToCheck = Math.min(maxToCheck, (int) Math.ceil(maxFreq * maxToCheckAllowance));
        }
        return maxToCheck;
    }

    /**
     * Use stats to adjust the max to check.
     * @param maxToCheck current max to check
     * @param maxToCheckAllowance percent of max freq to include.
     * @param stats query stats
     * @return new max to check, based on the maximum freq of the terms involved
     * in the query times the allowance.
     */
    public static int getNumToCheck(int maxToCheck, double maxToCheckAllowance, QueryStats stats) {
        return getNumToCheck(maxToCheck, maxToCheckAllowance, stats.getTermStats());
    }

    /**
     * Calculate score to check using min score restriction. When default min score
     * is set to 0.0 this method should return without doing any work.
     * @param scores sorted list of scores
     * @param scoreToCheckRestriction min score restriction
     * @return score to check
     */
    public static double calcScoreToCheck(List<Double> scores, double scoreToCheckRestriction) {
        // Example with 100 sorted scores: trim is 5, so the mean and standard deviation use the 90
        // scores at indexes 5 to 94. The result is never above the score at index 49.
        final int count = scores.size();
        // If there are not enough to check or score to check restriction is low enough
        // disable score to check and return.
        if (count < SCORE_TO_CHECK_MIN_COUNT || scoreToCheckRestriction <= 0) {
            return 0.0;
        }

        // Compute mean and standard dev.
        final int trim = (int) (count * SCORE_TO_CHECK_STATS_TRIM);
        final int statsCount = count - (2 * trim);
        double sum = 0; double sum2 = 0;
        // Sum in reverse order, chopping off the trimmed top and bottom scores.
        for (int i = count - trim - 1; i >= trim; --i) {
            double score = scores.get(i);
            sum += score; sum2 += score * score;
        }
        final double mean = sum / statsCount;
        final double stddev = Math.sqrt(Math.max(0.0, sum2 / statsCount - mean * mean));
        // Dividing by the restriction makes a smaller restriction pull the threshold further below
        // the mean. For example, mean 0.8, stddev 0.1 and restriction 0.5 give 0.6.
        return Math.min(scores.get(SCORE_TO_CHECK_MIN_COUNT - 1), mean - stddev / scoreToCheckRestriction);
    }

    /**
     * Scores one representative per group of equal names and copies its result to the rest.
     * Results are then sorted and cut to the maximum, unless that maximum is UNLIMITED_RESULTS.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<NameIndexQueryResult> query(NameIndexQuery query, Iterable<NameIndexQueryResult> queryIterable,
            QueryStats queryStats, boolean optimizeDuplicates, ExecutorService executorService) throws NameIndexException {
        if (executorService == null) {
            // Use dummy single thread executor for in-thread use.
            executorService = new DummyExecutorService();
        }
        // Convert the Iterable into a list of names to check.
        List<Name> namesToCheck =
                this.getNamesToCheck(query, queryIterable, queryStats, optimizeDuplicates);
        List<NameIndexQueryResult> acceptedResults = new ArrayList<>();

        // Query data used to separate exact from inexact matches.
        String queryData = query.getName().getData();
        // Accumulate pass 2 comparison groups.
        List<ComparisonGroup> comparisonGroups = Lists.newArrayList();
        ComparisonGroup curComparisonGroup = null;
        // The pool stays open until every future has been read. invokeAll returns only after all
        // tasks have finished.
        try (ComparatorPool comparatorPool = new ComparatorPool(query, this.matchScorer)) {

            // Group the names to check by comparison text.
            Name prevName = null;
            for (Name resultName : namesToCheck) {
                // Remove duplicates from the list for inexact comparison pairs.
                // However accumulate all duplicate names into the accepted list.
                if (prevName == null || !prevName.equalsForMatch(resultName) || !optimizeDuplicates) {
                    curComparisonGroup = new ComparisonGroup();
                    comparisonGroups.add(curComparisonGroup);
                }
                // Names whose data equals the query text are scored apart from the rest of their
                // group, so an exact-text name never takes an inexact name's result.
                if (queryData.equals(resultName.getData())) {
                    curComparisonGroup.addExact(resultName, comparatorPool, query);
                } else {
                    curComparisonGroup.addInexact(resultName, comparatorPool, query);
                }

                prevName = resultName;
            }
            // The order here, inexact then exact for each group, must match the reading loop
            // below. invokeAll returns futures in task order.
            List<Pass2PerNameCallable> callables = Lists.newArrayList();
            for (ComparisonGroup comparisonGroup : comparisonGroups) {
                if (comparisonGroup.inexactCallable != null) {
                    callables.add(comparisonGroup.inexactCallable);
                }
                // Note some of these can be null; that is okay.
                if (comparisonGroup.exactCallable != null) {
                    callables.add(comparisonGroup.exactCallable);
                }
            }
            List<Future<NameIndexQueryResult>> futures;
            try {
                futures = executorService.invokeAll(callables);
            } catch (InterruptedException e) {
                throw new NameIndexException("ExecutorService shut down or interrupted", e);
            }
            Iterator<Future<NameIndexQueryResult>> futuresIt = futures.iterator();
            // Add the results.
            // Note that the callables list is built up in order with comparison group inexact and exact
            // and then the next comparison group, etc.  This re-creates that flow.
            for (ComparisonGroup comparisonGroup : comparisonGroups) {
                MatchResult inexactResult = null;
                MatchResult exactResult = null;
                if (comparisonGroup.inexactCallable != null) {
                    // A null result leaves every name in that list out of the accepted results.
                    NameIndexQueryResult nameIndexQueryResult = extractResultFromFuture(futuresIt.next());
                    if (nameIndexQueryResult != null) {
                        inexactResult = nameIndexQueryResult.getMatchResult();
                    }
                }
                if (comparisonGroup.exactCallable != null) {
                    NameIndexQueryResult nameIndexQueryResult = extractResultFromFuture(futuresIt.next());
                    if (nameIndexQueryResult != null) {
                        exactResult = nameIndexQueryResult.getMatchResult();
                    }
                }
                processGroupNames(acceptedResults, comparisonGroup.inexactNames, inexactResult);
                processGroupNames(acceptedResults, comparisonGroup.exactNames, exactResult);
            }
        }

        // Return the top results
        Collections.sort(acceptedResults);

        if (query.getMaximumResultsToReturn() != IndexQuery.UNLIMITED_RESULTS
                && acceptedResults.size() > query.getMaximumResultsToReturn()) {
            // subList returns a view backed by acceptedResults, not a separate list.
            return acceptedResults.subList(0, query.getMaximumResultsToReturn());
        } else {
            return acceptedResults;
        }
    }

    // Processed group names
    // result may be null at which point this method does nothing.
    private void processGroupNames(List<NameIndexQueryResult> acceptedResults, List<Name> groupNames, MatchResult result) {
        // The first name gets the scored result, names with exactly its text reuse that result,
        // and all other names share one DuplicateMatchResult built from it. A null result adds
        // nothing.
        MatchResult duplicated = null;
        boolean first = true;
        Name leader = null;
        if (result != null) {
            for (Name name : groupNames) {
                if (first) {
                    // Vanilla result the first time around.
                    leader = name;
                    acceptedResults.add(new NameIndexQueryResult(name, result));
                    first = false;
                } else if (leader.getData().equals(name.getData())) {
                    // Straight copy of result here
                    acceptedResults.add(new NameIndexQueryResult(name, result));
                } else {
                    // Best scoring name used for all duplicates.
                    if (duplicated == null) {
                        // Lazy created of duplicate match result.
                        duplicated = new DuplicateMatchResult(result);
                    }
                    acceptedResults.add(new NameIndexQueryResult(name, duplicated));
                }
            }
        }
    }

    /**
     * Close this instance and free all resources.
     */
    @Override
    public synchronized void close() {
        // Also closes the scorer held by comparators and pools created by this filter.
        this.matchScorer.close();
    }

    @Override
    public String toString() {
        return "matchScorer=" + matchScorer;
    }
}
