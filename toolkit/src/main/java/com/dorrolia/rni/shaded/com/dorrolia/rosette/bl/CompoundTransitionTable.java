package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.util.LanguageCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements a lattice-based compound-word state machine.
 * The same transition table is used by the matcher itself and for analysis output postprocessing to reconstruct
 * "full form" analyses.
 *
 */
final class CompoundTransitionTable {

    private final int[][] transitionTable;
    private final int[] weightTable;
    private final char tagStart;
    private final int numStates;


    /**
     * Only these six languages have tables. Construction needs d.language to be a key here and in
     * the two maps below.
     */
    private static final Map<LanguageCode, String[]> POS_MAP = new HashMap<>();

    static {
        POS_MAP.put(LanguageCode.GERMAN, new String[]{"+TRUNC"});
        POS_MAP.put(LanguageCode.DUTCH, new String[]{"+CMPDPART"});
        POS_MAP.put(LanguageCode.SWEDISH,    new String[]{"+PREF", "+TRUNC", "+STEM", "+TRUNCSUFF", "+SUFF"});
        POS_MAP.put(LanguageCode.DANISH,     new String[]{"+PREF", "+TRUNC", "+STEM", "+TRUNCSUFF", "+SUFF"});
        POS_MAP.put(LanguageCode.NORWEGIAN_BOKMAL,  new String[]{"+PREF", "+TRUNC", "+STEM", "+TRUNCSUFF", "+SUFF"});
        POS_MAP.put(LanguageCode.NORWEGIAN_NYNORSK, new String[]{"+PREF", "+TRUNC", "+STEM", "+TRUNCSUFF", "+SUFF"});
    }

    /*
     * Each template row belongs to the tag at the same index in the language's POS_MAP list; the last row is used
     * for every tag not in that list. Columns are the current state, and each entry is the next state, or -1 for an
     * error state. State 0 is the initial state and state 1 is the only state in which input may end.
     *
     * The weight table gives the distance added when entering each state; the path with the smallest total
     * distance wins.
     */

    private static final Map<LanguageCode, int[][]> TRANSITION_TEMPLATE = new HashMap<>();

    /**
     * States 0 and 1: TRUNC parts keep state 0, any other tag leads to state 1, and nothing may
     * follow state 1. A word is therefore zero or more TRUNC parts followed by one final part.
     */
    private static final int[][] SIMPLE_TRANSITION_TEMPLATE = {{0, -1      },   //TRUNC
                                                               {1, -1      }};  //COMPOUND
    /**
     * State 2 follows a prefix and state 3 a stem. Example: PREF, STEM, SUFF runs 0, 2, 3, 1, and
     * with weights {1, 1, 0, 0} it costs 0 + 0 + 1 = 1.
     */
    private static final int[][] PREF_SUFF_TRANSITION_TEMPLATE = {{2,  -1,       -1,      -1}, // PREF
                                                                  {0,  -1,       0,       -1}, // TRUNC
                                                                  {3,  -1,       3,       -1}, // STEM
                                                                  {-1, -1,       -1,      0 }, // TRUNCSUFF
                                                                  {-1, -1,       -1,      1 }, // SUFF
                                                                  {1,  -1,       1,       -1}};// COMPOUND

    static {
        TRANSITION_TEMPLATE.put(LanguageCode.GERMAN, SIMPLE_TRANSITION_TEMPLATE);
        TRANSITION_TEMPLATE.put(LanguageCode.DUTCH, SIMPLE_TRANSITION_TEMPLATE);
        TRANSITION_TEMPLATE.put(LanguageCode.SWEDISH, PREF_SUFF_TRANSITION_TEMPLATE);
        TRANSITION_TEMPLATE.put(LanguageCode.DANISH, PREF_SUFF_TRANSITION_TEMPLATE);
        TRANSITION_TEMPLATE.put(LanguageCode.NORWEGIAN_BOKMAL, PREF_SUFF_TRANSITION_TEMPLATE);
        TRANSITION_TEMPLATE.put(LanguageCode.NORWEGIAN_NYNORSK, PREF_SUFF_TRANSITION_TEMPLATE);
    }
    private static final int[] SIMPLE_WEIGHT_TABLE = {1, 1};
    private static final int[] PREF_SUFF_WEIGHT_TABLE = {1, 1, 0, 0};
    private static final Map<LanguageCode, int[]> WEIGHTS = new HashMap<>();
    static {
        WEIGHTS.put(LanguageCode.GERMAN, SIMPLE_WEIGHT_TABLE);
        WEIGHTS.put(LanguageCode.DUTCH, SIMPLE_WEIGHT_TABLE);
        WEIGHTS.put(LanguageCode.SWEDISH, PREF_SUFF_WEIGHT_TABLE);
        WEIGHTS.put(LanguageCode.DANISH, PREF_SUFF_WEIGHT_TABLE);
        WEIGHTS.put(LanguageCode.NORWEGIAN_BOKMAL, PREF_SUFF_WEIGHT_TABLE);
        WEIGHTS.put(LanguageCode.NORWEGIAN_NYNORSK, PREF_SUFF_WEIGHT_TABLE);
    }

    CompoundTransitionTable(final AnalysisDictionary d) {
        this.tagStart = d.tagStart;

        final String[] posList = POS_MAP.get(d.language);
        final int[][] transitionTemplate = TRANSITION_TEMPLATE.get(d.language);

        this.numStates = transitionTemplate[0].length;
        int pos = 0;
        this.transitionTable = new int[d.tagEnd - d.tagStart][this.numStates];
        for (char c = this.tagStart; c < d.tagEnd; c++) {
            final String pos_tag = d.tags[c - this.tagStart];
            // When the tag is not in posList, pos ends at posList.length and selects the
            // template's last row. Each template therefore needs exactly one more row than its
            // list.
            for (pos = 0; pos < posList.length; pos++) {
                if (posList[pos].equals(pos_tag)) {
                    break; // found pos
                }
            }
            System.arraycopy(transitionTemplate[pos], 0, transitionTable[c - this.tagStart], 0, this.numStates);
        }
        this.weightTable = WEIGHTS.get(d.language);
    }

    /**
     * Takes a position in the transition table, and a POS tag, and returns the state that the transition leads to.
     * @param curState The current state.
     * @param posT Then next POS tag.
     * @return State that the transition leads to, or -1 if the table transitions to an error state.
     */
    public int transition(final int curState, final char posT) {
        // posT must lie in [tagStart, tagEnd) and curState below numStates, or this throws
        // ArrayIndexOutOfBoundsException.
        return transitionTable[posT - tagStart][curState];
    }

     /**
     * Returns the weight of a state.
     *
     * @param state the state..
     * @return the integer weight, the number of components incorporated into the new word analysis.
     */
    public int weight(final int state) {
        // The weight table has one entry per state.
        return weightTable[state];
    }

    /**
     * Returns the number of possible states.
     */
    public int getNumStates() {
        return numStates;
    }
}
