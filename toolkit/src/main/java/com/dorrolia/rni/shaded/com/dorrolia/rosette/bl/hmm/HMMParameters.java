package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.hmm;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;

import java.util.Arrays;
import java.util.Map;

/**
 * This class collects together a set of parameters to an HMM.
 */
public final class HMMParameters {
    /**
     * Marker value that is not a valid probability.
     */
    public static final double NOT_A_PROBABILITY = 1000.0;

    final IntList x;
    /**
     * Indexed by external state number; -1 marks numbers that are not states.
     */
    final int[] xInverted;
    /**
     * Indexed by the internal representation of states not the external x index
     */
    final double[] pi;
    final double[][] a;
    final Map<IntList, double[]> b;
    /**
     * Maps external representations of internal states to internal states.
     */
    final Map<Integer, int[]> internal;
    /**
     * Create a new set of HMM parameters.
     * @param x a bijection between states and integers. This is the external representation of a state.
     * @param pi initial probabilities. This double-array and all below tables are in terms of the internal representation of states.
     *           For n states the initial probability for an external state <code>i</code> is:
     *           <code>pi[x.indexOf(i)]</code>.
     * @param a transitions. The transition probability for the pair of external states <code>i</code> and <code>j</code>
     *          is <code>a[x.indexOf(i)][x.indexOf(j)]</code>.
     * @param b emissions. To compute the emission probability for one of the external states <code>i</code> for a word l
     *          <code>b.get(l)[x.indexOf(i)]</code>.
     * @param internal Maps external representations of a state to the internal representation.
     */
    HMMParameters(IntList x, double[] pi, double[][] a, Map<IntList, double[]> b, Map<Integer, int[]> internal) {
        // The arrays and maps are stored as given, without copying.
        this.x = x;
        this.xInverted = invert(x);
        this.pi = pi;
        this.a = a;
        this.b = b;
        this.internal = internal;
    }

    /**
     * Builds the reverse of x: results[state] is the position of that state in x, or -1 if the
     * state is absent. The array is sized by the largest state, so it is compact only for small,
     * dense state numbers. Example: x = [3, 0, 5] gives [1, -1, -1, 0, -1, 2]. An empty x gives
     * [-1]. If a state appears twice, its later position wins.
     */
    private static int[] invert(IntList x) {
        int largest = 0;
        for (int i = 0; i < x.size(); ++i) {
            int thisX = x.getInt(i);
            // With assertions disabled, a negative state is not caught here and makes the fill
            // loop below throw ArrayIndexOutOfBoundsException.
            assert thisX >= 0; // Only non-negative states are supported
            if (thisX > largest) {
                largest = thisX;
            }
        }
        int[] results = new int[largest + 1];
        Arrays.fill(results, -1);
        for (int y = 0; y < x.size(); ++y) {
            results[x.getInt(y)] = y;
        }
        return results;
    }
}
