package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.bytes.Byte2ShortMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.bytes.Byte2ShortOpenHashMap;

import java.util.Arrays;

/**
 * A reusable frame stack plus the current flag values. Each pushed frame records how to undo its
 * flag change.
 */
class MatcherStack {
    /**
     * When full, the array grows to depth + 10 slots, and the new slots are filled at once.
     */
    private static final int STACK_BUMP = 10;
    private int depth;
    private StackElement[] elts;
    private final Byte2ShortMap flags;

    MatcherStack() {
        // elements are allocated lazily, on push.
        this.elts = new StackElement[0];
        // The code treats an unset attribute as 0, and 0 is what getFlag() returns for one.
        this.flags = new Byte2ShortOpenHashMap();
    }

    public StackElement peek() {
        if (depth == 0) {
            throw new RuntimeException("peek called on stack depth zero.");
        }
        return elts[depth - 1];
    }

    public void pop() {
        if (depth == 0) {
            throw new RuntimeException("pop called on stack depth zero.");
        }
        StackElement elt = elts[--depth];
        // ok, we popped it, now restore the flag. A flag key of 0 means no flag was changed.
        byte flagKey = elt.getFlagUndoKey();
        // Attribute key 0 is reserved for "no change", so no real attribute can use it.
        if (flagKey != 0) {
            flags.put(flagKey, elt.getFlagUndoVal());
        }
    }

    public void push(int stateId, int arcId, int inputIdx, int outputIdx, byte flagKey, short flagVal) {
        if (depth >= elts.length) {
            int i = elts.length;
            int newLength = depth + STACK_BUMP;
            this.elts = Arrays.copyOf(elts, newLength);
            while (i < newLength) {
                elts[i++] = new StackElement();
            }
        }
        // Slots are reused, so every field is overwritten here. The undo value is only read when
        // the key is nonzero.
        StackElement elt = elts[depth++];
        elt.setStateId(stateId);
        elt.setArcId(arcId);
        elt.setInputIdx(inputIdx);
        elt.setOutputIdx(outputIdx);

        elt.setFlagUndoKey(flagKey);
        // remember the previous value so that pop can restore it.
        if (flagKey != 0) {
            // The value saved here is written back by pop(), which unwinds flag changes in LIFO
            // order.
            elt.setFlagUndoVal(flags.get(flagKey));
            if (flagVal == 0) {
                flags.remove(flagKey);
            } else {
                flags.put(flagKey, flagVal);
            }
        }
    }

    /**
     * Remove limit elements from the bottom of the stack, shifting the rest down.
     *
     * @return the input index of the first element kept, which all kept input indices are reduced by.
     */
    public int eraseBottom(int limit) {
        // At least one frame must remain, and elts[limit] supplies the new base index.
        if (limit >= depth) {
            throw new RuntimeException("can't discard that much stack.");
        }
        // the removed elements are kept, moved above the new top, for reuse by later pushes.
        int inputCount = elts[limit].getInputIdx();

        depth = depth - limit;
        // Swaps each kept frame into place. For example, depth 5501 with limit 5000 leaves frames
        // 5000..5500 at 0..500. Flag values set by discarded frames stay in force.
        for (int i = 0, j = limit; i < depth; ++i, ++j) {
            StackElement elt = elts[j];
            elt.decrementInputIdx(inputCount);
            elts[j] = elts[i];
            elts[i] = elt;
        }
        return inputCount;
    }

    public void reset() {
        // Slots above depth are kept for reuse. Only the depth and the flags are cleared.
        this.flags.clear();
        this.depth = 0;
    }

    public int depth() {
        return this.depth;
    }
    
    /**
     * No bounds check against depth, so slots at or above depth hold stale frames.
     */
    public StackElement getElt(int i) {
        return elts[i];
    }

    public short getFlag(byte flagKey) {
        return flags.get(flagKey);
    }
}
