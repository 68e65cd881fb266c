package com.dorrolia.rni.match.internal;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Compute the longest common subsequence of two character arrays.
     *
     * @param src A base character array.
     * @param dst The character array to compare against.
     * @return An array {@code rv} of length equal to the length of src, where
     * {@code rv[i]} is the index in dst matched by {@code src[i]}, or -1 if
     * {@code src[i]} is not part of the common subsequence.
     */
    public static int[] longestCommonSubsequence(char[] src, char[] dst) {
        // The index in v is the diagonal k, and the value is the furthest
        // position reached in src on that diagonal for edit count d.
        final int srcLen = src.length;
        // Myers-style greedy search: d is the edit count, and each frontier v has d+1 diagonals.
        final int dstLen = dst.length;
        List<int[]> savedV = new ArrayList<int[]>();
        int[] v = {0};
        int d;
        for (d = 0; true; ++d) {
            // Every frontier is kept so the walk-back can rebuild the path; memory grows with the
            // square of d.
            savedV.add(d, v);
            int[] nextV = new int[d + 1];
            for (int k = 0; k <= d; k++) {
                int i;
                // Choose whether to extend from the diagonal above or the one below, keeping the
                // one that reached further in src.
                if (k == 0 || (k != d && v[k - 1] < v[k])) {
                    i = v[k];
                } else {
                    i = 1 + v[k - 1];
                }
                // j is the position in dst on diagonal k; for example, d=2, k=0 and i=3 give j=5.
                int j = i + d - 2 * k;
                while (i < srcLen && j < dstLen && src[i] == dst[j]) {
                    i++;
                    j++;
                }
                // Both strings are exhausted, so d is the minimal edit count and k is the diagonal
                // of the end point.
                if (i >= srcLen && j >= dstLen) {
                    assert (i == srcLen && j == dstLen);
                    int[] rv = new int[srcLen];
                    for (int ii = 0; ii < srcLen; ++ii) {
                        rv[ii] = -1;
                    }
                    // Walk back through the saved frontiers, recording the matched runs.
                    for (; d >= 0; --d) {
                        v = savedV.get(d);
                        // Uses the same choice as the forward pass so the backtrack follows the
                        // path that was actually taken; k steps down when that path came from the
                        // lower diagonal.
                        if (k == 0 || (k != d && v[k - 1] < v[k])) {
                            i = v[k];
                            j = i + d - 2 * k;
                        } else {
                            i = 1 + v[k - 1];
                            j = i + d - 2 * k;
                            k = k - 1;
                        }
                        // Only the diagonal snake runs are recorded; edit steps leave rv at -1.
                        while (i < srcLen && j < dstLen && src[i] == dst[j]) {
                            rv[i] = j;
                            i++;
                            j++;
                        }
                    }
                    return rv;
                }
                nextV[k] = i;
            }
            v = nextV;
        }
    }

    public static final class StringMatch {
        final int length;
        final int distance;

        public StringMatch(int length, int distance) {
            this.length = length;
            this.distance = distance;
        }
    }

    /**
     * Prefers the larger value of length minus distance; on a tie, the smaller distance wins.
     */
    public static boolean betterStringMatch(StringMatch a, StringMatch b) {
        int delta = (a.length - a.distance) - (b.length - b.distance);
        if (delta != 0) {
            return delta > 0;
        }
        return a.distance < b.distance;
    }

    public static StringMatch startsWithSomethingLike(String target, String prefix, double relativeDistance) {
        char[] chTarget = target.toCharArray();
        char[] chPrefix = prefix.toCharArray();
        return startsWithSomethingLikeInternal(chTarget, chPrefix, relativeDistance);
    }

    public static StringMatch endsWithSomethingLike(String target, String suffix, double relativeDistance) {
        return startsWithSomethingLikeInternal(reverseCharArray(target), reverseCharArray(suffix), relativeDistance);
    }

    public static char[] reverseCharArray(final String str) {
        char[] chars = str.toCharArray();
        int bot = 0;
        int top = chars.length - 1;
        while (bot < top) {
            char c = chars[bot];
            chars[bot] = chars[top];
            chars[top] = c;
            ++bot;
            --top;
        }
        return chars;
    }

    private static StringMatch startsWithSomethingLikeInternal(char[] target, char[] prefix, double relativeDistance) {

        int targetLen = target.length;
        int prefixLen = prefix.length;
        // The allowed edits are truncated from relativeDistance times the prefix length; for
        // example, 0.25 times 7 gives 1.
        int distance = (int) (relativeDistance * ((double) prefixLen));
        assert (distance >= 0);
        // Even using every allowed edit, the prefix cannot fit inside the target.
        if (prefixLen - distance > targetLen) {
            return null;
        }
        int d = 0;
        // Furthest position reached in target per diagonal, offset by distance.
        int[] index = new int[2 * distance + 1];
        while (true) {
            int k;
            int i;
            int j;
            for (k = -d; k <= d; ++k) {
                i = index[distance + k];
                j = i + k;
                while (i < targetLen && j < prefixLen && target[i] == prefix[j]) {
                    i++;
                    j++;
                }
                // The whole prefix has been consumed; i is how much of the target it covered and d
                // is the edit count.
                if (j >= prefixLen) {
                    assert (j == prefixLen);
                    return new StringMatch(i, d);
                }
                index[distance + k] = i;
            }
            // Gives up once more than distance edits would be needed.
            if (++d > distance) {
                return null;
            }
            int a = -1;
            int b = -1;
            for (k = -d; k <= d; ++k) {
                int c;
                if ((k + 1) < d) {
                    c = index[distance + k + 1];
                } else {
                    c = -1;
                }
                // The new frontier takes the best of its neighbours and itself: a is k-1 from the
                // old frontier, b is k, and c is k+1 (or -1 at the edge).
                index[distance + k] = Math.min(targetLen, Math.max(a, 1 + Math.max(b, c)));
                a = b;
                b = c;
            }
        }
    }

    /**
     * Return a value between 0 and 1 comparing the similarity of the two strings:
     * +1 means the strings are identical, anagrams of one another.
     * 0 means the strings share no common elements.
     * jaccard_similarity = intersection_size / (set1_size + set2_size - intersection_size)
     * 
     * @param lhs first string
     * @param rhs second string
     * @return similarity measure.
     */
    public static double jaccardSimilarity(String lhs, String rhs) {
        char[] s = lhs.toCharArray();
        char[] t = rhs.toCharArray();
        // Sorting lets the matching characters be counted by a single backward merge; repeated
        // characters count once per pair, like a multiset.
        Arrays.sort(s);
        Arrays.sort(t);
        int idx1 = s.length - 1;
        int idx2 = t.length - 1;
        int intersectionSize = 0;
        while (idx1 >= 0 && idx2 >= 0) {
            if (s[idx1] == t[idx2]) {
                idx1--;
                idx2--;
                intersectionSize++;
            } else if (s[idx1] > t[idx2]) {
                idx1--;
            } else {
                idx2--;
            }
        }
        int unionSize = s.length + t.length - intersectionSize;
        // Two empty strings give 1.0.
        return unionSize == 0 ? 1.0 : ((double) intersectionSize) / unionSize;
    }

    public static double jaccardBigramSimilarity(String lhs, String rhs) {
        String[] lhsBigrams = computeBigramsForJaccard(lhs);
        String[] rhsBigrams = computeBigramsForJaccard(rhs);

        int idx1 = lhsBigrams.length - 1;
        int idx2 = rhsBigrams.length - 1;
        int intersectionSize = 0;
        while (idx1 >= 0 && idx2 >= 0) {
            int comp = lhsBigrams[idx1].compareTo(rhsBigrams[idx2]);
            if (comp == 0) {
                idx1--;
                idx2--;
                intersectionSize++;
            } else if (comp > 0) {
                idx1--;
            } else {
                idx2--;
            }
        }
        int unionSize = lhsBigrams.length + rhsBigrams.length - intersectionSize;
        // The union is never zero, because each side always has at least one bigram.
        return ((double) intersectionSize) / unionSize;
    }

    /**
     * The first index walks source, so the column of insertion costs follows source and the row of
     * deletion costs follows target.
     */
    public static int editDistance(String source, String target, int insertionCost, int deletionCost, int substitutionCost) {

        int[][] substringDistances = new int[source.length() + 1][target.length() + 1];


        //base cases, need to be zeros(0,0), deletionCost(0, i), andInsertionCost (i, 0) edit distances away.
        substringDistances[0][0] = 0;
        for (int i = 1; i <= source.length(); i++) {
            substringDistances[i][0] = substringDistances[i - 1][0] + insertionCost;
        }
        for (int j = 1; j <= target.length(); j++) {
            substringDistances[0][j] = substringDistances[0][j - 1] + deletionCost;
        }

        //for each position in `SUBSTRINGDISTANCES`: there are three cases:
        for (int i = 1; i <= source.length(); i++) {
            char sourceChar = source.charAt(i - 1);
            for (int j = 1; j <= target.length(); j++) {
                char targetChar = target.charAt(j - 1);
                if (sourceChar == targetChar) {
                    //if the characters are the same, the edit distance is the same between the two strings that precede them.
                    substringDistances[i][j] = substringDistances[i - 1][j - 1];

                } else {
                    int insertionDistance = substringDistances[i - 1][j] + insertionCost;
                    int substitutionDistance = substringDistances[i - 1][j - 1] + substitutionCost;
                    int deletionDistance = substringDistances[i][j - 1] + deletionCost;
                    substringDistances[i][j] = Math.min(insertionDistance, Math.min(substitutionDistance, deletionDistance));
                }
            }
        }
        return substringDistances[source.length()][target.length()];

    }

    /**
     * Return a value between 0 and 1 comparing the similarity of the two strings
     * using Levenshtein edit distance.
     * +1 means the strings are identical.
     */
    public static double levenshteinSimilarity(String source, String target) {
        return stringSimilarity(source, target, 1, 1, 1);
    }

    public static double stringSimilarity(String source, String target, int insertionCost, int deletionCost, int substitutionCost) {
        //take care of when they're both the empty string
        if (source.isEmpty() && target.isEmpty()) {
            return 1;
        }

        int shorterLength = Math.min(source.length(), target.length());
        int longerLength = Math.max(source.length(), target.length());

        int editDistance = editDistance(source, target, insertionCost, deletionCost, substitutionCost);
        boolean allCosts1 = insertionCost == 1 && deletionCost == 1 && substitutionCost == 1;
        // With unit costs, a distance at least as large as the shorter length is treated as no
        // similarity.
        if (allCosts1 && editDistance >= shorterLength) {
            return 0;
        }

        int maxEditDistance;
        if (allCosts1) {
            maxEditDistance = longerLength;
        } else {
            // The cheaper of two worst-case strategies: insertionCost per source char plus
            // deletionCost per target char, or substituting the overlap and paying for each extra
            // char on whichever side is longer.
            maxEditDistance = Math.min(insertionCost * source.length() + deletionCost * target.length(), substitutionCost * shorterLength + (source.length() > target.length() ? insertionCost : deletionCost) * (longerLength - shorterLength));
        }
        // Smoothing keeps the result above zero; for example, max 5 and distance 2 give 4/6.
        return addOneSmoothing(maxEditDistance - editDistance, maxEditDistance);
    }

    /**
     * Adds 1 to both sides; for example, 3/4 becomes 4/5.
     */
    private static double addOneSmoothing(int numerator, int denominator) {
        return (numerator + 1.0) / (denominator + 1.0);
    }

    /**
     * Compute the sorted bigrams of a string for Jaccard similarity,
     * including a space-padded bigram at the start and at the end.
     *
     * @param s A string to compute bigrams. If empty, the bigrams will be
     * ["  "]
     *
     * @return String[] An array of strings: one per bigram.
     */
    private static String[] computeBigramsForJaccard(String s) {
        int sLen = s.length();
        if (sLen == 0) {
            // pad with spaces
            return new String[]{"  "};
        }
        // One extra bigram to identify the start and end:
        // " " + s[0]; and s[sLen-1] + " ".  sLen bigrams + 1;
        String[] bigrams = new String[sLen + 1];
        // relative index i is bigram s.substring(i, i+2)
        for (int i = sLen - 2; i >= 0; i--) {
            bigrams[i] = s.substring(i, i + 2);
        }
        // Slot sLen-1 is free because the loop fills only indices up to sLen-2.
        bigrams[sLen - 1] = " " + s.charAt(0);
        bigrams[sLen] = s.charAt(sLen - 1) + " ";
        // Sorted so that the intersection can be counted by merging.
        Arrays.sort(bigrams);

        return bigrams;
    }

    /**
     * Compute, for each name, the set of bigrams of its double metaphone keys,
     * including the bigrams bridging adjacent keys.
     *
     * @param dmphKeys Primary double metaphone keys, per name and token.
     * @param altDmphKeys Alternative double metaphone keys, per name and token.
     * @return The bigrams per name.
     */
    public static String[][] computeBigramsForDoubleMetaphones(
            String[][] dmphKeys,
            String[][] altDmphKeys) {
        // The primary and alternative key arrays must line up by name and by token.
        assert (dmphKeys.length == altDmphKeys.length);
        String[][] rv = new String[dmphKeys.length][];
        for (int i = 0; i < dmphKeys.length; ++i) {
            String[] dmphKeysI = dmphKeys[i];
            String[] altDmphKeysI = altDmphKeys[i];
            assert (dmphKeysI.length == altDmphKeysI.length);
            if (dmphKeysI.length == 0) {
                rv[i] = new String[]{};
            } else {
                Set<String> bigrams = new HashSet<String>();
                collectBigrams(bigrams, dmphKeysI[0]);
                collectBigrams(bigrams, altDmphKeysI[0]);
                for (int j = 1; j < dmphKeysI.length; ++j) {
                    collectBigrams(bigrams, dmphKeysI[j]);
                    collectBigrams(bigrams, altDmphKeysI[j]);
                    collectBigramBridge(bigrams, dmphKeysI[j - 1], dmphKeysI[j]);
                    collectBigramBridge(bigrams, dmphKeysI[j - 1], altDmphKeysI[j]);
                    collectBigramBridge(bigrams, altDmphKeysI[j - 1], dmphKeysI[j]);
                    collectBigramBridge(bigrams, altDmphKeysI[j - 1], altDmphKeysI[j]);

                }
                // The set removes duplicates, and the order of the array is not defined.
                rv[i] =  bigrams.toArray(new String[bigrams.size()]);
            }
        }
        return rv;
    }

    /**
     * Adds every adjacent pair of x; strings shorter than 2 add nothing.
     */
    public static void collectBigrams(Set<String> rv, String x) {
        int i = x.length();
        while (i >= 2) {
            String s = x.substring(i - 2, i);
            rv.add(s);
            i -= 1;
        }
    }

    /**
     * Both a and b must be non-empty, or charAt throws.
     */
    private static void collectBigramBridge(Set<String> rv, String a, String b) {
        char[] c = new char[2];
        c[0] = a.charAt(a.length() - 1);
        c[1] = b.charAt(0);
        rv.add(String.valueOf(c));
    }

    /**
     * Join an array of strings by inserting a delimiter string
     * between them.
     *
     * @param strings Strings to join.
     * @param between Delimiter.
     * @return Joined string.
     */
    public static String join(String[] strings, String between) {
        if (strings.length == 0) {
            return "";
        }
        if (strings.length == 1) {
            return strings[0];
        }
        StringBuilder sb = new StringBuilder();
        sb.append(strings[0]);
        for (int i = 1; i < strings.length; ++i) {
            sb.append(between);
            sb.append(strings[i]);
        }
        return sb.toString();
    }

    public static String join(String[] strings) {
        if (strings.length == 0) {
            return "";
        }
        if (strings.length == 1) {
            return strings[0];
        }
        StringBuilder sb = new StringBuilder();
        for (String string: strings) {
            sb.append(string);
        }
        return sb.toString();
    }

    public static String join(List<String> strings, String between) {
        int len = strings.size();
        if (len == 0) {
            return "";
        }
        if (len == 1) {
            return strings.get(0);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(strings.get(0));
        for (int i = 1; i < len; ++i) {
            sb.append(between);
            sb.append(strings.get(i));
        }
        return sb.toString();
    }
    
    
    public static String join(List<String> strings) {
        int len = strings.size();
        if (len == 0) {
            return "";
        }
        if (len == 1) {
            return strings.get(0);
        }
        StringBuilder sb = new StringBuilder();
        for (String string: strings) {
            sb.append(string);
        }
        return sb.toString();
    }

    public static String removeDiacritics(String inStr) {
        String strTemp = Normalizer.normalize(inStr, Normalizer.Form.NFKD);

        // After NFKD decomposition, accents become separate nonspacing marks (Mn), which this
        // removes.
        return strTemp.replaceAll("\\p{Mn}", "");
    }
}
