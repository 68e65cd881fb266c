package com.dorrolia.rlp;

import java.util.Arrays;

/**
 * Implement a SparseStringArrayVector in Java. Implements lookup by token index.
 *
 * 'TokenIndex' is a token index with relation to the original tokenization.
 *
 */
public class SparseStringArrayVector {
    /**
     * The two arrays are parallel: strings[i] belongs to token index indexes[i]. Both are stored
     * by reference, not copied.
     */
    private int[] indexes;
    private String[][] strings;

    SparseStringArrayVector(int[] indexes, String[][] strings) {
        this.indexes = indexes;
        this.strings = strings;
    }

    /**
     * Get the alternative values, if any, for the given token index.
     * If no alternative values are present, return null.
     *
     * @param tokenIndex The token index to look up.
     * @return an array of strings.
     */
    public String[] getStringsForTokenIndex(int tokenIndex) {
        // The binary search requires indexes to be sorted ascending. If it is not, lookups can
        // miss entries that are present.
        int sr = Arrays.binarySearch(indexes, tokenIndex);
        if (sr >= 0) {
            return strings[sr];
        } else {
            return null;
        }
    }
    
    /**
     * Get the number of 'sparse' entries.
     * @return the number.
     */
    public int size() {
        return indexes.length;
    }
    
    /**
     * Get the n'th token index. Indexes are in increasing order.
     * @param iterationIndex the index into the storage arrays, not a token index.
     * @return the token index for this alternative set.
     */
    public int getTokenIndex(int iterationIndex) {
        // iterationIndex must be in 0 to size() - 1, or this throws
        // ArrayIndexOutOfBoundsException.
        return indexes[iterationIndex];
    }

    /**
     * Get the strings for the nth token index.  If there are no
     * strings, return null.
     * @param iterationIndex the index into the storage arrays, not a token index.
     * @return an array of strings.
     */
    public String[] getStrings(int iterationIndex) {
        return strings[iterationIndex];
    }
}
