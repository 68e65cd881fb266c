/*
 * Turns an integer category number into its Persian category tag string by direct array lookup.
 * The class only holds static data and a static lookup, and its private constructor keeps it from
 * being instantiated. Each tag is returned exactly as stored, including any quote, backquote or
 * hyphen characters inside it.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

public final class PersianCatTag {
    /**
     * Position in this array is the category number, so tag(0) yields "ADJ" and tag(1) yields
     * "ADJ_'". Inserting, removing or reordering an entry shifts every later index and changes the
     * tag returned for every category number that points past that spot.
     */
    static String[] tags = {"ADJ", "ADJ_'", "ADJ_A", "ADJ_A_An", "ADJ_A_SG", "ADJ_An", "ADJ_At", "ADJ_I", "ADJ_I_An", "ADJ_I_SG", "ADJ_SG", "ADJ_`_An", "ADJ_h_sil_1", "ADJ_h_sil_2", "ADJ_h_sil_SG_1", "ADJ_h_sil_SG_2", "ADJ_hto0_At_1", "ADJ_hto0_At_2", "ADJ_htoG_An_1", "ADJ_htoG_An_2", "ADJ_htoG_An_3", "ADJ_w_1", "ADJ_w_2", "ADJ_w_An_1", "ADJ_w_An_2", "ADJ_w_An_3", "ADV", "A_VINF_1", "A_VINF_2", "A_VINTRINF_1", "A_VINTRINF_2", "A_VINTRPST_1", "A_VINTRPST_2", "A_VINTRPtP_1", "A_VINTRPtP_2", "A_VINTR_1", "A_VINTR_2", "A_VPST_1", "A_VPST_2", "A_VPtP_1", "A_VPtP_2", "A_V_1", "A_V_2", "CONJ", "DEM_ADJ", "DEM_PRO", "DEM_PRO_A", "EMPH_REFL_PRO_1", "EMPH_REFL_PRO_2", "INDEF_PRO_1", "INDEF_PRO_2", "INDEF_PRO_3", "INTERJ", "INTER_PRO_1", "INTER_PRO_2", "INTER_PRO_3", "INTER_PRO_4", "INTER_PRO_A_3", "INTER_PRO_I_3", "INTER_PRO_h_sil_2", "INTER_PRO_h_sil_3", "MODAL_PRO", "N", "NProp", "NProp_'", "NProp_A", "NProp_A_SG", "NProp_I", "NProp_I_An", "NProp_I_SG", "NProp_SG", "NProp_`", "NProp_`_SG", "NProp_h_sil_1", "NProp_h_sil_2", "NProp_w_1", "NProp_w_2", "NProp_w_3", "N_'", "N_'_At", "N_'_SG", "N_A", "N_A_An", "N_A_At", "N_A_SG", "N_An", "N_An_At", "N_An_In", "N_At", "N_I", "N_I_An", "N_I_At", "N_I_SG", "N_SG", "N_`", "N_`_An", "N_h_sil_1", "N_h_sil_2", "N_hto0_At_1", "N_hto0_At_2", "N_htoG_An_1", "N_htoG_An_2", "N_htoG_An_3", "N_tto0_At_1", "N_tto0_At_2",  "N_w_1", "N_w_2", "N_w_3", "N_w_An_1", "N_w_An_2", "N_w_An_3", "N_w_An_4", "PART", "PREP_'_1", "PREP_'_2", "PREP_1", "PREP_2", "PREP_A_NC_NP", "PREP_Aw_1", "PREP_Aw_2", "PREP_Aw_NC_1", "PREP_Aw_NC_2", "PREP_IRREG", "PREP_NC_1", "PREP_NC_2", "PREP_NC_NP_2", "PREP_`_NC_NP", "PREP_h_sil_2", "PREP_h_sil_NC_2", "PRO_1PL", "PRO_1SG", "PRO_2PL", "PRO_2SG", "PRO_3PL", "PRO_3SG", "Pref-0", "Pref_V_IMPER_bi", "Pref_V_IMPER_biI", "Pref_V_IMPF", "Pref_V_IMPF_SUBJ_bi", "Pref_V_IMPF_SUBJ_biI", "Pref_V_NEG_1", "Pref_V_NEG_2", "Pref_V_NEG_IMPF", "REFL_PRO", "REL_PRO", "Suff-0", "Suff_1PL_COP_IIm", "Suff_1SG_COP_am", "Suff_2PL_COP_IId", "Suff_2SG_COP_I", "Suff_3PL_COP_Iand", "Suff_3SG_COP_ZWNJAast", "Suff_3SG_COP_IF_C_ih", "Suff_3SG_COP_IF_V_h", "Suff_3SG_COP_ast", "Suff_COP_Aw", "Suff_COP_C", "Suff_COP_I", "Suff_COP_h_sil", "Suff_COP_uw", "Suff_DO_ZWNJrA", "Suff_DO_rA", "Suff_DO_uw", "Suff_EZ_1", "Suff_EZ_2", "Suff_EZ_3", "Suff_EZ_4", "Suff_EZ_5", "Suff_EZ_6", "Suff_INDEF_REL_1", "Suff_INDEF_REL_2", "Suff_INDEF_REL_3", "Suff_INDEF_REL_COP_1", "Suff_INDEF_REL_COP_2", "Suff_INDEF_REL_COP_3", "Suff_PL_ZWNJhA", "Suff_PL_ZWNJhA_COP", "Suff_PL_ZWNJhA_INDEF_REL", "Suff_PL_ZWNJhA_POSS", "Suff_PL_An_1", "Suff_PL_An_2", "Suff_PL_An_INDEF_REL_1", "Suff_PL_An_INDEF_REL_2", "Suff_PL_An_POSS_1", "Suff_PL_An_POSS_2", "Suff_PL_At_1", "Suff_PL_At_2", "Suff_PL_At_INDEF_REL_1", "Suff_PL_At_INDEF_REL_2", "Suff_PL_At_POSS_1", "Suff_PL_At_POSS_2", "Suff_PL_EZ_ZWNJhAI", "Suff_PL_EZ_IF_AI", "Suff_PL_EZ_hAI", "Suff_PL_IF_A", "Suff_PL_In", "Suff_PL_In_INDEF_REL", "Suff_PL_In_POSS", "Suff_PL_hA", "Suff_PL_hA_COP", "Suff_PL_hA_INDEF_REL", "Suff_PL_hA_POSS", "Suff_POSS_Aw", "Suff_POSS_C", "Suff_POSS_COP_IF_Aw", "Suff_POSS_COP_IF_C", "Suff_POSS_COP_IF_h_sil", "Suff_POSS_Ih_sil", "Suff_POSS_PL", "Suff_POSS_h_sil_IF", "Suff_V", "Suff_VPST", "Suff_VPST_POSS", "Suff_V_IMPER", "Suff_V_IMPER_PL", "Suff_V_IMPER_PL_POSS", "Suff_V_IMPER_POSS", "Suff_V_POSS", "V", "VCOMP", "VCOMPINF", "VCOMPPST", "VCOMPPtP", "VCOMP_Aw", "VINF", "VINTR", "VINTRCOMP", "VINTRCOMPINF", "VINTRCOMPPST", "VINTRCOMPPtP", "VINTRINF", "VINTRPST", "VINTRPtP", "VINTR_uw_1", "VINTR_uw_2", "VPST", "VPtP", "V_Aw", "V_BE", "V_SUBJ", "V_uw_1", "V_uw_2", "X_VINF_1", "X_VINF_2", "X_VINTRINF_1", "X_VINTRINF_2", "X_VINTRPST_1", "X_VINTRPST_2", "X_VINTRPtP_1", "X_VINTRPtP_2", "X_VINTR_1", "X_VINTR_2", "X_VPST_1", "X_VPST_2", "X_VPtP_1", "X_VPtP_2", "X_V_1", "X_V_2", "X_V_Aw_1", "X_V_Aw_2"};


    /**
     * Never called, so no instance exists and all access goes through the static members.
     */
    private PersianCatTag() {
    }

    /**
     * No range check is made: any i below zero or at or above tags.length throws
     * ArrayIndexOutOfBoundsException. Each call for the same i returns the same String object from
     * the array.
     */
    public static String tag(int i) {
        return tags[i];
    }
}
