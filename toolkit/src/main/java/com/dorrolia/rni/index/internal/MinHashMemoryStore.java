package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.match.Name;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MinHash store held in memory. Maps each key to a sorted array of name numbers;
 * query results are the sorted union of the buckets of the queried keys.
 */
public class MinHashMemoryStore implements MinHashStore {

    private final List<Name> names = new ArrayList<>();
    /**
     * Buckets are built here during loading. Queries read only runTable, so names loaded after
     * finishLoading stay invisible until it is called again.
     */
    private final Map<String, IntList> loadTable = new HashMap<>();
    private final Map<String, int[]> runTable = new HashMap<>();

    /**
     * NOP.
     */
    public MinHashMemoryStore() {
    }

    @Override
    public void loadName(Name name, Collection<String> keys) throws NameIndexException {
        // name numbers increase with each load, so buckets stay sorted
        int nameNumber = names.size();
        names.add(name);

        for (String key : keys) {
            IntList bucket = loadTable.get(key);
            if (bucket == null) {
                bucket = new IntArrayList();
                loadTable.put(key, bucket);
            }
            bucket.add(nameNumber);
        }
    }

    @Override
    public void finishLoading() {
        for (Map.Entry<String, IntList> e : loadTable.entrySet()) {
            // loadTable is kept, so a repeated call rebuilds every bucket, later loads included.
            runTable.put(e.getKey(), e.getValue().toIntArray());
        }
    }

    /**
     * @return the current length of the name list.
     */
    @Override
    public int size() {
        return names.size();
    }

    @Override
    public MinHashStore.QueryResult query(int count, Collection<String> keys) throws NameIndexException {
        int[] matchingNames = null;
        for (String key : keys) {
            int[] bucket = runTable.get(key);
            if (bucket != null) {
                if (matchingNames != null) {
                    matchingNames = arrayUnion(matchingNames, bucket);
                } else {
                    // The stored bucket array itself is used, and arrayUnion may return an input
                    // unchanged, so the result must never be modified.
                    matchingNames = bucket;
                }
            }
        }

        if (matchingNames == null) {
            return EMPTY_RESULT;
        }

        List<Name> resultNames = new ArrayList<>();
        for (int nameNumber : matchingNames) {
            // count caps the names returned, and zero or less returns none. The total reported is
            // still the full match count.
            if (count-- <= 0) {
                break;
            }
            resultNames.add(names.get(nameNumber));
        }

        return new MinHashStore.QueryResult(matchingNames.length, resultNames);
    }

    /**
     * Take the sorted arrays, and merge them while removing duplicates and keeping the result sorted.
     * @param a int array in sorted order. Same as b
     * @param b int array in sorted order. Same as a
     * @return union of a, b
     */
    static int[] arrayUnion(int[] a, int b[]) {
        /* first pass: just count, then allocate result. */
        int i = a.length - 1;
        // Counting runs from the end. ax and bx count the elements of a missing from b and of b
        // missing from a. Starting both at 1 cancels the -1 left in i or j once that array is used
        // up.
        int j = b.length - 1;
        int ax = 1;
        int bx = 1;
        while (i >= 0 && j >= 0) {
            int d = a[i] - b[j];
            if (d == 0) {
                i--;
                j--;
            } else if (d > 0) {
                ax++;
                i--;
            } else {
                bx++;
                j--;
            }
        }
        // Example: a = [1,3] and b = [3,5] give bx = 1 and ax = 1, so the result has 3 elements. A
        // zero count means one array already holds the union and is returned without copying.
        bx += j;
        if (bx == 0) {
            return a;
        }
        ax += i;
        if (ax == 0) {
            return b;
        }
        assert a.length + bx == b.length + ax;
        int[] rv = new int[a.length + bx];
        i = a.length - 1;
        j = b.length - 1;
        int k = rv.length - 1;

        while (i >= 0 && j >= 0) {
            int d = a[i] - b[j];
            if (d == 0) {
                rv[k--] = a[i];
                i--;
                j--;
            } else if (d > 0) {
                rv[k--] = a[i];
                i--;
            } else {
                rv[k--] = b[j];
                j--;
            }
        }

        // Whatever remains comes from one array only; pointing a at b lets a single loop copy it.
        if (j >= 0) {
            assert i < 0;
            i = j;
            a = b;
        }

        while (i >= 0) {
            rv[k--] = a[i--];
        }

        assert k == -1;
        return rv;
    }
}
