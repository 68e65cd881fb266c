/*
 * Builds a flat state numbering and a row-normalised cloud-to-cloud transition matrix from the
 * clouds queued in cloudsInProgress. It then freezes them into arrays that forward and backward
 * passes read by cloud index. fire must run once, after every cloud and its dest and source lists
 * are in place; it nulls cloudsInProgress, so a second call fails. Each cloud's states fill a
 * contiguous range of global state indices, recovered with getStartIndex and getEndIndex. The
 * start and finish clouds have a null state list and contribute only their dest and source lists.
 */
package com.dorrolia.rlp.names.hmm.topology;

import com.dorrolia.names.internal.DoubleMatrix;
import com.dorrolia.rlp.names.hmm.probability.CloudTransProbTable;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

import lombok.Getter;

/**
 * A graph of HMM clouds linked by cloud transitions.
 */
@Getter
public class HMMGraph {
    public static final int INDEX_START_CLOUD = 0;
    public static final int INDEX_END_CLOUD = 1;
    /**
     * Symbol ids 0 and 1 belong to the start and end clouds, so transcription symbols begin at
     * this value.
     */
    public static final int SPECIAL_CLOUD_NUM = 2;

    private final HMMCloud start = new HMMCloud(INDEX_START_CLOUD);
    private final HMMCloud finish = new HMMCloud(INDEX_END_CLOUD);
    private HMMCloud[] clouds;//array of internal (non-special) HMMCloud objects; used during HMM algorithm
    private List<HMMCloud> cloudsInProgress = Lists.newArrayList();

    /**
     * For each cloud index, this holds the global index of that cloud's last state: clouds of 3
     * and 4 states give [2, 6].
     */
    private int[] offsetsInDynProbStateTableOfEndState;
    private DoubleMatrix cloudTransProb;

    private int[] cloudsReachedFromSourceForward;
    private int[] cloudsReachedFromSourceBackward;
    private int[] cloudsReachingToDestForward;
    private int[] cloudsReachingToDestBackward;
    private int[] entranceStateIndicesInGraphForward;
    private int[] entranceStateIndicesInGraphBackward;
    private int[] exitStateIndicesInGraphForward;
    private int[] exitStateIndicesInGraphBackward;
    private int[][] followingCloudsForward;
    private int[][] followingCloudsBackward;
    private HMMState[][] observationStates; // the states/nodes that emit non-epsilons.

    //total number of states over all clouds:
    private int numStates;


    public void fire(CloudTransProbTable ctTable) {
        assert ctTable != null;
        int totalNumStates = 0;
        int numClouds = getCloudsInProgress().size();
        offsetsInDynProbStateTableOfEndState = new int[numClouds];
        double[] totalDestCTProb = new double[numClouds];
        cloudTransProb = new DoubleMatrix(numClouds, numClouds);

        // Indices follow list order, so each cloud's index equals its position in the clouds array
        // built below.
        int i = 0;
        for (HMMCloud cl : getCloudsInProgress()) {
            cl.setIndex(i++);
            totalNumStates += cl.getStates().size();
            offsetsInDynProbStateTableOfEndState[cl.getIndex()] = totalNumStates - 1;

            // Dest values are positions in cloudsInProgress, and the sum over them is the row
            // total used for normalising.
            for (Integer dest : cl.getDest()) {
                totalDestCTProb[cl.getIndex()] += ctTable.getProbability(cl, getCloudsInProgress().get(dest));
            }
        }

        //second pass over clouds to compute actual CloudTransProb:
        for (HMMCloud cl : getCloudsInProgress()) {
            assert cl.getIndex() >= 0;
            for (Integer dest : cl.getDest()) {
                // build a normalized matrix of cloud transition probs
                if (totalDestCTProb[cl.getIndex()] == 0.0) {
                    // When a row's total is zero, each entry is divided by the cloud count;
                    // otherwise it is divided by the row total, so raw values 0.2 and 0.6 become
                    // 0.25 and 0.75.
                    cloudTransProb.set(
                          cl.getIndex(), dest, ctTable.getProbability(cl, getCloudsInProgress().get(dest)) / numClouds);
                } else {
                    cloudTransProb.set(cl.getIndex(), dest,
                                       ctTable.getProbability(cl, getCloudsInProgress().get(dest)) / totalDestCTProb[cl.getIndex()]);

                }
            }
        }

        //initialize the per-cloud arrays
        clouds = cloudsInProgress.toArray(new HMMCloud[0]);
        // From here on, later calls to fire or getCloudsInProgress see null.
        cloudsInProgress = null;

        entranceStateIndicesInGraphForward = new int[clouds.length];
        entranceStateIndicesInGraphBackward = new int[clouds.length];
        exitStateIndicesInGraphForward = new int[clouds.length];
        exitStateIndicesInGraphBackward = new int[clouds.length];
        followingCloudsForward = new int[clouds.length][];
        followingCloudsBackward = new int[clouds.length][];
        observationStates = new HMMState[clouds.length][];
        for (int x = 0; x < clouds.length; x++) {
            HMMCloud cl = clouds[x];
            entranceStateIndicesInGraphForward[x] = getStartIndex(x);
            entranceStateIndicesInGraphBackward[x] = getEndIndex(x) + 1;
            exitStateIndicesInGraphForward[x] = getEndIndex(x);
            exitStateIndicesInGraphBackward[x] = getStartIndex(x) + 1;
            followingCloudsForward[x] = convertIntegerListToCloudIndices(cl.getDest());
            followingCloudsBackward[x] = convertIntegerListToCloudIndices(cl.getSource());

            // With states numbered by position, as buildCloud does, the end state's index is the
            // last position, so this keeps only the states strictly between the first and the
            // last.
            List<HMMState> obsStatesList = cl.getStates().subList(1, cl.getEnd().getIndex());
            observationStates[x] = obsStatesList.toArray(new HMMState[0]);

            //for bookkeeping:
            numStates += cl.getStates().size();
        }
        // This must follow the clouds assignment, because the conversion looks clouds up by array
        // position; the reaching-to-dest arrays share the same array objects as their
        // opposite-direction counterparts.
        cloudsReachedFromSourceForward = convertIntegerListToCloudIndices(getStart().getDest());
        cloudsReachedFromSourceBackward = convertIntegerListToCloudIndices(getFinish().getSource());
        cloudsReachingToDestForward = cloudsReachedFromSourceBackward;
        cloudsReachingToDestBackward = cloudsReachedFromSourceForward;
    }

    /**
     * Each entry is read as a position in clouds and replaced by that cloud's assigned index; an
     * out-of-range entry throws ArrayIndexOutOfBoundsException.
     */
    private int[] convertIntegerListToCloudIndices(IntList indexList) {
        //map each position in the cloud array to that cloud's index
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
     * Get the index of the first state of the cloud at pw position pw
     * @param pw pw index
     * @return state index
     */
    public final int getStartIndex(int pw) {
        // Cloud pw starts right after the previous cloud's last state: with offsets [2, 6], cloud
        // 1 starts at 3, while cloud 0 always starts at 0.
        if (pw > 0) {
            return offsetsInDynProbStateTableOfEndState[pw - 1] + 1;
        } else {
            return 0;
        }
    }

    /**
     * Lookup the state index in offsetsInDynProbStateTableOfEndState
     * @param pw pw index
     * @return the state index in offsetsInDynProbStateTableOfEndState
     */
    public final int getEndIndex(int pw) {
        assert pw >= 0;
        return offsetsInDynProbStateTableOfEndState[pw];
    }
}
