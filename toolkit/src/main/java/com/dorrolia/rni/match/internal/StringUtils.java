package com.dorrolia.rni.match.internal;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Static helpers for fuzzy string matching and similarity scores; the class has no instances.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Result of a fuzzy prefix match: the number of target characters covered by the match
     * and the edit distance of the match.
     */
    public static final class StringMatch {
        final int length;
        final int distance;

        public StringMatch(int length, int distance) {
            this.length = length;
            this.distance = distance;
        }

    }

    /**
     * Returns true if {@code a} is a better match than {@code b}: a larger length minus distance wins,
     * ties go to the smaller distance.
     */
    public static boolean betterStringMatch(StringMatch a, StringMatch b) {
        // the best match by length minus distance is best.
        int delta = (a.length - a.distance) - (b.length - b.distance);
        // Example: length 5 with distance 1 and length 4 with distance 0 both score 4, so the tie
        // goes to the second. Two equal matches return false.
        if (delta != 0) {
            return delta > 0;
        }
        return a.distance < b.distance;
    }

    /**
     * Computes a longest common subsequence of two char arrays. For each position in {@code src}
     * the result holds the matching position in {@code dst}, or -1 if that character is not part
     * of the subsequence.
     */
    public static int[] longestCommonSubsequence(char[] src, char[] dst) {
        // Two empty arrays return an empty result on the first pass. The loop ends at the latest
        // when d reaches srcLen + dstLen.
        int srcLen = src.length;
        int dstLen = dst.length;

        // Myers' Algorithm computes the "furthest" reaching path in a procedure of
        // increasing complexity. We refer to this as a search path, whose termination
        // condition is reaching the bottom-right corner of the edit graph.

        int x, y;                // The edit graph position that has been reached (x=horizontal, y=vertical)
        int k;                   // The diagonal that we are currently moving on.
        int d;                   // The edit distance of new path that we're currently exploring
        int i, j;                // The current source/dest (x, y) iterators while walking down diagonals

        // Entry d holds the d + 1 furthest-reach values of round d. The backtrack below reads
        // every round, so memory grows with the square of d.
        List<int[]> savedV = new ArrayList<int[]>();

        // Start with the distance zero.
        d= 0;

        // "v" is the array that stores the end points of the best search paths for each diagonal k.
        // We start with d=0, so there's only one diagonal to consider.
        int[] v = {0};           // v[k]

        // Save the state for d=0
        savedV.add(d, v);

        // Launch algorithm procedure with increasing d
        while(true) {
            int[] nextV = new int[d + 1];  // nextV[k]

            // Search on all diagonals k = 0..d
            for(k= 0; k <= d; k++ ) {
                // k == 0 can only extend diagonal 0 and k == d only diagonal k-1, since v holds
                // just diagonals 0..d-1; in between, the further-reaching neighbour wins.
                if( k == 0 || k != d && v[k-1] < v[k] )
                    // continue the path that ended on diagonal k
                    x= v[k];
                else
                    // continue the path that ended on diagonal k-1, one step further in src
                    x= v[k-1] + 1;

                // y follows by definition of which diagonal we're on
                y= x+d-2*k;

                // Advance from sequence(x, y) to sequence(x+S, y+S) moving on diagonal.
                // Decide the longest resultant S
                for( i= x, j= y; i < srcLen && j < dstLen && src[i] == dst[j] ; i++, j++ )
                    ;

                if( i >= srcLen && j >= dstLen )  // Reached the end of both sequences: a furthest reaching path
                {
                    assert( i == srcLen && j == dstLen );

                    // Climb back through the edit graph d paths
                    int[] rv = new int[srcLen];  // LCS. within the source string
                    // -1 marks source chars outside the subsequence; only matched positions are
                    // overwritten.
                    for (int ii = 0; ii < srcLen; ii++) {
                        rv[ii] = -1;  // unmatched
                    }

                    // Walks rounds from the final d down to 0, using the k left by the forward
                    // pass. Each round re-derives the predecessor with the same rule as the
                    // forward pass and marks the diagonal run that followed it.
                    for( ; d >= 0; d-- ) {
                        v= savedV.get(d);  // restore the search results saved for this d

                        if( k == 0 || k != d && v[k-1] < v[k]) {
                            // we came from a location on the k'th diagonal
                            x= v[k] ;
                            y= x+d-2*k;
                        }
                        else
                        {
                            // we came from a location on the k-1'th diagonal
                            x= v[k-1] + 1;
                            y= x+d-2*k;
                            k--;  // continue on the k-1'th diagonal thereon.
                        }

                        // A diagonal run is a stretch of equal chars, so every src index on it
                        // maps to the dst index beside it.
                        for( i= x, j= y; i < srcLen && j < dstLen && src[i] == dst[j] ; i++, j++ ) {
                            rv[i] = j;
                        }
                    }
                    return rv;
                }
                nextV[k]= i;  // The furthest reach of the path ending in diagonal K across this search iteration.
            }

            d += 1;
            v= nextV;  // carrying the furthest reach along to the next round
            savedV.add(d, v);
        }
    }


    /**
     * Returns how many leading target chars match prefix within (int)(relativeDistance * prefix
     * length) edits, or null. Example: 0.2 with a 7-char prefix allows 1 edit.
     */
    public static StringMatch startsWithSomethingLike(String target, String prefix, double relativeDistance) {
        return startsWithSomethingLikeInternal(target.toCharArray(), prefix.toCharArray(), relativeDistance);
    }

    /**
     * Reversing both strings turns the suffix match into a prefix match; the returned length then
     * counts chars from the end of target.
     */
    public static StringMatch endsWithSomethingLike(String target, String suffix, double relativeDistance) {
        return startsWithSomethingLikeInternal(reverseCharArray(target), reverseCharArray(suffix), relativeDistance);
    }


    /**
     * Returns a new array reversed by UTF-16 code units, not by code points.
     */
    public static char[] reverseCharArray(String str) {
        char[] chars = str.toCharArray();
        int top = chars.length - 1;
        for (int bot = 0; bot < top; bot++, top--) {
            char c = chars[bot];
            chars[bot] = chars[top];
            chars[top] = c;
        }
        return chars;
    }

    /**
     * index[distance + k] holds the furthest target position reached on diagonal k, where k =
     * prefix position - target position and k runs from -d to d. The first round that consumes the
     * whole prefix wins, so the returned distance is the smallest within the budget.
     */
    private static StringMatch startsWithSomethingLikeInternal(char[] target, char[] prefix, double relativeDistance) {
        int targetLen = target.length;
        int prefixLen = prefix.length;
        int distance = (int)(relativeDistance * prefixLen);
        assert distance >= 0;

        // Even with every allowed edit spent shortening the prefix, it is still longer than
        // target, so no match is possible.
        if (prefixLen - distance > targetLen) {
            return null;
        }

        int d = 0;
        int k;
        int i, j;

        int[] index = new int[distance * 2 + 1];
        while (true) {
            for (k = -d; k <= d; k++) {
                i = index[distance + k];
                j = i + k;

                for (; i < targetLen && j < prefixLen && target[i] == prefix[j]; i++, j++) ;

                // The whole prefix is consumed: i target chars were covered using d edits.
                if (j >= prefixLen) {
                    assert j == prefixLen;
                    return new StringMatch(i, d);
                }
                index[distance + k] = i;
            }
            if (++d > distance) {
                return null;
            }
            // index is overwritten in place as k rises, so a and b carry the previous round's
            // values for diagonals k-1 and k. -1 stands for a diagonal that did not exist in round
            // d-1.
            int a = -1;
            int b = -1;
            for (k = -d; k <= d; k++) {

                // Diagonal k+1 existed in the previous round only if k+1 <= d-1.
                int c = k + 1 < d ? index[distance + k + 1] : -1;
                // Furthest start on k: the same i from k-1 (one prefix char skipped), or one
                // target char further from k (substitution) or from k+1 (one target char skipped).
                index[distance + k] = Math.min(targetLen, Math.max(a, 1 + Math.max(b, c)));
                a = b;
                b = c;
            }
        }
    }

    /**
     * calculates Jaccard similarity between two input strings
     *
     * Jaccard similarity is an intersection between two sets divided by their union
     *
     * In our case, these sets are not words, but sets of letters within each word
     *
     * @param s the first string to compare
     * @param t the second string to compare
     * @return the similarity between the input strings
     */
    public static double jaccardSimilarity(String s, String t) {
        // Characters are counted as a multiset: after sorting, one descending merge pairs equal
        // chars, each pair once. Example: "aab" vs "ab" gives n = 2 and 2 / (3 + 2 - 2) = 0.667.
        char[] schars = s.toCharArray();
        char[] tchars = t.toCharArray();
        Arrays.sort(schars);
        Arrays.sort(tchars);

        int i = schars.length-1;
        int j = tchars.length-1;
        int n = 0;

        while (i >= 0 && j >= 0) {
            if (schars[i] == tchars[j]) {
                ++n;
                --i;
                --j;
            } else if (schars[i] > tchars[j]) {
                --i;
            } else {
                --j;
            }
        }

        int d = schars.length + tchars.length - n;
        // Two empty strings are treated as identical.
        return (d == 0) ? 1 : ((double)n) / d;
    }


    public static double jaccardBigramSimilarity(String s, String t) {

        // Each side yields length + 1 bigrams, including two space-padded edge bigrams. An empty
        // string yields the single bigram "  ", so the denominator is never zero and two empty
        // strings score 1.
        String[] sbigrams = computeBigramsForJaccard(s);
        String[] tbigrams = computeBigramsForJaccard(t);

        // the bigram arrays are already sorted
        int i = sbigrams.length-1;
        int j = tbigrams.length-1;
        int n = 0;

        while (i >= 0 && j >= 0) {
            int cmp = sbigrams[i].compareTo(tbigrams[j]);
            if (cmp == 0) {
                ++n;
                --i;
                --j;
            } else if (cmp > 0) {
                --i;
            } else {
                --j;
            }
        }

        return ((double)n) / (sbigrams.length + tbigrams.length - n);
    }



    /*
     * fast domain-specific jaccard version
     */
    private static String[] computeBigramsForJaccard(String s) {
        // Example: "abc" gives "ab", "bc", " a" and "c ", sorted to " a", "ab", "bc", "c ". The
        // edge bigrams fill slots len-1 and len, which the loop leaves empty.
        int len = s.length();
        if (len == 0) {
            return new String[]{"  "};
        }
        String[] rv = new String[len + 1];
        for (int i = len - 2; i >= 0; i--) {
            rv[i] = s.substring(i, i + 2);
        }
        rv[len-1] = ' ' + s.substring(0, 1);
        rv[len]   = s.substring(len-1) + ' ';
        Arrays.sort(rv);
        return rv;
    }


    /*
     * fast domain-specific jaccard version for double metaphones
     * removes duplicates
     */
    public static String[][] computeBigramsForDoubleMetaphones(String[][] dmphKeys, String[][] dmphAltKeys) {
        // For each i, unions the bigrams of every primary and alternate key with bridge bigrams
        // across each adjacent pair, in all four primary/alternate combinations. Keys that take
        // part in a bridge must be non-empty, or charAt throws. The result comes from a HashSet,
        // so unlike computeBigramsForJaccard it is unsorted.
        assert dmphKeys.length == dmphAltKeys.length;
        String[][] rv = new String[dmphKeys.length][];
        for (int i = 0; i < dmphKeys.length; ++i) {
            String[] keys = dmphKeys[i];
            String[] altKeys = dmphAltKeys[i];
            assert keys.length == altKeys.length;
            // An empty key list gives an empty array, not a padding bigram.
            if (keys.length == 0) {
                rv[i] = new String[0];
            } else {
                Set<String> bigrams = new HashSet<String>();
                collectBigrams(bigrams, keys[0]);
                collectBigrams(bigrams, altKeys[0]);
                for (int j = 1; j < keys.length; ++j) {
                    collectBigrams(bigrams, keys[j]);
                    collectBigrams(bigrams, altKeys[j]);
                    collectBigramBridge(bigrams, keys[j-1], keys[j]);
                    collectBigramBridge(bigrams, keys[j-1], altKeys[j]);
                    collectBigramBridge(bigrams, altKeys[j-1], keys[j]);
                    collectBigramBridge(bigrams, altKeys[j-1], altKeys[j]);
                }
                rv[i] = bigrams.toArray(new String[bigrams.size()]);
            }
        }
        return rv;
    }

    /**
     * Adds every adjacent char pair, scanning from the end; strings shorter than 2 add nothing.
     * Example: "abc" adds "bc", then "ab".
     */
    public static void collectBigrams(Set<String> bigrams, String x) {
        int i = x.length();
        while (i >= 2) {
            bigrams.add(x.substring(i-2, i));
            --i;
        }
    }

    /**
     * Bigram of the last char of x and the first char of y, covering the join between consecutive
     * keys.
     */
    private static void collectBigramBridge(Set<String> bigrams, String x, String y) {
        bigrams.add(String.valueOf(new char[]{x.charAt(x.length()-1), y.charAt(0)}));
    }


    /*
     * Levenshtein edit distance
     */

    public static int editDistance(String source, String target,
                                   int insertionCost, int deletionCost, int substitutionCost) {

        // source & target define the length: source horizontal, target vertical
        int[][] substringDistances = new int[source.length()+1][target.length()+1];
        // Row i is the source prefix length and column j the target prefix length. The first
        // column charges insertionCost per source char and the first row charges deletionCost per
        // target char, matching the labels in the recurrence. Example with unit costs: "kitten" vs
        // "sitting" gives 3.
        substringDistances[0][0] = 0;
        for (int i = 1; i <= source.length(); i++) {
            substringDistances[i][0] = substringDistances[i-1][0] + insertionCost;
        }
        for (int j = 1; j <= target.length(); j++) {
            substringDistances[0][j] = substringDistances[0][j-1] + deletionCost;
        }

        for (int i = 1; i <= source.length(); i++) {
            char sourceChar = source.charAt(i -1);
            for (int j = 1; j <= target.length(); j++) {
                char targetChar = target.charAt(j -1);
                // Equal chars carry the diagonal cost over unchanged.
                if (sourceChar == targetChar) {
                    substringDistances[i][j] = substringDistances[i-1][j-1];
                }
                else {
                    substringDistances[i][j] = Math.min(
                            substringDistances[i-1][j] + insertionCost,   // insertion into target
                            Math.min(substringDistances[i-1][j-1] + substitutionCost,  // substitution (replacement)
                                     substringDistances[i][j-1] + deletionCost)  // deletion from source
                    );

                }
            }
        }

        return substringDistances[source.length()][target.length()];
    }

    // edit distance implementation for cases when another primitive is used, not char
    public static int editDistance(List<Integer> source, List<Integer> target,
                                       int insertionCost, int deletionCost, int substitutionCost) {

        // source & target define the length: source horizontal, target vertical
        int[][] sublistDistances = new int[source.size() +1][target.size() +1];
        // Same table and cost layout as the String overload.
        sublistDistances[0][0] = 0;
        for (int i = 1; i <= source.size(); i++) {
            sublistDistances[i][0] = sublistDistances[i-1][0] + insertionCost;
        }
        for (int j = 1; j <= target.size(); j++) {
            sublistDistances[0][j] = sublistDistances[0][j-1] + deletionCost;
        }

        for (int i = 1; i <= source.size(); i++) {
            // Elements are unboxed to int, so equal values match even when the Integer objects
            // differ; a null element throws NullPointerException here.
            int sourceChar = source.get(i -1);
            for (int j = 1; j <= target.size(); j++) {
                int targetChar = target.get(j -1);
                if (sourceChar == targetChar) {
                    sublistDistances[i][j] = sublistDistances[i-1][j-1];
                }
                else {
                    sublistDistances[i][j] = Math.min(
                            sublistDistances[i-1][j] + insertionCost,   // insertion into target
                            Math.min(sublistDistances[i-1][j-1] + substitutionCost,  // substitution (replacement)
                                    sublistDistances[i][j-1] + deletionCost)  // deletion from source
                    );

                }
            }
        }

        return sublistDistances[source.size()][target.size()];
    }

    public static double levenshteinSimilarity(String source, String target) {
        return stringSimilarity(source, target, 1, 1, 1);
    }

    public static double stringSimilarity(String source, String target,
                                          int insertionCost, int deletionCost, int substitutionCost) {
        // Two empty strings are identical. With unit costs, one empty string falls into the zero
        // branch below, since shorterLength is 0.
        if (source.isEmpty() && target.isEmpty()) {
            return 1.0;
        }
        int shorterLength = Math.min(source.length(), target.length());
        int longerLength = Math.max(source.length(), target.length());
        int distance = editDistance(source, target, insertionCost, deletionCost, substitutionCost);

        // with unit costs, a distance of at least the shorter length means no similarity
        boolean allCosts1 = insertionCost == 1 && deletionCost == 1 && substitutionCost == 1;

        if (allCosts1 && distance >= shorterLength) {
            return 0;
        }

        // upper bound on the edit distance for the given costs
        int maxDistance;
        if (allCosts1) {
            maxDistance = longerLength;
        }
        else {
            // The smaller of two full rewrite costs, with the table's labels: insertionCost per
            // source char plus deletionCost per target char, or substitutionCost per shorter char
            // plus the cost of each extra char on whichever side is longer.
            maxDistance = Math.min(insertionCost * source.length() + deletionCost * target.length(),
                    substitutionCost * shorterLength
                            + (source.length() > target.length() ? insertionCost : deletionCost) * (longerLength - shorterLength));
        }

        // Example with unit costs: "abc" vs "abd" has distance 1 and maxDistance 3, so (2 + 1) /
        // (3 + 1) = 0.75. Distance 0 always gives 1.
        return addOneSmoothing(maxDistance - distance, maxDistance);
    }


    /*
     * digit pairs accepted by hasOneDigitManipulation, which checks whether two strings of equal
     * length differ in exactly one position by one of these substitutions
     */
    private static final Set<String> INTENTIONAL_MANIPULATIONS = Set.of("08", "17", "38", "58", "56", "68", "72");

    /**
     * True only for equal-length strings that differ at exactly one position, where the two chars
     * form a listed pair in either order. Example: "1080" vs "1880" differs by "08" and returns
     * true; identical strings return false.
     */
    public static boolean hasOneDigitManipulation(String source, String target) {
        if (source.length() != target.length()) {
            return false;
        }

        // look for digit substitutions
        boolean bidirectional = true;  // also check target:source pairs
        int swaps = 0;
        for (int i = 0; i < source.length(); i++) {
            String one = source.substring(i, i+1);
            String two = target.substring(i, i+1);
            if (!one.equals(two)) {
                if (INTENTIONAL_MANIPULATIONS.contains(one + two)) {
                    swaps += 1;
                }
                else if (bidirectional && INTENTIONAL_MANIPULATIONS.contains(two + one)) {
                    swaps += 1;
                }
                else {
                    return false;
                }
                // A second difference, even a listed one, rejects the pair.
                if (swaps > 1) {
                    return false;
                }
            }
        }
        return swaps == 1;
    }


    /**
     * Adding 1 to both sides keeps the ratio defined when the denominator is 0. Equal arguments
     * give exactly 1.
     */
    private static double addOneSmoothing(int numerator, int denominator) {
        return (numerator + 1.0) / (denominator + 1.0);
    }

    /**
     * Removes diacritics from a given string.
     * For example:
     *  "áéç" -> "aec"
     *  "口"  -> "口"        (unchanged)
     *
     * @return string without diacritics
     */
    public static String removeDiacritics(String s) {
        // NFKD also applies compatibility decompositions, so ligatures and full-width forms are
        // rewritten as well as accents split off. Only nonspacing marks (Mn) are then removed.
        String normalized = Normalizer.normalize(s, Normalizer.Form.NFKD);
        return normalized.replaceAll("\\p{Mn}", "");
    }

    /**
     * Check if string is null or empty
     *
     * @return true if string is null or empty, false otherwise
     */
    public static boolean isStringNullOrEmpty(String str) {
        return (str == null || str.isEmpty());
    }

    /**
     * Capitalizes given string, if it is not null or blank.
     *
     * @return capitalized string
     */
    public static String capitalize(String input) {
        if (input == null || input.isBlank()) {
            return input;
        }

        // Only the first UTF-16 unit is upper-cased; the rest is kept as is.
        return Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }

    /**
     * Calculates index of the first Latin character.
     *
     * @return the index of the first Latin character if it exists, an empty OptionalInt otherwise
     */
    public static OptionalInt indexOfFirstLatinCharacter(String input) {
        return IntStream.range(0, input.length())
                .filter(i -> isLatinCharacter(input.charAt(i)))
                .findFirst();
    }

    /**
     * Checks if provided character is a Latin character.
     *
     * @return true if provided character is Latin character, false otherwise
     */
    public static boolean isLatinCharacter(char c) {
        // ASCII letters only; accented Latin letters such as 'é' return false.
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }
}
