/*
 * Finds the highest-scoring sequences of clouds in an HMM graph that emit a given string, using a
 * Viterbi lattice over the graph's states. The constructor precomputes, for every pair of start,
 * finish and cloud positions, up to n best cloud-to-cloud hops in bestPaths, folding in clouds
 * that can be crossed without emitting anything. decode and decode1 then step through the string
 * one code point at a time, scoring state transitions and emissions from the tables inside each
 * cloud and using bestPaths to move between clouds. Each candidate path is a VDecData whose cloud
 * history is shared with earlier paths through back pointers, and tryInsert or ffTryInsert keep
 * each list best first with one entry per history.
 */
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
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import lombok.Getter;

/**
 * Uses the decoder tables to form a Markov lattice and
 * finds the most likely emit sequence according to the trellis.
 */
public class Viterbi {


    /**
     * Holds one candidate path: its score and the clouds it has passed through. The history is
     * stored as a chain, recentHistory being the newest part and backpointer the path holding
     * everything before it, so extending a path never copies the older clouds; historyLength is
     * the total across the whole chain.
     */
    public static final class VDecData {

        @Getter private final double score;
        @Getter private final int historyLength;

        private final HMMCloud[] recentHistory;
        private final VDecData backpointer;
        /**
         * Flattened full history, filled in and cached by the first call to getHistory.
         */
        private HMMCloud[] history;

        /**
         * Path with a score but no clouds, as used for the hop from a cloud to the finish.
         */
        public VDecData(double score) {
            this.score = score;
            this.backpointer = null;
            recentHistory = EMPTY_HISTORY;
            historyLength = 0;
        }

        public VDecData(double score, HMMCloud history) {
            this.score = score;
            this.backpointer = null;
            this.recentHistory = new HMMCloud[]{history};
            historyLength = 1;
        }


        public VDecData(double score, HMMCloud[] history) {
            this.score = score;
            this.backpointer = null;
            this.recentHistory = history;
            historyLength = history.length;
        }

        /**
         * Same history as other with a new score; used when a path moves between states of one
         * cloud, which adds no cloud to the history.
         */
        public VDecData(double score, VDecData other) {
            this.score = score;
            this.backpointer = other.backpointer;
            this.recentHistory = other.recentHistory;
            this.historyLength = other.historyLength;
        }


        /**
         * Joins two paths so the history is prior's clouds followed by recent's. When one side is
         * empty the other's chain is reused as is; otherwise recent is flattened into the new
         * chunk and prior becomes the back pointer. For example prior [A] and recent [B, C] give
         * length 3, chunk [B, C] and back pointer prior.
         */
        public VDecData(double score, VDecData recent, VDecData prior) {
            this.score = score;

            historyLength = recent.historyLength + prior.historyLength;
            if (recent.historyLength == 0) {
                recentHistory = prior.recentHistory;
                this.backpointer = prior.backpointer;
            } else if (prior.historyLength == 0) {
                this.recentHistory = recent.recentHistory;
                this.backpointer = recent.backpointer;
            } else {
                this.recentHistory = recent.getHistory();
                this.backpointer = prior;
            }

        }


        /**
         * Walks the back pointers from this path, copying each chunk just before the one copied
         * last, so the newest clouds land at the end: with chunks [B, C] then [A] the write
         * position goes 3, 1, 0 and the result is [A, B, C]. The array is cached, and when there
         * is no back pointer the chunk itself is returned.
         */
        public HMMCloud[] getHistory() {
            if (history != null) {
                return history;
            }
            if (backpointer == null) {
                this.history = recentHistory;
            } else {
                HMMCloud[] fullHistory = new HMMCloud[historyLength];
                int currentPositionInHistory = historyLength;
                VDecData d = this;
                while (d != null) {
                    final HMMCloud[] toCopy = d.recentHistory;
                    currentPositionInHistory -= toCopy.length;
                    System.arraycopy(toCopy, 0, fullHistory, currentPositionInHistory, toCopy.length);
                    d = d.backpointer;
                }
                history = fullHistory;
            }
            return history;
        }

        /**
         * True when both paths have the same number of clouds and the same symbols in order,
         * compared with ==. It compares from the newest cloud backwards, moving each side to its
         * back pointer when its current chunk runs out.
         */
        public boolean historyMatch(VDecData that){
            if (this.historyLength != that.historyLength) {
                return false;
            }
            if (this.historyLength == 0) {
                return true;
            }
            VDecData x = this;
            VDecData y = that;
            int i = x.recentHistory.length - 1;
            int j = y.recentHistory.length - 1;
            while (x.recentHistory[i].getSym() == y.recentHistory[j].getSym()) {
                i--;
                j--;

                if (i < 0) {
                    x = x.backpointer;
                    // x running out means every position was compared, and equal lengths mean y
                    // has run out too.
                    if (x == null) {
                        assert j < 0 && y.backpointer == null;
                        return true;
                    }
                    i = x.recentHistory.length - 1;
                }
                if (j < 0) {
                    y = y.backpointer;
                    // When y's walk reaches the very path x is on, the older clouds are shared, so
                    // the rest needs no comparing.
                    if (x == y) {
                        assert i == x.recentHistory.length - 1;
                        return true;
                    }
                    j = y.recentHistory.length - 1;
                }
            }

            return false;

        }
    }

    /**
     * Shared by every path that holds no clouds.
     */
    private static final HMMCloud[] EMPTY_HISTORY = new HMMCloud[0];
    ObsrLookupTable oTable;
    StateTransProbTable tTable;
    CloudTransProbTable cTable;
    HMMGraph graph;
    HMMCloudSet cloudset;
    /**
     * Indexed [from][to][rank]. Index INDEX_START_CLOUD is the start, INDEX_END_CLOUD is the
     * finish, and c + SPECIAL_CLOUD_NUM is cloud c. Each rank list holds up to n paths, best first.
     * Its non-null entries form a prefix, which is why readers stop at the first null.
     */
    VDecData bestPaths[][][];
    /**
     * How many best paths are kept per list; tryInsert assumes lists of at least this length.
     */
    int n;
    /**
     * Observations matched by code point while decoding.
     */
    List<HMMObservation> alphabet;
    /**
     * Builds bestPaths. It first records the direct hops: start to each of its destination clouds,
     * each cloud to the finish, and each cloud to its destinations; it then repeatedly extends
     * these through clouds that can be crossed without emitting.
     */
    public Viterbi(HMMGraph graph, Operator o, int n) {
        oTable = o.getObsTable();
        tTable = o.getTransTable();
        cTable = o.getCtTable();
        cloudset = o.getCloudset();
        alphabet = o.getObvList();
        this.n = n;
        this.graph = graph;
        int graphCloudsSize = graph.getClouds().length;
        // Precalculate some paths for decoder to use

        bestPaths = new VDecData[graphCloudsSize + HMMGraph.SPECIAL_CLOUD_NUM][graphCloudsSize + HMMGraph.SPECIAL_CLOUD_NUM][n];
        for (int i : graph.getStart().getDest()) {
            // The start score is split evenly over its destinations, so with four of them each
            // gets 0.25; the history holds the cloud entered.
            bestPaths[HMMGraph.INDEX_START_CLOUD][(i + HMMGraph.SPECIAL_CLOUD_NUM)][0] = new VDecData( 1.0 / graph.getStart().getDest().size(), graph.getClouds()[i]);
        }
        for (int i : graph.getFinish().getSource()) {
            // Reaching the finish adds no cloud, so the history is empty; the score is one over
            // the number of clouds leading to the finish.
            bestPaths[i + HMMGraph.SPECIAL_CLOUD_NUM][HMMGraph.INDEX_END_CLOUD][0] = new VDecData(1.0 / graph.getFinish().getSource().size());
        }
        for (int i = 0; i < graphCloudsSize; i++) {
            //get best path to and from cloud i
            for (int j : graph.getClouds()[i].getDest()) {
                // A hop to cloud j records j in the history, with the graph's transition
                // probability as its score.
                bestPaths[i + HMMGraph.SPECIAL_CLOUD_NUM][j + HMMGraph.SPECIAL_CLOUD_NUM][0] = new VDecData(graph.getCloudTransProbability(i, j), graph.getClouds()[j]);
            }
        }

        // The sweep over all clouds runs n times; within a sweep bestPaths is replaced after each
        // cloud, so later clouds in the same sweep can extend chains built through earlier ones.
        for (int numIterations = 0; numIterations < n; numIterations++) {
            for (int k = 0; k < graphCloudsSize; k++) {
                HMMCloud cloudK = graph.getClouds()[k];
                // Probability that cloud k goes straight from its begin state to its end state; a
                // cloud that cannot do this cannot be skipped, so it extends no path.
                double skipK = tTable.getProbability(cloudK, cloudK.getBegin(), cloudK.getEnd());
                if (skipK == 0.0) {
                    continue;
                }
                // New results go into a copy so that reads in this pass see only paths from before
                // it, and paths through k are not chained with the results of this same pass. Each
                // rank list is copied, but the VDecData objects are shared.
                VDecData newBestPaths[][][] = new VDecData[graphCloudsSize + HMMGraph.SPECIAL_CLOUD_NUM][graphCloudsSize + HMMGraph.SPECIAL_CLOUD_NUM][n];
                for (int i = 0; i < newBestPaths.length; i++) {
                    for (int j = 0; j < newBestPaths[i].length; j++) {
                        System.arraycopy(bestPaths[i][j], 0, newBestPaths[i][j], 0, newBestPaths[i][j].length);
                    }
                }

                final int graphCloudsSizePlus = graphCloudsSize + HMMGraph.SPECIAL_CLOUD_NUM;
                // i covers cloud indices only, leaving out the start and finish indices.
                for (int i = HMMGraph.SPECIAL_CLOUD_NUM; i < graphCloudsSizePlus; i++) {
                    final int kIndex = k + HMMGraph.SPECIAL_CLOUD_NUM;
                    // Start to k, skipping k, then k to i gives a new start-to-i path; its history
                    // is the start path's clouds, which end with k, followed by those of the
                    // k-to-i path.
                    for (VDecData d : bestPaths[HMMGraph.INDEX_START_CLOUD][kIndex]) {
                        if (d == null) {
                            break;
                        }
                        double fromStart = d.getScore();
                        fromStart *= skipK;
                        for (VDecData dNext : bestPaths[kIndex][i]) {
                            if (dNext == null) {
                                break;
                            }
                            // Example: start to k at 0.5, skip 0.2 and k to i at 0.3 give 0.5 ×
                            // 0.2 × 0.3 = 0.03.
                            double combined = fromStart * dNext.getScore();
                            VDecData newD = new VDecData(combined, dNext, d);
                            ffTryInsert(newBestPaths[HMMGraph.INDEX_START_CLOUD][i], newD);
                        }
                    }
                    // For paths from cloud i into k, skipping k then leads on to the finish or to
                    // any cloud j.
                    for (VDecData d : bestPaths[i][kIndex]) {
                        if (d == null) {
                            break;
                        }
                        double fromScore = d.getScore();
                        fromScore *= skipK;
                        for (VDecData dNext : bestPaths[kIndex][HMMGraph.INDEX_END_CLOUD]) {
                            if (dNext == null) {
                                break;
                            }
                            double combined = fromScore * dNext.getScore();
                            VDecData newD = new VDecData(combined, dNext, d);
                            ffTryInsert(newBestPaths[i][HMMGraph.INDEX_END_CLOUD], newD);
                        }
                        for (int j = HMMGraph.SPECIAL_CLOUD_NUM; j < graphCloudsSizePlus; j++) {
                            for (VDecData dNext : bestPaths[kIndex][j]) {
                                if (dNext == null) {
                                    break;
                                }
                                double combined = fromScore * dNext.getScore();
                                VDecData newD = new VDecData(combined, dNext, d);
                                ffTryInsert(newBestPaths[i][j], newD);
                            }
                        }
                    }
                }
                bestPaths = newBestPaths;
            }
        }
    }

    /**
     * Writes the best precalculated path score for each pair of lattice positions to a file.
     *
     * @param filename the file to write to
     * @throws IOException if the file cannot be written
     */
    public void printToFile(String filename) throws IOException {
        // One line per from/to pair, start and finish indices included, giving the rank-0 score or
        // 0.0 where no path exists.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename));) {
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

    /**
     * Inserts d into a best-first list whose non-null entries form a prefix. An existing entry
     * with the same history is kept if its score is not lower, and d is discarded; otherwise that
     * entry is removed by shifting the rest up. d then goes before the first lower-scoring entry
     * or into the first empty slot; in a full list the last entry falls off, and d is dropped if
     * no entry scores lower.
     */
    private void ffTryInsert(VDecData[] paths, VDecData d) {
        for (int k = 0; k < paths.length; k++) {
            VDecData old = paths[k];
            if (old == null) {
                break;
            }
            boolean found = old.historyMatch(d);
            if (found) {
                // An entry with the same history gives way to a higher score, which is then
                // inserted by score.
                if (old.getScore() < d.getScore()) {
                    System.arraycopy(paths, k + 1, paths, k, paths.length - k - 1);
                    paths[paths.length - 1] = null;
                    break;
                }
                return;
            }
        }

        for (int k = 0; k < paths.length; k++) {
            VDecData old = paths[k];
            if (old == null) {
                paths[k] = d;
                return;
            }
            if (old.getScore() < d.getScore()) {
                // Example: [0.5, 0.4, 0.3] with 0.35 becomes [0.5, 0.4, 0.35].
                for (int kShift = paths.length - 1; kShift > k; kShift--) {
                    paths[kShift] = paths[kShift - 1];
                }
                paths[k] = d;
                return;
            }
        }
    }




    /**
     * Run the viterbi search on the trellis to find the most likely sequence.
     * end of sequence- find highest path with a nonzero trans score to the end
     *
     * @param target the string to decode
     * @return the best paths found, best first
     */
    public VDecData[] decode(String target) {
        // get the most likely sequence of n clouds that emits given string
        if (n == 1) {
            return new VDecData[]{decode1(target)};
        } else {
            // Each lattice row holds, for every state index of the graph, a best-first list of
            // paths that have emitted the characters so far and now sit at that state.
            int size = graph.getNumStates();
            int graphCloudsSize = graph.getClouds().length;
            // The first row is n times the cloud count wide, while later rows hold n per state;
            // only each cloud's start state is filled here, with the rank list of paths from the
            // start to that cloud.
            VDecData prevRow[][] = new VDecData[size][n * graphCloudsSize];
            for (int i = HMMGraph.SPECIAL_CLOUD_NUM; i < graphCloudsSize + HMMGraph.SPECIAL_CLOUD_NUM; i++) {
                int startIndex = graph.getStartIndex(i - HMMGraph.SPECIAL_CLOUD_NUM);
                int theoryNum = 0;
                for (VDecData d : bestPaths[HMMGraph.INDEX_START_CLOUD][i]) {
                    prevRow[startIndex][theoryNum] = d;
                    theoryNum++;
                }
            }
            // Advances by code point so a supplementary character counts as one observation. For
            // an empty target no step runs and the result is built from the first row alone.
            for (int i = 0; i < target.length(); i = target.offsetByCodePoints(i, 1)) {
                VDecData newRow[][] = new VDecData[size][n];
                HMMObservation obs = null;
                //TODO: Optimize this to avoid linear lookup
                int codePt = target.codePointAt(i);
                // Matches by code point; if nothing matches, obs stays null and is passed to the
                // observation table as such.
                for (HMMObservation o : alphabet) {
                    if (o.codepoint == codePt) {
                        obs = new HMMObservation(o.codepoint, o.tableIndex);
                        break;
                    }
                }
                //trans to this T for each T
                for (int j = 0; j < graphCloudsSize; j++) {
                    HMMCloud cloud = graph.getClouds()[j];
                    int startIndex = graph.getStartIndex(j);
                    int endIndex = graph.getEndIndex(j);
                    // Only the states between the cloud's first and last take the character; each
                    // extends paths that were at one of its source states in the previous row,
                    // multiplying in the transition and the emission probability.
                    for (int k = 1; k < cloud.getStates().size() - 1; k++) {
                        for (int source : cloud.getStates().get(k).getSource()) {
                            for (VDecData d : prevRow[startIndex + source]) {
                                if (d != null) {
                                    double score = d.getScore();
                                    score *= tTable.getProbability(cloud, cloud.getStates().get(source), cloud.getStates().get(k));
                                    score *= oTable.getProbability(cloud, cloud.getStates().get(k), obs);
                                    // Moving within a cloud leaves the history unchanged, so paths
                                    // through different states of the same clouds match and
                                    // tryInsert keeps only the best of them; the lists thus hold
                                    // distinct cloud sequences.
                                    VDecData newD = new VDecData(score, d);
                                    tryInsert(newRow[startIndex + k], newD);
                                }
                            }
                        }
                        // Paths that just emitted at state k may also pass to the cloud's end
                        // state within the same step, using the k-to-end transition.
                        for (VDecData d : newRow[startIndex + k]) {
                            if (d != null) {
                                VDecData newD = new VDecData(d.getScore() * tTable.getProbability(cloud, cloud.getStates().get(k), cloud.getEnd()), d);
                                tryInsert(newRow[endIndex], newD);
                            }
                        }
                    }
                    // From the end of cloud j, each precomputed hop, possibly through skipped
                    // clouds, puts the path at the start state of cloud cl in this same row, where
                    // the next character will read it.
                    for (VDecData d : newRow[endIndex]) {
                        if (d == null) {
                            break;
                        }
                        double score = d.getScore();
                        for (int cl = 0; cl < graphCloudsSize; cl++) {
                            for (VDecData dNext : bestPaths[j + HMMGraph.SPECIAL_CLOUD_NUM][cl + HMMGraph.SPECIAL_CLOUD_NUM]) {
                                if (dNext == null) {
                                    break;
                                }
                                VDecData newD = new VDecData(score * dNext.getScore(), dNext, d);
                                tryInsert(newRow[graph.getStartIndex(cl)], newD);
                            }
                        }
                    }
                }
                prevRow = newRow;
            }
            // Finishes each surviving path at its cloud's end state with that cloud's hop to the
            // finish; trailing entries stay null when fewer than n paths exist.
            VDecData finalList[] = new VDecData[n];
            for (int i = HMMGraph.SPECIAL_CLOUD_NUM; i < graphCloudsSize + HMMGraph.SPECIAL_CLOUD_NUM; i++) {
                for (VDecData dEnd : bestPaths[i][HMMGraph.INDEX_END_CLOUD]) {
                    if (dEnd == null) {
                        break;
                    }
                    for (VDecData d : prevRow[graph.getEndIndex(i - HMMGraph.SPECIAL_CLOUD_NUM)]) {
                        if (d != null) {
                            VDecData newD = new VDecData(d.getScore() * dEnd.getScore(), dEnd, d);
                            tryInsert(finalList, newD);
                        }
                    }
                }
            }
            return finalList;
        }
    }

    /**
     * Single-best form of decode: each state holds at most one path, replaced only by a strictly
     * higher score, so ties keep the path found first. Returns null when no path reaches the
     * finish.
     */
    public VDecData decode1(String target) {
        // get the most likely sequence of n clouds that emits given string
        int size = graph.getNumStates();
        int graphCloudsSize = graph.getClouds().length;
        VDecData prevRow[] = new VDecData[size];
        for (int i = HMMGraph.SPECIAL_CLOUD_NUM; i < graphCloudsSize + HMMGraph.SPECIAL_CLOUD_NUM; i++) {
            int startIndex = graph.getStartIndex(i - HMMGraph.SPECIAL_CLOUD_NUM);
            prevRow[startIndex] = bestPaths[HMMGraph.INDEX_START_CLOUD][i][0];
        }
        for (int i = 0; i < target.length(); i = target.offsetByCodePoints(i, 1)) {
            VDecData newRow[] = new VDecData[size];
            HMMObservation obs = null;
            //TODO: Optimize this to avoid linear lookup
            int codePt = target.codePointAt(i);
            for (HMMObservation o : alphabet) {
                if (o.codepoint == codePt) {
                    obs = new HMMObservation(o.codepoint, o.tableIndex);
                    break;
                }
            }
            //trans to this T for each T
            for (int j = 0; j < graphCloudsSize; j++) {
                HMMCloud cloud = graph.getClouds()[j];
                int startIndex = graph.getStartIndex(j);
                int endIndex = graph.getEndIndex(j);
                for (int k = 1; k < cloud.getStates().size() - 1; k++) {
                    for (int source : cloud.getStates().get(k).getSource()) {
                        VDecData d = prevRow[startIndex + source];
                        if (d != null) {
                            double score = d.getScore();
                            score *= tTable.getProbability(cloud, cloud.getStates().get(source), cloud.getStates().get(k));
                            score *= oTable.getProbability(cloud, cloud.getStates().get(k), obs);
                            if (newRow[startIndex + k] == null || (score > newRow[startIndex + k].getScore())) {
                                newRow[startIndex + k] = new VDecData(score, d);
                            }
                        }
                    }
                    VDecData d = newRow[startIndex + k];
                    if (d != null) {
                        double newScore = d.getScore() * tTable.getProbability(cloud, cloud.getStates().get(k), cloud.getEnd());
                        if (newRow[endIndex] == null || (newScore > newRow[endIndex].getScore())) {
                            newRow[endIndex] = new VDecData(newScore, d);
                        }
                    }
                }
                VDecData d = newRow[endIndex];
                if (d == null) {
                    continue;
                }
                double score = d.getScore();
                for (int cl = 0; cl < graphCloudsSize; cl++) {
                    // Only the rank-0 hop from cloud j to cloud cl is used.
                    VDecData dNext = bestPaths[j + HMMGraph.SPECIAL_CLOUD_NUM][cl + HMMGraph.SPECIAL_CLOUD_NUM][0];
                    if (dNext == null) {
                        continue;
                    }
                    int clIdx = graph.getStartIndex(cl);
                    double newScore = score * dNext.getScore();
                    if (newRow[clIdx] == null || (newScore > newRow[clIdx].getScore())){
                        newRow[clIdx] = new VDecData(newScore, dNext, d);
                    }
                }
            }
            prevRow = newRow;
        }
        return getFinalResult(graphCloudsSize, prevRow);
    }

    /**
     * Picks the cloud whose end-state path times its hop to the finish scores highest, or null if
     * no cloud has both.
     */
    private VDecData getFinalResult(int graphCloudsSize, VDecData[] prevRow) {
        VDecData ret = null;
        for (int i = HMMGraph.SPECIAL_CLOUD_NUM; i < graphCloudsSize + HMMGraph.SPECIAL_CLOUD_NUM; i++) {
            VDecData dEnd = bestPaths[i][HMMGraph.INDEX_END_CLOUD][0];
            VDecData d = prevRow[graph.getEndIndex(i - HMMGraph.SPECIAL_CLOUD_NUM)];
            if (d != null && dEnd != null) {

                double newScore = d.getScore() * dEnd.getScore();
                if (ret == null || newScore > ret.getScore()) {
                    ret = new VDecData(newScore, dEnd, d);
                }
            }
        }
        return ret;
    }

    /**
     * Works like ffTryInsert, but scans the whole list and uses only the first n slots. It tracks
     * the lowest score seen, so a full list admits d only if d beats that score, dropping the last
     * entry to make room. Example with n = 2: [0.5, 0.3] and 0.4 with a new history give min 0.3,
     * the 0.3 is dropped and 0.4 goes into slot 1.
     */
    private void tryInsert(VDecData list[], VDecData d) {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < list.length; i++) {
            VDecData old = list[i];
            if (old != null) {
                boolean found = old.historyMatch(d);
                if (found) {
                    // Removing the matched entry frees the last slot, so the full-list check below
                    // drops nothing else.
                    if (d.getScore() > old.getScore()) {
                        System.arraycopy(list, i + 1, list, i, list.length - i - 1);
                        list[list.length - 1] = null;
                        break;
                    }
                    return;
                }
                if (old.getScore() < min) {
                    min = old.getScore();
                }
            }
        }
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
                return;
            }
            if (d.getScore() > list[i].getScore()) {
                if (i != n - 1) {
                    for (int j = n - 1; j > i; j--) {
                        list[j] = list[j - 1];
                    }
                }
                list[i] = d;
                return;
            }
        }
    }


}
