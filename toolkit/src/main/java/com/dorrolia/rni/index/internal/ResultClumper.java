package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.StandardNameIndexFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

/*
 * Plugin for results iterator that "clumps" results with nearly equal scores, so that results within a clump are
 * ordered by a reproducible tiebreaker.
 *
 * The iterator buffers 1+ results at a time. It fetches the next result and compares the previous result's score with
 * the new score multiplied by a factor slightly above one. The moment the previous score exceeds that product, the
 * clumping ends, and the buffered results are sorted and returned one by one.
 */
public final class ResultClumper implements Iterator<NameIndexQueryResult> {

    /**
     * Clumping factor just above one, about 1 + 3.6e-7 (three float ulps at 1.0), so only scores
     * differing by float rounding noise fall in the same clump.
     */
    private static final double BETA = 1 + 3 * Math.ulp(1f);

    private final Iterator<NameIndexQueryResult> resultIterator;

    private final List<NameIndexQueryResult> resultList;

    /** A list of buffered results with nearly equal scores. */
    private List<NameIndexQueryResult> clump = new ArrayList<NameIndexQueryResult>();

    private int clumpIndex, clumpSize;

    private NameIndexQueryResult savedResult;

    private boolean finished, rescoreClumps;

    /** The filter threshold below which iteration stops. */
    private final double minimumScoreToCheck;

    private int inputCount;

    /**
     * The whole input is drained here, so building the iterator costs the full result set even if
     * only the first few results are read.
     */
    private ResultClumper(Iterator<NameIndexQueryResult> input, NameIndexQuery query, boolean optimizeDuplicates,
                boolean rescoreClumps) {
        // All results are read up front since the dynamic cutoff depends on the full list of scores.
        resultList = new ArrayList<>();
        while (input.hasNext()) {
            resultList.add(input.next());
        }
        resultIterator = resultList.iterator();

        this.rescoreClumps = rescoreClumps;

        double dynamicMinScoreToCheck = calcScoreToCheck(resultList, query.getScoreToCheckRestriction());
        // The effective cutoff is the stricter of the query's fixed minimum and the cutoff derived
        // from all the scores.
        minimumScoreToCheck = Math.max(query.getMinimumScoreToCheck(), dynamicMinScoreToCheck);
    }

    /** Computes the dynamic score threshold from the scores of the buffered results. */
    private static double calcScoreToCheck(List<NameIndexQueryResult> resultList, double scoreToCheckRestriction) {
        return StandardNameIndexFilter.calcScoreToCheck(
                resultList.stream()
                    .map(NameIndexQueryResult::getMatchScore)
                    .collect(Collectors.toList()),
                scoreToCheckRestriction);
    }

    @Override
    public boolean hasNext() {
        // This may advance the underlying iterator and build the next clump, so calling it
        // repeatedly without next() is safe only because nextClump returns at once while a clump
        // remains unread.
        return clumpIndex < clumpSize || nextClump();
    }

    @Override
    public NameIndexQueryResult next() {
        if (clumpIndex >= clumpSize) {
            if (!nextClump()) {
                throw new NoSuchElementException();
            }
        }
        return clump.get(clumpIndex++);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public static Iterable<NameIndexQueryResult> iterable(final Iterable<NameIndexQueryResult> results,
            final NameIndexQuery query, final boolean optimizeDuplicates) {
        return new Iterable<NameIndexQueryResult>() {
            @Override
            public Iterator<NameIndexQueryResult> iterator() {
                return new ResultClumper(results.iterator(), query, optimizeDuplicates, false);
            }
        };
    }

    public static Iterable<NameIndexQueryResult> iterable(final Iterable<NameIndexQueryResult> results,
            final NameIndexQuery query, final boolean optimizeDuplicates, final boolean rescoreClumps) {
        return new Iterable<NameIndexQueryResult>() {
            @Override
            public Iterator<NameIndexQueryResult> iterator() {
                return new ResultClumper(results.iterator(), query, optimizeDuplicates, rescoreClumps);
            }
        };
    }

    /**
     * Fetch the next clump, re-initializing the {@link #clumpIndex} and {@link #clumpSize}.
     * 
     * @return True if another clump is available. False if the input is exhausted or the next score is below the
     *         minimum score to check.
     */
    private boolean nextClump() {
        if (finished) {
            return false;
        }

        // A result read but rejected by the previous clump is carried over to start this one, so
        // no input result is lost between clumps.
        NameIndexQueryResult prev = savedResult;
        if (prev == null) {
            if (!resultIterator.hasNext()) {
                finished = true;
                return false;
            }
            ++inputCount;
            prev = resultIterator.next();
        }
        double prevScore = prev.getMatchScore();

        clump.clear();

        // Iterate from the current position and continue adding results to the current clump if they are sufficiently
        // close to the latest in the clump.
        for (;;) {
            // Iteration stops for good at the first result below the cutoff, and later results are
            // never examined. This relies on the input arriving in descending score order.
            if (prevScore < minimumScoreToCheck) {
                finished = true;
                if (clump.isEmpty()) {
                    return false;
                }
                break;
            }

            clump.add(prev);

            if (!resultIterator.hasNext()) {
                finished = true;
                break;
            }

            ++inputCount;

            NameIndexQueryResult next = resultIterator.next();

            double nextScore = next.getMatchScore();

            // Each new score is compared only with the last one in the clump, so a run of small
            // steps can chain into one long clump. For example, 1.0, 0.9999998 and 0.9999996 form
            // one clump, though the first and last differ by more than BETA.
            if (prevScore > nextScore * BETA) {
                // Found a lower bound. Save the current end of the clump so we can continue from here the next time we
                // look for a clump.
                savedResult = next;
                break;
            }

            prev = next;
            prevScore = nextScore;
        }

        clumpIndex = 0;
        clumpSize = clump.size();

        // A single-result clump is left untouched, so rescoring never changes its score.
        if (clumpSize > 1) {
            // Sort any non-trivial clump.
            Collections.sort(clump, NameIndexQueryResult.FILTER_COMPARATOR);

            if (rescoreClumps) {
                // When sorting is complete, set all scores to the same value, using the first score in the clump.
                double score = clump.get(0).getMatchScore();
                for (NameIndexQueryResult r : clump) {
                    r.setMatchScore(score);
                }
            }
        }

        return true;
    }
}
