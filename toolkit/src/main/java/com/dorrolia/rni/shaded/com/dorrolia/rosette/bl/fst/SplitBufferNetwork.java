/*
 * Wraps the packed state and arc arrays of a finite state transducer and answers arc lookups over
 * them. The constructor builds the symbol table (sigma) in both directions and recognizes flag
 * diacritic symbols by their names. It then writes flag bits into the given states array, sorting
 * some states' arc ranges by down symbol in place. Each state int holds its first arc index in the
 * low 28 bits and flags in the top four bits, and a state's arcs run up to the next state's first
 * arc. Callers match input by calling nextUp repeatedly, passing back the previous arc id, and
 * read each chosen arc with getArc.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.internal.util.bitvector.BitVector;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.primitives.Longs;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.shorts.Short2ObjectMap;

import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Represents a finite state transducer.
 */
public final class SplitBufferNetwork implements Network {
    /**
     * Symbol id for a part of the alphabet which corresponds to a null epsilon arc.
     */
    public static final int EPSILON_SYMBOL_ID = 0;

    /**
     * Special symbol id, used for arcs that match input symbols which are not
     * part of the network's alphabet.
     */
    public static final int IDENTITY_SYMBOL_ID = 1;

    /**
     * The names of "flag diacritic" symbols in the alphabet follow a somewhat
     * complex pattern, expressed by this regex.
     */
    private static final Pattern PAT_FD = Pattern.compile("@([CPUDR])\\.([^\\.]+)(?:\\.(.+))?@");

    /**
     * These are the top four bits of a state word; the low 28 bits (mask 0xfff_ffff) hold the
     * state's first arc index, so arc indices must stay below 2^28. FINAL_FLAG is never set here,
     * so it must already be present in the loaded state words.
     */
    private static final int FINAL_FLAG = 1 << 31;
    private static final int SINGLETON_FLAG = 1 << 30;
    private static final int ARCS_SORTED_FLAG = 1 << 29;
    private static final int DETERMINISTIC_FLAG = 1 << 28;
    private static final int ALL_FLAGS = FINAL_FLAG | SINGLETON_FLAG
                    | ARCS_SORTED_FLAG | DETERMINISTIC_FLAG;

    /**
     * Orders packed arcs by their signed 16-bit down symbol.
     */
    private static final Comparator<Long> DOWN_SYMBOL_COMPARATOR =
                    Comparator.comparingInt(SplitBufferNetwork::getDownSym);

    /* Sigma */
    private final Object2IntMap<String> symbolToId;

    /**
     * Indexed by symbol id; ids missing from the loaded map leave null gaps.
     */
    private final String[] sigma;

    private final int epsilonId;
    private final int identityId;

    /*
     * Initialized from sigma.
     */
    private final Int2ObjectMap<FlagDiacritic> symbolIdToFlagDiacritic;
    /**
     * Holds one bit per id up to the largest loaded id, set when that id names a flag diacritic,
     * so isFlagDiacritic is a single bit test.
     */
    private final BitVector flagDiacriticSymbols;

    private final int[] states;

    /*
     * Each long holds the up symbol (high 16 bits), the down symbol (next 16 bits)
     * and the 32-bit target state id (low 32 bits).
     */
    private final long[] arcs;

    /**
     * Initialize an FST from initializer data.
     * @param states the states.
     * @param arcs the arcs.
     * @param sigmaMap the sigma map.
     * @param flagDiacriticIntern a string to flag diacritic map so that we don't allocate a billion.
     */
    public SplitBufferNetwork(int[] states, long[] arcs, Short2ObjectMap<String> sigmaMap, FlagDiacriticIntern flagDiacriticIntern) {
        this.states = states;
        this.arcs = arcs;

        this.symbolIdToFlagDiacritic = new Int2ObjectOpenHashMap<>();

        // The largest loaded id sets the sigma array length, so the map must contain an id of at
        // least 1 for the two built-in entries below to fit.
        short maxId = -1;
        for (short id : sigmaMap.keySet()) {
            maxId = (short) Math.max(maxId, id);
        }

        this.sigma = new String[maxId + 1];
        this.symbolToId = new Object2IntOpenHashMap<>();
        // Lookups of unknown strings return -1 rather than 0, which would collide with the epsilon
        // id.
        this.symbolToId.defaultReturnValue(-1);
        symbolToId.put("**EPSILON**", EPSILON_SYMBOL_ID);
        sigma[EPSILON_SYMBOL_ID] = "**EPSILON**";
        symbolToId.put("**IDENTITY**", IDENTITY_SYMBOL_ID);
        sigma[IDENTITY_SYMBOL_ID] = "**IDENTITY**";
        int maxSymbolId = 0;
        // Loaded entries are stored after the two built-in names, so a loaded id 0 or 1 replaces
        // them in both maps.
        for (short x : sigmaMap.keySet()) {
            maxSymbolId = Math.max(maxSymbolId, x);
            String sym = sigmaMap.get(x);
            sigma[x] = sym;
            this.symbolToId.put(sym, (int) x);
            // Example: "@P.CASE.NOM@" gives action P, feature CASE and value NOM, while "@R.CASE@"
            // leaves the value group null. Names that do not match stay ordinary symbols.
            java.util.regex.Matcher matcher = PAT_FD.matcher(sym);
            if (matcher.matches()) {
                String actionString = matcher.group(1);
                FlagDiacritic.Action action;
                if ("C".equals(actionString)) {
                    action = FlagDiacritic.Action.CLEAR;
                } else if ("P".equals(actionString)) {
                    action = FlagDiacritic.Action.POSITIVE;
                } else if ("R".equals(actionString)) {
                    action = FlagDiacritic.Action.REQUIRE;
                } else if ("D".equals(actionString)) {
                    action = FlagDiacritic.Action.DISALLOW;
                } else if ("U".equals(actionString)) {
                    action = FlagDiacritic.Action.UNIFY;
                } else {
                    throw new RosetteRuntimeException("Invalid flag diacritic in SBN.");
                }
                FlagDiacritic flagDiacritic = flagDiacriticIntern.newFlagDiacritic(matcher.group(2),
                                matcher.group(3), action);
                symbolIdToFlagDiacritic.put((int) x, flagDiacritic);
            }
        }

        // The bit vector is built after the loop because its size depends on the largest id seen.
        this.flagDiacriticSymbols = new BitVector(maxSymbolId + 1);
        for (int x = 0; x <= maxSymbolId; x++) {
            if (symbolIdToFlagDiacritic.containsKey(x)) {
                this.flagDiacriticSymbols.putQuick(x, true);
            }
        }

        this.epsilonId = EPSILON_SYMBOL_ID;
        this.identityId = IDENTITY_SYMBOL_ID;
        // Every state except the last gets its flags here, since a state's arc range ends at the
        // next state's start. A state with exactly one arc is marked singleton. Otherwise its arcs
        // are sorted only when no arc reads epsilon, identity or a flag diacritic, because
        // nextUp's early exit on sorted states assumes only exact down-symbol matches.
        for (int x = 0; x < states.length - 1; x++) {
            int arcStart = states[x] & 0xfff_ffff;
            int arcEnd = states[x + 1] & 0xfff_ffff;
            int arcCount = arcEnd - arcStart;
            if (arcCount == 1) {
                states[x] |= SINGLETON_FLAG;
            } else {
                boolean sortArcs = true;
                for (int ax = arcStart; ax < arcEnd; ax++) {
                    int arcDownSymbolId = getDownSym(arcs[ax]);
                    if (arcDownSymbolId == epsilonId || arcDownSymbolId == identityId || isFlagDiacritic(arcDownSymbolId)) {
                        sortArcs = false;
                        break;
                    }
                }
                if (sortArcs) {
                    states[x] |= ARCS_SORTED_FLAG | DETERMINISTIC_FLAG;

                    if (arcStart != arcEnd) {
                        // Longs.asList is backed by the array, so this sorts the arcs in place.
                        // Example: down symbols 9, 4, 7 become 4, 7, 9.
                        Longs.asList(arcs).subList(arcStart, arcEnd).sort(DOWN_SYMBOL_COMPARATOR);

                        // After sorting, equal down symbols are adjacent, so comparing neighbours
                        // finds any duplicate. A zero-arc state skips this and stays flagged as
                        // sorted and deterministic.
                        int prev = arcStart;
                        int next = arcStart + 1;
                        while (next != arcEnd) {
                            if (getDownSym(arcs[prev]) == getDownSym(arcs[next])) {
                                // Two arcs share a down symbol, so the state is not deterministic.
                                states[x] &= ~DETERMINISTIC_FLAG;
                                break;
                            }

                            prev = next++;
                        }
                    }
                }
            }
        }
    }

    @Override
    public FlagDiacritic flagForId(int symbolId) {
        return symbolIdToFlagDiacritic.get(symbolId);
    }

    @Override
    public String symbolForId(int symbolId) {
        // Epsilon and identity both print as the empty string, and out-of-range ids also give "",
        // while ids inside the range that were never loaded give null.
        if (symbolId == epsilonId || symbolId == identityId) {
            return "";
        } //EPS <-> ''
        return (symbolId < 0 || symbolId >= sigma.length) ? "" : sigma[symbolId];
    }

    @Override
    public int idForSymbol(String symbol) {
        // Returns -1 for unknown symbols because of the map's default return value.
        return symbolToId.getInt(symbol);
    }

    @Override
    public int idForSymbol(char c) {
        // Looks up the one-character string, so only single-character symbol names match.
        return symbolToId.getInt(String.valueOf(c));
    }

    @Override
    public boolean isFinalState(int stateId) {
        return 0 != (states[stateId] & FINAL_FLAG);
    }

    @Override
    public boolean isDeterministicState(int stateId) {
        return 0 != (states[stateId] & DETERMINISTIC_FLAG);
    }

    @Override
    public boolean isFlagDiacritic(int symbolId) {
        return flagDiacriticSymbols.getQuick(symbolId);
    }

    @Override
    public int getEpsilonId() {
        return epsilonId;
    }

    @Override
    public int getIdentityId() {
        return identityId;
    }

    @Override
    public int getLargestSymbolId() {
        return sigma.length - 1;
    }

    /**
     * Returns the index of the next arc of stateId that matches the input, starting after arcId,
     * or at the first arc when arcId is -1; returns -1 when none is left. An arc matches on an
     * equal down symbol, on epsilon, on any flag diacritic, or on identity when the input id has
     * no sigma entry.
     */
    @Override
    public int nextUp(int stateId, int arcId, int inputSymbolId) {
        int stateVal = states[stateId];
        int startArcPtr = stateVal & 0xfff_ffff;
        // A singleton state has one arc, so a resumed search (arcId not -1) is finished. A first
        // search that misses falls through to the general scan below, which also finds no match.
        if (0 != (stateVal & SINGLETON_FLAG)) {
            if (arcId != -1) {
                return -1;
            } else {
                long arcVal = arcs[startArcPtr];
                int arcDownSymbolId = getDownSym(arcVal);
                if (arcDownSymbolId == inputSymbolId || arcDownSymbolId == epsilonId ||
                        isFlagDiacritic(arcDownSymbolId) ||
                        (arcDownSymbolId == identityId && !isInSigma(inputSymbolId))) {
                    return startArcPtr;
                }
            }
        }
        int arcCount;
        // The last state's arcs run to the end of the arcs array, since no next state marks where
        // they end.
        if (stateId < states.length - 1) {
            int nextStateArcStart = states[stateId + 1] & 0xfff_ffff;
            arcCount = nextStateArcStart - startArcPtr;
        } else {
            arcCount = arcs.length - startArcPtr;
        }
        int forI;
        if (arcId == -1) {
            forI = startArcPtr;
        } else {
            forI = arcId + 1;
        }
        boolean arcsSorted = 0 != (stateVal & ARCS_SORTED_FLAG);
        for (int i = forI; i < arcCount + startArcPtr; i++) {
            long arcVal = arcs[i];
            int arcDownSymbolId = getDownSym(arcVal);
            if (arcDownSymbolId == inputSymbolId || arcDownSymbolId == epsilonId ||
                    isFlagDiacritic(arcDownSymbolId) ||
                    (arcDownSymbolId == identityId && !isInSigma(inputSymbolId))) { /* Make identity match any unknown symbol.*/
                return i;
            } else if (arcsSorted && inputSymbolId < arcDownSymbolId) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns the raw sigma entry, including the built-in names and nulls for gaps, and shows -1
     * as "<unknown>".
     */
    String debugSymbolForId(int symbolId) {
        if (symbolId == -1) {
            return "<unknown>";
        }
        return sigma[symbolId];
    }

    @Override
    public void getArc(int arcId, Arc arc) {
        long arcVal = arcs[arcId];
        // Up and down ids are read as signed shorts, so a packed id above 32767 comes back
        // negative.
        short downSym = getDownSym(arcVal);
        arc.setDownSymbolId(downSym);
        arc.setTargetStateId(getArcTarget(arcVal));
        short upSym = getUpSym(arcVal);
        arc.setUpSymbolId(upSym);
    }

    @Override
    public HashMap<String, Integer> makeSigmaMap() {
        // Maps each sigma entry to its index; unlike symbolForId, this keeps the built-in names
        // for epsilon and identity rather than returning an empty string.
        HashMap<String, Integer> map = new HashMap<>(sigma.length);
        int i = 0;
        for (String s : sigma) {
            map.put(s, i++);
        }
        return map;
    }

    /**
     * Packed arc layout is bits 63–48 for the up symbol, 47–32 for the down symbol and 31–0 for
     * the target. Example: 0x0003_0005_0000_000AL gives up 3, down 5, target 10.
     */
    private static short getUpSym(long val) {
        return (short) (val >>> 48);
    }

    private static short getDownSym(long val) {
        return (short) ((val >>> 32) & 0xffff);
    }

    private static int getArcTarget(long val) {
        return (int) val;
    }

    /**
     * True only for ids inside the array whose entry was set, so gaps count as unknown and
     * identity arcs can match them.
     */
    private boolean isInSigma(int symboldId) {
        return symboldId >= 0 && symboldId < sigma.length && sigma[symboldId] != null;
    }
}
