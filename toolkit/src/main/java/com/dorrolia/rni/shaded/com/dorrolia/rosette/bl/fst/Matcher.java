package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.rosette.RosetteInterruptedException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.Int2IntArrayMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.Int2IntMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectList;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

/**
 * Runs apply-up over a chain of nets by depth-first search with backtracking. Each net has its own
 * stack and input, and each full match of one net becomes the input of the next. Instances hold
 * mutable search state, so each thread needs its own.
 */
public class Matcher {
    /**
     * transduce() keeps searching until the stack passes 500 + 5000 = 5500 frames. It then emits
     * the bottom 5000 frames and keeps 501 frames for backtracking.
     */
    private static final int NONDETERMINISM_LIMIT = 500;
    private static final int STACK_FRAMES_TO_OUTPUT = 5000;

    // limits on net switches and epsilon moves, to help us survive against bad networks.
    private static final int MAX_RECURSION_DEPTH = 64;
    private static final int MAX_EPSILONS = 65536;
    // one net, stack and input per level of composition.
    private final Network[] nets;
    private final MatcherStack[] stacks;
    private final int[][] inputs;

    // index of the currently active net
    private int netIdx;
    // per net activation records for current stack
    private Network net;
    private MatcherStack stack;
    private int[] input;
    // reduce GC by reusing a single arc.
    private Arc reusableArc;
    /**
     * Getters refuse to run until next() has been called since the last reset; transduce() clears
     * this flag.
     */
    private boolean nextCalled;
    // these saved answers are kept, because they may get looked at more than once.
    private String[] upSymbols;
    private String[] downSymbols;
    // maps input indices to output indices
    private Int2IntMap indexMap;

    // used for composeApplyMapSymbolIdsUp
    private final IntList symbolIds;
    private ObjectList<Int2IntMap> composeApplyIdMaps;

    // state for streaming transduction
    private Reader transductionReader;
    private char[] transductionCharBuffer;
    private boolean transductionAtEOF;

    /**
     * Construct the matcher. nets[i + 1] is applied to the upper side output of nets[i].
     *
     * @param nets    the set of nets to compose
     */
    Matcher(List<Network> nets) {
        // Index i of nets, stacks and inputs always refers to the same level of composition.
        this.nets = new Network[nets.size()];
        this.stacks = new MatcherStack[nets.size()];
        for (int i = 0; i < nets.size(); i++) {
            this.nets[i] = nets.get(i);
            this.stacks[i] = new MatcherStack();
        }
        this.inputs = new int[nets.size()][];
        this.reusableArc = new Arc();
        this.indexMap = new Int2IntOpenHashMap();
        symbolIds = new IntArrayList();
        composeApplyIdMaps = new ObjectArrayList<>();
        // Needs nets filled in first, because the maps are built from adjacent pairs of nets.
        buildComposeApplyMaps();
    }

    /**
     * Used when the matcher is being used as a transduction for streaming.
     * At present, the composition feature is not supported with streaming.
     * @param net the net.
     * @param reader the input, as a reader
     * @param bufferSize the size of the character buffer used for reading
     */
    public Matcher(Network net, Reader reader, int bufferSize) {
        // Streaming uses exactly one net, so netIdx stays 0 and activateNetState() is never
        // needed.
        this(Arrays.asList(net));
        this.transductionCharBuffer = new char[bufferSize];
        this.transductionReader = reader;
        this.net = net;
        this.stack = this.stacks[0];
        // Input starts empty and grows as transduce() reads the reader.
        this.input = new int[0];
        this.inputs[0] = this.input;
        this.stack.reset();
        // Start frame: state 0, no arc tried yet (-1), input and output index 0, no flag change.
        this.stack.push(0, -1, 0, 0, (byte) 0, (short) 0);
    }



    /**
     * Empty and final, so no subclass can add finalization work.
     */
    @SuppressWarnings("FinalizeDeclaration")
    @Override
    protected final void finalize() {
        // explicitly not chaining this up
    }

    /**
     * Reset the matcher state with the new input.
     *
     * @param input input to apply as a string.
     */
    public void applyUp(String input) {
        reset(input);
    }

    /**
     * Reset the matcher state with the new input. The input should be an array of symbol IDs according
     * the the matcher's Network.
     *
     * @param input input to apply
     */
    public void applyUp(int[] input) {
        reset(input);
    }

    /**
     * move to the next result.
     *
     * @return true if there is another match to return, false if not.
     */
    public boolean next() {
        // Set before the search so the getters work even when this call returns false.
        nextCalled = true;
        // once we start moving the saved results are no longer valid
        if (upSymbols != null) {
            upSymbols = null;
            downSymbols = null;
        }

        // depth counts net switches in either direction during this call, and epsilons counts
        // epsilon and flag moves since the last switch. Hitting either limit ends the search with
        // false, just like running out of matches.
        int depth = 0;
        int epsilons = 0;
        while (depth < MAX_RECURSION_DEPTH && epsilons < MAX_EPSILONS) {
            if (Thread.interrupted()) {
                throw new RosetteInterruptedException(new InterruptedException());
            }
            StackElement stackElt = stack.peek();
            final int inputIdx = stackElt.getInputIdx();

            // Past the end of the input, only epsilon arcs can be followed.
            int inputId = inputIdx == input.length ? net.getEpsilonId() : input[inputIdx];
            // some input symbols might be OOV and we don't want them to match flag diacritics
            // because we can't unset them again and that would cause bad flag logic.
            inputId = inputId < 0 ? -1 : inputId;

            // The frame's arc id acts as a cursor: -1 asks for the first matching arc, and any
            // other value asks for the one after it.
            int nextArcId = net.nextUp(stackElt.getStateId(), stackElt.getArcId(), inputId);

            if (nextArcId == -1) {
                // this state is exhausted.
                stack.pop();
                // if this stack is empty, either the search is over or we go back to the previous net.
                if (stack.depth() == 0) {
                    // Net 0 has no earlier net to fall back on, so its empty stack means every
                    // path has been tried.
                    if (netIdx == 0) {
                        // we are done
                        return false;
                    }
                    // we have another net to go
                    --netIdx;
                    // Resume the previous net's stack so it can find another match to feed
                    // forward.
                    activateNetState();
                    assert stack.depth() > 0;
                    depth++;
                    epsilons = 0;
                }
                // in any case, we haven't gone forward at all so we won't be matching.
                continue;
            }
            final int currentDepth = stack.depth();
            // Advance the cursor first, so that when this frame is back on top the search tries
            // the next arc instead of repeating this one.
            stackElt.setArcId(nextArcId);
            net.getArc(nextArcId, reusableArc);
            int stateId = reusableArc.getTargetStateId();
            final int downSymId = reusableArc.getDownSymbolId();
            // remember the current indices, we may overwrite them.
            indexMap.put(inputIdx, stackElt.getOutputIdx());

            if (net.isFlagDiacritic(downSymId)) {
                ++epsilons;
                // A failed flag test pushes nothing, and the next pass tries this frame's next
                // arc.
                checkAndFollowFlagArc(downSymId, stackElt);
            } else {
                final boolean downEpsilon = net.getEpsilonId() == downSymId;
                final boolean upEpsilon = net.getEpsilonId() == reusableArc.getUpSymbolId();
                // An arc that is epsilon on both sides is only recorded in the cursor and never
                // pushed.
                if (!downEpsilon || !upEpsilon) {
                    // otherwise the "next" call will never terminate
                    if (downEpsilon) {
                        ++epsilons;
                    }
                    // The input index advances unless the lower side is epsilon. The output index
                    // advances unless the upper side is epsilon.
                    stack.push(stateId, -1, stackElt.getInputIdx() + (downEpsilon ? 0 : 1),
                            stackElt.getOutputIdx() + (upEpsilon ? 0 : 1), (byte) 0, (short) 0);
                }
            }

            // did anything actual just happen? Because we could have just looped flag values.

            if (stack.depth() > currentDepth && atMatch()) {
                // matched this net.
                if (netIdx + 1 >= nets.length) {
                    // we just matched the last net; done.
                    return true;
                }

                // we are going to the next net
                composeApplyMapSymbolIdsUp();
                // The mapped upper side of this match becomes the next net's input, and that net's
                // stack starts empty.
                resetNetState(netIdx + 1, symbolIds.toIntArray());
                ++netIdx;
                activateNetState();
                // put an entry on the stack to represent the start of this match, where the output and input as understood
                // by the current machine are both zero.
                stack.push(0, -1, 0, 0, (byte) 0, (short) 0);
                // this is a completely new match
                ++depth;
                epsilons = 0;
            }

        }
        // Reached only when a limit is hit.
        return false;
    }

    /**
     * Return a result as transduction.
     * <p/>
     * A single pass over the input is made. If there are multiple alternatives with different output
     * strings, we keep only the first one we found. Results are returned in chunks: when the stack grows
     * large enough, the bottom part of it is returned and discarded.
     * <p/>
     * If the matcher was not initialized with a reader, throws RosetteRuntimeException.
     *
     * @return an array of symbol IDs representing one valid transduction for the next part of the input, or null
     * at end of input.
     */
    public int[] transduce() throws IOException {
        // Once the end of the input has been handled, every later call returns null.
        if (transductionAtEOF) {
            return null;
        }
        nextCalled = false;
        if (nets.length != 1 || netIdx != 0) {
            // composition is not supported for streaming transduction.
            throw new RosetteRuntimeException("Matcher.transduce() only works with an uncomposed net.");
        }
        if (transductionReader == null || transductionCharBuffer == null) {
            throw new RosetteRuntimeException("Matcher not initialized for transduction.");
        }
        assert net == nets[0];
        assert stack == stacks[0];
        assert input == inputs[0];

        // A Matcher built without a reader has nothing on this stack.
        if (stack.depth() == 0) {
            throw new RosetteRuntimeException("Matcher.transduce() called with empty stack.");
        }
        do {
            StackElement stackElt = stack.peek();
            final int inputIdx = stackElt.getInputIdx();
            // Only read more when the top frame has consumed everything buffered so far.
            if (inputIdx >= input.length && !transductionAtEOF) {
                int n = transductionReader.read(transductionCharBuffer);
                if (n == -1) {
                    transductionAtEOF = true;
                } else {
                    assert n > 0;
                    assert n <= transductionCharBuffer.length;
                    int oldlen = input.length;
                    // Grows the input by n symbols, for example from 3 to 3 + n. inputs[0] has to
                    // follow, because activateNetState() reads from it.
                    input = Arrays.copyOf(input, oldlen + n);
                    inputs[0] = input;
                    translateToSymbolIds(transductionCharBuffer, 0, input, oldlen, n, net);
                }
            }

            int inputId;
            if (transductionAtEOF && inputIdx >= input.length) {
                // At the end of input in a final state, the whole remaining stack is emitted as
                // the last chunk.
                if (net.isFinalState(stackElt.getStateId())) {
                    return getUpSymbolsIds();
                } else {
                    // At the end of input in a non-final state, only epsilon arcs can still lead
                    // to a final state.
                    inputId = net.getEpsilonId();
                }
            } else {
                inputId = input[inputIdx];
            }
            // some input symbols might be OOV and we don't want them to match flag diacritics
            // because we can't unset them again and that would cause bad flag logic.
            inputId = inputId < 0 ? -1 : inputId;

            int nextArcId = net.nextUp(stackElt.getStateId(), stackElt.getArcId(), inputId);
            if (nextArcId == -1) {
                // this state is exhausted.
                stack.pop();
                // this will never be empty in a valid case, but we may be dealing with bad input.
                if (stack.depth() == 0) {
                    throw new RosetteRuntimeException("Matcher.transduce() was given an overly non-deterministic transducer.");
                }
            } else {
                stackElt.setArcId(nextArcId);
                net.getArc(nextArcId, reusableArc);

                final int stateId = reusableArc.getTargetStateId();
                final int downSymId = reusableArc.getDownSymbolId();
                final int upSymId = reusableArc.getUpSymbolId();

                if (net.isFlagDiacritic(downSymId)) {
                    checkAndFollowFlagArc(downSymId, stackElt);
                } else {
                    final boolean downEpsilon = net.getEpsilonId() == downSymId;
                    final boolean upEpsilon = net.getEpsilonId() == upSymId;
                    // A deterministic state offers no alternative to backtrack to, so its frame
                    // can be replaced. The frame then represents the target state with no arc
                    // tried yet.
                    if (!downEpsilon && upEpsilon && net.isDeterministicState(stackElt.getStateId())) {
                        // conditions: this is not an epsilon input, but is epsilon output, in a deterministic state.
                        // then, advance the input and reuse the current frame instead of pushing a new one,
                        // which keeps the stack small.
                        stackElt.setArcId(-1);
                        stackElt.setInputIdx(stackElt.getInputIdx() + 1);
                        stackElt.setOutputIdx(stackElt.getOutputIdx());

                        stackElt.setFlagUndoKey((byte) 0);
                        stackElt.setStateId(stateId);
                    } else {
                        // continue in a do-while goes to the depth check, and the already advanced
                        // cursor skips this arc next time.
                        if (downEpsilon && upEpsilon) {
                            continue;
                        }
                        stack.push(stateId, -1, stackElt.getInputIdx() + (downEpsilon ? 0 : 1),
                                stackElt.getOutputIdx() + (upEpsilon ? 0 : 1), (byte) 0, (short) 0);
                    }
                }
            }
        } while (stack.depth() <= NONDETERMINISM_LIMIT + STACK_FRAMES_TO_OUTPUT);

        // Frames below the bottom 5000 can never be revisited after this. That is why only the
        // first alternative survives.
        int[] rv = getUpSymbolsIds(STACK_FRAMES_TO_OUTPUT);
        int discard = stack.eraseBottom(STACK_FRAMES_TO_OUTPUT);
        // eraseBottom() lowered every kept frame's input index by discard, so the input is trimmed
        // by the same amount to keep those indices valid.
        input = Arrays.copyOfRange(input, discard, input.length);
        inputs[0] = input;
        transductionAtEOF = false;
        return rv;
    }

    /**
     * Size of the stack of nets
     *
     * @return number of nets.
     */
    public int size() {
        return nets.length;
    }

    /**
     * Return a list of the symbol names for the lower side, aka the down side of the current active net.
     *
     * @return an array of symbol names as strings for the current active net.
     */
    public String[] getDownSymbols() {
        if (!nextCalled) {
            throw new RosetteRuntimeException("Getter called before next().");
        }
        if (downSymbols == null) {
            memoizeSymbols();
        }
        // Returns a copy so callers cannot change the memoized array.
        String[] result = new String[downSymbols.length];
        System.arraycopy(downSymbols, 0, result, 0, downSymbols.length);
        return result;
    }

    /**
     * Return a list of the symbol names for just the current active net. The rules for the symbols differ from the rules for the symbol IDs.
     * <ul>
     * <li>
     * Epsilon is returned as the empty string.
     * </li>
     * <li>
     * Identity symbols are returned as their actual char.
     * </li>
     * <li>
     * Diacritic symbols are returned as the empty string.
     * </li>
     * <li>
     * Other symbols are returned as their name in the net.
     * </li>
     * </ul>
     *
     * @return an array of symbol names as strings for the current active net.
     */
    public String[] getUpSymbols() {
        if (!nextCalled) {
            throw new RosetteRuntimeException("Getter called before next().");
        }
        if (upSymbols == null) {
            memoizeSymbols();
        }
        String[] result = new String[upSymbols.length];
        System.arraycopy(upSymbols, 0, result, 0, upSymbols.length);
        return result;
    }

    /**
     * Reads the stack of the active net, which after next() returns true is the last net.
     */
    private void memoizeSymbols() {
        // The top frame has no arc taken yet, so a stack of depth d gives d - 1 symbols.
        downSymbols = new String[stack.depth() - 1];
        upSymbols = new String[stack.depth() - 1];

        // the top frame has no arc taken yet, so it is skipped.
        for (int i = 0; i < stack.depth() - 1; i++) {
            StackElement elt = stack.getElt(i);
            net.getArc(elt.getArcId(), reusableArc);

            downSymbols[i] = symbolIdToString(reusableArc.getDownSymbolId(), elt.getInputIdx());
            upSymbols[i] = symbolIdToString(reusableArc.getUpSymbolId(), elt.getInputIdx());
        }
    }

    /**
     * Returns the symbol IDs representing up side or what you could also think of as the 'output' side
     * of the current net. Identity symbols are represented by their char value, single character symbols
     * by their char value, multi-character symbols by their negated ID; epsilons and diacritics are skipped.
     *
     * @return an int[] with at most one value per stack frame, in order
     */
    public int[] getUpSymbolsIds() {
        return getUpSymbolsIds(stack.depth() - 1);
    }

    /**
     * Returns the symbol IDs representing up side or what you could also think of as the 'output' side
     * of the current net. Identity symbols are represented by their char value, single character symbols
     * by their char value, multi-character symbols by their negated ID; epsilons and diacritics are skipped.
     * Only the first limit frames from the bottom of the stack are used.
     *
     * @param limit how many frames to use
     * @return an int[] with at most one value per stack frame, in order
     */
    public int[] getUpSymbolsIds(int limit) {
        return getUpSymbolsIds(limit, reusableArc);
    }

    /**
     * The caller supplies the arc to be filled, so this can be called with a separate Arc while
     * the shared one is in use.
     */
    public int[] getUpSymbolsIds(int limit, Arc reusableArc) {
        if (!nextCalled && transductionReader == null) {
            throw new RosetteRuntimeException("Getter called before next().");
        }
        // the shared arc may only be used when the last net is active
        if (reusableArc == this.reusableArc && netIdx != nets.length - 1) {
            throw new AssertionError();
        }
        IntList results = new IntArrayList(limit);
        for (int i = 0; i < limit; i++) {
            StackElement elt = stack.getElt(i);
            // Every frame below the top has taken an arc, so limit must not exceed depth - 1.
            assert elt.getArcId() >= 0;
            net.getArc(elt.getArcId(), reusableArc);
            // skip the empties.
            if (reusableArc.getUpSymbolId() != 0 && !net.isFlagDiacritic(reusableArc.getUpSymbolId())) {
                if (reusableArc.getDownSymbolId() == 1) {
                    // id 1 is identity; unknown input chars are stored negated, so this yields the char.
                    int symChar = -input[elt.getInputIdx()];
                    assert symChar != 0;
                    results.add(symChar);
                } else if (reusableArc.getUpSymbolId() >= 0) {
                    // multi-character symbols are returned as negated IDs, single characters as their char value.
                    String sym = net.symbolForId(reusableArc.getUpSymbolId());
                    if (sym.length() > 1) {
                        results.add(-reusableArc.getUpSymbolId());
                    } else {
                        results.add(sym.charAt(0));
                    }
                }
            }
        }

        return results.toIntArray();
    }

    /**
     * package-local access to input-output index map
     *
     * @return a copy of the index map as a fast util map.
     */
    Int2IntMap getIndexMap() {
        // A copy, so later searches do not change what the caller holds.
        return new Int2IntArrayMap(indexMap);
    }

    private String symbolIdToString(int symbolId, int inputIdx) {
        if (symbolId == net.getEpsilonId()) {
            return "";
        }
        // An identity arc copies the input, so the symbol comes from the input rather than from
        // the net.
        if (symbolId == net.getIdentityId()) {
            int inputSymbolId = input[inputIdx];
            if (inputSymbolId < 0) {
                // chars unknown to the net are stored as their char value NEGATED.
                return "" + (char) (-1 * inputSymbolId);
            } else {
                // An identity arc on a symbol the net knows has no char to return.
                throw new RosetteRuntimeException("Unmapped symbol id:" + symbolId);
            }
        } else if (net.isFlagDiacritic(symbolId)) {
            return "";
        } else {
            return net.symbolForId(symbolId);
        }
    }

    // are we at the end of the input and in a final state?
    private boolean atMatch() {
        StackElement elt = stack.peek();
        return elt.getInputIdx() == input.length && net.isFinalState(elt.getStateId());
    }

    // follows a flag diacritic arc: if the flag test succeeds, pushes a frame without consuming input or
    // producing output, recording any flag change so that popping the frame undoes it.
    private void checkAndFollowFlagArc(int flagDiacriticSymbolId, StackElement currentElt) {

        // Whenever a test fails, nothing is pushed, so this arc is a dead end. Every frame pushed
        // here keeps the input and output indices unchanged.
        FlagDiacritic dia = net.flagForId(flagDiacriticSymbolId);
        if (dia.action == FlagDiacritic.Action.CLEAR) {
            // A flag value of 0 makes push() remove the attribute, so popping restores the old
            // value.
            stack.push(reusableArc.getTargetStateId(), -1, currentElt.getInputIdx(), currentElt.getOutputIdx(), dia.internedAttribute, (short) 0);
        } else if (dia.action == FlagDiacritic.Action.POSITIVE) {
            stack.push(reusableArc.getTargetStateId(), -1, currentElt.getInputIdx(), currentElt.getOutputIdx(), dia.internedAttribute, dia.internedValue);
        } else if (dia.action == FlagDiacritic.Action.UNIFY) {
            // UNIFY: an unset attribute takes the value, an equal value passes unchanged, and any
            // other value blocks.
            short val = stack.getFlag(dia.internedAttribute);
            if (val == 0) {
                stack.push(reusableArc.getTargetStateId(), -1, currentElt.getInputIdx(), currentElt.getOutputIdx(), dia.internedAttribute, dia.internedValue);
            } else if (val == dia.internedValue) {
                stack.push(reusableArc.getTargetStateId(), -1, currentElt.getInputIdx(), currentElt.getOutputIdx(), (byte) 0, (short) 0);
            }
        } else if (dia.action == FlagDiacritic.Action.DISALLOW) {
            short val = stack.getFlag(dia.internedAttribute);
            // DISALLOW with no value passes only when the attribute is unset. With a value, it
            // blocks only when the attribute holds that exact value.
            if (dia.internedValue == 0) {
                if (val == 0) {
                    stack.push(reusableArc.getTargetStateId(), -1, currentElt.getInputIdx(), currentElt.getOutputIdx(), (byte) 0, (short) 0);
                }
            } else if (val == 0 || val != dia.internedValue) {
                stack.push(reusableArc.getTargetStateId(), -1, currentElt.getInputIdx(), currentElt.getOutputIdx(), (byte) 0, (short) 0);
            }
        } else if (dia.action == FlagDiacritic.Action.REQUIRE) {
            int val = stack.getFlag(dia.internedAttribute);
            // REQUIRE with no value passes when the attribute holds any value. With a value, it
            // needs that exact value.
            if (dia.internedValue == 0) {
                if (val != 0) {
                    stack.push(reusableArc.getTargetStateId(), -1, currentElt.getInputIdx(), currentElt.getOutputIdx(), (byte) 0, (short) 0);
                }
            } else if (dia.internedValue == val) {
                stack.push(reusableArc.getTargetStateId(), -1, currentElt.getInputIdx(), currentElt.getOutputIdx(), (byte) 0, (short) 0);
            }
        }
    }

    private void reset(String input) {
        reset(translateToSymbolIds(input, nets[0]));
    }

    /**
     * Reset the state, the matcher reverts to its initial state, the required input is set to the (new) supplied value.
     *
     * @param inputAsSymbols mapped to the alphabet of the net.
     */
    private void reset(int[] inputAsSymbols) {
        // Only net 0 is reset here. Later nets are reset as the search enters them.
        netIdx = 0;
        resetNetState(0, inputAsSymbols);
        activateNetState();
        // Must follow activateNetState(), which selects the stack this frame goes on.
        stack.push(0, -1, 0, 0, (byte) 0, (short) 0);
        indexMap.clear();
        nextCalled = false;
    }

    private void activateNetState() {
        net = nets[netIdx];
        stack = stacks[netIdx];
        input = inputs[netIdx];
    }

    private void resetNetState(int indexToReset, int[] input) {
        stacks[indexToReset].reset();
        inputs[indexToReset] = input;
    }

    private static int[] translateToSymbolIds(String input, Network net) {
        int[] result = new int[input.length()];
        for (int i = 0; i < input.length(); ++i) {
            result[i] = net.idForSymbol(input.charAt(i));
            if (result[i] == -1) {
                // Unknown chars become their negated char value, so 'a' (97) becomes -97.
                result[i] = input.charAt(i) * -1;
            }
        }
        return result;
    }

    private static void translateToSymbolIds(char[] input, int i, int[] output, int j, int count, Network net) {
        while (count-- > 0) {
            char c = input[i++];
            int id = net.idForSymbol(c);
            if (id == -1) {
                // Same encoding as the String overload: an unknown char is stored as its negated
                // char value.
                id = c * -1;
            }
            output[j++] = id;
        }
    }

    /**
     * Maps are stored by position: map k translates from nets[k] to nets[k + 1].
     */
    private void buildComposeApplyMaps() {
        // for each pair of adjacent nets, build a map from the lower net's symbol IDs
        // to the upper net's symbol IDs.
        for (int netx = 0; netx < nets.length - 1; ++netx) {
            Int2IntMap thisMap = new Int2IntOpenHashMap();
            composeApplyIdMaps.add(thisMap);
            Network lower = nets[netx];
            Network upper = nets[netx + 1];

            // symbols known to both nets.
            for (int lowerId = 2; lowerId <= lower.getLargestSymbolId(); ++lowerId) {
                final String sym = lower.symbolForId(lowerId);
                final int upperId = upper.idForSymbol(sym);
                if (upperId > 0) {
                    thisMap.put(lowerId, upperId);
                }
            }
            // now we need to cover single chars only known to the upper net
            for (int upperSigmaId = 2; upperSigmaId <= upper.getLargestSymbolId(); ++upperSigmaId) {
                final String sym = upper.symbolForId(upperSigmaId);
                if (sym == null || sym.length() != 1) {
                    continue;
                }
                int lowerSigmaId = lower.idForSymbol(sym);
                if (lowerSigmaId == -1) {
                    assert sym.length() == 1;
                    // the lower net represents this char as its negated char value.
                    thisMap.put(-sym.charAt(0), upperSigmaId);
                }
            }
        }
    }

    /**
     * Fills symbolIds with the next net's input, taken from the upper side of the current net's
     * match. Unlike getUpSymbolsIds(), this never touches the shared arc.
     */
    void composeApplyMapSymbolIdsUp() {
        symbolIds.clear();
        Int2IntMap thisMap = composeApplyIdMaps.get(netIdx);
        input = inputs[netIdx];
        Network lower = nets[netIdx];
        stack = stacks[netIdx];
        assert stack.depth() > 0;

        for (int i = 0; i < stack.depth() - 1; ++i) {
            StackElement elt = stack.getElt(i);
            Arc arc = new Arc();
            lower.getArc(elt.getArcId(), arc);
            // skip the empties.
            if (arc.getUpSymbolId() != 0 && !lower.isFlagDiacritic(arc.getUpSymbolId())) {
                int id;

                // Identity copies the input symbol, which may be a negated char.
                if (arc.getDownSymbolId() == 1) {
                    // id 1 is identity; take the symbol from the input.
                    id = input[elt.getInputIdx()];
                } else {
                    id = arc.getUpSymbolId();
                }
                assert id != 0 && id != 1;
                if (thisMap.containsKey(id)) {
                    id = thisMap.get(id);
                } else if (id > 0) {
                    // a single char not known to the next net; use its negated char value
                    String sym = nets[netIdx].symbolForId(id);
                    assert sym.length() == 1;
                    id = -sym.charAt(0);
                } else {
                    // Negative IDs, such as unknown chars passed through identity, are forwarded
                    // unchanged.
                    assert id <= 0;
                }
                symbolIds.add(id);
            }
        }
    }
}
