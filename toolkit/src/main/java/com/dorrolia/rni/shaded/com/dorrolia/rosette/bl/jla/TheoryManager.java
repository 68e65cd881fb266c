/*
 * Keeps a capped list of segmentation theories ranked by normalized primary cost. addTheory
 * appends and only notes when the order breaks, so sort can skip work unless forced. addTheory
 * also lowers the shortest-length mark, which removals leave stale until correctMinLength rescans.
 * collapse compacts entries that were nulled in place.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class TheoryManager<L extends Lexeme> implements Iterable<SegmentationTheory<L>> {
    /**
     * primaryCost() is the normalized cost, which is -1 when the logical length is zero, so such
     * theories sort first.
     */
    private static final Comparator<SegmentationTheory<?>> THEORY_COMPARATOR = Comparator.comparingInt(SegmentationTheory::primaryCost);

    private final List<SegmentationTheory<L>> theories;
    private final int limit;
    /**
     * Starts false, so the first unforced sort always runs.
     */
    private boolean sorted;
    private int minLength = Integer.MAX_VALUE;

    TheoryManager(int limit) {
        this.limit = limit;
        theories = new ArrayList<>();
    }

    void assertSorted() {
        for (int x = 1; x < theories.size(); ++x) {
            if (THEORY_COMPARATOR.compare(theories.get(x), theories.get(x - 1)) < 0) {
                throw new RuntimeException("Should have been sorted.");
            }
        }
    }

    @Override
    public Iterator<SegmentationTheory<L>> iterator() {
        return theories.iterator();
    }

    ListIterator<SegmentationTheory<L>> listIterator(int startIndex) {
        return theories.listIterator(startIndex);
    }

    SegmentationTheory<L> getTheory(int index) {
        return theories.get(index);
    }

    /**
     * The live list is returned, so edits through it bypass sorted and minLength.
     */
    List<SegmentationTheory<L>> getTheories() {
        return theories;
    }

    int count() {
        return theories.size();
    }

    /**
     * Full once count reaches limit; a limit of zero or less rejects every theory.
     */
    boolean isFull() {
        return count() >= limit;
    }

    boolean addTheory(SegmentationTheory<L> theory) {
        if (isFull()) {
            if (Debug.debug) {
                Debug.format("    =Failed in AddTheory m_count = %d m_alloc = %d%n", theories.size(), limit);
                theory.dump();
            }
            return false;
        }

        theories.add(theory);
        // Checking only the previous last element is enough while the list is sorted: with costs 3
        // and 5, adding 4 clears the flag, while adding 6 keeps it.
        if (theories.size() > 1 && THEORY_COMPARATOR.compare(theories.get(theories.size() - 2), theory) > 0) {
            sorted = false;
        }
        minLength = Math.min(minLength, theory.getLength());
        return true;
    }

    int getMinLength() {
        return minLength;
    }

    void correctMinLength() {
        minLength = Integer.MAX_VALUE;
        for (int i = theories.size() - 1; i >= 0; --i) {
            minLength = Math.min(minLength, theories.get(i).getLength());
        }
    }

    void sort(boolean force) {
        if (force || !sorted) {
            theories.sort(THEORY_COMPARATOR);
            sorted = true;
        }
    }

    /**
     * Stops at the first theory that does not fit, dropping the rest of newTheories.
     */
    void append(TheoryManager<L> newTheories) {
        for (int i = 0; i < newTheories.theories.size(); ++i) {
            boolean inserted = addTheory(newTheories.theories.get(i));
            if (!inserted) {
                return;
            }
        }
    }

    void trace(String prompt) {
        if (!Debug.debug) {
            return;
        }
        Debug.format(prompt);

        for (int x = 0; x < theories.size(); ++x) {
            SegmentationTheory t = theories.get(x);
            Debug.format("\t%d\tcost1 = %d\t", x, t.primaryCost());

            for (int segment = 0; segment < t.count; ++segment) {
                Lexeme lexeme = t.get(segment);
                Debug.format("[");
                Debug.print(Segmenter.starControlChars(lexeme));
                lexeme.trace();
                Debug.format("]");
            }
            Debug.format("%n");
        }
    }

    /**
     * Moves non-null elements from startIndex on down in order and cuts off the tail; [a, null, b,
     * null] from 0 becomes [a, b], and elements before startIndex stay put.
     */
    static <T> void collapse(List<T> list, int startIndex) {
        int to = startIndex;
        for (int from = startIndex; from < list.size(); ++from) {
            T element = list.get(from);
            if (element != null) {
                if (from > to) {
                    list.set(to, element);
                }
                ++to;
            }
        }

        list.subList(to, list.size()).clear();
    }

    void collapse(int startIndex) {
        collapse(theories, startIndex);
    }
}
