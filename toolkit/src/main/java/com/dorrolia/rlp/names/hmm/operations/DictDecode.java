/*
 * Finds the most likely cloud sequences for a run of observations with a beam search over an HMM,
 * where a new cloud may only follow a letter allowed by the current dictionary match. decode seeds
 * one hypothesis, and for each observation findBest sets a cutoff, getNexts expands every
 * hypothesis by one emitted observation, equal hypotheses are merged and only the maxmod best
 * survive. A last pass without observations walks each survivor to the dictionary end marker,
 * using end fields shared across that pass, and the cloud histories are turned into strings.
 */
package com.dorrolia.rlp.names.hmm.operations;

import com.dorrolia.rlp.names.hmm.probability.DictCloudTransLookup;
import com.dorrolia.rlp.names.hmm.probability.DictForwardPredictionLookup;
import com.dorrolia.rlp.names.hmm.probability.ObsrLookupTable;
import com.dorrolia.rlp.names.hmm.probability.StateTransProbTable;
import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMCloudSet;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rlp.names.hmm.topology.HMMState;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// decodes observations with the HMM, constrained to sequences found in the dictionary

public class DictDecode {

    private static final Logger LOG = LoggerFactory.getLogger(DictDecode.class);

    /**
     * A dictionary letter equal to this marks the end of an entry; getNexts follows it only in the
     * final pass, when there is no observation.
     */
    private static final char ENDCHAR = Character.toChars(49)[0];
    StateTransProbTable tlk;
    ObsrLookupTable olk;
    DictCloudTransLookup dlk;
    DictForwardPredictionLookup flk;
    HMMCloudSet clup;
    /**
     * Reset by decode before its final pass and raised by getNexts as end-marker hypotheses are
     * found; these fields are shared, which is why decode is synchronized.
     */
    double bestForEnd;
    double lambdaForEnd;
    double cutoffForEnd;


    public DictDecode(StateTransProbTable tlk, ObsrLookupTable olk, DictCloudTransLookup dlk, DictForwardPredictionLookup flk, HMMCloudSet clup) {
        this.tlk = tlk;
        this.olk = olk;
        this.dlk = dlk;
        this.flk = flk;
        this.clup = clup;
    }

    public static class DDCompare implements Comparator<DecData> {

        @Override
        public int compare(DecData l, DecData r) {
            return Double.compare(r.score, l.score);
        }
    }

    /**
     * One search hypothesis: the dictionary and forward matches, the clouds chosen so far, the
     * current cloud and state, the product of probabilities so far and the remaining silent-step
     * budget.
     */
    public static class DecData {

        Take5Match fMatch;
        Take5Match dMatch;
        /**
         * Shared between hypotheses that stay in the same cloud; a new cloud copies the list
         * before appending, so a stored history is not changed later.
         */
        List<HMMCloud> clHist;
        HMMCloud cloud;
        HMMState state;
        double score;
        /**
         * Zero stops expansion in getNexts; each silent step passes one less, and a start of -1
         * only moves further from zero.
         */
        int depthAvailable;

        public DecData(Take5Match dMatch, Take5Match fMatch, List<HMMCloud> clHist, double score, HMMCloud cloud, HMMState state, int maxDepth) {
            this.clHist = clHist;
            this.score = score;
            this.cloud = cloud;
            this.state = state;
            this.fMatch = fMatch;
            this.dMatch = dMatch;
            this.depthAvailable = maxDepth;
        }

        /**
         * Score and matches are ignored, so two hypotheses with the same cloud history and state
         * index count as one in decode's merge map.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof DecData) {
                DecData oDD = (DecData) o;
                boolean ret = clHist.equals(oDD.clHist);
                if (state != null) {
                    ret = ret && (state.getIndex() == oDD.state.getIndex());
                }
                return ret;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int ret = clHist.hashCode();
            if (state != null) {
                ret ^= state.getIndex();
            }
            return ret;
        }

        @Override
        public String toString() {
            return "DecData{"
                    + "fMatch=" + fMatch
                    + ", dMatch=" + dMatch
                    + ", clHist=" + clHist
                    + ", cl=" + cloud
                    + ", st=" + state
                    + '}';
        }

    }

    /**
     * Returns up to maxmod distinct strings in descending score order, or an empty list when no
     * hypothesis reaches the end marker; lambda sets each step's cutoff as a fraction of that
     * step's best score.
     */
    public synchronized List<ScoredString> decode(List<HMMObservation> targVec, double lambda, int maxmod, int maxDepth) {
        List<DecData> pool = new ArrayList<>();
        HMMCloud start = new HMMCloud(HMMGraph.INDEX_START_CLOUD, clup);
        // The first hypothesis sits at the start cloud's end state with score 1, so its first
        // expansion goes straight to the dictionary's first letters.
        start.getStates().add(new HMMState(0));
        DecData first = new DecData(dlk.getStartMatch(), flk.getStartMatch(), new ArrayList<>(), 1, start, start.getEnd(), maxDepth);
        pool.add(first);
        for (HMMObservation obs : targVec) {
            double best = findBest(pool, obs);
            // Example: a best one-step score of 0.02 with lambda 0.0001 gives a cutoff of
            // 0.000002.
            double cutoff = best * lambda;
            Map<DecData, Double> next = new HashMap<>();
            for (DecData dd : pool) {
                List<DecData> res = getNexts(dd, obs, cutoff);
                for (DecData nextD : res) {
                    Double stored = next.get(nextD);
                    if (stored != null) {
                        // HashMap.put with an equal key keeps the old key object, so the old entry
                        // is removed first to make the higher-scored hypothesis itself the key
                        // that gets sorted.
                        if (nextD.score > stored) {
                            next.remove(nextD);
                            next.put(nextD, nextD.score);
                        }
                    } else {
                        next.put(nextD, nextD.score);
                    }
                }
            }
            DecData[] dArr = new DecData[next.size()];
            // toArray fills dArr because it has exactly the map's size, so the sort orders dArr in
            // place before the top maxmod are kept.
            Arrays.sort(next.keySet().toArray(dArr), new DDCompare());
            pool = new ArrayList<>();
            for (int index = 0; index < dArr.length && index < maxmod; index++) {
                pool.add(dArr[index]);
            }

        }
        // A zero cutoff admits the first end-marker hypothesis; after that, lambda times the best
        // end score so far prunes both end markers and further letters.
        bestForEnd = (double) 0;
        lambdaForEnd = lambda;
        cutoffForEnd = (double) 0;
        //for each item in the top list, keep going.  This time we might advance in D, in which case we need
        //to do other stuff but we can also advance in C.
        
        Map<DecData, Double> next = new HashMap<>();
        for (DecData dd : pool) {
            // Without an observation, getNexts takes only silent steps and returns only hypotheses
            // that reached the end marker.
            List<DecData> res = getNexts(dd, null, (double) 0);
            for (DecData nextD : res) {
                Double stored = next.get(nextD);
                if (stored != null) {
                    if (nextD.score > stored) {
                        next.remove(nextD);
                        next.put(nextD, nextD.score);
                    }
                } else {
                    next.put(nextD, nextD.score);
                }
            }
        }
        DecData[] dArr = new DecData[next.size()];
        Arrays.sort(next.keySet().toArray(dArr), new DDCompare());
        List<ScoredCloudArray> scoredAnswers = new ArrayList<>();
        for (DecData dd : dArr) {
            scoredAnswers.add(new ScoredCloudArray(dd.clHist, dd.score));
        }
        // its at this moment that we should turn all of the clouds into strings
        List<ScoredString> ret = new ArrayList<>();
        if (scoredAnswers.isEmpty()) {
            return ret;
        }
        // Different cloud sequences can spell the same string; since answers arrive in descending
        // score order, the first, highest-scored spelling is kept.
        Set<String> memory = new HashSet<>();
        for (ScoredCloudArray scoredAnswer : scoredAnswers) {
            ScoredString scoredString = new ScoredString(scoredAnswer.score);
            for (HMMCloud c : scoredAnswer.cloudArray) {
                scoredString.appendChar(clup.getStateString(c));
            }
            if (!memory.contains(scoredString.toString())) {
                memory.add(scoredString.toString());
                ret.add(scoredString);
            }
            if (ret.size() == maxmod) {
                break;
            }
        }
        return ret;
    }

    /**
     * Estimates the best score any hypothesis can reach after one step, used only to set the
     * cutoff. Moves that emit obs inside the current cloud use transition times observation
     * probability, while moves that reach or sit at the cloud end use the forward lookup, since
     * obs would then fall to a later cloud.
     */
    private double findBest(List<DecData> pool, HMMObservation obs) {
        double best = (double) 0;
        for (DecData dd : pool) {
            double thisBest = dd.score;
            if (dd.state == dd.cloud.getEnd()) {
                // last match we could have, there is no extra obs...
                thisBest *= flk.lookup(dd.fMatch, obs);
                if (thisBest > best) {
                    best = thisBest;
                }
            } else {
                for (int k : dd.state.getDest()) {
                    if (k == (dd.cloud.getStates().size() - 1)) {
                        double val = thisBest * tlk.getProbability(dd.cloud, dd.state, dd.cloud.getEnd());
                        // there IS an extra observation coming!
                        val *= flk.lookup(dd.fMatch, obs);
                        if (val > best) {
                            best = val;
                        }

                    } else {
                        double val = thisBest * tlk.getProbability(dd.cloud, dd.state, dd.cloud.getStates().get(k));
                        val *= olk.getProbability(dd.cloud, dd.cloud.getStates().get(k), obs);
                        if (val > best) {
                            best = val;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Depth-first expansion of one hypothesis: silent moves, to the cloud end or into a new cloud
     * along a dictionary letter, go back on the stack, while moves that emit obs, and end-marker
     * hypotheses when obs is null, are returned, so each returned hypothesis has consumed one
     * observation or finished the entry.
     */
    private List<DecData> getNexts(DecData initD, HMMObservation obs, double cutoff) {
        ArrayDeque<DecData> stack = new ArrayDeque<>();
        stack.push(initD);
        List<DecData> ret = new ArrayList<>(32);
        while (!stack.isEmpty()) {
            DecData current = stack.pop();
            if (current.depthAvailable == 0) {
                continue;
            }
            HMMState cloudEnd = current.cloud.getEnd();
            if (current.state == cloudEnd) {
                // complex options here
                Take5Match[] nextLetters = dlk.getNextLetters(current.dMatch);
                for (Take5Match let : nextLetters) {
                    double transProb = dlk.lookup(let);
                    double newScore = current.score * transProb;
                    // The end marker is taken only without an observation, so every observation
                    // must be used before an entry can finish.
                    if (let.c == ENDCHAR && obs == null) {
                        // reached the end marker; create a DD without forward match, cloud or state
                        if (newScore > cutoffForEnd) {
                            if (newScore > bestForEnd) {
                                bestForEnd = newScore;
                                cutoffForEnd = lambdaForEnd * newScore;
                            }
                            DecData newD = new DecData(let, null, current.clHist, newScore, null, null, -1);
                            ret.add(newD);
                        }
                    } else if ((obs == null && newScore > cutoffForEnd) || (obs != null && newScore > cutoff)) {
                        // create a new cloud
                        Take5Match fNext = obs == null ? null : flk.advanceByChar(current.fMatch, let.c);
                        List<HMMCloud> newHist = new ArrayList<>(current.clHist.size() + 1);
                        newHist.addAll(current.clHist);
                        // The letter's offset from '0' is the cloud index, so letter '3' starts
                        // cloud 3; the new cloud is entered at its begin state.
                        HMMCloud cloud = new HMMCloud(let.c - '0', clup);
                        newHist.add(cloud);
                        DecData newD = new DecData(let, fNext, newHist, newScore, cloud, cloud.getBegin(), current.depthAvailable - 1);
                        stack.push(newD);
                    }
                }

            } else {
                List<HMMState> cloudStates = current.cloud.getStates();
                int endStateIndex = cloudStates.size() - 1;
                for (int i : current.state.getDest()) {
                    // The move into the cloud's end state emits nothing, so it stays on the stack
                    // for further silent steps.
                    if (i == endStateIndex) {
                        double transProb = tlk.getProbability(current.cloud, current.state, cloudEnd);
                        double newScore = current.score * transProb;
                        if (newScore > cutoff) {
                            DecData newD = new DecData(current.dMatch, current.fMatch, current.clHist, newScore, current.cloud, cloudStates.get(i), current.depthAvailable - 1);
                            stack.push(newD);
                        }
                    } else if (obs != null) {
                        HMMState targetState = cloudStates.get(i);
                        double transProb = tlk.getProbability(current.cloud, current.state, targetState);
                        double obsProb = olk.getProbability(current.cloud, targetState, obs);
                        double newScore = current.score * transProb * obsProb;
                        if (newScore > cutoff) {
                            // A returned emitting hypothesis gets -1, so its next expansion has no
                            // depth limit.
                            DecData newD = new DecData(current.dMatch, current.fMatch, current.clHist, newScore, current.cloud, targetState, -1);
                            ret.add(newD);
                        }
                    }
                }
            }
        }
        return ret;
    }

    @Getter
    private static class ScoredCloudArray {

        private final HMMCloud[] cloudArray;
        private final double score;

        ScoredCloudArray(List<HMMCloud> cloudList, double score) {
            this.cloudArray = new HMMCloud[cloudList.size()];
            cloudList.toArray(cloudArray);
            this.score = score;
        }

    }

    /**
     * A scored string.
     *
     * <P>not threadsafe.
     */
    public static class ScoredString {

        public double score;
        @Setter
        public String string;
        //boolean to indicate whether the scored string is from the garbage model
        public boolean fromGM;
        
        /**
         * Construct an empty one. 
         */
        public ScoredString() {
            this.string = "";
            this.fromGM = false;
        }
        
        /**
         * @param string String of items.
         */
        public ScoredString(String string) {
            this.string = string;
            this.fromGM = false;
        }
        
        /**
         * Score only.
         * @param score overall score.
         */
        public ScoredString(double score) {
            this.score = score;
            this.string = "";
            this.fromGM = false;
        }
        
        /**
         * log10 of the score spread over the string length, shifted by 1.2; for example a score of
         * 0.001 on a three-letter string gives -1 + 1.2 = 0.2.
         */
        public double normScore() {
            return Math.log10(score) / string.length() + 1.2;
        }
        
        public String toString() {
            return string;
        }
        
        public void appendChar(String s) {
            string += s;
        }

        /**
         * Five characters wide with two decimals, so 0.2 prints as " 0.20".
         */
        public String normScoreFormatted() {
            return String.format("%5.2f", normScore());
        }
    }
}
