/*
 * Emits the regular results first and then any oracle names those results did not already contain.
 * A regular result whose name is in the oracle set removes that name; any other result uses up one
 * unit of a budget equal to the query's maximum names to consider minus the number of oracle
 * names. Once the budget reaches zero or the regular results run out, the iterator switches
 * permanently to a sorted list of the leftover oracle names, scored at the lowest regular score
 * seen. Regular results not yet consumed at that point are never returned.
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

    private final TreeSet<Name> oracleNames;
    private final Iterator<NameIndexQueryResult> regularResults;

    /**
     * Tracks the lowest regular score seen so far; if no regular result was read, the oracle names
     * are given Double.MAX_VALUE.
     */
    private double oracleScore = Double.MAX_VALUE;
    private long countdown;

    private Iterator<NameIndexQueryResult> finalIterator;

    private OracleResultIterator(Collection<Name> oracleNames,
            Comparator<Name> nameComparator, Iterator<NameIndexQueryResult> regularResults,
            NameIndexQuery query) {
        this.oracleNames = new TreeSet<>(nameComparator);
        this.oracleNames.addAll(oracleNames);
        this.regularResults = regularResults;

        // Example: a maximum of 10 with 3 oracle names allows 7 non-oracle results before
        // switching. With more oracle names than the maximum, the countdown starts at zero or
        // below and the oracle names come out immediately. Integer.MAX_VALUE is treated as no
        // limit.
        int maximumNamesToConsider = query.computeMaximumNamesToConsider(-1);
        if (maximumNamesToConsider == Integer.MAX_VALUE) {
            countdown = Long.MAX_VALUE;
        } else {
            countdown = maximumNamesToConsider - this.oracleNames.size();
        }
    }

    public static Iterable<NameIndexQueryResult> iterable(final Collection<Name> oracleNames,
            final Comparator<Name> nameComparator,
            final Iterable<NameIndexQueryResult> regularResults, final NameIndexQuery query) {
        // With no oracle names, the regular iterable is returned as is and no wrapper is created.
        if (oracleNames == null || oracleNames.isEmpty()) {
            return regularResults;
        }
        return new Iterable<NameIndexQueryResult>() {

            @Override
            public Iterator<NameIndexQueryResult> iterator() {
                // Each iteration builds a new iterator with its own copy of the oracle names, so
                // names removed in one pass do not affect another.
                return new OracleResultIterator(oracleNames, nameComparator, regularResults
                        .iterator(), query);
            }

        };
    }

    @Override
    public NameIndexQueryResult next() {
        if (finalIterator != null) {
            return finalIterator.next();
        }
        // The same switch check as in hasNext, so calling next without hasNext still works. Past
        // the end, the list iterator's next throws NoSuchElementException.
        if (countdown <= 0 || !regularResults.hasNext()) {
            setupFinalIterator();
            return finalIterator.next();
        }
        NameIndexQueryResult result = regularResults.next();
        if (result.getMatchScore() < oracleScore) {
            oracleScore = result.getMatchScore();
        }
        // Removal uses the TreeSet's comparator, so a result whose name compares equal to an
        // oracle name is not counted against the budget and that name is not emitted again later.
        if (!oracleNames.remove(result.getName())) {
            countdown--;
        }
        return result;
    }

    @Override
    public boolean hasNext() {
        if (finalIterator != null) {
            return finalIterator.hasNext();
        } else if (countdown <= 0 || !regularResults.hasNext()) {
            setupFinalIterator();
            return finalIterator.hasNext();
        } else {
            return true;
        }
    }

    /**
     * The remaining oracle names all share one score, so their final order comes from
     * NameIndexQueryResult.FILTER_COMPARATOR.
     */
    private void setupFinalIterator() {
        List<NameIndexQueryResult> l = new ArrayList<>();
        for (Name n : oracleNames) {
            l.add(new NameIndexQueryResult(n, oracleScore));
        }
        Collections.sort(l, NameIndexQueryResult.FILTER_COMPARATOR);
        finalIterator = l.iterator();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
