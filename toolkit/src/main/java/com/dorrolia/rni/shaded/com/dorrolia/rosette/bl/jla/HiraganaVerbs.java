/*
 * Maps a run of conjugated hiragana to a dictionary form by driving a finite-state machine held in
 * three parallel static tables. findHiraganaDictForm feeds the characters of the text range
 * through delta, starting at kStartState. When the range is used up, or a character has no edge,
 * it feeds CP_END_MARKER instead. If that edge exists, it follows a chain of single-edge states,
 * appending each edge's character until kFinalState is reached, and returns those characters. The
 * tables are shared static arrays that the shown methods only read.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

/**
 * Data and methods for mapping from conjugated hiragana verbs to dictionary forms.
 */
final class HiraganaVerbs {
    /**
     * Every lookup begins here; its edges span gOffsets[38]=87 to gOffsets[39]=97, so the first
     * step of delta scans ten candidate characters.
     */
    static final int kStartState = 38;
    /**
     * Reaching this state ends the output chain; both run-off loops compare against it rather than
     * checking for a missing edge.
     */
    static final int kFinalState = 163;
    /**
     * Returned by delta when no edge matches; -1 is never a valid state index, so callers test for
     * it before using the result as a state.
     */
    static final int FAILURE_STATE = -1;
    /**
     * Edge label that is never read from the text: the search feeds it after the last consumed
     * character to ask whether the match may end there and output may begin.
     */
    static final char CP_END_MARKER = 0xfffc;

    /**
     * Holder for static tables and functions only; the private constructor keeps it from being
     * instantiated.
     */
    private HiraganaVerbs() {
    }

    // FSA-related static data and operations.
    static final int[] gTransitions = new int[]{
            163, 163, 129, 129, 25,
            111, 70, 31, 127, 153,
            137, 141, 137, 129, 141,
            5, 89, 135, 141, 141,
            108, 102, 141, 141, 141,
            141, 128, 141, 141, 45,
            102, 143, 18, 141, 141,
            141, 128, 108, 141, 141,
            141, 141, 141, 141, 44,
            33, 114, 72, 106, 72,
            65, 29, 71, 6, 116,
            75, 40, 72, 61, 22,
            72, 17, 116, 72, 58,
            60, 42, 72, 95, 76,
            13, 125, 69, 40, 74,
            72, 123, 8, 120, 116,
            35, 121, 116, 116, 116,
            10, 75, 77, 59, 91,
            122, 18, 30, 110, 62,
            100, 78, 118, 72, 105,
            72, 112, 115, 108, 4,
            88, 57, 54, 66, 50,
            14, 39, 34, 15, 67,
            63, 64, 63, 21, 61,
            20, 37, 72, 104, 105,
            116, 56, 116, 73, 116,
            116, 53, 52, 19, 129,
            137, 129, 156, 23, 61,
            156, 49, 156, 72, 156,
            40, 72, 72, 156, 132,
            138, 24, 125, 134, 106,
            96, 126, 36, 141, 149,
            108, 87, 6, 12, 141,
            82, 99, 141, 152, 141,
            152, 11, 141, 6, 46,
            9, 141, 141, 141, 141,
            141, 141, 141, 145, 108,
            80, 93, 141, 146, 108,
            79, 92, 142, 154, 93,
            141, 154, 90, 144, 141,
            141, 150, 151, 141, 69,
            139, 137, 108, 153, 141,
            149, 84, 141, 26, 148,
            124, 141, 11, 83, 141,
            141, 137, 136, 16, 27,
            7, 137, 16, 27, 7,
            141, 141, 141, 141, 154,
            93, 141, 141, 154, 90,
            144, 132, 103, 129, 129,
            3, 107, 141, 141, 141,
            129, 129, 41, 129, 129,
            129, 129, 129, 137, 51,
            117, 119, 35, 32, 68,
            55, 113, 131, 141, 141,
            141, 108, 87, 12, 82,
            109, 129, 129, 129, 103,
            133, 129, 157, 34, 48,
            157, 157, 157, 66, 35,
            116, 157, 116, 157, 116,
            35, 116, 116, 157, 116,
            116, 157, 130, 8, 43,
            129, 141, 140, 137, 5,
            89, 135, 129, 129, 141,
            160, 160, 2, 160, 2,
            8, 103, 129, 129, 160,
            129, 160, 162, 94, 162,
            94, 106, 28, 162, 162,
            69, 137, 137, 162, 129,
            137, 137, 162, 69, 137,
            137, 162, 159, 159, 101,
            109, 11, 159, 159, 6,
            141, 141, 141, 141, 159,
            141, 141, 141, 141, 141,
            141, 81, 9, 141, 148,
            124, 141, 11, 141, 6,
            141, 101, 98, 141, 26,
            155, 86, 142, 6, 141,
            141, 11, 159, 141, 141,
            141, 141, 141, 141, 141,
            141, 159, 141, 141, 141,
            102, 141, 141, 141, 141,
            159, 128, 108, 141, 141,
            141, 141, 102, 143, 18,
            141, 141, 141, 159, 128,
            108, 45, 141, 141, 141,
            141, 141, 141, 141, 141,
            141, 159, 141, 26, 155,
            86, 142, 6, 141, 141,
            11, 81, 9, 159, 141,
            148, 124, 141, 11, 141,
            6, 101, 98, 141, 155,
            88, 141, 6, 141, 141,
            13, 85, 9, 159, 141,
            147, 124, 141, 13, 141,
            6, 101, 97, 141, 141,
            159, 141, 141, 159, 141,
            159, 158, 161, 0, 0,
            0, 1, 0};

    /**
     * For each state s, its outgoing edges are the entries k with gOffsets[s] <= k <
     * gOffsets[s+1], taken in gCharacters as the label and in gTransitions as the target, so the
     * values must not decrease. State 47 has 106 twice and so has no edges. State 0 spans 0 to 1,
     * a single edge labelled gCharacters[0] whose target gTransitions[0] is 163, the final state.
     */
    static final int[] gOffsets = new int[]{
            0, 1, 2, 3, 9,
            10, 11, 12, 13, 14,
            15, 18, 27, 38, 44,
            47, 48, 49, 53, 54,
            55, 62, 63, 67, 68,
            69, 70, 71, 72, 73,
            76, 77, 78, 80, 83,
            84, 85, 86, 87, 97,
            98, 99, 100, 101, 102,
            103, 105, 106, 106, 107,
            108, 109, 111, 112, 113,
            114, 117, 118, 119, 120,
            121, 122, 123, 125, 126,
            128, 129, 130, 134, 135,
            136, 137, 140, 141, 143,
            145, 149, 150, 158, 167,
            177, 183, 188, 193, 196,
            199, 201, 202, 203, 204,
            207, 210, 213, 219, 221,
            222, 226, 230, 233, 237,
            241, 247, 249, 250, 251,
            255, 258, 259, 268, 269,
            270, 276, 277, 279, 282,
            284, 286, 287, 289, 292,
            295, 299, 302, 304, 306,
            307, 308, 312, 314, 315,
            316, 318, 321, 325, 327,
            329, 332, 334, 335, 340,
            343, 347, 348, 351, 353,
            355, 366, 388, 397, 409,
            423, 433, 454, 474, 476,
            479, 481, 482, 483, 484,
            485, 486, 487, 488};

    /**
     * Edge labels, indexed in parallel with gTransitions and grouped per state by gOffsets; while
     * matching, a label is compared with an input character, and during run-off it is the
     * character appended to the output.
     */
    static final char[] gCharacters = new char[]{
            0x308b, 0x3046, 0x3044, 0x3044, 0x304b,
            0x304c, 0x304f, 0x3051, 0x3055, 0x305f,
            0x3093, 0x3070, 0x3066, 0x3070, 0x308b,
            0x305b, 0x3057, 0x3059, 0x3044, 0x3081,
            0x305d, 0x304c, 0x304f, 0x3052, 0x3055,
            0x6c17, 0x3059, 0x3044, 0x3081, 0x304b,
            0x304c, 0x304f, 0x3051, 0x3052, 0x3055,
            0x6c17, 0x3059, 0x305d, 0x3044, 0x3081,
            0x304f, 0x3052, 0x3055, 0x6c17, 0x305b,
            0x3057, 0x3059, 0x3089, 0x308c, 0x3044,
            0x305b, 0x3057, 0x3059, 0x308c, 0x3066,
            0x305f, 0x3088, 0x308b, 0x308c, 0x306a,
            0x3066, 0x307e, 0x308a, 0x3044, 0x3051,
            0x304b, 0x304f, 0x3044, 0x306a, 0x3063,
            0x3059, 0x3063, 0x308d, 0x3087, 0x305f,
            0x3066, 0x3055, 0x308c, 0x305f, 0x3066,
            0x3087, 0x305f, 0x3066, 0x3070, 0x3046,
            0x307e, 0x305f, 0x3044, 0x3067, 0x304d,
            0x3059, 0x304f, 0x306a, 0x3053, 0x3055,
            0x3057, 0x6765, 0x305f, 0x3046, 0x308c,
            0x3066, 0x307e, 0x3093, 0x308d, 0x3063,
            0x3055, 0x3057, 0x3057, 0x3055, 0x306a,
            0x307e, 0x3063, 0x308c, 0x305f, 0x306a,
            0x308c, 0x305b, 0x308c, 0x305f, 0x308c,
            0x304d, 0x3063, 0x3070, 0x305b, 0x308c,
            0x308b, 0x3089, 0x308b, 0x3093, 0x3044,
            0x3044, 0x3051, 0x304b, 0x304f, 0x3093,
            0x3046, 0x3066, CP_END_MARKER, 0x307e, 0x308c,
            CP_END_MARKER, 0x3067, CP_END_MARKER, 0x3089, CP_END_MARKER,
            0x308d, 0x3089, 0x308a, CP_END_MARKER, 0x305f,
            0x305f, 0x3089, 0x3063, 0x308b, 0x308c,
            0x306a, 0x307e, 0x308a, 0x3044, 0x305f,
            0x3088, 0x3089, 0x308c, 0x306a, 0x3066,
            0x3055, 0x307e, 0x305a, 0x305b, 0x3093,
            0x308c, 0x306a, 0x306c, 0x306d, 0x3055,
            0x3056, 0x3080, 0x305a, 0x305b, 0x308c,
            0x306c, 0x3093, 0x3080, 0x305b, 0x305d,
            0x3055, 0x3057, 0x3059, 0x305b, 0x305d,
            0x3055, 0x3057, 0x3059, 0x305b, 0x3057,
            0x3059, 0x305b, 0x3057, 0x3059, 0x305b,
            0x3059, 0x308c, 0x308c, 0x308c, 0x3087,
            0x305f, 0x3066, 0x3087, 0x305f, 0x3066,
            0x305f, 0x307e, 0x3066, 0x3084, 0x305f,
            0x3064, 0x3066, 0x6613, 0x307e, 0x305f,
            0x3066, 0x3044, 0x3044, 0x3051, 0x304b,
            0x304f, 0x3044, 0x3051, 0x304b, 0x304f,
            0x3044, 0x305b, 0x3059, 0x3044, 0x305b,
            0x3057, 0x3059, 0x3044, 0x305b, 0x3057,
            0x3059, 0x305f, 0x3088, 0x3066, 0x308d,
            0x306a, 0x307e, 0x304d, 0x3057, 0x308a,
            0x3046, 0x305f, 0x3089, 0x308b, 0x3066,
            0x305f, 0x308b, 0x3066, 0x3070, 0x3044,
            0x3046, 0x3048, 0x304a, 0x3063, 0x305b,
            0x308f, 0x3057, 0x3059, 0x3046, 0x3044,
            0x3044, 0x3088, 0x3089, 0x306a, 0x3055,
            0x307e, 0x3089, 0x305b, 0x3059, 0x3087,
            0x305f, 0x3066, CP_END_MARKER, 0x308c, 0x3067,
            CP_END_MARKER, CP_END_MARKER, CP_END_MARKER, 0x307e, 0x308d,
            0x308a, CP_END_MARKER, 0x3070, CP_END_MARKER, 0x308b,
            0x308d, 0x3089, 0x308a, CP_END_MARKER, 0x3089,
            0x308a, CP_END_MARKER, 0x308b, 0x308c, 0x3044,
            0x308b, 0x3064, 0x305f, 0x3044, 0x305b,
            0x3057, 0x3059, 0x3044, 0x308b, 0x304e,
            CP_END_MARKER, CP_END_MARKER, 0x307e, CP_END_MARKER, 0x307e,
            0x308c, 0x308d, 0x3089, 0x308a, CP_END_MARKER,
            0x3089, CP_END_MARKER, CP_END_MARKER, 0x307e, CP_END_MARKER,
            0x307e, 0x308c, 0x3060, CP_END_MARKER, CP_END_MARKER,
            0x308d, 0x3089, 0x308a, CP_END_MARKER, 0x3059,
            0x3089, 0x308a, CP_END_MARKER, 0x308d, 0x3089,
            0x308a, CP_END_MARKER, CP_END_MARKER, CP_END_MARKER,
            0x3079, 0x307e, 0x306a, CP_END_MARKER, CP_END_MARKER,
            0x308c, 0x3088, 0x308b, 0x308d, 0x3093,
            CP_END_MARKER, 0x305a, 0x305f, 0x3066, 0x306c,
            0x3070, 0x3080, 0x3055, 0x3056, 0x305a,
            0x305f, 0x3064, 0x3066, 0x306a, 0x306c,
            0x306d, 0x3070, 0x3079, 0x307e, 0x3080,
            0x3084, 0x3088, 0x3089, 0x308b, 0x308c,
            0x308d, 0x3093, 0x6613, CP_END_MARKER, 0x3044,
            0x3081, 0x3089, 0x308a, 0x304f, 0x3052,
            0x3055, 0x6c17, CP_END_MARKER, 0x3044, 0x3081,
            0x3089, 0x304c, 0x304f, 0x3052, 0x3055,
            0x6c17, CP_END_MARKER, 0x3059, 0x305d, 0x308a,
            0x3044, 0x3081, 0x3089, 0x304c, 0x304f,
            0x3051, 0x3052, 0x3055, 0x6c17, CP_END_MARKER,
            0x3059, 0x305d, 0x304b, 0x308a, 0x305a, 0x305f,
            0x3088, 0x308b, 0x3066, 0x308d, 0x306c, 0x3093,
            CP_END_MARKER, 0x3080, 0x3084, 0x3088, 0x3089,
            0x308b, 0x308c, 0x308d, 0x3093, 0x6613, 0x3055,
            0x3056, CP_END_MARKER, 0x305a, 0x305f, 0x3064, 0x3066,
            0x306a, 0x306c, 0x306d, 0x3079, 0x307e, 0x3080,
            0x3088, 0x3089, 0x308b, 0x308c, 0x308d, 0x3093,
            0x6613, 0x3055, 0x3056, CP_END_MARKER, 0x305a, 0x305f,
            0x3064, 0x3066, 0x306a, 0x306c, 0x306d, 0x3079,
            0x307e, 0x3080, 0x3089, CP_END_MARKER, 0x3093, 0x3070,
            CP_END_MARKER, 0x3046, CP_END_MARKER, 0x3067, 0x3057,
            0x304d, 0x6765, 0x3059, 0x307e, 0x3044};

    /**
     * MappingMachine non-final transition function.
     *
     * <p>Given a current MappingMachine state and an input character,
     * returns the next state or HiraganaVerbs::FAILURE_STATE if there is no transition defined on
     * c in state s.
     *
     * @param s state to start from.
     * @param c character to transition on.
     * @return next state.
     */
    static int delta(final int s, final char c) {
        // The edges of s occupy the half-open range from gOffsets[s] to gOffsets[s+1]; because s+1
        // is read too, s must be a state from 0 to 162 and never FAILURE_STATE.
        int k1 = gOffsets[s];
        int k2 = gOffsets[s + 1];
        // Linear scan that returns the target of the first matching label; the labels within a
        // state are not kept in order, so the whole range may be checked.
        for (; k1 < k2; ++k1) {
            if (gCharacters[k1] == c) {
                return gTransitions[k1];
            }
        }
        // Also the result for a state with no edges at all, since then the loop body never runs.
        return FAILURE_STATE;
    }

    /**
     * Returns a hiragana dictionary form of the longest verb that may end @c text
     * or null if no match. The offset of the reading is not returned. It is expected
     * this be called with a whole "word," not runs of hiragana.
     * @param text the text to process.
     * @param start the possible start of the verb.
     * @param end the possible end of the verb.
     * @return a string forming a dictionary form, null if no match.
     */
    static String findHiraganaDictForm(final char[] text, final int start, final int end) {
        // Collects only the characters emitted after the end marker; consumed input is never
        // copied here, so the result is the chain's output alone.
        StringBuilder sb = new StringBuilder();

        // Start at kStartState, transition until hitting last character.
        // Remember that final marker is external to the text.
        int s = HiraganaVerbs.kStartState;
        // Keeps each lookup result apart from s, so a failed lookup does not overwrite the state
        // needed for the end-marker retry.
        int newS;
        int p;
        // Consumes the range one character at a time; an empty range (start >= end) skips straight
        // to the end-marker lookup after the loop.
        for (p = start; p < end; ++p) {
            newS = HiraganaVerbs.delta(s, text[p]);

            // No transition on this character? Try to end the match here, otherwise fail.
            if (newS == HiraganaVerbs.FAILURE_STATE) {
                // The first character without an edge stops consumption: the match is ended just
                // before it, and the text from p to end is ignored rather than rejected.
                newS = HiraganaVerbs.delta(s, HiraganaVerbs.CP_END_MARKER);

                // will not get a match? fail.
                if (newS == HiraganaVerbs.FAILURE_STATE) {
                    // Neither the character nor an end of match is allowed in this state, so the
                    // text has no mapping.
                    return null;
                }

                // run it off.
                s = newS;
                // Emits the output chain; on this path the method returns from inside the loop
                // over the text.
                while (true) {
                    // Each state on the chain must have exactly one edge, so the next character
                    // and state are fixed; this check runs only with assertions enabled.
                    assert HiraganaVerbs.gOffsets[s + 1] - HiraganaVerbs.gOffsets[s] == 1;

                    // The output character is the label of that single edge, read at the state's
                    // first offset.
                    sb.append(HiraganaVerbs.gCharacters[HiraganaVerbs.gOffsets[s]]);

                    // Termination depends on the tables: the loop stops only when the chain
                    // reaches kFinalState.
                    s = HiraganaVerbs.gTransitions[HiraganaVerbs.gOffsets[s]];
                    if (s == HiraganaVerbs.kFinalState) {
                        return sb.toString();
                    }
                }
            }

            // Advances only on a real transition; the failure branch above always returns and
            // never falls through to here.
            s = newS;
        }

        // Get to final and try to end the match.
        newS = HiraganaVerbs.delta(s, HiraganaVerbs.CP_END_MARKER);

        // The whole range was consumed, but the state reached cannot end a match; the start state
        // after an empty range is one such case, since none of its ten edge labels is the end
        // marker.
        if (newS == HiraganaVerbs.FAILURE_STATE) {
            return null;
        }

        // s is now the first state of the output chain; the end-marker edge itself adds no
        // character.
        s = newS;
        // Same run-off as in the early-end branch, used when every character of the range was
        // consumed.
        while (true) {
            assert HiraganaVerbs.gOffsets[s + 1] - HiraganaVerbs.gOffsets[s] == 1;

            sb.append(HiraganaVerbs.gCharacters[HiraganaVerbs.gOffsets[s]]);

            s = HiraganaVerbs.gTransitions[HiraganaVerbs.gOffsets[s]];
            if (s == HiraganaVerbs.kFinalState) {
                // Returns the emitted characters; a chain that starts at state 0, for example,
                // yields gCharacters[0] alone before reaching 163.
                return sb.toString();
            }
        }
    }
}
