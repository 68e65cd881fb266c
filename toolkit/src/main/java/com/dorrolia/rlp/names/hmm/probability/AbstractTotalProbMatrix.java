/*
 * Fills a forward (alpha) or backward (beta) total-probability matrix over an HMM graph of clouds,
 * then reads normalized per-position results from it. The constructor does all the work: it seeds
 * the start clouds at the initial row, then walks rows one observation at a time. Within each row
 * it visits clouds in a direction-dependent order and moves probability from entrance state to
 * in-cloud states, exit state, following clouds and finally a super-sink column. The private
 * helpers pick forward or mirrored backward indices, tables and neighbour lists from the one flag,
 * so the same loop serves both directions, and the getters only read the filled table.
 */
package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rlp.names.hmm.topology.HMMState;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

/**
 * Rows are positions 0 to target.size() in the observed string; columns are the graph's states
 * plus one super-sink column, all held in the inherited data table.
 */
public abstract class AbstractTotalProbMatrix extends TwoParamProbTable {
    protected final HMMGraph graph;

    protected final int initialRow;
    protected final int finalRow;
    /**
     * lastRow and lastCol equal the row and column counts passed to super, so they act as
     * exclusive bounds.
     */
    protected final int lastRow;
    protected final int lastCol;
    protected final int graphNumStates;
    protected final int indexForSuperSink;
    protected final List<HMMObservation> target;
    protected final boolean forward;
    /**
     * +1 forward, -1 backward; both the row loop and the preceding-row lookup step by it.
     */
    protected final int rowIncrement;

    public AbstractTotalProbMatrix(HMMGraph graph,
                      List<HMMObservation> target,
                      ObsrLookupTable oTable,
                      StateTransProbTable tTable,
                      boolean forward) {

        super(target.size() + 1, graph.getNumStates() + 1);
        this.forward = forward;
        rowIncrement = forward ? 1 : -1;
        this.graph = graph;
        this.target = target;

        this.lastRow = this.target.size() + 1; // from 0 to target.size(), "+1" inclusive
        this.lastCol = this.graph.getNumStates() + 1;
        // below row/col index are inclusive (0 index start)
        this.finalRow = getFinalRow();
        this.initialRow = getInitialRow();
        // Must be assigned before getIndexForSuperSink runs next, since that helper reads this
        // field; read earlier it would still be 0 and forward mode would pick column 0.
        this.graphNumStates = graph.getNumStates();

        this.indexForSuperSink = getIndexForSuperSink();

        // Start mass is split evenly, so with 4 start clouds each entrance gets 0.25; an empty
        // array gives Infinity, but the seeding loop then writes nothing.
        final double fromSuperSource = 1.0 / cloudsReachedFromSource().length;
        final double toSuperSink = 1.0 / cloudsReachingToDest().length;

        for (final int r : cloudsReachedFromSource()) {
            // set initial distribution to each start clouds
            data.set(initialRow, getEntranceStateIndexInGraph(r), fromSuperSource);
        }
        final HMMCloud[] clouds = graph.getClouds();

        // this rowNum loop is time dimension: the input string characters.
        for (int rowNum = initialRow; rowNum != (finalRow + rowIncrement); rowNum += rowIncrement) {
            // On the initial row the factor is 0, which skips the emission loop: no observation is
            // consumed there and there is no preceding row.
            final int rowNumTrick = rowNum == initialRow ? 0 : 1;
            int precedingRow = 0;
            int obsIndex = -1;
            HMMObservation obs = null;
            if (rowNum != initialRow) {
                precedingRow = rowNum - rowIncrement;
                // Forward row r consumes target[r-1] (row 1 uses target[0]); backward row r
                // consumes target[r], pairing it with data from row r+1.
                obs = target.get(obsIndexForRow(rowNum));
                obsIndex = obs.tableIndex;
            }
            // run down all the graph clouds. Calculate the total probabilities from beginning of the path to reach each state.
            for (int ocx = 0; ocx < graph.getClouds().length; ocx++) {
                // The entrance value read below only holds increments from clouds already handled
                // in this row, so a feeding cloud must come earlier in this order; backward
                // reverses the index order.
                int cx = getOrderedCloudIndex(ocx);
                final HMMCloud curCloud = clouds[cx];
                final int curCloudSymId = curCloud.getSym();
                // A state's column is this base plus its in-cloud index; the base is the entrance
                // column forward and the exit column backward.
                final int cloudBaseIndexInGraph = getStateIndexInGraph(cx);
                final int curCloudEntranceStateIndexInGraph = getEntranceStateIndexInGraph(cx);
                final int curCloudExitStateIndexInGraph = getExitStateIndexInGraph(cx);
                final HMMState curCloudEntranceState = getEntranceState(curCloud);
                final int curCloudEntranceStateIndex = curCloudEntranceState.getIndex();
                final double dataAtRowNumCurCloudEntranceStateIndexInGraph = data.get(rowNum, curCloudEntranceStateIndexInGraph);
                final IntList followingStateOffsets = getFollowingStateOffsets(curCloudEntranceState);

                for (int sx = 0; sx < followingStateOffsets.size(); sx++) {
                    int i = followingStateOffsets.getInt(sx);
                    // This is a set, not an increment: it overwrites this row's values for the
                    // entrance's followers, so the emission increments must come after it.
                    data.set(rowNum, cloudBaseIndexInGraph + i,
                            dataAtRowNumCurCloudEntranceStateIndexInGraph *
                                    getStateTransitionProbability(tTable,
                                            curCloudSymId,
                                            curCloudEntranceStateIndex,
                                            curCloud.getStates().get(i).getIndex()));
                }

                final HMMState[] obsStates = getObservationStates(curCloud);
                // run down all the states in curCloud which are closed to Emission (non-empty one).
                // calculate the total probabilities from beginning to enter these states.
                for (int ox = 0; ox < obsStates.length * rowNumTrick; ox++) {
                    final HMMState curState = obsStates[ox];
                    final int curStateIndex = curState.getIndex();
                    // Mass carried from the preceding row at this state, times the probability of
                    // emitting this row's observation from it.
                    double valToDistribute = data.get(precedingRow, cloudBaseIndexInGraph + curStateIndex) *
                            oTable.getProbability(curCloudSymId, curStateIndex, obsIndex);
                    final IntList obsFollowingStateOffsets = getFollowingStateOffsets(curState);

                    for (int fsx = 0; fsx < obsFollowingStateOffsets.size(); fsx++) {
                        int d = obsFollowingStateOffsets.getInt(fsx);
                        data.increment(rowNum, cloudBaseIndexInGraph + d, valToDistribute *
                                getStateTransitionProbability(tTable,
                                        curCloudSymId,
                                        curStateIndex,
                                        curCloud.getStates().get(d).getIndex()));
                    }
                }

                int[] following = getFollowingClouds(cx);

                for (int followingCloudIndex : following) {
                    // update all next clouds for the uncounted
                    int followingCloudEntranceStateIndexInGraph = getEntranceStateIndexInGraph(followingCloudIndex);
                    // The exit column is read after both in-cloud loops, so it carries this row's
                    // full in-cloud mass; the increment adds to whatever other feeding clouds
                    // already gave that entrance.
                    data.increment(rowNum, followingCloudEntranceStateIndexInGraph,
                            data.get(rowNum, curCloudExitStateIndexInGraph)
                                    * getCloudTransitionProbability(this.graph, curCloud.getIndex(), followingCloudIndex));
                }
            }

            // Each destination cloud's exit adds its value times 1/m to the super-sink, for m
            // destination clouds.
            for (final int i : cloudsReachingToDest()) {
                data.increment(rowNum, indexForSuperSink, data.get(rowNum, getExitStateIndexInGraph(i)) * toSuperSink);

            }

        }
    }

    private int getOrderedCloudIndex(int cloudIndex) {
        // Backward reverses cloud order: with 5 clouds, ocx 0 maps to cloud 4.
        return forward ? cloudIndex : graph.getClouds().length - (cloudIndex + 1);
    }

    private int getFinalRow() {
        return forward ? target.size() : 0;
    }

    private int getInitialRow() {
        return forward ? 0 : target.size();
    }

    /**
     * The super-sink is the last column forward and column 0 backward.
     */
    private int getIndexForSuperSink() {
        return forward ? graphNumStates : 0;
    }

    private int[] cloudsReachedFromSource() {
        return forward ? graph.getCloudsReachedFromSourceForward() : graph.getCloudsReachedFromSourceBackward();
    }

    private int[] cloudsReachingToDest() {
        return forward ? graph.getCloudsReachingToDestForward() : graph.getCloudsReachingToDestBackward();
    }

    private int obsIndexForRow(int rowNum) {
        return forward ? rowNum - 1 : rowNum;
    }

    private int getEntranceStateIndexInGraph(int cloudIndex) {
        return forward ? graph.getEntranceStateIndicesInGraphForward()[cloudIndex] :
                graph.getEntranceStateIndicesInGraphBackward()[cloudIndex];
    }

    private int getExitStateIndexInGraph(int cloudIndex) {
        return forward ? graph.getExitStateIndicesInGraphForward()[cloudIndex] :
                graph.getExitStateIndicesInGraphBackward()[cloudIndex];
    }

    private int getStateIndexInGraph(int cloudIndex) {
        return forward ? getEntranceStateIndexInGraph(cloudIndex) :
                getExitStateIndexInGraph(cloudIndex);
    }

    private HMMState getEntranceState(HMMCloud cloud) {
        return forward ? cloud.getBegin() : cloud.getEnd();
    }

    private int[] getFollowingClouds(int cloudIndex) {
        return forward ? graph.getFollowingCloudsForward()[cloudIndex] :
                graph.getFollowingCloudsBackward()[cloudIndex];
    }

    private IntList getFollowingStateOffsets(HMMState state) {
        return forward ? state.getDest() : state.getSource();
    }

    private double getStateTransitionProbability(StateTransProbTable tTable, int curCloudSymId, int entranceStateId, int stateId) {
        // Backward swaps the state arguments so the table is always read in the model's own
        // from-to direction; the cloud transition helper below does the same.
        return forward ? tTable.getProbability(curCloudSymId, entranceStateId, stateId) :
                tTable.getProbability(curCloudSymId, stateId, entranceStateId);
    }

    private double getCloudTransitionProbability(HMMGraph graph, int first, int second) {
        return forward ? graph.getCloudTransProbability(first, second) :
                graph.getCloudTransProbability(second, first);
    }

    private HMMState[] getObservationStates(HMMCloud curCloud) {
        return graph.getObservationStates()[curCloud.getIndex()];
    }

    protected double[] getAffixI(Operator forNorm, int sourceLen, int targetLen, boolean inverse) {
        assert lastRow!=0 && lastCol!=0;

        // Sized targetLen + 1 but filled for rows 0..target.size(), so targetLen must be at least
        // target.size().
        double dataPoints[] = new double[targetLen + 1];
        for (int row = 0; row < lastRow; row++) {
            int currentPos;
            if(inverse){
                // Inverse mirrors the position: with 3 observations, row 0 is reported as position
                // 3.
                currentPos = lastRow - 1 - row;
            } else {
                currentPos = row;
            }
            double normProb = forNorm.norm(data.get(row, indexForSuperSink), sourceLen, currentPos);
            dataPoints[row] = normProb;
        }

        // as long as the graph is well built (no unconnected clouds and states)
        // this function (alpha) and beta must agree on the input prob.

        return dataPoints;
    }

    protected double[] getAffixJ(Operator forNorm, int sourceLen, int targetLen, boolean inverse) {
        assert lastRow!=0 && lastCol!=0;
        int cloudSize = graph.getClouds().length;
        double dataPoints[] = new double[sourceLen + 1];

        // Slot 0 is seeded from column 0 of the final row, normalized with source position 0.
        dataPoints[0] = forNorm.norm(data.get(finalRow, 0), 0, targetLen);
        for (int j = 0; j < cloudSize; j++) {
            HMMCloud cloud = graph.getClouds()[j];

            int currentPos;
            if(inverse){
                // With sourceLen 4, a cloud at position 1 is normalized as position 4, yet its
                // result is still stored under the uninverted position.
                currentPos = sourceLen + 1 - cloud.getStringSpacePos();
            } else {
                currentPos = cloud.getStringSpacePos();
            }
            double normProb = forNorm.norm(data.get(finalRow, graph.getEndIndex(j)), currentPos, targetLen);

            // Keeps the largest value per position; slots start at 0.0, so results at or below 0.0
            // leave slots other than 0 unchanged.
            if (normProb > dataPoints[cloud.getStringSpacePos()]) {
                dataPoints[cloud.getStringSpacePos()] = normProb;
            }
        }

        // as long as the graph is well built (no unconnected clouds and states)
        // this function (alpha) and beta must agree on the input prob.

        return dataPoints;
    }

    public double getTotalProbToFinalCloud() {
         // Forward this is row n in the last column; backward it is row 0 in column 0.
         return data.get(finalRow, indexForSuperSink);
    }

}
