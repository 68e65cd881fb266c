package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.internal.StringUtils;

import java.util.Arrays;

import lombok.Getter;

/**
 * This class contains the normalized version of the name as well
 * as the mapping from the normalized version back to the original
 * via the methods denormalizeSpan().
 *
 */
public final class NormalizationResults {
    private static final char SPACE_CLASS = ' ';

    @Getter
    private final String originalData;
    private final String normalizedData;
    private final int[] mapping;
    private final int[] startMap;
    private final int[] endMap;
    private final boolean[] removedIndices;

    /**
     * @param data original name data
     * @param normalizedData data with normalization applied
     * @param startMap For each character in normalizedData, the starting offset in
     * <code>data</code> of characters matching that character;
     * @param endMap For each character in normalizedData, the ending offset + 1
     * in <code>data</code> of characters matching that character.
     */
    public NormalizationResults(String data, String normalizedData, int[] startMap, int[] endMap) {
        this.originalData = data;
        // Both maps need one entry per normalized character plus a final entry for the end
        // position. These asserts run only when assertions are enabled.
        assert(startMap.length == endMap.length);
        assert(normalizedData.length() + 1 == startMap.length);
        this.normalizedData = normalizedData;
        this.startMap = startMap;
        this.endMap = endMap;
        // fillMapping reads originalData and normalizedData, and getRemovedChars reads mapping, so
        // these assignments must come first. The LCS mapping is computed even though the maps are
        // supplied.
        this.mapping = fillMapping();
        this.removedIndices = getRemovedChars();
    }

    /**
     * Given the original data and it's normalized data, build a mapping from
     * matching elements. Thw code uses an LCS to figure out which characters
     * correspond.
     * @param data the original
     * @param normalizedData its normalized version.
     */
    public NormalizationResults(String data, String normalizedData) {
        this.originalData = data;
        this.normalizedData = normalizedData;
        // mapping[i] is the original index matched to normalized character i, or negative when
        // that character matched nothing. Matched indices rise, which the asserts below rely on.
        this.mapping = fillMapping();

        int srcLen = this.normalizedData.length();
        int dstLen = this.originalData.length();

        // Example: original "a-b" normalized to "ab" gives mapping [0,2], startMap [0,2,3] and
        // endMap [0,1,3]. The dropped '-' at index 1 is marked removed.
        startMap = new int[srcLen + 1];
        int next = 0;

        for (int i = 0; i < srcLen; i++) {
            int j = mapping[i];
            if (j >= 0) {
                assert(j >= next);
                startMap[i] = j;
                next = j + 1;
            } else {
                // An unmatched character starts just after the previous match.
                startMap[i] = next;
            }
        }
        startMap[srcLen] = next;

        endMap = new int[srcLen + 1];
        next = dstLen;
        // endMap starts at 1.
        for (int i = srcLen; i > 0; i--) {
            int j = mapping[i - 1];
            if (j >= 0) {
                assert (j < next);
                endMap[i] = j + 1;
                next = j;
            } else {
                // An unmatched character ends where the next match begins.
                endMap[i] = next;
            }
        }
        endMap[0] = next;
        this.removedIndices = getRemovedChars();
    }

    /**
     * @return the normalized version.
     */
    public String getNormalizedData() {
        return normalizedData;
    }

    /**
     * Converts from a span in the normalized name to a span in the non-normalized name.
     * @param start offset in normalizedData
     * @param end end offset + 1 in normalizedData
     * @return The span indicates the start and end in <code>originalData</code>.
     */
    public Span denormalizeSpan(int start, int end) {
        Span denormalizedSpan = new Span(denormalizeStartBoundaryForSpan(start), denormalizeEndBoundaryForSpan(end));
        return denormalizedSpan;
    }

    private boolean[] getRemovedChars() {
        // Every original character starts out marked removed; only those that some normalized
        // character maps to are cleared. Negative entries are skipped by the bounds check.
        final boolean[] removedChars = new boolean[originalData.length()];
        Arrays.fill(removedChars, true);
        for (final int indexInOriginalName : mapping) {
            if (indexInOriginalName >= 0 && indexInOriginalName < originalData.length()) {
                removedChars[indexInOriginalName] = false;
            }            
        }
        return removedChars;
    }
    
    /**
     * Conceptually, treat space as the same class and compare all other characters
     * case-insensitively, and run an LCS.
     * @return lCS results.
     */
    private int[] fillMapping() {
        int srcLen = normalizedData.length();
        char[] src = new char[srcLen];
        for (int i = 0; i < srcLen; i++) {
            src[i] = equivalenceClass(normalizedData.charAt(i));
        }

        int dstLen = originalData.length();
        char[] dst = new char[dstLen];
        for (int i = 0; i < dstLen; i++) {
            dst[i] = equivalenceClass(originalData.charAt(i));
        }
        return StringUtils.longestCommonSubsequence(src, dst);
    }

    /**
     * characters should match up between the normalized and non-normalized names except where certain
     * types of characters have been subtracted from the normalized name. If we want to give MA a portion
     * of the normalized name that coincides with where MA found a match in the normalized name, but we
     * want to give the corresponding section from the non-normalized name data, then one difficulty is
     * if the first or last characters from that name section have been removed by the normalization process.
     * In that case, if we take the position offsets from the start and end of the match in the normalized
     * name, then those positions will correspond to the characters following/preceding those removed characters.
     * Thus we extend beyond those positions in the non-normalized name data until we reach a character other
     * than an alphanumeric that should have been removed in the normalization process.
     * 
     * @param start index of starting char in normalized name, character on this position is part of span
     * @return start index of starting char in original (non-normalized) name, character on this position is part of span
     */
    private int denormalizeStartBoundaryForSpan(int start) {
        // The start is moved back over removed characters only when they run back to a space or to
        // the beginning of the name. Reaching a kept character restores the mapped start. For
        // "-ab" normalized to "ab", start 0 maps to 1 and is extended to 0, taking in the '-'.
        int startBoundary = startMap[start];
        if (startBoundary > 0 && start < normalizedData.length() && startBoundary < originalData.length()) {
            char prevOriginalChar = originalData.charAt(startBoundary - 1);
            boolean charNormalizedAwayAndSpaceAddedAtSamePoint = (start > 0)
                    && !Character.isSpaceChar(prevOriginalChar)
                    && startBoundary < endMap[start - 1];
            // normalizer may add a delimiter (space) if there is none in original name
            boolean charIsAddedDelimiter = startBoundary == endMap[start + 1];
            
            if (!charNormalizedAwayAndSpaceAddedAtSamePoint && !charIsAddedDelimiter) {
                while (startBoundary > 0 && startBoundary < originalData.length()) {
                    prevOriginalChar = originalData.charAt(startBoundary - 1);
                    if (Character.isSpaceChar(prevOriginalChar)) {
                        return startBoundary;
                    } else if (!removedIndices[startBoundary - 1]) {
                        return startMap[start];
                    }
                    startBoundary--;
                }
                return 0;
            } else {
                return startBoundary;
            }
        } else {
            return startBoundary;
        }
    }

    private int denormalizeEndBoundaryForSpan(int end) {
        int endBoundary = endMap[end];
        // The end is kept as is when it already meets the start mapped for normalized position end
        // + 1.
        if (end < endMap.length - 1 && endBoundary == startMap[end + 1]) {
            return endBoundary;
        }
        // Extends forward over removed characters, stopping at a removed space or at the first
        // kept character. For "ab-" normalized to "ab", end 2 maps to 2 and is extended to 3,
        // taking in the trailing '-'.
        while (endBoundary < originalData.length() && removedIndices[endBoundary]) {
            if (Character.isSpaceChar(originalData.charAt(endBoundary))) {
                return endBoundary;
            }            
            endBoundary++;
        }
        return endBoundary;
    }

    /**
     * See the two-argument version of denormalizeSpan().
     * @param s span from normalized name.
     * @return suitable span in non-normalized name.
     */
    public Span denormalizeSpan(Span s) {
        return denormalizeSpan(s.getStart(), s.getEnd());
    }

    /**
     * Spaces match spaces. Anything else matches its lower-case form.
     * @param x input
     * @return canonical form
     */
    private static char equivalenceClass(char x) {
        // All space characters fall into one class, so the LCS can pair a space in one string with
        // a different space character in the other.
        if (Character.isSpaceChar(x)) {
            return SPACE_CLASS;
        } else {
            return Character.toLowerCase(x);
        }
    }
}
