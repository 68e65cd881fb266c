package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.hmm.topology.HMMCloud;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rlp.names.hmm.topology.HMMState;

import java.util.List;

/**
 * Base class for computing total forward (alpha) and backward (beta) probability matrices.
 * These will be computed using the appropriate direction flag in this class built
 * from the model within the given HMMGraph.
 *
 */
public abstract class AbstractTotalProbMatrix extends TwoParamProbTable {
    protected final HMMGraph graph;
    protected final int initialRow;
    protected final int finalRow;
    protected final int lastRow;
    protected final int lastCol;
    protected final int graphNumStates;
    protected final int indexForSuperSink;
    protected final List<HMMObservation> target;
    protected final boolean forward;
    protected final int rowIncrement;

    /**
     * Instantiation of this class builds the probability matrix.
     *
     * @param graph the input graph
     * @param target the sequence of HMMObservations to consider
     * @param oTable observation lookup table
     * @param tTable state transition table
     * @param forward if we compute and store a prefix matrix (alpha) or a suffix matrix (beta)
     */
    public AbstractTotalProbMatrix(HMMGraph graph, List<HMMObservation> target, ObsrLookupTable oTable, StateTransProbTable tTable, boolean forward) {
        // One row per observation plus the initial row, and one column per graph state plus one
        // extra column for the super sink.
        super(target.size() + 1, graph.numStates() + 1);
        this.forward = forward;
        if (forward) {
            // The row step sets the walk direction: alpha fills rows 0 up to target.size(), beta
            // fills rows target.size() down to 0.
            rowIncrement = 1;
        } else {
            rowIncrement = -1;
        }

        this.graph = graph;
        this.target = target;

        // lastRow and lastCol are one past the last valid index, because the matrix has size()+1
        // rows and numStates()+1 columns.
        lastRow = this.target.size() + 1;
        lastCol = this.graph.numStates() + 1;
        finalRow = getFinalRow();
        initialRow = getInitialRow();
        graphNumStates = graph.numStates();
        indexForSuperSink = getIndexForSuperSink();

        // The super source spreads its mass evenly over the clouds reachable from it, so with 4
        // such clouds each one's entrance gets 0.25. An empty reachable set gives Infinity here.
        double fromSuperSource = (double) 1 / (double) cloudsReachedFromSource().length;
        // The super sink takes an equal share from each cloud that reaches it, so with 2 such
        // clouds each contributes half its exit value.
        double toSuperSink = (double) 1 / (double) cloudsReachingToDest().length;

        int[] reachable = cloudsReachedFromSource();
        for (int rx = 0; rx < reachable.length; rx++) {
            // Only the initial row is seeded, and every later row is built from the row before it.
            data.set(initialRow, getEntranceStateIndexInGraph(reachable[rx]), fromSuperSource);
        }

        HMMCloud[] clouds = graph.getClouds();
        // The stop row is one step past finalRow, so that finalRow itself is filled in both
        // directions.
        int stopBeforeThisRow = finalRow + rowIncrement;
        for (int rowNum = initialRow; rowNum != stopBeforeThisRow; rowNum += rowIncrement) {
            // The initial row has no observation, so this factor is 0 there and the
            // observation-state loop below is skipped.
            int rowNumTrick = rowNum == initialRow ? 0 : 1;
            int precedingRow = 0;
            HMMObservation obs = null;
            int obsIndex = -1;
            if (rowNum != initialRow) {
                precedingRow = rowNum - rowIncrement;
                // In the forward pass, row r holds observation r-1, because row 0 is the start. In
                // the backward pass, row r holds observation r.
                obs = this.target.get(obsIndexForRow(rowNum));
                obsIndex = obs.tableIndex;
            }

            // loop over clouds
            for (int ocx = 0; ocx < graph.getClouds().length; ocx++) {
                // In the backward pass clouds are visited in reverse, so a cloud's entrance value
                // is complete before it is spread to the clouds that follow it in that direction.
                int cx = getOrderedCloudIndex(ocx);
                HMMCloud curCloud = clouds[cx];
                int curCloudSymId = curCloud.getSym().getId();
                int cloudBaseIndexInGraph = getStateIndexInGraph(cx);
                int curCloudEntranceStateIndexInGraph = getEntranceStateIndexInGraph(cx);
                int curCloudExitStateIndexInGraph = getExitStateIndexInGraph(cx);
                HMMState curCloudEntranceState = getEntranceState(curCloud);
                int curCloudEntranceStateIndex = curCloudEntranceState.getIndex();
                // This read must come before the writes below, since a state offset of 0 would
                // overwrite this cell.
                double dataAtRowNumCurCloudEntranceStateIndexInGraph = data.get(rowNum, curCloudEntranceStateIndexInGraph);
                IntList followingStateOffsets = getFollowingStateOffsets(curCloudEntranceState);
                for (int sx = 0; sx < followingStateOffsets.size(); sx++) {
                    int i = followingStateOffsets.getInt(sx);
                    // Same-row spreading from the entrance state is done with set, not add, so any
                    // value already in those cells is replaced.
                    data.set(rowNum, cloudBaseIndexInGraph + i, dataAtRowNumCurCloudEntranceStateIndexInGraph *
                            getStateTransitionProbability(tTable, curCloudSymId, curCloudEntranceStateIndex,
                                                          curCloud.getStateIndices()[i]));
                }

                // loop over the obs in this cloud
                HMMState[] obsStates = getObservationStates(curCloud);
                // Observation states consume a symbol, so they read the preceding row and add into
                // the current row.
                for (int ox = 0; ox < obsStates.length * rowNumTrick; ox++) {
                    HMMState curState = obsStates[ox];
                    int curStateIndex = curState.getIndex();
                    double valToDistribute = data.get(precedingRow, cloudBaseIndexInGraph + curStateIndex) *
                            oTable.getProbability(curCloudSymId, curStateIndex, obsIndex);
                    IntList obsFollowingStateOffsets = getFollowingStateOffsets(curState);
                    for (int fsx = 0; fsx < obsFollowingStateOffsets.size(); fsx++) {
                        int d = obsFollowingStateOffsets.getInt(fsx);
                        double dataVal = data.get(rowNum, cloudBaseIndexInGraph + d);
                        data.set(rowNum, cloudBaseIndexInGraph + d, dataVal + valToDistribute *
                                getStateTransitionProbability(tTable, curCloudSymId, curStateIndex, curCloud.getStateIndices()[d]));
                    }
                }

                // loop over the following clouds
                int[] following = getFollowingClouds(cx);
                for (int fx = 0; fx < following.length; fx++) {
                    int followingCloudIndex = following[fx];
                    int followingCloudEntranceStateIndexInGraph = getEntranceStateIndexInGraph(followingCloudIndex);
                    // This adds rather than sets, because several clouds can feed the same
                    // following entrance state.
                    double dataVal = data.get(rowNum, followingCloudEntranceStateIndexInGraph);
                    data.set(rowNum, followingCloudEntranceStateIndexInGraph, dataVal +
                            data.get(rowNum, curCloudExitStateIndexInGraph) *
                                    (getCloudTransitionProbability(graph, curCloud.getIndex(), followingCloudIndex)));
                }

            } // end loop over every cloud

            int[] reachableToDest = cloudsReachingToDest();
            for (int rx = 0; rx < reachableToDest.length; rx++) {
                double dataVal = data.get(rowNum, indexForSuperSink);
                // The super-sink column collects, for each row, the weighted exit mass of the
                // clouds that reach the destination.
                data.set(rowNum, indexForSuperSink, dataVal + data.get(rowNum, getExitStateIndexInGraph(reachableToDest[rx])) *
                        toSuperSink);
            }

        }   // end loop over target
    }

    private int getOrderedCloudIndex(int cloudIndex) {
        if (forward) {
            return cloudIndex;
        } else {
            // This mirrors the index, so with 5 clouds index 0 maps to 4.
            return graph.getClouds().length - (cloudIndex + 1);
        }
    }

    private int getFinalRow() {
        if (forward) {
            return target.size();
        } else {
            return 0;
        }
    }

    private int getInitialRow() {
        if (forward) {
            return 0;
        } else {
            return target.size();
        }
    }

    private int getIndexForSuperSink() {
        if (forward) {
            // The super sink is the extra last column in the forward pass, and column 0 in the
            // backward pass.
            return graphNumStates;
        } else {
            return 0;
        }
    }

    private int[] cloudsReachedFromSource() {
        if (forward) {
            return graph.getCloudsReachedFromSourceForward();
        } else {
            return graph.getCloudsReachedFromSourceBackward();
        }
    }

    private int[] cloudsReachingToDest() {
        if (forward) {
            return graph.getCloudsReachingToDestForward();
        } else {
            return graph.getCloudsReachingToDestBackward();
        }
    }

    private int obsIndexForRow(int rowNum) {
        if (forward) {
            return rowNum - 1;
        } else {
            return rowNum;
        }
    }

    private int getEntranceStateIndexInGraph(int cloudIndex) {
        if (forward) {
            return graph.getEntranceStateIndicesInGraphForward()[cloudIndex];
        } else {
            return graph.getEntranceStateIndicesInGraphBackward()[cloudIndex];
        }
    }

    private int getExitStateIndexInGraph(int cloudIndex) {
        if (forward) {
            return graph.getExitStateIndicesInGraphForward()[cloudIndex];
        } else {
            return graph.getExitStateIndicesInGraphBackward()[cloudIndex];
        }
    }

    /**
     * A cloud's own states are addressed from its entrance column in the forward pass and from its
     * exit column in the backward pass.
     */
    private int getStateIndexInGraph(int cloudIndex) {
        if (forward) {
            return getEntranceStateIndexInGraph(cloudIndex);
        } else {
            return getExitStateIndexInGraph(cloudIndex);
        }
    }

    private HMMState getEntranceState(HMMCloud c) {
        if (forward) {
            return c.getBegin();
        } else {
            return c.getEnd();
        }
    }

    private int[] getFollowingClouds(int cloudIndex) {
        if (forward) {
            return graph.getFollowingCloudsForward()[cloudIndex];
        } else {
            return graph.getFollowingCloudsBackward()[cloudIndex];
        }
    }

    /**
     * In the backward pass a state's sources act as its successors.
     */
    private IntList getFollowingStateOffsets(HMMState s) {
        if (forward) {
            return s.getDest();
        } else {
            return s.getSource();
        }
    }

    private double getStateTransitionProbability(StateTransProbTable tTable, int curCloudSymId,
                                        int entranceStateId, int stateId) {
        if (forward) {
            return tTable.getProbability(curCloudSymId, entranceStateId, stateId);
        } else {
            // The backward pass reads the table with the from and to arguments swapped, so the
            // same stored table serves both directions.
            return tTable.getProbability(curCloudSymId, stateId, entranceStateId);
        }
    }

    private double getCloudTransitionProbability(HMMGraph graph, int from, int to) {
        if (forward) {
            return graph.getCloudTransProbability(from, to);
        } else {
            // The cloud transition lookup is reversed in the backward pass, in the same way as the
            // state transition lookup.
            return graph.getCloudTransProbability(to, from);
        }
    }
    
    private HMMState[] getObservationStates(HMMCloud curCloud) {
        return graph.getObservationStates()[curCloud.getIndex()];
    }
  
    /**
     * Combine affixes to the multiplying factor (from canonization or some other process, passed in)
     * and then remove source string chars for the given processing direction.
     * This method returns the denominator for an expression like
     * P(c1..ck* | s1..st*) / P(c1..cj | s1..si).
     * @param forNorm the operator to be used to combine the values.
     * @param inverse if we process the source from left to right (prefixes) or from right to left (suffixes)
     */
    protected double[] getAffixI(Operator forNorm, int sourceLen, int targetLen, boolean inverse) {
        assert (lastRow != 0 && lastCol != 0);
        double[] dataPoints = new double[targetLen + 1];
        int currentPos = 0;

        // The array has targetLen+1 slots but lastRow slots are written, so targetLen must equal
        // target.size() or the index goes out of range.
        for (int row = 0; row < lastRow; row++) {
            if (inverse) {
                // With inverse set, the position given to the operator counts from the far end, so
                // row 0 becomes position lastRow-1.
                currentPos = lastRow - 1 - row;
            } else {
                currentPos = row;
            }

            double normProb = forNorm.norm(data.get(row, indexForSuperSink), sourceLen, currentPos);
            dataPoints[row] = normProb; //prob of the canonized source matching the target to pos j
        }
        return dataPoints;
    }

    /**
     * Add affixes to the multiplying factor (from canonization or some other process, passed in)
     * and then add source string chars (for the given processing direction).
     * This method returns the denominator for an expression like
     * P(s1..sk* | c1..ct*) / P(s1..si | c1..cj).
     * @param forNorm the operator to be used to combine the values.
     * @param inverse if we process the target from left to right (prefixes) or from right to left (suffixes)
     */
    protected double[] getAffixJ(Operator forNorm, int sourceLen, int targetLen, boolean inverse) {
        assert (lastRow != 0 && lastCol != 0);
        int cloudSize = graph.getClouds().length;
        double[] dataPoints = new double[sourceLen + 1];
        // Slot 0 is taken from column 0 of the final row.
        dataPoints[0] = forNorm.norm(data.get(finalRow, 0), 0, targetLen); //0 states for target sA*..sk*

        int currentPos = 0;

        for (int j = 0; j < cloudSize; j++) {
            HMMCloud c = graph.getClouds()[j];

            if (inverse) {
                // With inverse set, the position is mirrored, so position p becomes sourceLen+1-p.
                currentPos = sourceLen + 1 - c.getStringSpacePos();
            } else {
                currentPos = c.getStringSpacePos();
            }

            double normProb = forNorm.norm(data.get(finalRow, graph.getEndIndex(j)), currentPos, targetLen);
            // Clouds can share a string position, and only the largest normalized value is kept
            // for that position.
            if (normProb > dataPoints[c.getStringSpacePos()]) {
                dataPoints[c.getStringSpacePos()] = normProb; //prob of the canonized source matching the rightmost target with length j
            }
        }

        return dataPoints;
    }


    /**
     * The total probability P(c1..cj, C1..cj | s1..si, S1..si) is the probability that both source and canonized target
     * match (individually) all the way to the ends of both strings (the SuperSinks).
     * For the alpha matrix, this is the forward total probability for each particular canonized target (C).
     */
    public double getTotalProbToFinalCloud() {
        // This is the total probability of the whole target over the whole graph: the super-sink
        // cell of the last row filled.
        return data.get(finalRow, indexForSuperSink);
    }
}
