/*
 * Holds one search stack entry: the state, the arc last tried from it, and the input and output
 * positions. It also keeps a flag key and value that are saved so they can be restored when the
 * search backtracks past this entry. Plain getters and setters expose each field, and
 * decrementInputIdx moves the input position back by the given amount, for example from 5 to 3
 * with a decrement of 2.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

/**
 * Structure to record information on the stack during parsing/generating via a transition network.
 */
class StackElement {
    private int stateId;
    private int arcId;

    private int inputIdx;

    private int outputIdx;

    private byte flagUndoKey;  /* flag to restore on backtracking */
    private short flagUndoVal; /* flag value to restore on backtracking */

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int id) {
        this.stateId = id;
    }

    public int getArcId() {
        return arcId;
    }

    public void setArcId(int arcId) {
        this.arcId = arcId;
    }

    public int getInputIdx() {
        return inputIdx;
    }

    public void setInputIdx(int idx) {
        this.inputIdx = idx;
    }

    public int getOutputIdx() {
        return outputIdx;
    }

    public void setOutputIdx(int outputIdx) {
        this.outputIdx = outputIdx;
    }

    public void decrementInputIdx(int decrement) {
        this.inputIdx -= decrement;
    }

    public byte getFlagUndoKey() {
        return flagUndoKey;
    }

    public void setFlagUndoKey(byte key) {
        this.flagUndoKey = key;
    }

    public short getFlagUndoVal() {
        return flagUndoVal;
    }

    public void setFlagUndoVal(short val) {
        this.flagUndoVal = val;
    }
}
