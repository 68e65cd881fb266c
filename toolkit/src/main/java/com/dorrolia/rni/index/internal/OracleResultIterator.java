/*
 * Merges names supplied by an oracle into a stream of scored query results. Regular results pass
 * through in order while a countdown allows more. The countdown starts at the query's name limit
 * minus the number of oracle names. A regular result that matches an oracle name is removed from
 * the oracle set and does not count. Once the countdown reaches zero or the regular results run
 * out, the remaining oracle names are appended with the lowest regular score seen, sorted by
 * FILTER_COMPARATOR.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.match.Name;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public final class OracleResultIterator implements Iterator<NameIndexQueryResult> {
    /**
     * Ordered and deduplicated by the supplied comparator, which also decides whether a regular
     * result's name matches an oracle name.
     */
    private final TreeSet<Name> oracleNames;
    private final Iterator<NameIndexQueryResult> regularResults;
    /**
     * Lowest score seen among regular results; stays at Double.MAX_VALUE if none were read.
     */
    private double oracleScore = Double.MAX_VALUE;
    private long countdown;
    private Iterator<NameIndexQueryResult> finalIterator;

    private OracleResultIterator(Collection<Name> oracleNames, Comparator<Name> nameComparator, Iterator<NameIndexQueryResult> regularResults, NameIndexQuery query) {
        this.oracleNames = new TreeSet<>(nameComparator);
        this.oracleNames.addAll(oracleNames);
        this.regularResults = regularResults;
        // With a limit of 10 and 3 oracle names the countdown is 7: seven regular results outside
        // the oracle set may pass, plus any that match it, before the leftovers follow; with more
        // oracle names than the limit, no regular result is read.
        int maximumNamesToConsider = query.computeMaximumNamesToConsider(-1);
        if (maximumNamesToConsider == Integer.MAX_VALUE) {
            countdown = Long.MAX_VALUE;  // 'infinity'
        } else {
            // countdown may go negative.
            countdown = (long)maximumNamesToConsider - this.oracleNames.size();
        }
    }

    public static Iterable<NameIndexQueryResult> iterable(final Collection<Name> oracleNames, final Comparator<Name> nameComparator, final Iterable<NameIndexQueryResult> regularResults, final NameIndexQuery query) {
        // Without oracle names the regular results are returned as they are, with no wrapper.
        if (oracleNames == null || oracleNames.isEmpty()) {
            return regularResults;
        } else {
            return new Iterable<>() {
                @Override
                public Iterator<NameIndexQueryResult> iterator() {
                    return new OracleResultIterator(oracleNames, nameComparator, regularResults.iterator(), query);
                }
            };
        }
    }

    @Override
    public NameIndexQueryResult next() {
        if (finalIterator != null) {
            return finalIterator.next();
        } else if (countdown > 0 && regularResults.hasNext()) {
            NameIndexQueryResult result = regularResults.next();
            if (result.getMatchScore() < oracleScore) {
                oracleScore = result.getMatchScore();
            }
            // A matched oracle name is emitted here with its real score, so it is dropped from the
            // set to avoid a second copy at the end.
            if (!oracleNames.remove(result.getName())) {
                // it wasn't there, so it counts.
                countdown--;
            }
            return result;
        } else {
            // The switch is one-way: once the final iterator exists, regular results are never
            // read again, and an exhausted list makes next throw NoSuchElementException.
            setupFinalIterator();
            return finalIterator.next();
        }
    }

    @Override
    public boolean hasNext() {
        if (finalIterator != null) {
            return finalIterator.hasNext();
        } else if (countdown > 0 && regularResults.hasNext()) {
            return true;
        } else {
            // hasNext can perform the switch itself, so calling it decides when later calls to
            // next stop reading regular results.
            setupFinalIterator();
            return finalIterator.hasNext();
        }
    }

    private void setupFinalIterator() {
        // remaining oracle names get the lowest score seen among the regular results.
        List<NameIndexQueryResult> l = new ArrayList<>();
        for (Name n : oracleNames) {
            l.add(new NameIndexQueryResult(n, oracleScore));
        }
        // The leftovers are collected into a list so they can be sorted by FILTER_COMPARATOR
        // instead of keeping the oracle comparator's order.
        Collections.sort(l, NameIndexQueryResult.FILTER_COMPARATOR);
        finalIterator = l.iterator();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
