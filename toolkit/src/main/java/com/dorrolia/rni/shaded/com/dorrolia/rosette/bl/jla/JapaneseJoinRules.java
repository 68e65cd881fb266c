package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import static com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla.JapaneseJoinRule.ANY;
import static com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla.JapaneseLexcode.*;

/**
 * The join rules that merge adjacent Japanese lexemes (a stem and its inflection, a number and a
 * counter, a place name and its suffix), and the connection rules that adjust the cost of
 * adjacent pairs. {@link JapaneseLexeme} picks a join table by the tags of the two lexemes and
 * takes the first rule of it that accepts them; some rules are named there by id.
 * <p>
 * The tables hold the basic joins only. The connection tables are empty: no pair cost is adjusted.
 */
final class JapaneseJoinRules {
    private JapaneseJoinRules() {
    }

    private static JapaneseJoinRule rule(int id, int lPOS, int lSUBPOS, int lCONJUG, int rPOS, int rSUBPOS,
            int rCONJUG, JapaneseJoinRule.How how, int thisPOS, int thisCONJUG, boolean inflection, boolean derived,
            String ending, int optionsMask) {
        return new JapaneseJoinRule(id, lPOS, lSUBPOS, lCONJUG, rPOS, rSUBPOS, rCONJUG, how, thisPOS, thisCONJUG,
                inflection, derived, ending.toCharArray(), optionsMask);
    }

    /**
     * A stem of the given tags followed by an inflectional suffix: an inflected word of the stem's
     * part of speech and conjugation thisCONJUG, whose lemma is the stem plus the ending.
     */
    private static JapaneseJoinRule inflection(int id, int pos, int lCONJUG, int rSUBPOS, int rCONJUG,
            int thisCONJUG, String ending) {
        return rule(id, pos, ANY, lCONJUG, e_POS_FS, rSUBPOS, rCONJUG, JapaneseJoinRule.How.eNeither, pos,
                thisCONJUG, true, false, ending, 0);
    }

    /**
     * A verb stem followed by an adjectival-noun suffix: a derived adjectival noun.
     */
    private static JapaneseJoinRule adjectivalNoun(int pos) {
        return rule(1, pos, ANY, ANY, e_POS_FS, e_SUBPOS_FS_I, e_CONJUG_AN, JapaneseJoinRule.How.eNeither,
                e_POS_AN, 0, false, true, "", 0);
    }

    /** Table 0: numbers, and a number with its counter (unless numbers are kept apart). */
    static final JapaneseJoinRule[] g_NN_JoinRules = {
        rule(1, e_POS_NN, ANY, ANY, e_POS_NN, ANY, ANY, JapaneseJoinRule.How.eNeither, e_POS_NN, 0, false, false,
                "", 0),
        rule(2, e_POS_NN, ANY, ANY, e_POS_NU, ANY, ANY, JapaneseJoinRule.How.eNeither, e_POS_NN, 0, false, false,
                "", XlaOption.SeparateNumbersFromCounters.asMask()),
    };

    /** Table 1: ichidan verbs; the first rule's ending also completes a bare stem. */
    static final JapaneseJoinRule[] g_V1_JoinRules = {
        inflection(3, e_POS_V1, ANY, ANY, e_CONJUG_V1, e_CONJUG_V1, "る"),
        rule(4, e_POS_V1, ANY, ANY, e_POS_V, ANY, e_CONJUG_R, JapaneseJoinRule.How.eNeither, e_POS_V1, e_CONJUG_V1,
                true, true, "る", 0),
    };

    /** Table 2: adjectives. */
    static final JapaneseJoinRule[] g_AJ_JoinRules = {
        inflection(4, e_POS_AJ, ANY, e_SUBPOS_FS_I, e_CONJUG_AJ, e_CONJUG_AJ, "い"),
    };

    /** Table 3: godan verbs, one rule per conjugation row. */
    static final JapaneseJoinRule[] g_V5_JoinRules = {
        inflection(1, e_POS_V5, e_CONJUG_B, ANY, e_CONJUG_B, e_CONJUG_B, "ぶ"),
        inflection(2, e_POS_V5, e_CONJUG_G, ANY, e_CONJUG_G, e_CONJUG_G, "ぐ"),
        inflection(3, e_POS_V5, e_CONJUG_K, ANY, e_CONJUG_K, e_CONJUG_K, "く"),
        inflection(4, e_POS_V5, e_CONJUG_M, ANY, e_CONJUG_M, e_CONJUG_M, "む"),
        inflection(5, e_POS_V5, e_CONJUG_N, ANY, e_CONJUG_N, e_CONJUG_N, "ぬ"),
        inflection(6, e_POS_V5, e_CONJUG_R, ANY, e_CONJUG_R, e_CONJUG_R, "る"),
        inflection(7, e_POS_V5, e_CONJUG_S, ANY, e_CONJUG_S, e_CONJUG_S, "す"),
        inflection(8, e_POS_V5, e_CONJUG_T, ANY, e_CONJUG_T, e_CONJUG_T, "つ"),
        inflection(9, e_POS_V5, e_CONJUG_W, ANY, e_CONJUG_W, e_CONJUG_W, "う"),
    };

    /** Table 4: sa-hen verbs. */
    static final JapaneseJoinRule[] g_VS_JoinRules = {
        inflection(1, e_POS_VS, e_CONJUG_S, e_SUBPOS_FS_I, e_CONJUG_SURU, e_CONJUG_S, "する"),
        inflection(2, e_POS_VS, e_CONJUG_Z, e_SUBPOS_FS_I, e_CONJUG_ZURU, e_CONJUG_Z, "ずる"),
    };

    /** Table 5: other irregular verbs. */
    static final JapaneseJoinRule[] g_VX_JoinRules = {};

    /** Table 6: a place name and its suffix, keeping the place-name tags. */
    static final JapaneseJoinRule[] g_WS_NP_P_JoinRules = {
        rule(22, e_POS_NP, e_SUBPOS_NP_P, ANY, e_POS_WS, e_SUBPOS_WS_NP_P, ANY, JapaneseJoinRule.How.eRight,
                e_POS_NP, 0, false, false, "", 0),
    };

    /** Table 7: two runs of unknown katakana. */
    static final JapaneseJoinRule[] g_UNKNOWN_JoinRules = {
        rule(24, e_POS_UNKNOWN, e_SUBPOS_UNKNOWN_1, ANY, e_POS_UNKNOWN, e_SUBPOS_UNKNOWN_1, ANY,
                JapaneseJoinRule.How.eNeither, e_POS_UNKNOWN, 0, false, false, "", 0),
    };

    /**
     * Table 8: a word and the separators after it. Such joins are made without searching the
     * table and are reported as its rule 0, which gives no tags.
     */
    static final JapaneseJoinRule[] g_WHITESPACE_JoinRules = {
        rule(0, ANY, ANY, ANY, ANY, ANY, ANY, JapaneseJoinRule.How.eNeither, 0, 0, false, false, "", 0),
    };

    /** Table 9: an adjective-forming suffix and its inflection. */
    static final JapaneseJoinRule[] g_WS_A_JoinRules = {
        rule(25, e_POS_WS, e_SUBPOS_WS_A, ANY, e_POS_FS, e_SUBPOS_FS_I, e_CONJUG_AJ, JapaneseJoinRule.How.eNeither,
                e_POS_AJ, e_CONJUG_AJ, true, false, "い", 0),
    };

    /** Tables 10 to 13: verb stems with an adjectival-noun suffix. */
    static final JapaneseJoinRule[] g_V1_AN_JoinRules = {adjectivalNoun(e_POS_V1)};
    static final JapaneseJoinRule[] g_V5_AN_JoinRules = {adjectivalNoun(e_POS_V5)};
    static final JapaneseJoinRule[] g_VS_AN_JoinRules = {adjectivalNoun(e_POS_VS)};
    static final JapaneseJoinRule[] g_VX_AN_JoinRules = {adjectivalNoun(e_POS_VX)};

    /** The join tables by the index JapaneseLexeme uses for them. */
    static final JapaneseJoinRule[][] joinRuleTables = {
        g_NN_JoinRules, g_V1_JoinRules, g_AJ_JoinRules, g_V5_JoinRules, g_VS_JoinRules, g_VX_JoinRules,
        g_WS_NP_P_JoinRules, g_UNKNOWN_JoinRules, g_WHITESPACE_JoinRules, g_WS_A_JoinRules,
        g_V1_AN_JoinRules, g_V5_AN_JoinRules, g_VS_AN_JoinRules, g_VX_AN_JoinRules,
    };

    static final char[] str_GA = "が".toCharArray();
    static final char[] str_KARA = "から".toCharArray();
    static final char[] str_KEREDO = "けれど".toCharArray();
    static final char[] str_NONI = "のに".toCharArray();
    static final char[] str_SHI = "し".toCharArray();
    static final char[] str_TO = "と".toCharArray();

    static final ConnectionRule2[] g_SI_TE_I_KU_ConnectionRules = {};
    static final ConnectionRule2[] g_PL2_ConnectionRules = {};
    static final ConnectionRule2[] g_NC_ConnectionRules = {};
    static final ConnectionRule2[] g_NP_HS_ConnectionRules = {};
    static final ConnectionRule2[] g_PL_ConnectionRules = {};
    static final ConnectionRule2[] g_AJ_ConnectionRules = {};
    static final ConnectionRule2[] g_D_ConnectionRules = {};
    static final ConnectionRule2[] g_AA_ConnectionRules = {};
    static final ConnectionRule2[] g_AN_TARU_ConnectionRules = {};
    static final ConnectionRule2[] g_AN_ConnectionRules = {};
    static final ConnectionRule2[] g_VN_ConnectionRules = {};
    static final ConnectionRule2[] g_V5_ConnectionRules = {};
    static final ConnectionRule2[] g_NN_ConnectionRules = {};
    static final ConnectionRule2[] g_WS_ConnectionRules = {};
    static final ConnectionRule2[] g_V_KA_ConnectionRules = {};
    static final ConnectionRule2[] g_NR_PL_0_ConnectionRules = {};
    static final ConnectionRule2[] g_WS_M_FS_M_ConnectionRules = {};
    static final ConnectionRule2[] g_V_GA_ConnectionRules = {};
    static final ConnectionRule2[] g_V_KARA_ConnectionRules = {};
    static final ConnectionRule2[] g_V_KEREDO_ConnectionRules = {};
    static final ConnectionRule2[] g_V_NONI_ConnectionRules = {};
    static final ConnectionRule2[] g_V_SHI_ConnectionRules = {};
    static final ConnectionRule2[] g_V_TO_ConnectionRules = {};
    static final ConnectionRule2[] g_V_ConnectionRules = {};
    static final ConnectionRule2[] g_NI_Verb_ConnectionRules = {};
    static final ConnectionRule2[] g_Compound_Verb_ConnectionRules = {};
    static final ConnectionRule2[] g_I_ConnectionRules = {};
    static final ConnectionRule2[] g_STEM_ConnectionRules = {};
}
