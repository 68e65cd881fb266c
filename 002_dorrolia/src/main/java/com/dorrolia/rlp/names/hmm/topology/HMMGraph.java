package com.dorrolia.rlp.names.hmm.topology;

import com.dorrolia.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.names.internal.DoubleMatrix;
import com.dorrolia.rlp.names.hmm.probability.CloudTransProbTable;
import com.dorrolia.shaded.com.google.common.collect.Lists;

import java.util.List;

/**
 * The HMMGraph is the container for the clouds.
 */
public class HMMGraph {

    public static final int INDEX_START_CLOUD = 0;
    public static final int INDEX_END_CLOUD = 1;
    public static final int SPECIAL_CLOUD_NUM = 2;

    private HMMCloud start;
    private HMMCloud finish;
    private HMMCloud[] clouds;
    private List<HMMCloud> cloudsInProgress;

    /**
     * This is the matrix transCloudProbTable in the HMM.
     */
    private DoubleMatrix cloudTransProb;

    /**
     * Set by fire()
     * Indexed by cloud index, holds index of last state in cloud within the dynamic programing state table shared by all clouds.
     */
    private int[] offsetsInDynProbStateTableOfEndState;

    /**
     * Forward/backward directed clouds to be searched from the start.
     * Set by fire()
     */
    private int[] cloudsReachedFromSourceForward;

    /**
     * Forward/backward directed clouds to be searched from the end.
     * Set by fire()
     */
    private int[] cloudsReachingToDestForward;

    /**
     * Backward/forward directed clouds to be searched from the start
     * Set by fire()
     */
    private int[] cloudsReachedFromSourceBackward;

    /**
     * Backward/forward directed clouds to be searched from the end.
     * Set by fire()
     */
    private int[] cloudsReachingToDestBackward;

    /**
     * Index to enter state on forward direction
     * Set by fire()
     */
    private int[] entranceStateIndicesInGraphForward;

    /**
     * Index to enter state on backward direction
     * Set by fire()
     */
    private int[] entranceStateIndicesInGraphBackward;

    /**
     * Index to exit state on forward direction
     * Set by fire()
     */
    private int[] exitStateIndicesInGraphForward;

    /**
     * Index to exit state on backward direction
     * Set by fire()
     */
    private int[] exitStateIndicesInGraphBackward;

    /**
     * List of cloud indices that can follow current cloud in forward direction
     * Set by fire()
     */
    private int[][] followingCloudsForward;

    /**
     * List of cloud indices that can follow current cloud in backward direction
     * Set by fire()
     */
    private int[][] followingCloudsBackward;

    /**
     * List of states that represent observations used for calculation.
     * Normally, these are all but the first and the last states in the cloud.
     * Set by fire()
     */
    private HMMState[][] observationStates;

    public HMMGraph() {
        start = new HMMCloud();
        start.setSym(new HMMSymbol(INDEX_START_CLOUD));

        finish = new HMMCloud();
        finish.setSym(new HMMSymbol(HMMGraph.INDEX_END_CLOUD));

        cloudsInProgress = Lists.newArrayList();
    }

    /**
     * Must be called after all clouds have been added and before the graph is used;
     * establishes the cloud transition probabilities and the forward and backward arrangements.
     */
    public void fire(CloudTransProbTable ctTable) {
        assert ctTable != null;

        // set clouds quantitative indexes and determine offsets in state table
        int totalNumStates = 0;
        int numClouds = getCloudsInProgress().size();

        // initialize datastructure
        offsetsInDynProbStateTableOfEndState = new int[numClouds];
        double[] totalDestCTProb = new double[numClouds];
        cloudTransProb = new DoubleMatrix(numClouds, numClouds);

        int i = 0;
        for (HMMCloud cl : getCloudsInProgress()) { // for each cloud
            // establish unique numeric for each cloud used to service transition probability matrix
            cl.setIndex(i++);

            // set state offsets with respect to cloud
            totalNumStates += cl.numStates();
            // Offsets are cumulative, e.g. clouds of sizes 3 and 4 end at state 2 and 6.
            offsetsInDynProbStateTableOfEndState[cl.getIndex()] = totalNumStates - 1;

            // tally up all the relative probabilities for transitions originating from this node
            for (Integer dest : cl.getDest()) {
                // Destination indices refer to positions in cloudsInProgress, which equal the
                // indices just assigned.
                totalDestCTProb[cl.getIndex()] += ctTable.getProbability(cl, getCloudsInProgress().get(dest));
            }
        }

        // calculate the actual cloud transition probabilities for each transition using
        // the relative probabilities
        for (HMMCloud cl : getCloudsInProgress()) {
            assert cl.getIndex() >= 0;

            for (Integer dest : cl.getDest()) {
                // When all weights are zero each arc gets 0 divided by numClouds, so the row stays
                // zero.
                if (totalDestCTProb[cl.getIndex()] == 0) {          // all paths from this cloud are zero
                    cloudTransProb.set(cl.getIndex(), dest, ctTable.getProbability(cl, getCloudsInProgress().get(dest)) / numClouds);
                } else {          // normalize
                    // Normalizes so a cloud's outgoing probabilities sum to 1, e.g. weights 1 and
                    // 3 become 0.25 and 0.75.
                    cloudTransProb.set(cl.getIndex(), dest, ctTable.getProbability(cl, getCloudsInProgress().get(dest)) / totalDestCTProb[cl.getIndex()]);
                }
            }
        }

        // create an array for clouds from List
        clouds = cloudsInProgress.toArray(new HMMCloud[cloudsInProgress.size()]);
        cloudsInProgress = null;

        // create forward/backward cloud arrangement
        entranceStateIndicesInGraphForward = new int[clouds.length];
        entranceStateIndicesInGraphBackward = new int[clouds.length];
        exitStateIndicesInGraphForward = new int[clouds.length];
        exitStateIndicesInGraphBackward = new int[clouds.length];
        followingCloudsForward = new int[clouds.length][];
        followingCloudsBackward = new int[clouds.length][];
        observationStates = new HMMState[clouds.length][];

        for (int x = 0; x < clouds.length; x++) {
            entranceStateIndicesInGraphForward[x] = getStartIndex(x);
            // Backward entry is one past the cloud's end state, the start of the next cloud in the
            // shared table.
            entranceStateIndicesInGraphBackward[x] = getEndIndex(x) + 1;

            exitStateIndicesInGraphForward[x] = getEndIndex(x);
            exitStateIndicesInGraphBackward[x] = getStartIndex(x) + 1;

            followingCloudsForward[x] = convertIntegerListToCloudIndices(clouds[x].getDest());
            followingCloudsBackward[x] = convertIntegerListToCloudIndices(clouds[x].getSource());

            // create observation states by cutting first and last states from the cloud
            List<HMMState> obsStatesList = clouds[x].getStates().subList(1, clouds[x].getEnd().getIndex());
            observationStates[x] = obsStatesList.toArray(new HMMState[obsStatesList.size()]);
        }

        // create forward/backward connection arrangement for graph
        // Forward direction clouds list
        cloudsReachedFromSourceForward = convertIntegerListToCloudIndices(getStart().getDest());
        cloudsReachedFromSourceBackward = convertIntegerListToCloudIndices(getFinish().getSource());
        // Forward clouds reaching the end are the same clouds reached backward from the finish, so
        // the arrays are shared, not copied.
        cloudsReachingToDestForward = cloudsReachedFromSourceBackward;
        cloudsReachingToDestBackward = cloudsReachedFromSourceForward;
    }

    /**
     * Internal routine utilized in some of the initialization methods
     *
     * @param indexList list of clouds to convert to indices
     */
    private HMMCloud[] convertIntegerListToCloud(IntList indexList) {
        HMMCloud[] toReturn = new HMMCloud[indexList.size()];

        for (int cx = 0; cx < indexList.size(); cx++) {
            toReturn[cx] = getClouds()[indexList.getInt(cx)];
        }

        return toReturn;
    }

    /**
     * Internal routine utilized in some of the initialization methods
     *
     * @param indexList list of clouds to convert to indices
     */
    private int[] convertIntegerListToCloudIndices(IntList indexList) {
        int[] toReturn = new int[indexList.size()];

        for (int cx = 0; cx < indexList.size(); cx++) {
            toReturn[cx] = getClouds()[indexList.getInt(cx)].getIndex();
        }

        return toReturn;
    }

    public double getCloudTransProbability(int i, int j) {
        assert i >= 0;
        assert j >= 0;

        return cloudTransProb.get(i, j);
    }

    /**
     * Return the size of this machine.
     *
     * @return the size of this machine
     */
    public final int numStates() {
        int sum = 0;
        for (HMMCloud cl : getClouds()) {
            sum += cl.numStates();
        }
        return sum;
    }

    /**
     * Return the offset of the start state of cloud pw within the hmm.
     *
     * @param pw index of the cloud
     * @return the offset of the start state of cloud pw within the hmm
     */
    public final int getStartIndex(int pw) {
        // Start of cloud pw is one past the end of cloud pw - 1; cloud 0 starts at 0.
        if (pw > 0) {
            return offsetsInDynProbStateTableOfEndState[pw - 1] + 1;
        } else {
            return 0;
        }
    }

    /**
     * Return the offset of the end state of word (e.g. cloud) pw within the hmm.
     *
     * @param pw index of the cloud
     * @return the offset of the end state of word pw within the hmm
     */
    public final int getEndIndex(int pw) {
        assert pw >= 0;

        return offsetsInDynProbStateTableOfEndState[pw];
    }

    public HMMCloud[] getClouds() {
        return clouds;
    }

    public List<HMMCloud> getCloudsInProgress() {
        return cloudsInProgress;
    }

    public HMMCloud getStart() {
        return start;
    }

    public HMMCloud getFinish() {
        return finish;
    }

    public int[] getCloudsReachedFromSourceForward() {
        return cloudsReachedFromSourceForward;
    }

    public int[] getCloudsReachedFromSourceBackward() {
        return cloudsReachedFromSourceBackward;
    }

    public int[] getCloudsReachingToDestForward() {
        return cloudsReachingToDestForward;
    }

    public int[] getCloudsReachingToDestBackward() {
        return cloudsReachingToDestBackward;
    }

    public int[] getEntranceStateIndicesInGraphForward() {
        return entranceStateIndicesInGraphForward;
    }

    public int[] getEntranceStateIndicesInGraphBackward() {
        return entranceStateIndicesInGraphBackward;
    }

    public int[] getExitStateIndicesInGraphForward() {
        return exitStateIndicesInGraphForward;
    }

    public int[] getExitStateIndicesInGraphBackward() {
        return exitStateIndicesInGraphBackward;
    }

    public int[][] getFollowingCloudsForward() {
        return followingCloudsForward;
    }

    public int[][] getFollowingCloudsBackward() {
        return followingCloudsBackward;
    }

    public HMMState[][] getObservationStates() {
        return observationStates;
    }
}
