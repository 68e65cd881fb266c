package com.dorrolia.rni.index.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of this class is to maintain a heap of the highest-scoring things.
 * It does this by keeping a certain number of highest-scoring things in a heap,
 * and a list of other items that score within a few ulps of the lowest item in the heap.
 * <p>
 * When the heap is full, a new thing that scores below the lower bound is dropped; one that
 * scores at most the lowest heap score goes onto the list.  One that scores higher replaces
 * the lowest item in the heap; the displaced item goes onto the list, unless it is now below
 * the new lower bound, in which case the list is emptied.
 */
public class ClumpingHeap<T> {

    /** amount of rounding error to allow for fp math to be non-associative. */
    private static final int CLUMP_ULPS = 3;
    
    private final int maxResults;
    
    private int heapCount;
    private final int heapLastParent;
    private final List<T> heapThing;
    private final float[] heapScore;

    private float clumpLowerBound;
    private List<T> clumpThing;

    public ClumpingHeap(int maxResults) {
        // A size of at least 1 keeps heapScore[0] valid for the bound checks below.
        if (maxResults < 1) {
            // clumping heap isn't valid with 0 entries; use at least one.
            maxResults = 1;
        }
        this.maxResults = maxResults;

        // The last index that has a child; for example maxResults 5 gives 1. A value below 0 means
        // no node has a child.
        this.heapLastParent = (maxResults - 2) >> 1;
        this.heapScore = new float[maxResults];
        this.heapThing = new ArrayList<>(maxResults);
        this.clumpThing = new ArrayList<>();
    }

    public void collect(T thing, float score) {
        if (heapCount < maxResults) {
            // initialization.  Add this to the heap.
            heapThing.add(thing);
            heapScore[heapCount] = score;
            heapCount ++;
            if (heapCount == maxResults) {
                assert heapCount == heapThing.size();
                // the heap is full now; sift the items into heap order.
                for (int i = heapLastParent; i >= 0; i --) {
                    addToHeap(i, heapThing.get(i), heapScore[i]);
                }
                // The lower bound sits a few ulps below the lowest score, so near-ties caused by
                // rounding are kept.
                clumpLowerBound = heapScore[0] - CLUMP_ULPS * Math.ulp(heapScore[0]);
            }
            return;
        }
        
        if (score < clumpLowerBound) {
            return;
        }
        
        // Scores from the lower bound up to the lowest heap score join the clump instead of the
        // heap.
        if (score <= heapScore[0]) {
            clumpThing.add(thing);
            return;
        }
        
        float oldHeapLowestScore = heapScore[0];
        T oldHeapLowestThing = heapThing.get(0);
        
        // replaces item 0 and shunts the lower stuff around; doesn't mess with the clump list.
        addToHeap(0, thing, score);
        
        float newLowerBound = heapScore[0] - CLUMP_ULPS * Math.ulp(heapScore[0]);
        
        if (oldHeapLowestScore < newLowerBound) {
            // the displaced item and everything in the list now fall below the new bound;
            // there are still 'maxResults' items in the heap, so the list can be dropped.
            clumpThing.clear();
            this.clumpLowerBound = newLowerBound;
        } else {
            // still a member of the club
            clumpThing.add(oldHeapLowestThing);
        }
    }

    private void addToHeap(int i, T thing, float score) {
        assert heapCount == maxResults;
        while (i <= heapLastParent) {
            int j = (i << 1) + 1;
            int k = j + 1;
            // Pushes the new item down in this min-heap, swapping with the smaller child, so the
            // lowest score stays at index 0.
            if (k < maxResults
                    && heapScore[k] < score && heapScore[k] < heapScore[j]) {
                heapScore[i] = heapScore[k];
                heapThing.set(i, heapThing.get(k));
                i = k;
            } else if (heapScore[j] < score) {
                heapScore[i] = heapScore[j];
                heapThing.set(i, heapThing.get(j));
                i = j;
            } else {
                break;
            }
        }
        heapScore[i] = score;
        heapThing.set(i, thing);
    }

    /**
     * Scores, correspondingly ordered to the things.
     *
     * @return an array where the items [0...heapCount] contain the winners, but the rest are undefined.
     */
    public float[] getScores() {
        // Only heapCount entries are filled; before the heap is full the entries are in insertion
        // order, not heap order.
        return heapScore;
    }

    /**
     * The list of items in the heap.
     *
     * @return a list contain the winners.
     */
    public List<T> getThings() {
        return heapThing;
    }

    /**
     * The list of extra-lowest items.
     *
     * @return a list of extra lowest items.
     */
    public List<T> getMoreThings() {
        return clumpThing;
    }
}
