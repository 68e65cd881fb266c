/*
 * Holds a fixed table of category names and returns a name for its numeric code, which is the
 * position in the table. The class cannot be instantiated and exposes only the static lookup, so
 * callers convert integer category codes to strings through tag.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

/**
 * This static class codes up a final, closed table of
 * tags. In fact it's a fairly long list of category names,
 * and any names from this list could be either a part
 * of speech, or something else.
 */
public final class UrduCatTag {

    /**
     * Private so the class is used only through its static members.
     */
    private UrduCatTag() {

    }

    /**
     * Codes are zero-based positions, so inserting, removing or reordering names changes the
     * meaning of every code after that point; names mix word-class and affix labels.
     */
    static String[] tags = new String[] {
        "ADJ_PART", "ADV", "Afmo", "Ama", "Ama_wU", "Amo", "Au",
        "Au_iz_i", "Au_iz_}e", "Au_wU", "Au_wU_STEM", "Aux",
        "CO_VERB-Eng", "FW", "NUMBER", "NUMBER_Ama", "NUMBER_IRREG",
        "NUMBER_O_no_wU", "NUMBER_VDRP_1", "NUMBER_VDRP_2",
        "NUMBER_e_no_wU", "NUMBER_no_wU", "NUMBER_wU_only", "N_C_An",
        "N_C_At", "N_C_In", "N_C_In_iz_i", "N_IRREG", "N_IRREG_O_iz_2",
        "N_IRREG_iz_i", "N_IRREG_iz_}e", "N_t_At", "N_t_At_iz_i",
        "Nfcmy", "Nfcmy_PERS", "Nfcmy_V", "Nfcmya", "Nfco_C_SG_PERS",
        "Nfco_V_PL_PERS", "Nfcu_C", "Nfcu_C_At", "Nfcu_C_At_iz_i",
        "Nfcu_C_In", "Nfcu_C_PERS", "Nfcu_C_VDRP_1", "Nfcu_C_VDRP_1_At",
        "Nfcu_C_VDRP_1_PERS", "Nfcu_C_VDRP_2", "Nfcu_C_VDRP_2_At",
        "Nfcu_C_VDRP_2_PERS", "Nfcu_C_VDRP_2_iz_i", "Nfcu_C_iz_i",
        "Nfcu_C_no_wU", "Nfcu_C_no_wU_iz_i", "Nfcu_C_t_At", "Nfcu_C_t_At_iz_i",
        "Nfcu_V", "Nfcu_V_STEM", "Nfcu_V_iz_}e", "NmcmI`", "NmcmI`_no_wU",
        "NmcmIo", "Nmcma", "NmcmaU", "NmcmaU_V", "Nmcma_PERS", "Nmcma_no_wU",
        "Nmcmo", "Nmcmo_At", "Nmcmo_At_iz_2", "Nmcmo_At_no_wU", "Nmcmo_PERS",
        "Nmcmo_PERS_iz_2", "Nmcmo_V", "Nmcmo_iz_2", "Nmcmo_no_wU",
        "Nmcmo_no_wU_iz_2", "Nmcu_C", "Nmcu_C_An", "Nmcu_C_An_iz_i", "Nmcu_C_At",
        "Nmcu_C_At_iz_i", "Nmcu_C_In", "Nmcu_C_In_PERS", "Nmcu_C_In_iz_i",
        "Nmcu_C_PERS", "Nmcu_C_PERS_iz_i", "Nmcu_C_VDRP_1", "Nmcu_C_VDRP_1_At",
        "Nmcu_C_VDRP_2", "Nmcu_C_VDRP_2_At", "Nmcu_C_iz_i", "Nmcu_V",
        "Nmcu_V_PERS", "Nmcu_V_iz_}e", "Nprop", "Nprop_PERS", "Nprop_PLC",
        "POSS", "PRO_IU_no_O", "PRO_OIU", "PRO_OIU_wU", "PRO_OIwU",
        "PRO_no_O", "PRO_no_O_STEM", "Pref-0", "Suff-0", "Suff_AM-A",
        "Suff_AM-I", "Suff_AM-O", "Suff_AM-e", "Suff_Af-O", "Suff_Aux",
        "Suff_C-Ati", "Suff_C-at", "Suff_C-atIU", "Suff_C-ati", "Suff_C-atwU",
        "Suff_C_An", "Suff_C_At", "Suff_C_F_PL", "Suff_C_In", "Suff_C_O",
        "Suff_C_OBL", "Suff_C_VOC", "Suff_N-0", "Suff_NC-A", "Suff_NC-AU",
        "Suff_NC-I", "Suff_NC-IA", "Suff_NC-IU", "Suff_NC-I`", "Suff_NC-Iw",
        "Suff_NC-O", "Suff_NC-e", "Suff_NCP-IAU", "Suff_NCP-IU",
        "Suff_NCP-IwU", "Suff_NCP-e", "Suff_NCP-w", "Suff_NCP-wU",
        "Suff_NF-0", "Suff_NM-0", "Suff_NUM_O", "Suff_NUM_Ord",
        "Suff_NUM_e", "Suff_NV-AU", "Suff_NV-IO", "Suff_NV-aIO",
        "Suff_NV-a}e", "Suff_NV-}I", "Suff_NV-}IU", "Suff_NV-}e",
        "Suff_NVP-&U", "Suff_NVP-IwU", "Suff_NVP-a}e", "Suff_NVP-}IAU",
        "Suff_NVP-}IU", "Suff_NVP-}IwU", "Suff_NVP-}e", "Suff_PRO-I",
        "Suff_PRO-IU", "Suff_PRO-OIU", "Suff_PRO-OwU", "Suff_PRO-e",
        "Suff_V-0", "Suff_V_C_INF",
        "Suff_V_C_IV", "Suff_V_C_P", "Suff_V_C_POL",
        "Suff_V_C_SJN", "Suff_V_F_PL", "Suff_V_OBL",
        "Suff_V_V_INF", "Suff_V_V_IV", "Suff_V_V_P",
        "Suff_V_V_POL", "Suff_V_V_POL_2", "Suff_V_V_SJN", "Suff_V_Vi_P",
        "Suff_iz-2", "Suff_iz-e", "Suff_iz-i", "V_Aux", "V_BAREE", "V_BE",
        "V_BE_PAST", "V_BE_PERF", "V_BE_PRES", "V_BE_SJN", "V_C",
        "V_C_IRREG", "V_C_VDRP_1", "V_C_VDRP_2", "V_C_no_POL", "V_INF_IV_STEM",
        "V_POL_STEM", "V_P_STEM", "V_SUBJ_STEM", "V_V",
        "V_Vi_P_SJN", "V_no_P_C", "V_no_P_V", "V_no_P_V_no_SJN", "Vi_P_STEM"
    };

    /**
     * Indexes the table directly; a negative code or one at or past the table length throws
     * ArrayIndexOutOfBoundsException rather than returning a default.
     */
    public static String tag(int i) {
        return tags[i];
    }
}
