package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.hmm;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntRBTreeSet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible for loading HMM{n}P files. It uses a brute force
 * approach to parsing and so makes many assumptions about the file format.
 *
 */
public class HMMParameterFactory {
    /**
     * Sums of powers of ten are never negative, so with 2.0 a sum passes whenever it is below 3.
     */
    static final double THRESHOLD = 2.0;

    private ImmutableStringToTag stringToTag;

    public HMMParameterFactory(ImmutableStringToTag stringToTag) {
        this.stringToTag = stringToTag;
    }

    /**
     * Loads the parameters from InputStream.
     * 
     * @see {@link HMM}
     * @param input
     *            containing characterized HMM parameters
     * @return loaded parameters
     * @throws IOException
     */
    public HMMParameters load(InputStream input) throws IOException {
        // Layout, one value per line: header, an unused line, an unused integer, nX, nY,
        // nInternal, then x, the internal list, y, pi, a and b. The sections must appear in this
        // order.
        BufferedReader f = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));

        String header = f.readLine();
        if (header == null) {
            throw new RosetteRuntimeException("empty hmm file");
        }
        f.readLine(); // not used
        readInt(f); // not used
        int nX = readInt(f);
        int nY = readInt(f);
        // A header not ending in "2.0" means no internal count line and an empty internal map.
        int nInternal = header.endsWith("2.0") ? readInt(f) : 0;
        IntList x = readHiddenTokenList(f, nX);
        Map<Integer, int[]> internal = readInternalHiddenTokenList(f, nInternal, nX);
        ObjectList<IntList> y = readObservedTokenList(f, nY);
        double[] pi = readProbabilityGroup(f, x.size());
        double[][] a = readTransitionProbabilities(f, x.size());
        Map<IntList, double[]> b = readObservationProbabilities(f, x.size(), y);

        // The checks run before construction, so a failing file throws IllegalArgumentException
        // and returns nothing.
        checkValidity(pi, x, a, b);
        return new HMMParameters(x, pi, a, b, internal);
    }

    /**
     * Consume one line and parse it as an integer.
     */
    private static int readInt(BufferedReader f) throws IOException {
        // At end of input readLine returns null and parseInt throws NumberFormatException.
        return Integer.parseInt(f.readLine());
    }

    /**
     * Consume one line and interpret it as a probability, returned as its
     * base-10 logarithm.
     * 
     * @see #readInt(BufferedReader)
     */
    private static double readDoubleLogProb(BufferedReader f) throws IOException {
        double m = Double.parseDouble(f.readLine());
        // A zero probability becomes -Infinity.
        return Math.log10(m);
    }

    /**
     * Consume one line and interpret it as a generic word.
     * 
     * @see #readInt(BufferedReader)
     * @see #readDoubleLogProb(BufferedReader)
     */
    private static String readToken(BufferedReader f) throws IOException {
        String token = f.readLine();
        if (token == null) {
            throw new RosetteRuntimeException("incorrect hmm file: unexpected end of file");
        } else if (!token.matches("\\S*")) {
            throw new RosetteRuntimeException("bad token in hmm file: " + token);
        }
        return token;
    }

    /**
     * Consume a token in a posSym list. This is only a handle that can be used
     * to refer into an internal list.
     * 
     * @see #stringToTag
     */
    private IntList readHiddenTokenList(BufferedReader f, int n) throws IOException {
        IntList results = new IntArrayList();
        for (int i = 0; i < n; i++) {
            String tagToken = readToken(f);
            int tag = stringToTag.stringToTag(cleanTag(tagToken));
            results.add(tag);
        }
        return results;
    }

    /**
     * Consume the internal hidden tokens, each mapped to the external tokens
     * it stands for.
     */
    private static Map<Integer, int[]> readInternalHiddenTokenList(BufferedReader f, int n, int nX) throws IOException {
        // Each entry is a tag, a positive count, then that many integers. An integer that is
        // already a key from an earlier entry is rejected.
        Map<Integer, int[]> results = new Object2ObjectOpenHashMap<>(nX);
        for (int i = 0; i < n; i++) {
            int tag = readInt(f);
            int nExternal = readInt(f);
            if (nExternal <= 0) {
                throw new RosetteRuntimeException(String.format(Locale.ROOT,
                        "incorrect hmm file; expected: positive integer; found: %d", nExternal));
            }
            int[] external = new int[nExternal];
            for (int j = 0; j < nExternal; ++j) {
                int x = readInt(f);
                if (results.containsKey(x)) {
                    throw new RosetteRuntimeException(String.format(Locale.ROOT,
                            "incorrect hmm file: internal token %d refers to internal token %d", tag, x));
                }
                external[j] = x;
            }
            results.put(tag, external);
        }
        return results;
    }

    /**
     * Consume a list of observed tokens.
     * 
     * @see #readHiddenTokenList(BufferedReader, int)
     */
    private ObjectList<IntList> readObservedTokenList(BufferedReader f, int n) throws IOException {
        ObjectList<IntList> results = new ObjectArrayList<>();
        for (int i = 0; i < n; i++) {
            String obsList = readToken(f);
            IntList stateList = parseTagsWithBrackets(stringToTag, obsList);
            results.add(stateList);
        }
        return results;
    }

    /**
     * Takes bracketed set notation such as [A][B] and converts it into a
     * sorted list of distinct tags.
     * 
     * @see #readObservedTokenList(BufferedReader, int)
     * 
     * @param obsList
     *            Observation list.
     * @return Observations parsed as a set.
     */
    public static IntList parseTagsWithBrackets(ImmutableStringToTag stringToTag, String obsList) {
        // "[A][B][A]" splits into "[A", "B" and "A]". Once cleaned and deduplicated, the result is
        // the sorted list of A and B. These lists key b, so lookups must use the same sorted,
        // distinct form.
        String[] split = obsList.split("]\\[");
        IntRBTreeSet selfSortingList = new IntRBTreeSet();
        for (String tag : split) {
            String cleaned = cleanTag(tag);
            selfSortingList.add(stringToTag.stringToTag(cleaned));
        }
        return new IntArrayList(selfSortingList.toIntArray());
    }

    private static String cleanTag(String tag) {
        return tag.replaceAll("[]\\[]", "");
    }

    /**
     * Consume and return a PI-like vector.
     */
    private static double[] readProbabilityGroup(BufferedReader f, int numberOfStates) throws IOException,
            RosetteRuntimeException {
        // The group starts with a count line that must equal numberOfStates.
        double[] map = new double[numberOfStates];
        int nX = readInt(f);
        if (numberOfStates != nX) {
            throw new RosetteRuntimeException(String.format("incorrect hmm file, expected: %d, found: %d", numberOfStates,
                    nX));
        }
        for (int i = 0; i < numberOfStates; i++) {
            map[i] = readDoubleLogProb(f);
        }
        return map;
    }

    /**
     * Consume and return the transition probabilities a.
     */
    private static double[][] readTransitionProbabilities(BufferedReader f, int numberOfStates) throws IOException {
        double[][] table = new double[numberOfStates][numberOfStates];
        int nX = readInt(f);
        if (numberOfStates != nX) {
            throw new RosetteRuntimeException(String.format("incorrect hmm file, expected: %d, found: %d", numberOfStates,
                    nX));
        }
        // Each row is its own count-prefixed group, so n states take n + 1 count lines plus n*n
        // values.
        for (int i = 0; i < numberOfStates; i++) {
            double[] map = readProbabilityGroup(f, numberOfStates);
            table[i] = map;
        }
        return table;
    }

    /**
     * Consume and return the observation probabilities b.
     */
    private static Map<IntList, double[]> readObservationProbabilities(BufferedReader f, int numberOfStates, 
            ObjectList<IntList> y) throws IOException {
        Map<IntList, double[]> table = new Object2ObjectOpenHashMap<>();
        int nY = readInt(f);
        if (y.size() != nY) {
            throw new RosetteRuntimeException(String.format("incorrect hmm file, expected: %d, found: %d", y.size(),
                    nY));
        }
        for (IntList tagIntList : y) {
            double[] probabilities = new double[numberOfStates];
            // 1e3 marks tags with no entry. The log10 of a probability of 1 or less is at most 0,
            // so the marker cannot clash with one. mapSumIsOneSet and the decoder test for it.
            Arrays.fill(probabilities, HMMParameters.NOT_A_PROBABILITY);
            // If two observation lines parse to the same tag set, the later one replaces the
            // earlier array.
            table.put(tagIntList, probabilities); // y, full of 1e3

            int numEntries = readInt(f);
            for (int i = 0; i < numEntries; i++) {
                int rowIndex = readInt(f);
                double prob = readDoubleLogProb(f);
                // rowIndex must be below numberOfStates, or the store throws.
                probabilities[rowIndex] = prob;
            }
        }
        return table;
    }

    /**
     * Check that the sizes of pi, a and b match x and that the probabilities
     * sum to one within the threshold.
     */
    private static void checkValidity(double[] pi, IntList x, double[][] a, Map<IntList, double[]> b) {
        if (pi.length != x.size()) {
            throw new IllegalArgumentException(String.format("pi size != x size. pi: %d x: %d", pi.length, x.size()));
        }
        if (!mapSumIsOneEnum(pi, THRESHOLD)) {
            throw new IllegalArgumentException("pi does not sum to one " + Arrays.toString(pi));
        }
        if (a.length != x.size()) {
            throw new IllegalArgumentException(String.format("a does not have x rows. a: %d x: %d", a.length, x.size()));
        }
        for (Map.Entry<IntList, double[]> bEntry : b.entrySet()) {
            if (bEntry.getValue().length != x.size()) {
                throw new IllegalArgumentException(String.format("b does not have x rows. b: %d x: %d", b.size(), x.size()));
            }
        }
        for (int i = 0; i < x.size(); i++) {
            if (a[i].length != x.size()) {
                throw new IllegalArgumentException(String.format("a does not have x columns. a: %d x: %d", a[i].length,
                        x.size()));
            }
        }
        // Sums a[j][i] over j, so each column, not each row, must total one.
        for (int i = 0; i < x.size(); i++) {
            double sum = 0.0;
            for (int j = 0; j < x.size(); j++) {
                sum += Math.pow(10.0, a[j][i]);
            }
            if (Math.abs(1.0 - sum) > THRESHOLD) {
                throw new IllegalArgumentException("column in a does not sum to 1 " + i + " " + sum);
            }
        }
        for (int key = 0; key < x.size(); key++) {
            if (!mapSumIsOneSet(b, key, THRESHOLD)) {
                throw new IllegalArgumentException("row in b does not sum to 1. row: " + key);
            }
        }
    }

    private static boolean mapSumIsOneEnum(double[] m, double threshold) {
        double sum = 0.0;
        for (double aM : m) {
            sum += Math.pow(10.0, aM);
        }
        return Math.abs(1.0 - sum) < threshold;
    }

    /**
     * Sums one hidden-state row of b across every observation list, skipping 1e3 entries.
     */
    private static boolean mapSumIsOneSet(Map<IntList, double[]> b, int row, double threshold) {
        double sum = 0.0;
        for (Map.Entry<IntList, double[]> bEntry : b.entrySet()) {
            double value = bEntry.getValue()[row];
            if (value != HMMParameters.NOT_A_PROBABILITY) {
                sum += Math.pow(10.0, value);
            }
        }
        return Math.abs(1.0 - sum) < threshold;
    }
}
