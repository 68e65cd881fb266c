package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.hmm;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.doubles.DoubleList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Viterbi decoding over an HMM.
 */
public class HMM {
    private static final Logger LOG = LoggerFactory.getLogger(HMM.class);
    /**
     * Scores are log10 values and are added. Any finite score beats this floor, while log10(0) =
     * -Infinity never does.
     */
    private static final double EPSILON = -1e20;

    private final HMMParameters parameters;

    /**
     * Creates an HMM from the provided parameters
     * 
     * @param parameters
     *            An opaque object containing the pre-computed parameters,
     *            capable of being loaded from a stream.
     */
    public HMM(HMMParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Find the hidden states that maximize the simple Markov probabilities Here
     * we find an arg max over arg max P(x^1 ~ x^n | y_1 ~ y_n). Formally
     * 
     * <pre> 
     *  arg max_{x}P(x_1 ~ x_n | y_1 ~ y_n} 
     *      = arg max_{x} P(x_1 ... x_n, y_1 ... y_n)/P(y_1...y_n) 
     *      = arg max_{x} P(x_1 ... x_n, y_1 ... y_n)
     *  </pre>
     * 
     * @param sentence
     *            a list of observed elements in Y space
     * @return the list of hidden states from X space that maximize the
     *         argument.
     */
    public IntList viterbi(ObjectList<IntList> sentence) {
        // deltaProbs[i][k] holds the best score ending in the k-th tag of token i.
        // deltaStates[i][k] holds the position of its best predecessor in token i-1's list.
        ObjectList<DoubleList> deltaProbs = new ObjectArrayList<>();
        ObjectList<IntList> deltaStates = new ObjectArrayList<>(); // need not hold on
                                                       // to these after this
                                                       // method
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sentence input:");
            for (int x = 0; x < sentence.size(); x++) {
                IntList obs = sentence.get(x);
                LOG.debug(String.format("%d %s", x, Arrays.toString(obs.toIntArray())));
            }
        }
        // Set when any chosen predecessor has an internal entry listing other than one tag. In
        // that case decoding runs again on a rebuilt sentence.
        boolean containsAmbiguousInternalState = false;
        for (int i = 0; i < sentence.size(); i++) {
            // v_{j}(i) = [max_{k}v_{k}(t-1)*a_{kj}]b_{j}(o_{t})
            IntList obs = sentence.get(i); // x^i in the formula
            double[] obsProbs = parameters.b.get(obs);
            deltaProbs.add(new DoubleArrayList());
            deltaStates.add(new IntArrayList());

            for (int ox = 0; ox < obs.size(); ox++) { // j in the formula; this
                                             // is not the label but the
                                             // index of the label (which is
                                             // in an array)
                int posSym = obs.getInt(ox);
                int posIndexInX = parameters.xInverted[posSym];
                assert posIndexInX >= 0 : String.format("Impossible obs %d", posSym);
                double prob;
                // Default back-pointer, replaced by the first predecessor whose score beats the
                // floor.
                int state = ox;
                boolean ambiguousInternalState = false;
                if (i == 0) {
                    // initialize
                    prob = parameters.pi[posIndexInX] + getValueFromSparseTable(posIndexInX, obs, obsProbs);
                } else {
                    double maxProb = EPSILON;
                    IntList prevObs = sentence.get(i - 1);
                    int prevIter = 0;
                    // Determine elements m of x in v_{m}(t-1)
                    for (int mx = 0; mx < prevObs.size(); mx++) {
                        int m = prevObs.getInt(mx);
                        int s = parameters.xInverted[m];
                        // v_{m}(t-1) + a_{ms}
                        double prob1 = deltaProbs.get(i - 1).getDouble(prevIter) + parameters.a[posIndexInX][s];
                        // Strict comparison, so on ties the earliest predecessor wins.
                        if (prob1 > maxProb) {
                            // max over m in v_{m}(t-1) + a_{ms}
                            maxProb = prob1;
                            state = mx;
                            int[] externalPosSym = parameters.internal.get(s);
                            // Only the current best predecessor sets the flag. Candidates that
                            // later lose do not count.
                            ambiguousInternalState = externalPosSym != null && externalPosSym.length != 1;
                        }
                        ++prevIter;
                    }
                    // add the b part
                    prob = maxProb + getValueFromSparseTable(posIndexInX, obs, obsProbs);
                }
                deltaProbs.get(i).add(prob);
                deltaStates.get(i).add(state);
                containsAmbiguousInternalState = containsAmbiguousInternalState || ambiguousInternalState;
            }
        }
        return prepareViterbiResults(sentence, deltaProbs, deltaStates, containsAmbiguousInternalState);
    }

    private static double getValueFromSparseTable(int row, IntList col, double[] obsProbs) {
        // 1e3 marks entries absent from the file. With no row for this observation list, each of
        // its tags gets an equal share: for 4 tags, log10(0.25) ≈ -0.602.
        if (obsProbs == null || HMMParameters.NOT_A_PROBABILITY == obsProbs[row]) { // default table value
            // no value in the table: assume a uniform distribution
            // over the observation's tags
            return Math.log10(1.0 / col.size());
        } else {
            return obsProbs[row];
        }
    }
    
    /**
     * Backtracks from the last token, collecting tags in reverse and reversing them at the end. An
     * empty sentence yields an empty list.
     */
    private IntList prepareViterbiResults(ObjectList<IntList> sentence, ObjectList<DoubleList> deltaProbs,
            ObjectList<IntList> deltaStates, boolean containsAmbiguousInternalState) {
        if (LOG.isDebugEnabled()) {
            for (int dx = 0; dx < sentence.size(); dx++) {
                LOG.debug("Token {}", dx);
                IntList obs = sentence.get(dx);
                IntList delta = deltaStates.get(dx);
                assert obs.size() == delta.size();
                for (int ox = 0; ox < obs.size(); ox++) {
                    LOG.debug(String.format("%04d %04d", delta.get(ox), obs.get(ox)));
                }
            }
        }
        IntList vp = new IntArrayList();
        ObjectList<IntList> sentence2 = null;
        if (containsAmbiguousInternalState) {
            sentence2 = new ObjectArrayList<>(sentence.size());
        }

        // decode the max
        int j, selectedPosSym, index = 0;
        for (int i = sentence.size() - 1; i >= 0; i--) {
            if (i == sentence.size() - 1) {
                // get the highest value that's possible for the last token
                IntList obs = sentence.get(i);
                // index stays 0 if no score beats the floor.
                double largest = EPSILON;
                for (j = 0; j < obs.size(); j++) {
                    if (deltaProbs.get(i).getDouble(j) > largest) {
                        largest = deltaProbs.get(i).getDouble(j);
                        index = j;
                    }
                }
                // get the pos symbol for the last token
                selectedPosSym = obs.getInt(index);
                LOG.debug("Selected {}", selectedPosSym);

            } else {
                // use the prior selection to preload the index
                index = deltaStates.get(i + 1).getInt(index);
                // get the pos symbol for the token at the given index
                selectedPosSym = sentence.get(i).getInt(index);
            }
            // Rebuilds a sentence of candidate tags. An internal entry with several tags keeps
            // only those present in the observed list, and the new sentence goes through viterbi
            // again.
            if (containsAmbiguousInternalState) {
                IntArrayList selectedPosSymList = new IntArrayList();
                int[] externalPosSyms = parameters.internal.get(parameters.xInverted[selectedPosSym]);
                if (externalPosSyms == null) {
                    selectedPosSymList.add(selectedPosSym);
                } else if (externalPosSyms.length == 1) {
                    selectedPosSymList.add(parameters.x.get(externalPosSyms[0]));
                } else {
                    IntList obs = sentence.get(i);
                    for (int externalPosSym : externalPosSyms) {
                        Integer x = parameters.x.get(externalPosSym);
                        if (obs.contains(x)) {
                            selectedPosSymList.add(x);
                        }
                    }
                }
                sentence2.add(selectedPosSymList);
            } else {
                int[] externalPosSyms = parameters.internal.get(parameters.xInverted[selectedPosSym]);
                vp.add(externalPosSyms == null ? selectedPosSym : parameters.x.get(externalPosSyms[0]));
            }
        }

        if (containsAmbiguousInternalState) {
            // Built back to front, so it is reversed before decoding.
            Collections.reverse(sentence2);
            return viterbi(sentence2);
        } else {
            Collections.reverse(vp);
            return vp;
        }
    }

}
