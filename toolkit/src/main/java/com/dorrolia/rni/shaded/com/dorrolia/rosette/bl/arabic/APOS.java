/*
 * Lists the Arabic part-of-speech and affix codes that analyses carry, each with an integer value
 * and three flags: casing, pronoun and demonstrative pronoun. Each constant's value is its
 * declaration position plus a fixed base, and intToPOS reverses that by indexing a cached array.
 * Values therefore depend on declaration order, so inserting or reordering constants shifts the
 * value of every constant after that point. Each flag comes from the constructor a constant uses,
 * and constants declared without arguments get all three false.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

/**
 * Part of Speech IDs for Arabic codes.
 */
public enum APOS {
    ABBREV,
    ADJ,
    ADV,
    CONJ,
    CV,               // verb form for CV_ suffix
    /**
     * The DEM_PRON_ forms set only the demonstrative flag, which ArabicAnalysis.setPartOfSpeech
     * turns into the tag "DEM_PRON".
     */
    DEM_PRON_F(false, false, true),
    DEM_PRON_FD(false, false, true),
    DEM_PRON_FP(false, false, true),
    DEM_PRON_FS(false, false, true),
    DEM_PRON_MD(false, false, true),
    DEM_PRON_MP(false, false, true),
    DEM_PRON_MS(false, false, true),
    DET,              // determiner
    EMPH_PART,
    EOS,
    EXCEPT_PART,
    FOCUS_PART,
    FUNC_WORD,
    FUT_PART,
    INTERJ,
    INTERROG_PART,
    IV,
    IV_PASS,
    NEG_PART,
    NOUN,
    NOUN_PROP,
    NUM,
    NUMERIC_COMMA,
    OATH,
    PART,
    PREP,              // preposition
    /**
     * The PRON_ forms set only the pronoun flag, which ArabicAnalysis.computePos tests on the
     * first suffix code and setPartOfSpeech reports as "PRONOUN".
     */
    PRON_1P(false, true, false),
    PRON_1S(false, true, false),
    PRON_2D(false, true, false),
    PRON_2FP(false, true, false),
    PRON_2FS(false, true, false),
    PRON_2MP(false, true, false),
    PRON_2MS(false, true, false),
    PRON_3D(false, true, false),
    PRON_3FP(false, true, false),
    PRON_3FS(false, true, false),
    PRON_3MP(false, true, false),
    PRON_3MS(false, true, false),
    PUNC,
    PV,
    PV_PASS,
    RC_PART,
    REL_ADV,
    REL_PRON,        // relative pronoun
    SUB_CONJ,        // subordinating conjunction
    VERB_PART,    // verb particle
    //  POS/Suffix mappings follow:
    CASE_DEF_ACC(true),
    CASE_DEF_GEN(true),
    CASE_DEF_NOM(true),
    CASE_INDEF_ACC(true),
    CASE_INDEF_GEN(true),
    CASE_INDEF_NOM(true),
    CVSUFF_DO_1P,     // for CV suffixes
    CVSUFF_DO_1S,
    CVSUFF_DO_3D,
    CVSUFF_DO_3FP,
    CVSUFF_DO_3FS,
    CVSUFF_DO_3MP,
    CVSUFF_DO_3MS,
    CVSUFF_SUBJ_2FS,
    CVSUFF_SUBJ_2MP,
    CVSUFF_SUBJ_2MS,
    FUT,                 // future particle
    IV1P,         // verb persons, genders and numbers
    IV1S,
    IV2D,
    IV2FP,
    IV2FS,
    IV2MP,
    IV2MS,
    IV3FD,
    IV3FP,
    IV3FS,
    IV3MD,
    IV3MP,
    IV3MS,
    IVSUFF_DO_1P,
    IVSUFF_DO_1S,
    IVSUFF_DO_2D,
    IVSUFF_DO_2FP,
    IVSUFF_DO_2FS,
    IVSUFF_DO_2MP,
    IVSUFF_DO_2MS,
    IVSUFF_DO_3D,
    IVSUFF_DO_3FP,
    IVSUFF_DO_3FS,
    IVSUFF_DO_3MP,
    IVSUFF_DO_3MS,
    IVSUFF_MOOD_I, // Indicative Mood Suffixes
    IVSUFF_MOOD_J, // Jussive Mood Suffixes
    IVSUFF_MOOD_S, // Subjunctive Mood Suffixes
    IVSUFF_SUBJ_2FS_MOOD_I,
    IVSUFF_SUBJ_2FS_MOOD_SJ,
    IVSUFF_SUBJ_3D_MOOD_I,
    IVSUFF_SUBJ_3D_MOOD_SJ,
    IVSUFF_SUBJ_3FP,
    IVSUFF_SUBJ_3MP_MOOD_I,
    IVSUFF_SUBJ_3MP_MOOD_SJ,
    IVSUFF_SUBJ_D_MOOD_I,
    IVSUFF_SUBJ_D_MOOD_SJ,
    IVSUFF_SUBJ_FP,
    IVSUFF_SUBJ_MP_MOOD_I,
    IVSUFF_SUBJ_MP_MOOD_SJ,
    JUS,                 // jussive particle
    NON_ALPHABETIC,         // not a word, such as 2006 or <
    NON_ARABIC,           // word out of the Arabic alphabet
    NOUN_MP,
    NOUN_MS,
    NO_FUNC,
    /**
     * Casing codes are the ones the ArabicAnalysis constructor pulls out of the suffix list into
     * its single case slot. NSUFF_FEM_PL and NSUFF_FEM_SG pass false, so they stay with the
     * ordinary suffix codes.
     */
    NSUFF_FEM_DU_ACC(true),   // dual and plural nominal markers, with or without possessive suffixes
    NSUFF_FEM_DU_ACC_POSS(true),
    NSUFF_FEM_DU_GEN(true),
    NSUFF_FEM_DU_GEN_POSS(true),
    NSUFF_FEM_DU_NOM(true),
    NSUFF_FEM_DU_NOM_POSS(true),
    NSUFF_FEM_PL(false),
    NSUFF_FEM_SG(false),
    NSUFF_MASC_DU_ACC(true),
    NSUFF_MASC_DU_ACC_POSS(true),
    NSUFF_MASC_DU_GEN(true),
    NSUFF_MASC_DU_GEN_POSS(true),
    NSUFF_MASC_DU_NOM(true),
    NSUFF_MASC_DU_NOM_POSS(true),
    NSUFF_MASC_PL_ACC(true),
    NSUFF_MASC_PL_ACC_POSS(true),
    NSUFF_MASC_PL_GEN(true),
    NSUFF_MASC_PL_GEN_POSS(true),
    NSUFF_MASC_PL_NOM(true),
    NSUFF_MASC_PL_NOM_POSS(true),
    POSS_PRON_1P,     // suffixes indicating possessive pronouns
    POSS_PRON_1S,
    POSS_PRON_2D,
    POSS_PRON_2FP,
    POSS_PRON_2FS,
    POSS_PRON_2MP,
    POSS_PRON_2MS,
    POSS_PRON_3D,
    POSS_PRON_3FP,
    POSS_PRON_3FS,
    POSS_PRON_3MP,
    POSS_PRON_3MS,
    PVSUFF_DO_1P,
    PVSUFF_DO_1S,
    PVSUFF_DO_2D,
    PVSUFF_DO_2FP,
    PVSUFF_DO_2FS,
    PVSUFF_DO_2MP,
    PVSUFF_DO_2MS,
    PVSUFF_DO_3D,
    PVSUFF_DO_3FP,
    PVSUFF_DO_3FS,
    PVSUFF_DO_3MP,
    PVSUFF_DO_3MS,
    PVSUFF_SUBJ_1P,
    PVSUFF_SUBJ_1S,
    PVSUFF_SUBJ_2D,
    PVSUFF_SUBJ_2FP,
    PVSUFF_SUBJ_2FS,
    PVSUFF_SUBJ_2MP,
    PVSUFF_SUBJ_2MS,
    PVSUFF_SUBJ_3FD,
    PVSUFF_SUBJ_3FP,
    PVSUFF_SUBJ_3FS,
    PVSUFF_SUBJ_3MD,
    PVSUFF_SUBJ_3MP,
    PVSUFF_SUBJ_3MS,
    SUB,
    VERB_PASSIVE,
    /**
     * DEM_PRON and POSS_PRON use the no-argument constructor, so all three of their flags are
     * false; only the gendered and numbered forms above set a flag.
     */
    DEM_PRON,
    POSS_PRON,
    SUBSTANTIVE,
    CVSUFF_SUBJ_2D,
    CVSUFF_SUBJ_2FP,
    /**
     * UNKNOWN is declared last, so its value is POS_LIMIT minus one.
     */
    UNKNOWN;

    /**
     * First value handed out: ABBREV, at ordinal 0, gets 1536, and ADJ gets 1537.
     */
    static final int POS_BASE = 1536;

    /**
     * Cached because values() builds a new array on every call, and intToPOS indexes this array on
     * each lookup.
     */
    private static final APOS[] VALUES = APOS.values();

    /**
     * Exclusive upper bound: POS_BASE plus the number of constants.
     */
    private static final int POS_LIMIT = POS_BASE + VALUES.length;

    private final int value = ordinal() + POS_BASE;
    private final boolean casing;
    private final boolean pronoun;
    private final boolean demonstrativePronoun;

    /**
     * Used by every constant declared without arguments, so all three flags are false.
     */
    APOS() {
        this.casing = false;
        this.pronoun = false;
        this.demonstrativePronoun = false;
    }

    APOS(final boolean casing) {
        this.casing = casing;
        this.pronoun = false;
        this.demonstrativePronoun = false;
    }

    APOS(final boolean casing, final boolean pronoun, final boolean demonstrativePronoun) {
        this.casing = casing;
        this.pronoun = pronoun;
        this.demonstrativePronoun = demonstrativePronoun;
    }

    public int getValue() {
        return value;
    }

    public boolean isCasing() {
        return casing;
    }

    public boolean isPronoun() {
        return pronoun;
    }

    public boolean isDemonstrativePronoun() {
        return demonstrativePronoun;
    }

    /**
     * Inverse of getValue; for example, 1537 minus 1536 gives index 1, which is ADJ. Anything
     * below 1536 or at or above POS_LIMIT throws AssertionError, an Error rather than an
     * Exception.
     */
    public static APOS intToPOS(int x) {
        if (x < POS_BASE || x >= POS_LIMIT) {
            throw new AssertionError();
        }
        return VALUES[x - POS_BASE];
    }
}
