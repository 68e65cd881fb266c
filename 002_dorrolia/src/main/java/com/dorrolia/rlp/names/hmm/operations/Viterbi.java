package com.dorrolia.rlp.names.hmm.operations;

import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.hmm.probability.CloudTransProbTable;
import com.dorrolia.rlp.names.hmm.probability.ObsrLookupTable;
import com.dorrolia.rlp.names.hmm.probability.StateTransProbTable;
import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMCloudSet;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rlp.names.hmm.topology.HMMState;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class Viterbi {
    private static final HMMCloud[] EMPTY_HISTORY = new HMMCloud[0];
    ObsrLookupTable oTable;
    StateTransProbTable tTable;
    CloudTransProbTable cTable;
    HMMGraph graph;
    HMMCloudSet cloudset;
    VDecData[][][] bestPaths; // [from][to][0..n-1]
    int n;
    List<HMMObservation> alphabet;

    public static final class VDecData {
        private final double score;
        private final int historyLength;
        private final HMMCloud[] recentHistory;
        private final VDecData backpointer;

        /**
         * Create a starting partial path with a score and no history.
         */
        public VDecData(double score) {
            this.score = score;
            backpointer = null;
            recentHistory = EMPTY_HISTORY;
            historyLength = 0;
        }

        /**
         * Create a starting partial path with a score and a single cloud.
         */
        public VDecData(double score, HMMCloud history) {
            this.score = score;
            backpointer = null;
            recentHistory = new HMMCloud[] {
                history
            };
            historyLength = 1;
        }

        /**
         * Create a new score with a history list.
         */
        public VDecData(double score, HMMCloud[] history) {
            this.score = score;
            backpointer = null;
            recentHistory = history;
            historyLength = history.length;
        }

        /**
         * Create a new partial path with a new score, but with inherited history.
         */
        public VDecData(double score, VDecData other) {
            this.score = score;
            // The score changes but the history node is shared, so the history stays the same.
            backpointer = other.backpointer;
            recentHistory = other.recentHistory;
            historyLength = other.historyLength;
        }

        /**
         * Create a new partial path from the cross product of two earlier paths.
         */
        public VDecData(double score, VDecData recent, VDecData prior) {
            this.score = score;
            historyLength = recent.historyLength + prior.historyLength;
            if (recent.historyLength == 0) {
                recentHistory = prior.recentHistory;
                backpointer = prior.backpointer;
            } else if (prior.historyLength == 0) {
                recentHistory = recent.recentHistory;
                backpointer = recent.backpointer;
            } else {
                recentHistory = recent.getHistory();
                backpointer = prior;
            }
        }

        public int getHistoryLength() {
            return historyLength;
        }

        public double getScore() {
            return score;
        }

        // Assembles the full history by walking the backpointer chain, filling from the end.
        public HMMCloud[] getHistory() {
            if (backpointer == null) {
                return recentHistory;
            }
            // Segments are copied from the newest node back through older ones, each placed just
            // before the last; for segments of length 2 then 3 in a 5-length history, the newest
            // fills slots 3..4 and the older fills 0..2.
            HMMCloud[] fullHistory = new HMMCloud[historyLength];
            int currentPositionInHistory = historyLength;
            for (VDecData d = this; d != null; d = d.backpointer) {
                HMMCloud[] toCopy = d.recentHistory;
                currentPositionInHistory -= toCopy.length;
                System.arraycopy(toCopy, 0, fullHistory, currentPositionInHistory, toCopy.length);
            }
            return fullHistory;
        }

        /**
         * Histories are compared from the last cloud backwards by symbol id, moving along
         * backpointer chains whenever a segment runs out. Chains may share a tail node, and
         * reaching the same node ends the match early.
         */
        public boolean historyMatch(VDecData that) {
            // shortcut mismatched lengths first.
            if (this.historyLength != that.historyLength)
                return false;
            if (this.historyLength == 0)
                return true;
            VDecData x = this;
            VDecData y = that;
            int i = x.recentHistory.length - 1;
            int j = y.recentHistory.length - 1;
            while (x.recentHistory[i].getSym().getId() == y.recentHistory[j].getSym().getId()) {
                --i;
                --j;
                if (i < 0) {
                    x = x.backpointer;
                    if (x == null) {
                        assert j < 0 && y.backpointer == null;
                        return true;
                    }

                    i = x.recentHistory.length - 1;
                }
                if (j < 0) {
                    y = y.backpointer;
                    // Both sides now refer to one shared node, so the rest of the history is
                    // identical.
                    if (x == y) {
                        assert i == x.recentHistory.length - 1;
                        return true;
                    }

                    j = y.recentHistory.length - 1;
                }
                assert x != null && y != null; // can fail if one did not have enough history
                                               // to reach another and we did not chain properly.
            }
            return false;
        }
    }

    /**
     * Precomputes the best n cloud-to-cloud paths through the graph, including paths
     * from the start and to the finish.
     */
    public Viterbi(HMMGraph graph, Operator operator, int n) {
        this.oTable = operator.getObsTable();
        this.tTable = operator.getTransTable();
        this.cTable = operator.getCtTable();
        this.cloudset = operator.getCloudset();
        this.alphabet = operator.getObvList();
        this.n = n;
        this.graph = graph;

        // Initialize the matrix
        final int graphCloudsSize = graph.getClouds().length;
        // Rows and columns 0 and 1 stand for the graph start and finish; cloud c sits at index c +
        // 2. The third dimension holds up to n partial paths, best first, with nulls only at the
        // tail.
        bestPaths = new VDecData[graphCloudsSize + 2][graphCloudsSize + 2][n];

        for (int i : graph.getStart().getDest()) {
            // A start edge has a uniform score and records the destination cloud; with 4 start
            // destinations each scores 0.25.
            this.bestPaths[0][i + 2][0] = new VDecData(1.0 / graph.getStart().getDest().size(), graph.getClouds()[i]);
        }
        for (int i : graph.getFinish().getSource()) {
            // An edge to the finish adds no cloud to the history, so it carries an empty one.
            this.bestPaths[i + 2][1][0] = new VDecData(1.0 / graph.getFinish().getSource().size());
        }
        for (int i = 0; i < graphCloudsSize; i++) {
            for (int j : graph.getClouds()[i].getDest()) {
                this.bestPaths[i + 2][j + 2][0] = new VDecData(graph.getCloudTransProbability(i, j), graph.getClouds()[j]);
            }
        }

        // Repeatedly extend paths by routing them through skippable clouds.
        for (int iteration = 0; iteration < n; iteration++) {
            for (int k = 0; k < graphCloudsSize; k++) {
                final HMMCloud cloudK = graph.getClouds()[k];
                // skipK is the chance of passing from the cloud's begin state straight to its end
                // state without emitting anything; a path routed through cloud k is multiplied by
                // it.
                final double skipK = this.tTable.getProbability(cloudK, cloudK.getBegin(), cloudK.getEnd());
                if (skipK == 0.0) {
                    continue; // Don't ever route a path through a forbidden cloud
                }

                // NOTE: Temporarily overwriting some data, so we'll need to make a copy
                // TODO: There should be a more clever way of doing this without having to copy the whole thing.

                final VDecData[][][] newBestPaths = new VDecData[graphCloudsSize + 2][graphCloudsSize + 2][n];
                for (int row = 0; row < newBestPaths.length; row++) {
                    for (int column = 0; column < newBestPaths[row].length; column++) {
                        for (int depth = 0; depth < newBestPaths[row][column].length; depth++) {
                            newBestPaths[row][column][depth] = bestPaths[row][column][depth];
                        }
                    }
                }

                final int graphCloudsSizePlus = graphCloudsSize + 2;
                for (int i = 2; i < graphCloudsSizePlus; i++) {
                    // Each start-to-k path joins each k-to-i path; the loops stop at the first
                    // null because slots fill from the front.
                    for (VDecData d : this.bestPaths[0][k + 2]) {
                        if (d == null) {
                            break;
                        }
                        double fromStart = d.getScore();
                        fromStart *= skipK;
                        for (VDecData suffix : this.bestPaths[k + 2][i]) {
                            if (suffix == null) {
                                break;
                            }
                            double pathScore = fromStart * suffix.getScore();
                            // The suffix is passed as the recent part and the earlier path as the
                            // prior, so histories stay in order.
                            VDecData newD = new VDecData(pathScore, suffix, d);
                            ffTryInsert(newBestPaths[0][i], newD);
                        }
                    }

                    // Paths into k are joined both with k's paths to the finish and with k's paths
                    // into every cloud.
                    for (VDecData d : this.bestPaths[i][k + 2]) {
                        if (d == null) {
                            break;
                        }
                        double fromScore = d.getScore();
                        fromScore *= skipK;
                        for (VDecData suffix : this.bestPaths[k + 2][1]) {
                            if (suffix == null) {
                                break;
                            }
                            double pathScore = fromScore * suffix.getScore();
                            VDecData newD = new VDecData(pathScore, suffix, d);
                            ffTryInsert(newBestPaths[i][1], newD);
                        }
                        for (int j = 2; j < graphCloudsSizePlus; j++) {
                            for (VDecData suffix : this.bestPaths[k + 2][j]) {
                                if (suffix == null) {
                                    break;
                                }
                                double pathScore = fromScore * suffix.getScore();
                                VDecData newD = new VDecData(pathScore, suffix, d);
                                ffTryInsert(newBestPaths[i][j], newD);
                            }
                        }
                    }
                }
                this.bestPaths = newBestPaths;
            }
        }
    }

    public void printToFile(String filename) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(filename)))) {
            for (int i = 0; i < bestPaths.length; i++) {
                for (int j = 0; j < bestPaths[i].length; j++) {
                    VDecData v = bestPaths[i][j][0];
                    String vstr = "0.0";
                    if (v != null) {
                        vstr = "" + v.getScore();
                    }
                    bw.write(i + "|" + j + "\t" + vstr + "\n");
                }
            }
        }
    }

    // If a path with the same history is already present, keep the better of the two.
    // Otherwise insert the new path in descending score order, dropping the last one if full.
    private void ffTryInsert(VDecData[] paths, VDecData d) {
        int k = 0;
        while (k < paths.length) {
            VDecData old = paths[k];
            if (old == null) {
                break;
            }


            boolean match = old.historyMatch(d);
            if (match) {
                // if we have a better version, replace it.
                double newScore = d.getScore();
                if (old.getScore() < newScore) {
                    System.arraycopy(paths, k + 1, paths, k, paths.length - k - 1);
                    paths[paths.length - 1] = null;
                    break;
                } else {
                    // else leave well enough alone
                }
                return;
            }
            k++;
        }

        // No matching history: insert by score.
        k = 0;
        while (k < paths.length) {
            VDecData old = paths[k];
            if (old == null) {
                paths[k] = d;
                break;
            }
            if (old.getScore() < d.getScore()) {
                int sh = paths.length - 1;
                while (sh > k) {
                    paths[sh] = paths[sh - 1];
                    sh--;
                }
                paths[k] = d;
                break;
            }
            k++;
        }
    }

    public VDecData[] decode(String target) {
        return decode(target, false);
    }

    public VDecData[] decode(String target, boolean align) {
        // generate the matrix-structure we'll use iteratively to calculate each column's probabilities
        final int size = graph.numStates();
        final int graphCloudsSize = graph.getClouds().length;
        // Each state keeps up to n paths per cloud, since seeding copies n start paths for every
        // cloud. Later rows hold only n per state.
        VDecData[][] prevRow = new VDecData[size][n * graphCloudsSize];

        // Seed each cloud's start state with the best paths leading from the graph start.
        for (int i = 2; i < graphCloudsSize + 2; i++) {
            int startIndex = graph.getStartIndex(i - 2);
            int theoryNum = 0;
            for (VDecData d : this.bestPaths[0][i]) {
                prevRow[startIndex][theoryNum] = d;
                theoryNum++;
            }
        }

        for (int i = 0; i < target.length(); i = target.offsetByCodePoints(i, 1)) {
            VDecData[][] newRow = new VDecData[size][n];

            // A code point missing from the alphabet leaves obs null, and that null goes straight
            // into the observation lookup.
            HMMObservation obs = null;
            final int codePt = target.codePointAt(i);
            for (HMMObservation observation : this.alphabet) {
                if (observation.codepoint == codePt) {
                    obs = new HMMObservation(observation.codepoint, observation.tableIndex);
                    break;
                }
            }

            for (int j = 0; j < graphCloudsSize; j++) {
                HMMCloud cloud = graph.getClouds()[j];
                int startIndex = graph.getStartIndex(j);
                int endIndex = graph.getEndIndex(j);
                // We iterate over cloud.getStates().size() - 2 so we skip the start and end states.
                for (int k = 1; k < cloud.getStates().size() - 1; k++) {
                    // add the prev row's scores for each state
                    for (int source : cloud.getStates().get(k).getSource()) {
                        for (VDecData d : prevRow[startIndex + source]) {
                            if (d != null) {
                                // A path enters a cloud at one state and leaves at a different one.
                                // So we multiply the score by a state transition from the previous state in this cloud,
                                // and then we multiply by the observation probability at the current state.
                                double score = d.getScore();
                                score *= this.tTable.getProbability(cloud, cloud.getStates().get(source), cloud.getStates().get(k));
                                score *= this.oTable.getProbability(cloud, cloud.getStates().get(k), obs);
                                VDecData newD = new VDecData(score, d);
                                tryInsert(newRow[startIndex + k], newD, align);
                            }
                        }
                    }

                    // Every path that reaches state k may then leave through the cloud's end
                    // state.
                    for (VDecData d : newRow[startIndex + k]) {
                        if (d != null) {
                            VDecData newD = new VDecData(d.getScore() * this.tTable.getProbability(cloud, cloud.getStates().get(k), cloud.getEnd()), d);
                            tryInsert(newRow[endIndex], newD, align);
                        }
                    }
                }

                for (VDecData d : newRow[endIndex]) {
                    if (d == null) {
                        continue;
                    }
                    double score = d.getScore();

                    // Set the new row at the beginning of its connected clouds
                    for (int cloudIndex = 0; cloudIndex < graphCloudsSize; cloudIndex++) {
                        for (VDecData suffix : this.bestPaths[j + 2][cloudIndex + 2]) {
                            if (suffix == null) {
                                break;
                            }
                            VDecData newD = new VDecData(score * suffix.getScore(), suffix, d);
                            tryInsert(newRow[graph.getStartIndex(cloudIndex)], newD, align);
                        }
                    }
                }
            }
            prevRow = newRow;
        }

        // Combine each cloud's end state with the best paths leading to the graph finish.
        VDecData[] finalList = new VDecData[this.n];
        for (int i = 2; i < graphCloudsSize + 2; i++) {
            for (VDecData suffix : this.bestPaths[i][1]) {
                if (suffix == null) {
                    continue;
                }
                for (VDecData d : prevRow[graph.getEndIndex(i - 2)]) {
                    if (d == null) {
                        continue;
                    }
                    VDecData newD = new VDecData(d.getScore() * suffix.getScore(), suffix, d);
                    tryInsert(finalList, newD, align);
                }
            }
        }
        return finalList;
    }

    /**
     * The align flag is passed in but not read here. A path whose history matches an existing one
     * replaces it only when its score is strictly higher; otherwise the list keeps descending
     * score order with at most n entries.
     */
    private void tryInsert(VDecData[] list, VDecData d, boolean align) {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < list.length; i++) {
            VDecData old = list[i];
            if (old != null) {
                boolean match = old.historyMatch(d);
                if (match) {
                    // If we have a better version, replace it.
                    if (d.getScore() > old.getScore()) {
                        System.arraycopy(list, i + 1, list, i, list.length - i - 1);
                        list[list.length - 1] = null;
                        break;
                    }
                    // Else leave well enough alone
                    return;
                } else {
                    double oldScore = old.getScore();
                    if (oldScore < min) {
                        min = oldScore;
                    }
                }
            }
        }

        // If the last element is not null, check if our new one can even make it after the first n.
        if (list[n - 1] != null) {
            if (d.getScore() > min) {
                list[n - 1] = null;
            } else {
                return;
            }
        }
        for (int i = 0; i < n; i++) {
            if (list[i] == null) {
                list[i] = d;
                break;
            } else {
                if (d.getScore() > list[i].getScore()) {
                    if (i == n - 1) { // last element replacement
                        list[i] = d;
                        break;
                    } else { // non-last element, shift and replace
                        for (int j = n - 1; j > i; j--) {
                            list[j] = list[j - 1];
                        }
                        list[i] = d;
                        break;
                    }
                }
            }

        } // end for (i)
    }
}
