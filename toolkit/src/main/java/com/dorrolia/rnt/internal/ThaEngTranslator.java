/*
 * Romanizes Thai tokens into lowercase Latin text using one of two transliterators picked at
 * construction: ICU's built-in Thai-Latin transform, or a custom ISO 11940-2 pipeline built from
 * ICU rule strings. For the ISO path, private methods return blocks of ICU transform rules.
 * createISO119402Transliterator compiles fifteen blocks, registers each under an id in ICU's
 * global registry, then looks them up again as one compound transliterator that runs them in a
 * fixed order. Early stages rewrite Thai spellings and insert Latin marker letters (d, s, w, a, o)
 * that later stages treat as consonants or vowels, so stage order and the marker letters in each
 * set must stay in step.
 */
package com.dorrolia.rnt.internal;

import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.TranslationPair;
import com.dorrolia.shaded.com.ibm.icu.text.Transliterator;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Thai/English translation.
 */
public class ThaEngTranslator extends BasicTranslator {
    /**
     * ICU's built-in transform id, used only when the target domain asks for the ICU scheme; it
     * needs no registration because ICU ships it.
     */
    private static final String THAI_TO_LATIN = "Thai-Latin";
    /**
     * Assigned once in the constructor and never reassigned; every translateToken call on this
     * instance reads it, so whichever scheme was chosen at construction applies to all tokens.
     */
    private Transliterator transliterator;

    /**
     * @param fromDomain Used to construct parent class.
     * @param toDomain Used to construct parent class.
     * @param supportedOptions Used to construct parent class.
     */
    public ThaEngTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) {
        // Java requires the parent constructor first, so the parent already holds the domains
        // before the supported-pair check below can reject them.
        super(fromDomain, toDomain, supportedOptions);

        // Built only for the membership test on the next line, with null as its third argument.
        // Whether a match is found therefore depends on how TranslationPair.equals treats that
        // null field against the registered pairs.
        final TranslationPair tp = new TranslationPair(fromDomain, toDomain, null);

        // An unsupported pair throws before any transliterator is built, so a constructed instance
        // always has a non-null transliterator.
        if (BasicTranslatorFactory.getListOfSupportedTranslationPairs().contains(tp)) {
            // The target domain's scheme decides the rule set. The two ISO enum constants share
            // one branch, so both produce the same custom pipeline.
            if (toDomain.getTransliterationScheme().equals(TransliterationScheme.ICU)) {
                // ICU resolves this id from its own data. No rules from this class take part on
                // this path.
                transliterator = Transliterator.getInstance(THAI_TO_LATIN);
            } else if (toDomain.getTransliterationScheme().equals(TransliterationScheme.ISO_11940_2) ||
                       toDomain.getTransliterationScheme().equals(TransliterationScheme.ISO11940_2_2007)) {
                // Every ISO-scheme construction compiles and registers all fifteen stage rule
                // blocks again before building the compound transliterator, so construction costs
                // far more here than on the ICU path.
                transliterator = createISO119402Transliterator();
            } else {
                // Reached for a pair that passes the support check but whose scheme is neither ICU
                // nor one of the ISO variants.
                throw new RuntimeException("Translation pair not implemented: " + fromDomain + " -> " + toDomain);
            }
        } else {
            // The message shows both domains through their toString, so callers can see which
            // direction was rejected.
            throw new RuntimeException("Unsupported translation pair: " + fromDomain + " -> " + toDomain);
        }
    }

    /**
     * Both schemes go through translateTokenICUScheme. That method uses whatever transliterator
     * the constructor stored, so ISO-scheme instances also apply their custom pipeline there
     * despite its name.
     */
    @Override
    public List<IntermediateResult> translateToken(final String input) {
        // The list always holds exactly one entry, so callers that rank several candidates get no
        // alternatives from this class.
        List<IntermediateResult> results = translateTokenICUScheme(input);
        return results;
    }

    /**
     * Ignores languageOfOrigin and entityType. The result is the same as the one-argument overload
     * for the same input text.
     */
    @Override
    public List<IntermediateResult> translateToken(String input, LanguageCode languageOfOrigin, int entityType) {
        return translateToken(input);
    }

    /**
     * Runs the stored transliterator over the whole token once and lowercases the output with the
     * JVM default locale. For example, if the transliterator returned "Ao", the single result
     * would hold "ao", score 1.0, no unknown indices, language-of-origin index [0] and code
     * [THAI]. An empty input still yields one result, whose text is empty, rather than an empty
     * list.
     */
    public List<IntermediateResult> translateTokenICUScheme(final String input) {
        // Filled with exactly one element below; no path returns an empty list.
        List<IntermediateResult> results = new ArrayList<>();

        /**
         *  this one returns a single result which is lower cased transliteration of input
         */

        // transliterate input string
        String resultString = transliterator.transliterate(input).toLowerCase();

        // set score to 1
        double resultScore = 1.0;

        // don't think we have unknown indices
        List<Integer> unknownIndices = new ArrayList<Integer>();

        // we have just one LOO "index" and just one LOO code
        List<Integer> looIndices = new ArrayList<Integer>();
        // looIndices and looCodes are parallel lists. Entry 0 of one pairs with entry 0 of the
        // other, so they must stay the same length.
        List<LanguageCode> looCodes = new ArrayList<LanguageCode>();

        // probably that Thai is the only language of origin
        looIndices.add(0); // index in range of [0, results.length()]
        // The whole token is tagged as Thai-origin no matter what the text contains.
        looCodes.add(LanguageCode.THAI);

        // Constructor arguments, in order: text, score, unknown indices, language-of-origin
        // indices, language-of-origin codes.
        results.add(new IntermediateResult(resultString, resultScore, unknownIndices,
                                           looIndices, looCodes));

        // A fresh list per call, so callers may modify it without affecting later calls.
        return results;
    }

    /**
     * Every id must be registered before the getInstance call below parses the compound id, or
     * that lookup cannot resolve it. Each block is compiled on its own, so $variables defined in
     * one block are invisible to the others; that is why most blocks redefine $consonants and
     * $vowels. Within a block, ICU tries rules in order at each position and applies the first
     * match. It then moves past the output, so text consumed by an earlier entry, such as a
     * whole-token respelling in the first block, is not rescanned by later entries in that block.
     */
    private Transliterator createISO119402Transliterator() {
        // registering all rules in transliterator named Thai-ThaiOnetoOneWordMappings
        registerTransliteratorInstance("Thai-ThaiOnetoOneWordMappings", getDeletionRule52()
                                                                        + getDeletionRule56()
                                                                        + getDeletionRule57()
                                                                        + getDeletionRule58()
                                                                        + getConsonantExceptionRule1()
                                                                        + getConsonantExceptionRule2()
        );

        // registering all rules in transliterator named Thai-ThaiVowelTranspositions
        registerTransliteratorInstance("Thai-ThaiVowelTranspositions", getVowelTranspositionRules());
        // registering all rules in transliterator named Thai-ThaiDeletion5455
        registerTransliteratorInstance("Thai-ThaiDeletion5455", getDeletionRules5455());
        // registering all rules in transliterator named Thai-ThaiDeletion59510
        registerTransliteratorInstance("Thai-ThaiDeletion59510", getDeletionRules59510());
        // registering all rules in transliterator named Thai-ThaiDeletion511
        registerTransliteratorInstance("Thai-ThaiDeletion511", getDeletionRule511());
        // registering all rules in transliterator named Thai-ThaiConsonantExceptionRule4
        registerTransliteratorInstance("Thai-ThaiConsonantExceptionRule4", getConsonantExceptionRule4());

        // registering all rules in transliterator named Thai-ThaiGemination
        registerTransliteratorInstance("Thai-ThaiGemination", getGeminationRules());

        // registering all rules in transliterator named Thai-ThaiDeletion513
        registerTransliteratorInstance("Thai-ThaiDeletion513", getDeletionRule513());
        // registering all rules in transliterator named Thai-ThaiDeletion514
        registerTransliteratorInstance("Thai-ThaiDeletion514", getToneMarksDeletionRule());

        // registering all rules in transliterator named Thai-ThaiInsertionRule515
        registerTransliteratorInstance("Thai-ThaiInsertionRule515", getInsertionRule515());
        // registering all rules in transliterator named Thai-ThaiInsertionRule516
        registerTransliteratorInstance("Thai-ThaiInsertionRule516", getInsertionRule516());

        // registering all rules in transliterator named Thai-LatnVowelConversionRules
        registerTransliteratorInstance("Thai-LatnVowelConversionRules", getVowelConversionRules());
        // registering all rules in transliterator named Thai-LatnOInsertionRule20a
        registerTransliteratorInstance("Thai-LatnOInsertionRule20a", getOInsertionRule20a());
        // registering all rules in transliterator named Thai-LatnOInsertionRule20b
        registerTransliteratorInstance("Thai-LatnOInsertionRule20b", getOInsertionRule20b());
        // registering all consonant conversion rules in transliterator Thai-LatnConsonantConversionRules
        registerTransliteratorInstance("Thai-LatnConsonantConversionRules", getConsonantConversionRules());


        // The stages run left to right, each over the full output of the previous one: whole-token
        // respellings, vowel transposition, several deletions, gemination, marker cleanup,
        // tone-mark removal, vowel insertion, vowel conversion, o-insertion and finally consonant
        // conversion. Moving a stage changes which marker letters or Thai characters the later
        // stages' sets and contexts see.
        Transliterator trans = Transliterator.getInstance("Thai-ThaiOnetoOneWordMappings; Thai-ThaiVowelTranspositions;" +
                                                          "Thai-ThaiDeletion5455;Thai-ThaiDeletion59510;Thai-ThaiDeletion511;" +
                                                          "Thai-ThaiConsonantExceptionRule4;Thai-ThaiGemination;Thai-ThaiDeletion513;" +
                                                          "Thai-ThaiDeletion514;Thai-ThaiInsertionRule515;Thai-ThaiInsertionRule516;" +
                                                          "Thai-LatnVowelConversionRules;Thai-LatnOInsertionRule20a;" +
                                                          "Thai-LatnOInsertionRule20b;Thai-LatnConsonantConversionRules;", Transliterator.FORWARD);

        // Returned as a single forward transliterator; the constructor stores it as the instance's
        // only transliterator.
        return trans;
    }

    /**
     * Compiles a block of transliteration rules and registers it as a transliterator instance
     * that can later be looked up by its id.
     *
     * @param id    name of transliteration instance
     * @param rules transliteration rules
     */
    private static void registerTransliteratorInstance(String id, String rules) {

        // Compiles the rule text immediately. ICU throws IllegalArgumentException on a syntax
        // error, so a malformed rule in any block surfaces as an exception from this class's
        // constructor.
        Transliterator transliterator = Transliterator.createFromRules(id, rules, Transliterator.FORWARD);
        // The registry is process-wide, so once registered the id can be found by any later
        // Transliterator.getInstance call in the JVM, not only by this instance.
        Transliterator.registerInstance(transliterator);
    }

    /**
     * Part of the first pipeline stage. Each entry rewrites one exact whole-token spelling into a
     * respelling that later stages convert letter by letter. The [$] contexts on both sides tie an
     * entry to the token edges, so a listed spelling inside a longer token is left unchanged.
     */
    private String getDeletionRule52() {
        final String deleteFirstR = "[$] { \u0E01\u0E29\u0E35\u0E13\u0E32\u0E28\u0E23\u0E1E } [$] > \u0E01\u0E29\u0E35\u0E13\u0E32\u0E28\u0E1E;\n" +
                                    "[$] { \u0E01\u0E33\u0E2A\u0E23\u0E14 } [$] > \u0E01\u0E33\u0E2A\u0E14;\n" +
                                    "[$] { \u0E01\u0E33\u0E2A\u0E23\u0E27\u0E25 } [$] > \u0E01\u0E33\u0E2A\u0E27\u0E25;\n" +
                                    "[$] { \u0E40\u0E01\u0E35\u0E22\u0E23\u0E15\u0E34 } [$] > \u0E40\u0E01\u0E35\u0E22\u0E15;\n" +
                                    "[$] { \u0E02\u0E29\u0E35\u0E13\u0E32\u0E28\u0E23\u0E1E } [$] > \u0E02\u0E29\u0E35\u0E13\u0E32\u0E28\u0E1E;\n" +
                                    "[$] { \u0E08\u0E23\u0E34\u0E07 } [$] > \u0E08\u0E34\u0E07;\n" +
                                    "[$] { \u0E0B\u0E30\u0E0B\u0E23\u0E49\u0E32\u0E27 } [$] > \u0E0B\u0E30\u0E0B\u0E49\u0E32\u0E27;\n" +
                                    "[$] { \u0E42\u0E0B\u0E23\u0E21 } [$] > \u0E42\u0E0B\u0E21;\n" +
                                    "[$] { \u0E44\u0E0B\u0E23\u0E49 } [$] > \u0E44\u0E0B\u0E49;\n" +
                                    "[$] { \u0E1E\u0E19\u0E32\u0E28\u0E23\u0E21 } [$] > \u0E1E\u0E19\u0E32\u0E28\u0E21;\n" +
                                    "[$] { \u0E21\u0E32\u0E23\u0E04 } [$] > \u0E21\u0E32\u0E04;\n" +
                                    "[$] { \u0E41\u0E21\u0E23 } [$] > \u0E41\u0E21;\n" +
                                    "[$] { \u0E27\u0E19\u0E32\u0E28\u0E23\u0E21 } [$] > \u0E27\u0E19\u0E32\u0E28\u0E21;\n" +
                                    "[$] { \u0E28\u0E23\u0E31\u0E17\u0E18\u0E32 } [$] > \u0E28\u0E31\u0E17\u0E18\u0E32;\n" +
                                    "[$] { \u0E28\u0E23\u0E31\u0E22 } [$] > \u0E28\u0E31\u0E22;\n" +
                                    "[$] { \u0E28\u0E23\u0E32\u0E17\u0E18\u0E4C } [$] > \u0E28\u0E32\u0E17\u0E18\u0E4C;\n" +
                                    "[$] { \u0E28\u0E23\u0E32\u0E17\u0E18\u0E1E\u0E23\u0E15 } [$] > \u0E28\u0E32\u0E17\u0E18\u0E1E\u0E23\u0E15;\n" +
                                    "[$] { \u0E28\u0E23\u0E35 } [$] > \u0E28\u0E35;\n" +
                                    "[$] { \u0E28\u0E32\u0E23\u0E17 } [$] > \u0E28\u0E32\u0E17;\n" +
                                    "[$] { \u0E28\u0E35\u0E23\u0E29\u0E30 } [$] > \u0E28\u0E35\u0E29\u0E30;\n" +
                                    "[$] { \u0E40\u0E28\u0E23\u0E29\u0E10\u0E4C } [$] > \u0E40\u0E28\u0E29\u0E10\u0E4C;\n" +
                                    "[$] { \u0E40\u0E28\u0E23\u0E29\u0E10 } [$] > \u0E40\u0E28\u0E29\u0E10;\n" +
                                    "[$] { \u0E40\u0E28\u0E23\u0E49\u0E32 } [$] > \u0E40\u0E28\u0E49\u0E32;\n" +
                                    "[$] { \u0E42\u0E28\u0E23\u0E15\u0E23 } [$] > \u0E42\u0E28\u0E15\u0E23;\n" +
                                    "[$] { \u0E2A\u0E21\u0E40\u0E2A\u0E23\u0E47\u0E08 } [$] > \u0E2A\u0E21\u0E40\u0E2A\u0E47\u0E08;\n" +
                                    "[$] { \u0E2A\u0E21\u0E31\u0E04\u0E23 } [$] > \u0E2A\u0E21\u0E31\u0E04;\n" +
                                    "[$] { \u0E2A\u0E23\u0E07 } [$] > \u0E2A\u0E07;\n" +
                                    "[$] { \u0E2A\u0E23\u0E27\u0E07 } [$] > \u0E2A\u0E27\u0E07;\n" +
                                    "[$] { \u0E2A\u0E23\u0E27\u0E21 } [$] > \u0E2A\u0E27\u0E21;\n" +
                                    "[$] { \u0E2A\u0E23\u0E27\u0E25 } [$] > \u0E2A\u0E27\u0E25;\n" +
                                    "[$] { \u0E2A\u0E23\u0E49\u0E2D\u0E22 } [$] > \u0E2A\u0E49\u0E2D\u0E22;\n" +
                                    "[$] { \u0E2A\u0E23\u0E48\u0E32\u0E07 } [$] > \u0E2A\u0E48\u0E32\u0E07;\n" +
                                    "[$] { \u0E2A\u0E23\u0E49\u0E32\u0E07 } [$] > \u0E2A\u0E49\u0E32\u0E07;\n" +
                                    "[$] { \u0E2A\u0E23\u0E49\u0E32\u0E27\u0E40\u0E2A\u0E35\u0E22\u0E27 } [$] > \u0E2A\u0E49\u0E32\u0E27\u0E40\u0E2A\u0E35\u0E22\u0E27;\n" +
                                    "[$] { \u0E2A\u0E23\u0E30 } [$] > \u0E2A\u0E30;\n" +
                                    "[$] { \u0E2A\u0E23\u0E38\u0E07 } [$] > \u0E2A\u0E38\u0E07;\n" +
                                    "[$] { \u0E2A\u0E32\u0E21\u0E32\u0E23\u0E16 } [$] > \u0E2A\u0E32\u0E21\u0E32\u0E16;\n" +
                                    "[$] { \u0E2A\u0E32\u0E23\u0E17 } [$] > \u0E2A\u0E32\u0E17;\n" +
                                    "[$] { \u0E40\u0E2A\u0E23\u0E47\u0E08 } [$] > \u0E40\u0E2A\u0E47\u0E08;\n" +
                                    "[$] { \u0E2A\u0E23\u0E40\u0E2A\u0E23\u0E34\u0E0D } [$] > \u0E2A\u0E40\u0E2A\u0E23\u0E34\u0E0D;\n" +
                                    "[$] { \u0E40\u0E2A\u0E23\u0E34\u0E0D } [$] > \u0E40\u0E2A\u0E34\u0E0D;\n" +
                                    "[$] { \u0E2A\u0E23\u0E23\u0E40\u0E2A\u0E23\u0E34\u0E0D } [$] > \u0E2A\u0E23\u0E40\u0E2A\u0E23\u0E34\u0E0D;\n" +
                                    "[$] { \u0E40\u0E2A\u0E23\u0E34\u0E14 } [$] > \u0E40\u0E2A\u0E34\u0E14;\n" +
                                    "[$] { \u0E40\u0E2A\u0E23\u0E34\u0E21 } [$] > \u0E40\u0E2A\u0E34\u0E21;\n" +
                                    "[$] { \u0E41\u0E2A\u0E23\u0E49\u0E07 } [$] > \u0E41\u0E2A\u0E49\u0E07;\n" +
                                    "[$] { \u0E42\u0E2A\u0E23\u0E08 } [$] > \u0E42\u0E2A\u0E08;\n" +
                                    "[$] { \u0E44\u0E2A\u0E23\u0E49 } [$] > \u0E44\u0E2A\u0E49\u0E49;\n" +
                                    "[$] { \u0E40\u0E2E\u0E34\u0E23\u0E15\u0E0B\u0E4C } [$] > \u0E40\u0E2E\u0E34\u0E15\u0E0B\u0E4C;\n";
        final String deleteSecondR = "[$] { \u0E44\u0E01\u0E23\u0E28\u0E23\u0E35 } [$] > \u0E44\u0E01\u0E23\u0E28\u0E35;\n" +
                                     "[$] { \u0E19\u0E34\u0E23\u0E32\u0E28\u0E23\u0E31\u0E22 } [$] > \u0E19\u0E34\u0E23\u0E32\u0E28\u0E31\u0E22;\n" +
                                     "[$] { \u0E1B\u0E23\u0E30\u0E40\u0E2A\u0E23\u0E34\u0E10 } [$] > \u0E1B\u0E23\u0E30\u0E40\u0E2A\u0E34\u0E10;\n" +
                                     "[$] { \u0E1B\u0E23\u0E32\u0E23\u0E16\u0E19\u0E32 } [$] > \u0E1B\u0E23\u0E32\u0E16\u0E19\u0E32;\n" +
                                     "[$] { \u0E1B\u0E23\u0E32\u0E28\u0E23\u0E31\u0E22 } [$] > \u0E1B\u0E23\u0E32\u0E28\u0E31\u0E22;\n" +
                                     "[$] { \u0E23\u0E31\u0E07\u0E2A\u0E23\u0E31\u0E07 } [$] > \u0E23\u0E31\u0E07\u0E2A\u0E31\u0E07;\n";

        // The two lists never match the same token, because each entry only accepts one exact
        // whole token, so their concatenation order does not change any result.
        return deleteFirstR + deleteSecondR;
    }

    private String getDeletionRule56() {
        // \u0e1e\u0e23\u0e2b\u0e21 > \u0e1e\u0e23\u0e21
        final String thaiRules = "[$] { \u0E1E\u0E23\u0E2B\u0E21 } [$] > \u0E1E\u0E23\u0E21;\n" +
                                 "[$] { \u0E1E\u0E23\u0E2B\u0E21\u0E31\u0E0D\u0E15\u0E32 } [$] > \u0E1E\u0E23\u0E21\u0E31\u0E0D\u0E15\u0E32;\n" +
                                 "[$] { \u0E1E\u0E23\u0E2B\u0E21\u0E32 } [$] > \u0E1E\u0E23\u0E21\u0E32;\n" +
                                 "[$] { \u0E1E\u0E23\u0E2B\u0E21\u0E32\u0E13\u0E11\u0E4C } [$] > \u0E1E\u0E23\u0E21\u0E32\u0E13\u0E11\u0E4C;\n" +
                                 "[$] { \u0E1E\u0E23\u0E2B\u0E21\u0E32\u0E2A\u0E15\u0E23\u0E4C } [$] > \u0E1E\u0E23\u0E21\u0E32\u0E2A\u0E15\u0E23\u0E4C;\n" +
                                 "[$] { \u0E1E\u0E23\u0E2B\u0E21\u0E34\u0E19\u0E17\u0E23\u0E4C } [$] > \u0E1E\u0E23\u0E21\u0E34\u0E19\u0E17\u0E23\u0E4C;\n" +
                                 "[$] { \u0E1E\u0E23\u0E2B\u0E40\u0E21\u0E19\u0E17\u0E23\u0E4C } [$] > \u0E1E\u0E23\u0E40\u0E21\u0E19\u0E17\u0E23\u0E4C;\n" +
                                 "[$] { \u0E1E\u0E23\u0E2B\u0E40\u0E21\u0E28\u0E27\u0E23 } [$] > \u0E1E\u0E23\u0E40\u0E21\u0E28\u0E27\u0E23;\n" +
                                 "[$] { \u0E1E\u0E23\u0E32\u0E2B\u0E21\u0E13 } [$] > \u0E1E\u0E23\u0E32\u0E21\u0E13;\n" +
                                 "[$] { \u0E1E\u0E23\u0E32\u0E2B\u0E21\u0E13\u0E31\u0E28\u0E1A\u0E14 } [$] > \u0E1E\u0E23\u0E32\u0E21\u0E13\u0E31\u0E28\u0E1A\u0E14;\n" +
                                 "[$] { \u0E1E\u0E23\u0E32\u0E2B\u0E21 } [$] > \u0E1E\u0E23\u0E32\u0E21;\n";

        // Joined into the first stage after getDeletionRule52's entries, so an identical spelling
        // listed in both would be handled by that earlier block.
        return thaiRules;
    }

    private String getDeletionRule57() {
        // \u0e2d\u0e34 > ''
        final String thaiRules = "[$] { \u0E01\u0E23\u0E23\u0E14\u0E34 } [$] > \u0E01\u0E23\u0E23\u0E14;\n" +
                                 "[$] { \u0E01\u0E23\u0E30\u0E29\u0E31\u0E15\u0E23\u0E34\u0E22\u0E4C } [$] > \u0E01\u0E23\u0E30\u0E29\u0E31\u0E15\u0E23\u0E22\u0E4C;\n" +
                                 "[$] { \u0E01\u0E29\u0E31\u0E15\u0E23\u0E34\u0E22\u0E4C } [$] > \u0E01\u0E29\u0E31\u0E15\u0E23\u0E22\u0E4C;\n" +
                                 "[$] { \u0E01\u0E38\u0E0F\u0E34 } [$] > \u0E01\u0E38\u0E0F;\n" +
                                 "[$] { \u0E40\u0E01\u0E15\u0E38 } [$] > \u0E40\u0E01\u0E15;\n" +
                                 "[$] { \u0E42\u0E01\u0E0F\u0E34 } [$] > \u0E42\u0E01\u0E0F;\n" +
                                 "[$] { \u0E02\u0E31\u0E14\u0E2A\u0E21\u0E32\u0E18\u0E34 } [$] > \u0E02\u0E31\u0E14\u0E2A\u0E21\u0E32\u0E18;\n" +
                                 "[$] { \u0E04\u0E38\u0E13\u0E27\u0E38\u0E12\u0E34 } [$] > \u0E04\u0E38\u0E13\u0E27\u0E38\u0E12;\n" +
                                 "[$] { \u0E08\u0E31\u0E01\u0E23\u0E1E\u0E23\u0E23\u0E14\u0E34 } [$] > \u0E08\u0E31\u0E01\u0E23\u0E1E\u0E23\u0E23\u0E14;\n" +
                                 "[$] { \u0E08\u0E31\u0E01\u0E23\u0E27\u0E23\u0E23\u0E14\u0E34 } [$] > \u0E08\u0E31\u0E01\u0E23\u0E27\u0E23\u0E23\u0E14;\n" +
                                 "[$] { \u0E09\u0E31\u0E19\u0E17\u0E32\u0E19\u0E38\u0E21\u0E31\u0E15\u0E34 } [$] > \u0E09\u0E31\u0E19\u0E17\u0E32\u0E19\u0E38\u0E21\u0E31\u0E15;\n" +
                                 "[$] { \u0E0A\u0E32\u0E15\u0E34 } [$] > \u0E0A\u0E32\u0E15;\n" +
                                 "[$] { \u0E42\u0E0A\u0E15\u0E34 } [$] > \u0E42\u0E0A\u0E15;\n" +
                                 "[$] { \u0E0D\u0E32\u0E15\u0E34 } [$] > \u0E0D\u0E32\u0E15;\n" +
                                 "[$] { \u0E14\u0E23\u0E38\u0E13\u0E32\u0E13\u0E31\u0E15\u0E34 } [$] > \u0E14\u0E23\u0E38\u0E13\u0E32\u0E13\u0E31\u0E15;\n" +
                                 "[$] { \u0E18\u0E19\u0E32\u0E13\u0E31\u0E15\u0E34 } [$] > \u0E18\u0E19\u0E32\u0E13\u0E31\u0E15;\n" +
                                 "[$] { \u0E18\u0E32\u0E15\u0E38 } [$] > \u0E18\u0E32\u0E15;\n" +
                                 "[$] { \u0E1A\u0E31\u0E0D\u0E0D\u0E31\u0E15\u0E34 } [$] > \u0E1A\u0E31\u0E0D\u0E0D\u0E31\u0E15;\n" +
                                 "[$] { \u0E1B\u0E42\u0E01\u0E0F\u0E34 } [$] > \u0E1B\u0E42\u0E01\u0E0F;\n" +
                                 "[$] { \u0E1B\u0E0F\u0E34\u0E1A\u0E31\u0E15\u0E34 } [$] > \u0E1B\u0E0F\u0E34\u0E1A\u0E31\u0E15;\n" +
                                 "[$] { \u0E1B\u0E0F\u0E34\u0E27\u0E31\u0E15\u0E34 } [$] > \u0E1B\u0E0F\u0E34\u0E27\u0E31\u0E15;\n" +
                                 "[$] { \u0E1B\u0E10\u0E21\u0E2A\u0E21\u0E42\u0E1E\u0E18\u0E34 } [$] > \u0E1B\u0E10\u0E21\u0E2A\u0E21\u0E42\u0E1E\u0E18;\n" +
                                 "[$] { \u0E1B\u0E23\u0E19\u0E19\u0E34\u0E1A\u0E31\u0E15\u0E34 } [$] > \u0E1B\u0E23\u0E19\u0E19\u0E34\u0E1A\u0E31\u0E15;\n" +
                                 "[$] { \u0E1B\u0E23\u0E30\u0E01\u0E24\u0E15\u0E34 } [$] > \u0E1B\u0E23\u0E30\u0E01\u0E24\u0E15;\n" +
                                 "[$] { \u0E1B\u0E23\u0E30\u0E1E\u0E24\u0E15\u0E34 } [$] > \u0E1B\u0E23\u0E30\u0E1E\u0E24\u0E15;\n" +
                                 "[$] { \u0E1B\u0E23\u0E30\u0E27\u0E31\u0E15\u0E34 } [$] > \u0E1B\u0E23\u0E30\u0E27\u0E31\u0E15;\n" +
                                 "[$] { \u0E1B\u0E23\u0E30\u0E2A\u0E39\u0E15\u0E34 } [$] > \u0E1B\u0E23\u0E30\u0E2A\u0E39\u0E15;\n" +
                                 "[$] { \u0E1B\u0E23\u0E34\u0E22\u0E31\u0E15\u0E34 } [$] > \u0E1B\u0E23\u0E34\u0E22\u0E31\u0E15;\n" +
                                 "[$] { \u0E1B\u0E2A\u0E39\u0E15\u0E34 } [$] > \u0E1B\u0E2A\u0E39\u0E15;\n" +
                                 "[$] { \u0E1B\u0E31\u0E08\u0E40\u0E08\u0E01\u0E42\u0E1E\u0E18\u0E34 } [$] > \u0E1B\u0E31\u0E08\u0E40\u0E08\u0E01\u0E42\u0E1E\u0E18;\n" +
                                 "[$] { \u0E1B\u0E31\u0E0D\u0E0D\u0E31\u0E15\u0E34 } [$] > \u0E1B\u0E31\u0E0D\u0E0D\u0E31\u0E15;\n" +
                                 "[$] { \u0E1B\u0E32\u0E0F\u0E34\u0E2B\u0E32\u0E23\u0E34\u0E22\u0E4C } [$] > \u0E1B\u0E32\u0E0F\u0E34\u0E2B\u0E32\u0E23\u0E22\u0E4C;\n" +
                                 "[$] { \u0E1E\u0E22\u0E32\u0E18\u0E34 } [$] > \u0E1E\u0E22\u0E32\u0E18;\n" +
                                 "[$] { \u0E1E\u0E31\u0E01\u0E15\u0E23\u0E32\u0E01\u0E24\u0E15\u0E34 } [$] > \u0E1E\u0E31\u0E01\u0E15\u0E23\u0E32\u0E01\u0E24\u0E15;\n" +
                                 "[$] { \u0E1E\u0E34\u0E01\u0E31\u0E15\u0E34 } [$] > \u0E1E\u0E34\u0E01\u0E31\u0E15;\n" +
                                 "[$] { \u0E1E\u0E34\u0E1A\u0E31\u0E15\u0E34 } [$] > \u0E1E\u0E34\u0E1A\u0E31\u0E15;\n" +
                                 "[$] { \u0E40\u0E1E\u0E11\u0E39\u0E23\u0E34\u0E22\u0E4C } [$] > \u0E40\u0E1E\u0E11\u0E39\u0E23\u0E22\u0E4C;\n" +
                                 "[$] { \u0E20\u0E32\u0E04\u0E22\u0E32\u0E19\u0E38\u0E27\u0E31\u0E15\u0E34 } [$] > \u0E20\u0E32\u0E04\u0E22\u0E32\u0E19\u0E38\u0E27\u0E31\u0E15;\n" +
                                 "[$] { \u0E20\u0E39\u0E21\u0E34 } [$] > \u0E20\u0E39\u0E21;\n" +
                                 "[$] { \u0E21\u0E32\u0E15\u0E23\u0E1E\u0E24\u0E15\u0E34 } [$] > \u0E21\u0E32\u0E15\u0E23\u0E1E\u0E24\u0E15;\n" +
                                 "[$] { \u0E40\u0E21\u0E23\u0E38 } [$] > \u0E40\u0E21\u0E23;\n" +
                                 "[$] { \u0E23\u0E32\u0E0A\u0E27\u0E31\u0E15\u0E34 } [$] > \u0E23\u0E32\u0E0A\u0E27\u0E31\u0E15;\n" +
                                 "[$] { \u0E25\u0E2B\u0E38\u0E01\u0E32\u0E1A\u0E31\u0E15\u0E34 } [$] > \u0E25\u0E2B\u0E38\u0E01\u0E32\u0E1A\u0E31\u0E15;\n" +
                                 "[$] { \u0E27\u0E23\u0E23\u0E13\u0E1E\u0E24\u0E15\u0E34 } [$] > \u0E27\u0E23\u0E23\u0E13\u0E1E\u0E24\u0E15;\n" +
                                 "[$] { \u0E27\u0E31\u0E15\u0E34 } [$] > \u0E27\u0E31\u0E15;\n" +
                                 "[$] { \u0E27\u0E31\u0E22\u0E27\u0E38\u0E12\u0E34 } [$] > \u0E27\u0E31\u0E22\u0E27\u0E38\u0E12;\n" +
                                 "[$] { \u0E27\u0E34\u0E01\u0E24\u0E15\u0E34 } [$] > \u0E27\u0E34\u0E01\u0E24\u0E15;\n" +
                                 "[$] { \u0E27\u0E34\u0E01\u0E31\u0E15\u0E34 } [$] > \u0E27\u0E34\u0E01\u0E31\u0E15;\n" +
                                 "[$] { \u0E27\u0E34\u0E1A\u0E31\u0E15\u0E34 } [$] > \u0E27\u0E34\u0E1A\u0E31\u0E15;\n" +
                                 "[$] { \u0E27\u0E34\u0E21\u0E31\u0E15\u0E34 } [$] > \u0E27\u0E34\u0E21\u0E31\u0E15;\n" +
                                 "[$] { \u0E27\u0E34\u0E23\u0E31\u0E15\u0E34 } [$] > \u0E27\u0E34\u0E23\u0E31\u0E15;\n" +
                                 "[$] { \u0E2A\u0E21\u0E1A\u0E31\u0E15\u0E34 } [$] > \u0E2A\u0E21\u0E1A\u0E31\u0E15;\n" +
                                 "[$] { \u0E2A\u0E21\u0E42\u0E1E\u0E18\u0E34 } [$] > \u0E2A\u0E21\u0E42\u0E1E\u0E18;\n" +
                                 "[$] { \u0E2A\u0E21\u0E21\u0E15\u0E34 } [$] > \u0E2A\u0E21\u0E21\u0E15;\n" +
                                 "[$] { \u0E2A\u0E21\u0E21\u0E38\u0E15\u0E34 } [$] > \u0E2A\u0E21\u0E21\u0E38\u0E15;\n" +
                                 "[$] { \u0E2A\u0E21\u0E32\u0E1A\u0E31\u0E15\u0E34 } [$] > \u0E2A\u0E21\u0E32\u0E1A\u0E31\u0E15;\n" +
                                 "[$] { \u0E2A\u0E27\u0E32\u0E14\u0E34 } [$] > \u0E2A\u0E27\u0E32\u0E14;\n" +
                                 "[$] { \u0E2A\u0E31\u0E07\u0E06\u0E32\u0E13\u0E31\u0E15\u0E34 } [$] > \u0E2A\u0E31\u0E07\u0E06\u0E32\u0E13\u0E31\u0E15;\n" +
                                 "[$] { \u0E2A\u0E32\u0E40\u0E2B\u0E15\u0E38 } [$] > \u0E2A\u0E32\u0E40\u0E2B\u0E15;\n" +
                                 "[$] { \u0E2A\u0E38\u0E23\u0E31\u0E15\u0E34 } [$] > \u0E2A\u0E38\u0E23\u0E31\u0E15;\n" +
                                 "[$] { \u0E40\u0E2B\u0E15\u0E38 } [$] > \u0E40\u0E2B\u0E15;\n" +
                                 "[$] { \u0E2D\u0E19\u0E38\u0E21\u0E31\u0E15\u0E34 } [$] > \u0E2D\u0E19\u0E38\u0E21\u0E31\u0E15;\n" +
                                 "[$] { \u0E2D\u0E20\u0E34\u0E2A\u0E21\u0E42\u0E1E\u0E18\u0E34 } [$] > \u0E2D\u0E20\u0E34\u0E2A\u0E21\u0E42\u0E1E\u0E18;\n" +
                                 "[$] { \u0E2D\u0E31\u0E15\u0E42\u0E19\u0E21\u0E31\u0E15\u0E34 } [$] > \u0E2D\u0E31\u0E15\u0E42\u0E19\u0E21\u0E31\u0E15;\n" +
                                 "[$] { \u0E2D\u0E32\u0E13\u0E31\u0E15\u0E34 } [$] > \u0E2D\u0E32\u0E13\u0E31\u0E15;\n" +
                                 "[$] { \u0E2D\u0E32\u0E1A\u0E31\u0E15\u0E34 } [$] > \u0E2D\u0E32\u0E1A\u0E31\u0E15;\n" +
                                 "[$] { \u0E2D\u0E32\u0E23\u0E31\u0E15\u0E34 } [$] > \u0E2D\u0E32\u0E23\u0E31\u0E15;\n" +
                                 "[$] { \u0E2D\u0E38\u0E1A\u0E31\u0E15\u0E34 } [$] > \u0E2D\u0E38\u0E1A\u0E31\u0E15;\n" +
                                 "[$] { \u0E2D\u0E38\u0E1B\u0E1A\u0E31\u0E15\u0E34 } [$] > \u0E2D\u0E38\u0E1B\u0E1A\u0E31\u0E15;\n";

        // Every entry here is whole-token only, so these rewrites never touch these endings inside
        // longer words that are not listed.
        return thaiRules;
    }

    private String getDeletionRule58() {
        // \u0e2a\u0e34\u0e17\u0e18\u0e34 > \u0e2a\u0e34\u0e17
        final String thaiRules = "[$] { \u0E44\u0E01\u0E23\u0E2A\u0E34\u0E17\u0E18\u0E34 } [$] > \u0E44\u0E01\u0E23\u0E2A\u0E34\u0E17;\n" +
                                 "[$] { \u0E17\u0E23\u0E31\u0E1E\u0E22\u0E2A\u0E34\u0E17\u0E18\u0E34 } [$] > \u0E17\u0E23\u0E31\u0E1E\u0E22\u0E2A\u0E34\u0E17;\n" +
                                 "[$] { \u0E1A\u0E38\u0E04\u0E04\u0E25\u0E2A\u0E34\u0E17\u0E18\u0E34 } [$] > \u0E1A\u0E38\u0E04\u0E04\u0E25\u0E2A\u0E34\u0E17;\n" +
                                 "[$] { \u0E1A\u0E38\u0E23\u0E34\u0E21\u0E2A\u0E34\u0E17\u0E18\u0E34 } [$] > \u0E1A\u0E38\u0E23\u0E34\u0E21\u0E2A\u0E34\u0E17;\n" +
                                 "[$] { \u0E27\u0E34\u0E20\u0E31\u0E15\u0E15\u0E34 } [$] > \u0E27\u0E34\u0E20\u0E31\u0E15;\n" +
                                 "[$] { \u0E27\u0E34\u0E21\u0E38\u0E15\u0E15\u0E34 } [$] > \u0E27\u0E34\u0E21\u0E38\u0E15;\n" +
                                 "[$] { \u0E2A\u0E34\u0E17\u0E18\u0E34 } [$] > \u0E2A\u0E34\u0E17;\n" +
                                 "[$] { \u0E40\u0E2D\u0E01\u0E2A\u0E32\u0E23\u0E2A\u0E34\u0E17\u0E18\u0E34 } [$] > \u0E40\u0E2D\u0E01\u0E2A\u0E32\u0E23\u0E2A\u0E34\u0E17;\n";

        // Appended inside the first stage before the consonant exception rules, so its entries
        // take priority when the same position could match both.
        return thaiRules;
    }

    /**
     * Second stage. It moves each preposed vowel sign to after the consonant or cluster it
     * precedes ($2$1 swaps the captured groups). Some rules also insert a Latin a between two
     * consonants. The block defines its own sets because variables do not carry over between
     * stages.
     */
    private String getVowelTranspositionRules() {
        final String thaiRules = "$preposedVowels = [\u0E40\u0E41\u0E43\u0E44\u0E42];\n" +
                                 "$consonants = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E07\u0E08\u0E09\u0E0C\u0E0A\u0E0B\u0E28\u0E29\u0E2A" +
                                 "\u0E0D\u0E0E\u0E14\u0E0F\u0E15\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18\u0E13\u0E19\u0E1A\u0E1B\u0E1C\u0E1D\u0E1E" +
                                 "\u0E20\u0E1F\u0E21\u0E22\u0E23\u0E24\u0E25\u0E2C\u0E26\u0E27\u0E2B\u0E2E\u0E2D{\u0E2F\u0E25\u0E2F}\u0E46" +
                                 "ds];\n" +
                                 "$clusterConsonants = [{\u0E01\u0E23}{\u0E01\u0E25}{\u0E01\u0E27}{\u0E04\u0E23}{\u0E02\u0E23}{\u0E04\u0E25}{\u0E02\u0E25}{\u0E04\u0E27}{\u0E02\u0E27}{\u0E1B\u0E23}{\u0E1B\u0E25}{\u0E1E\u0E23}{\u0E1E\u0E25}{\u0E1C\u0E25}{\u0E15\u0E23}{\u0E17\u0E23}{\u0E1F\u0E23}s];\n" +
                                 "$vowels = [\u0E30\u0E32\u0E33\u0E40\u0E41\u0E42\u0E43\u0E44\u0E45 \u0E31  \u0E34 \u0E35 \u0E36 \u0E37 \u0E4D " +
                                 "\u0E38 \u0E39];\n" +
                                 "$specialMarkers = [\u0E4C \u0E2F \u0E4E\u0E4F\u0E2F\u0E5A\u0E5B \u0E47];\n" +
                                 "$toneMarks = [\u0E48 \u0E49 \u0E4A \u0E4B ];\n" +
                                 "[$] { \u0E40\u0E2D\u0E34\u0E01\u0E40\u0E01\u0E23\u0E34\u0E01 } [$] > \u0E2D\u0E40\u0E34\u0E01\u0E01a\u0E23\u0E40\u0E34\u0E01;\n" +
                                 "[$] { \u0E40\u0E1B\u0E23\u0E35\u0E22\u0E0D } [$] > \u0E1Ba\u0E23\u0E40\u0E35\u0E22\u0E0D;\n" +
                                 "[$] { \u0E41\u0E1B\u0E23\u0E01 } [$] > \u0E1Ba\u0E23\u0E41\u0E01;\n" +
                                 "([$preposedVowels])([$consonants]) } [$vowels $specialMarkers $toneMarks] > $2$1;\n" +
                                 "([$preposedVowels & [^\u0E41\u0E42\u0E40]])([$consonants]) } $consonants $vowels > $2$1;\n" +
                                 "(\u0E42)([$consonants]) } [$consonants] [[$vowels] & [^\u0E30]] > $2$1;\n" +
                                 "(\u0E41)([$consonants]) } [$consonants] [[$vowels] & [^\u0E30]] > $2$1;\n" +
                                 "(\u0E40)([$consonants]) } [$consonants] [[$vowels] & [^\u0E30] & [^\u0E32] & [^\u0E34] & [^\u0E35] & [^\u0E37]] > $2$1;\n" +
                                 "(\u0E40)([$consonants]) } [$consonants] [\u0E34] $toneMarks [^$consonants] > $2$1;\n" +
                                 "(\u0E40)([$consonants]) } [$consonants] [\u0E35] $toneMarks [^\u0E22] > $2$1;\n" +
                                 "(\u0E40)([$consonants]) } [$consonants] [\u0E37] $toneMarks [^\u0E2D] > $2$1;\n" +
                                 "(\u0E40)([$consonants]) } [$consonants] [\u0E34] [^$consonants $toneMarks] > $2$1;\n" +
                                 "(\u0E40)([$consonants]) } [$consonants] [\u0E35] [^\u0E22 $toneMarks] > $2$1;\n" +
                                 "(\u0E40)([$consonants]) } [$consonants] [\u0E37] [^\u0E2D $toneMarks] > $2$1;\n" +
                                 "($preposedVowels)(\u0E2B[\u0E07\u0E0D\u0E19\u0E21\u0E22\u0E23\u0E25\u0E27]) > $2$1;\n" +
                                 "($preposedVowels)([\u0E01\u0E02\u0E04\u0E05\u0E17\u0E1B\u0E1E]\u0E23)  > $2$1;\n" +
                                 "($preposedVowels)([\u0E01\u0E02\u0E04\u0E1B\u0E1C\u0E1E]\u0E25) > $2$1;\n" +
                                 "($preposedVowels)([\u0E01\u0E02\u0E04]\u0E27) > $2$1;\n" +
                                 "($preposedVowels)([\u0E02\u0E09\u0E16\u0E2A])([\u0E07\u0E19\u0E21\u0E22\u0E23\u0E25\u0E27]) > $2a$3$1;\n" +
                                 "($preposedVowels)([\u0E01\u0E02\u0E2A])([^\u0E23\u0E25\u0E27$]) > $2a$3$1;\n" +
                                 "($preposedVowels)([\u0E15\u0E17])([\u0E25\u0E27]) > $2a$3$1;\n" +
                                 "($preposedVowels)([\u0E08\u0E0A\u0E1E\u0E21])([\u0E19\u0E23\u0E25]) > $2a$3$1;\n" +
                                 "($preposedVowels)(\u0E09)(\u0E1E) > $2a$3$1;\n" +
                                 "($preposedVowels)(\u0E1C)([\u0E0A\u0E14\u0E17\u0E19\u0E22\u0E2D]) > $2a$3$1;\n" +
                                 "($preposedVowels)(\u0E25)(\u0E1A) > $2a$3$1;\n" +
                                 "($preposedVowels)([$consonants $clusterConsonants]) > $2$1;\n";

        // The last rule moves a vowel past any single consonant or listed cluster, so it catches
        // every preposed vowel the earlier rules did not.
        return thaiRules;
    }

    private String getDeletionRules5455() {
        final String thaiRules =
                "\u0E01\u0E47 > ko;\n" +
                "\u0E2B } [\u0E07\u0E0D\u0E19\u0E21\u0E22\u0E23\u0E25\u0E27] > ;\n";

        // No $variables are defined here, so every set is written out literally.
        return thaiRules;
    }

    private String getDeletionRules59510() {
        // Whole-token entries come first so these four spellings are rewritten before the context
        // rules below can see them.
        final String thaiRules = "[$] { \u0E2D\u0E22\u0E48\u0E32 } [$] > \u0E22\u0E48\u0E32;\n" +
                                 "[$] { \u0E2D\u0E22\u0E32\u0E01 } [$] > \u0E22\u0E32\u0E01;\n" +
                                 "[$] { \u0E2D\u0E22\u0E48\u0E32\u0E07 } [$] > \u0E22\u0E48\u0E32\u0E07;\n" +
                                 "[$] { \u0E2D\u0E22\u0E39\u0E48 } [$] > \u0E22\u0E39\u0E48;\n" +
                                 "[^\u0E40] \u0E37 { \u0E2D > ;\n" +
                                 "[\u0E0F\u0E15\u0E17]\u0E23\u0E4C > ;\n";
        return thaiRules;
    }

    private String getDeletionRule511() {
        final String thaiRules = "$consonants = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E07\u0E08\u0E09\u0E0C\u0E0A\u0E0B\u0E28\u0E29\u0E2A\u0E0D\u0E0E" +
                                 "\u0E14\u0E0F\u0E15\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18\u0E13\u0E19\u0E1A\u0E1B\u0E1C\u0E1D\u0E1E\u0E20\u0E1F\u0E21\u0E22\u0E23\u0E24\u0E25" +
                                 "\u0E2C\u0E26\u0E27\u0E2B\u0E2E\u0E2D{\u0E2F\u0E25\u0E2F}\u0E46ds];\n" +
                                 "$vowels = [\u0E30\u0E32\u0E33\u0E40\u0E41\u0E42\u0E43\u0E44\u0E45 \u0E47 \u0E31  \u0E34 \u0E35 \u0E36 \u0E37 \u0E4D \u0E38 \u0E39];\n" +
                                 "$consonants \u0E4C > ;\n" +
                                 "$consonants $vowels \u0E4C > ;\n";

        return thaiRules;
    }

    /**
     * A fragment, not a full block. It uses $series, $nonseries, $consonants and $vowels without
     * defining them, so it compiles only when joined after getGeminationRules' definitions. Each
     * rule replaces the captured consonant with $1$1a, the consonant twice followed by Latin a,
     * when it sits after the given context and before a series or nonseries consonant. A final
     * [^$] means a further character must follow, so the rule does not fire when that next
     * consonant ends the token.
     */
    private String getGeminationRule3() {
        final String thaiRules = "[$] $consonants [\u0E15\u0E1F\u0E17\u0E06\u0E08\u0E18\u0E19\u0E1A\u0E21\u0E27\u0E2A\u0E2B] " +
                                 "{ ([$nonseries & [^\u0E23]]) } [$series $nonseries] [^$] > $1$1a;\n" +
                                 "[^$consonants] [\u0E15\u0E1F\u0E17\u0E06\u0E08\u0E18\u0E19\u0E1A\u0E21\u0E27\u0E2A\u0E2B] " +
                                 "{ ([$nonseries & [^\u0E23]]) } [$series $nonseries] [^$] > $1$1a;\n" +
                                 "[$] $consonants [\u0E01\u0E04\u0E02] " +
                                 "{ ([$nonseries & [^\u0E23\u0E25\u0E27]]) } [$series $nonseries] [^$] > $1$1a;\n" +
                                 "[^$consonants] [\u0E01\u0E04\u0E02] " +
                                 "{ ([$nonseries & [^\u0E23\u0E25\u0E27]]) } [$series $nonseries] [^$] > $1$1a;\n" +
                                 "[$] $consonants [\u0E1B\u0E1E] { ([$nonseries & [^\u0E23\u0E25]]) } [$series $nonseries] [^$] > $1$1a;\n" +
                                 "[^$consonants] [\u0E1B\u0E1E] { ([$nonseries & [^\u0E23\u0E25]]) } [$series $nonseries] [^$] > $1$1a;\n" +
                                 "[$] $consonants \u0E1C " +
                                 "{ ([$nonseries & [^\u0E25]]) } [$series $nonseries] [^$] > $1$1a;\n" +
                                 "[^$consonants] \u0E1C " +
                                 "{ ([$nonseries & [^\u0E25]]) } [$series $nonseries] [^$] > $1$1a;\n" +
                                 "[$vowels $consonants & [^\u0E01\u0E15\u0E17\u0E1B]] " +
                                 "\u0E23 { ($nonseries) } [$series $nonseries] [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E15\u0E1F\u0E17\u0E06\u0E08\u0E18\u0E19\u0E1A\u0E21\u0E27\u0E2A\u0E2B\u0E2D\u0E01\u0E04\u0E02\u0E1B\u0E1E\u0E1C\u0E23\u0E24\u0E26]] " +
                                 "{ ($nonseries) } [$series $nonseries] [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E15\u0E1F\u0E17\u0E06\u0E08\u0E18\u0E19\u0E1A\u0E21\u0E27\u0E2A\u0E2B\u0E2D\u0E01\u0E04\u0E02\u0E1B\u0E1E\u0E1C\u0E23\u0E24\u0E26]] " +
                                 "{ ($nonseries) } [$series $nonseries] [^$] > $1$1a;\n" +
                                 "$vowels " +
                                 "{ ($nonseries) } [$series $nonseries] [^$] > $1$1a;\n";
        return thaiRules;
    }

    private String getGeminationRule5() {
        final String thaiRules = "[$] $consonants [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series1 & [^\u0E07\u0E01\u0E04\u0E02]]) } $nonseries [^$] > $1$1a;\n" +
                                 "$clusterConsonants { ([$series1 & [^\u0E07\u0E01\u0E04\u0E02]]) } $nonseries [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] { ([$series1 & [^\u0E07\u0E01\u0E04\u0E02]]) } $nonseries [^$] > $1$1a;\n" +
                                 "$vowels { ([$series1 & [^\u0E07\u0E01\u0E04\u0E02]]) } $nonseries [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([\u0E01\u0E04\u0E02]) } [$nonseries & [^\u0E23\u0E25\u0E27]] [^$] > $1$1a;\n" +
                                 "$clusterConsonants " +
                                 "{ ([\u0E01\u0E04\u0E02]) } [$nonseries & [^\u0E23\u0E25\u0E27]] [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([\u0E01\u0E04\u0E02]) } [$nonseries & [^\u0E23\u0E25\u0E27]] [^$] > $1$1a;\n" +
                                 "$vowels { ([\u0E01\u0E04\u0E02]) } [$nonseries & [^\u0E23\u0E25\u0E27]] [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series2 $series3]) } $nonseries [^$] > $1$1a;\n" +
                                 "$clusterConsonants { ([$series2 $series3]) } $nonseries [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series2 $series3]) } $nonseries [^$] > $1$1a;\n" +
                                 "$vowels { ([$series2 $series3]) } $nonseries [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series4 & [^\u0E19\u0E15\u0E17]]) } $nonseries [^$] > $1$1a;\n" +
                                 "$clusterConsonants " +
                                 "{ ([$series4 & [^\u0E19\u0E15\u0E17]]) } $nonseries [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series4 & [^\u0E19\u0E15\u0E17]]) } $nonseries [^$] > $1$1a;\n" +
                                 "$vowels { ([$series4 & [^\u0E19\u0E15\u0E17]]) } $nonseries [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([\u0E15\u0E17]) } [$nonseries & [^\u0E23\u0E2D]] [^$] > $1$1a;\n" +
                                 "$clusterConsonants " +
                                 "{ ([\u0E15\u0E17]) } [$nonseries & [^\u0E23\u0E2D]] [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([\u0E15\u0E17]) } [$nonseries & [^\u0E23\u0E2D]] [^$] > $1$1a;\n" +
                                 "$vowels { ([\u0E15\u0E17]) } [$nonseries & [^\u0E23\u0E2D]] [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] { ([$series5 & [^\u0E1B\u0E1E\u0E1C]]) } $nonseries [^$] > $1$1a;\n" +
                                 "$clusterConsonants " +
                                 "{ ([$series5 & [^\u0E1B\u0E1E\u0E1C]]) } $nonseries [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series5 & [^\u0E1B\u0E1E\u0E1C]]) } $nonseries [^$] > $1$1a;\n" +
                                 "$vowels" +
                                 " { ([$series5 & [^\u0E1B\u0E1E\u0E1C]]) } $nonseries [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([\u0E1B\u0E1E]) } [$nonseries & [^\u0E23\u0E25]] [^$] > $1$1a;\n" +
                                 "$clusterConsonants " +
                                 "{ ([\u0E1B\u0E1E]) } [$nonseries & [^\u0E23\u0E25]] [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] { ([\u0E1B\u0E1E]) } [$nonseries & [^\u0E23\u0E25]] [^$] > $1$1a;\n" +
                                 "$vowels { ([\u0E1B\u0E1E]) } [$nonseries & [^\u0E23\u0E25]] [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] { (\u0E1C) } [$nonseries & [^\u0E25]] [^$] > $1$1a;\n" +
                                 "$clusterConsonants { (\u0E1C) } [$nonseries & [^\u0E25]] [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] { (\u0E1C) } [$nonseries & [^\u0E25]] [^$] > $1$1a;\n" +
                                 "$vowels { (\u0E1C) } [$nonseries & [^\u0E25]] [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series1 & [^\u0E07\u0E19]]) } [$series & [^$series1]] [^$] > $1$1a;\n" +
                                 "$clusterConsonants " +
                                 "{ ([$series1 & [^\u0E07\u0E19]]) } [$series & [^$series1]] [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series1 & [^\u0E07\u0E19]]) } [$series & [^$series1]] [^$] > $1$1a;\n" +
                                 "$vowels " +
                                 "{ ([$series1 & [^\u0E07\u0E19]]) } [$series & [^$series1]] [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series2 & [^\u0E07\u0E19]]) } [$series & [^$series2]] [^$] > $1$1a;\n" +
                                 "$clusterConsonants " +
                                 "{ ([$series2 & [^\u0E07\u0E19]]) } [$series & [^$series2]] [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series2 & [^\u0E07\u0E19]]) } [$series & [^$series2]] [^$] > $1$1a;\n" +
                                 "$vowels { ([$series2 & [^\u0E07\u0E19]]) } [$series & [^$series2]] [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] { ([$series3 & [^\u0E07\u0E19]]) } [$series & [^$series3]] [^$] > $1$1a;\n" +
                                 "$clusterConsonants { ([$series3 & [^\u0E07\u0E19]]) } [$series & [^$series3]] [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series3 & [^\u0E07\u0E19]]) } [$series & [^$series3]] [^$] > $1$1a;\n" +
                                 "$vowels { ([$series3 & [^\u0E07\u0E19]]) } [$series & [^$series3]] [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] { ([$series4 & [^\u0E07\u0E19]]) } [$series & [^$series4]] [^$] > $1$1a;\n" +
                                 "$clusterConsonants { ([$series4 & [^\u0E07\u0E19]]) } [$series & [^$series4]] [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series4 & [^\u0E07\u0E19]]) } [$series & [^$series4]] [^$] > $1$1a;\n" +
                                 "$vowels { ([$series4 & [^\u0E07\u0E19]]) } [$series & [^$series4]] [^$] > $1$1a;\n" +
                                 "[$] $consonants [$consonants & [^\u0E24\u0E26]] { ([$series5 & [^\u0E07\u0E19]]) } [$series & [^$series5]] [^$] > $1$1a;\n" +
                                 "$clusterConsonants { ([$series5 & [^\u0E07\u0E19]]) } [$series & [^$series5]] [^$] > $1$1a;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] " +
                                 "{ ([$series5 & [^\u0E07\u0E19]]) } [$series & [^$series5]] [^$] > $1$1a;\n" +
                                 "$vowels " +
                                 "{ ([$series5 & [^\u0E07\u0E19]]) } [$series & [^$series5]] [^$] > $1$1a;\n";

        // The later groups use [$series & [^$seriesN]], which doubles a consonant only when the
        // next letter belongs to a different series group.
        return thaiRules;
    }

    /**
     * A fragment placed before the single-letter doubling rules in getGeminationRules. It matches
     * a letter already written twice and outputs $1, the same pair, consuming it. Because the
     * first matching rule wins and the cursor moves past the output, later rules in the stage
     * never double such a pair again. It also relies on $consonants and $vowels from the enclosing
     * block.
     */
    private String getGeminationRule6() {
        // Each braced item is one letter written twice and matches as a single two-character
        // string, not as two separate letters.
        final String series16 = "$series16 = [{\u0E01\u0E01}{\u0E02\u0E02}{\u0E03\u0E03}{\u0E04\u0E04}{\u0E05\u0E05}{\u0E06\u0E06}{\u0E07\u0E07}];\n";
        final String series26 = "$series26 = [{\u0E08\u0E08}{\u0E09\u0E09}{\u0E0A\u0E0A}{\u0E0B\u0E0B}{\u0E0C\u0E0C}{\u0E0D\u0E0D}];\n";
        final String series36 = "$series36 = [{\u0E0E\u0E0E}{\u0E0F\u0E0F}{\u0E10\u0E10}{\u0E11\u0E11}{\u0E12\u0E12}{\u0E13\u0E13}];\n";
        final String series46 = "$series46 = [{\u0E14\u0E14}{\u0E15\u0E15}{\u0E16\u0E16}{\u0E17\u0E17}{\u0E18\u0E18}];\n";
        final String series56 = "$series56 = [{\u0E1A\u0E1A}{\u0E1B\u0E1B}{\u0E1C\u0E1C}{\u0E1E\u0E1E}{\u0E20\u0E20}{\u0E21\u0E21}];\n";
        // Union of the five doubled-series sets, used with $nonseries6 so that every listed
        // doubled pair is passed through by one rule.
        final String series6 = "$series6 = [$series16 $series26 $series36 $series46 $series56];\n";

        // Doubled forms of the $nonseries letters, kept separate because those letters belong to
        // no series group.
        final String nonseries6 = "$nonseries6 = [{\u0E22\u0E22}{\u0E23\u0E23}{\u0E25\u0E25}{\u0E27\u0E27}{\u0E28\u0E28}{\u0E29\u0E29}{\u0E2A\u0E2A}{\u0E2B\u0E2B}{\u0E2C\u0E2C}{\u0E2D\u0E2D}{\u0E2E\u0E2E}];\n";
        // The first three rules use the same preceding contexts as the other gemination groups.
        // The last rule passes through a doubled pair that ends the token, whatever precedes it.
        final String thaiRules = series16 + series26 + series36 + series46 + series56 + series6 + nonseries6 + "[$] $consonants [$consonants & [^\u0E24\u0E26]] { ([$series6 $nonseries6]) > $1;\n" +
                                 "[^$consonants] [$consonants & [^\u0E24\u0E26]] { ([$series6 $nonseries6]) > $1;\n" +
                                 "$vowels { ([$series6 $nonseries6]) > $1;\n" +
                                 "([$series6 $nonseries6]) } [$] > $1;\n";
        // The definitions are emitted before the rules because ICU rule text needs a variable
        // defined before its first use.
        return thaiRules;
    }

    /**
     * Builds the whole gemination stage: set definitions, then ten rule groups in order. Groups 0
     * and 1 turn two vowel combinations straight into Latin. Group 2 passes through letters that
     * are already doubled. Group 3 rewrites listed tokens to themselves, consuming them so no
     * later rule doubles their letters. The remaining groups double single consonants with an
     * added Latin a.
     */
    private String getGeminationRules() {
        // $series1 to $series5 split the consonants into five groups. getGeminationRule5's later
        // rules double a consonant only when the next letter belongs to another group.
        final String series1 = "$series1 = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E07];\n";
        final String series2 = "$series2 = [\u0E08\u0E09\u0E0A\u0E0B\u0E0C\u0E0D];\n";
        final String series3 = "$series3 = [\u0E0E\u0E0F\u0E10\u0E11\u0E12\u0E13];\n";
        final String series4 = "$series4 = [\u0E14\u0E15\u0E16\u0E17\u0E18\u0E19];\n";
        final String series5 = "$series5 = [\u0E1A\u0E1B\u0E1C\u0E1E\u0E20\u0E21];\n";
        // Consonants outside all five series groups; several rules accept them as the letter that
        // follows a doubled consonant.
        final String nonseries = "$nonseries = [\u0E22\u0E23\u0E25\u0E27\u0E28\u0E29\u0E2A\u0E2B\u0E2C\u0E2D\u0E2E];\n";
        final String series = "$series = [$series1 $series2 $series3 $series4 $series5];\n";

        final String consonants = "$consonants = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E08\u0E09\u0E0C\u0E0A\u0E0B\u0E28" +
                                  "\u0E29\u0E2A\u0E0D\u0E0E\u0E14\u0E0F\u0E15\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18\u0E13\u0E19\u0E1A\u0E1B\u0E1C\u0E1D\u0E1E\u0E20\u0E1F\u0E21\u0E22" +
                                  "\u0E23\u0E24\u0E25\u0E2C\u0E26\u0E27\u0E2B\u0E2E{\u0E2F\u0E25\u0E2F}\u0E46dks];\n";

        final String vowels = "$vowels = [\u0E30\u0E32\u0E33\u0E40\u0E41\u0E42\u0E43\u0E44\u0E45 \u0E47 \u0E31  \u0E34 \u0E35 \u0E36 \u0E37 \u0E4D \u0E38 \u0E39 w];\n";

        final String clusterConsonants = "$clusterConsonants = [{\u0E01\u0E25}{\u0E01\u0E27}{\u0E02\u0E23}{\u0E04\u0E25}{\u0E02\u0E25}{\u0E04\u0E27}{\u0E02\u0E27}{\u0E1B\u0E23}{\u0E1B\u0E25}{\u0E1E\u0E23}{\u0E1E\u0E25}{\u0E1C\u0E25}{\u0E15\u0E23}{\u0E17\u0E23}{\u0E1F\u0E23}s];\n";

        // Produces Latin ia in this stage, and only when the next character is not a vowel. The
        // output is Latin, so no later Thai-based rule here rewrites it.
        final String gemination0 = "\u0E40[{ \u0E35\u0E22\u0E30}{ \u0E35\u0E22}] } [^$vowels] > ia;\n";
        // Converts this vowel combination to Latin uea whatever follows, matching the same rule in
        // the vowel-conversion stage but applying it before any doubling can split the letters.
        final String gemination1 = "\u0E40[{ \u0E37\u0E2D\u0E30}{ \u0E37\u0E2D}] > uea;\n";
        // Must come before gemination4 onward so already doubled letters are passed through before
        // any single-letter doubling rule can see them.
        final String gemination2 = getGeminationRule6();
        // Identity rewrites: each listed whole token maps to itself. Because the match is consumed
        // and the cursor moves past it, the doubling rules below never apply inside these tokens.
        final String gemination3 = "[$] { \u0E2D\u0E38\u0E13\u0E2B\u0E20\u0E39\u0E21\u0E34 } [$] > \u0E2D\u0E38\u0E13\u0E2B\u0E20\u0E39\u0E21\u0E34;\n" +
                                    "[$] { \u0E0A\u0E25\u0E1A\u0E38\u0E23\u0E35 } [$] > \u0E0A\u0E25\u0E1A\u0E38\u0E23\u0E35;\n" +
                                    "[$] { \u0E23\u0E32\u0E0A\u0E1A\u0E38\u0E23\u0E35 } [$] > \u0E23\u0E32\u0E0A\u0E1A\u0E38\u0E23\u0E35;\n" +
                                    "[$] { \u0E1E\u0E34\u0E0A\u0E34\u0E15\u0E21\u0E32\u0E23 } [$] > \u0E1E\u0E34\u0E0A\u0E34\u0E15\u0E21\u0E32\u0E23;\n" +
                                    "[$] { \u0E2A\u0E38\u0E20\u0E32\u0E1E\u0E0A\u0E19 } [$] > \u0E2A\u0E38\u0E20\u0E32\u0E1E\u0E0A\u0E19;\n" +
                                    "[$] { \u0E2A\u0E38\u0E1E\u0E23\u0E23\u0E13\u0E1A\u0E38\u0E23\u0E35 } [$] > \u0E2A\u0E38\u0E1E\u0E23\u0E23\u0E13\u0E1A\u0E38\u0E23\u0E35;\n" +
                                    "[$] { \u0E1B\u0E17\u0E38\u0E21\u0E18\u0E32\u0E19\u0E35 } [$] > \u0E1B\u0E17\u0E38\u0E21\u0E18\u0E32\u0E19\u0E35;\n" +
                                    "[$] { \u0E21\u0E31\u0E0A\u0E0C\u0E34\u0E21\u0E21\u0E1B\u0E23\u0E30\u0E40\u0E17\u0E28 } [$] > \u0E21\u0E31\u0E0A\u0E0C\u0E34\u0E21\u0E21\u0E1B\u0E23\u0E30\u0E40\u0E17\u0E28;\n" +
                                    "[$] { \u0E2D\u0E38\u0E14\u0E21\u0E28\u0E36\u0E01\u0E29\u0E32 } [$] > \u0E2D\u0E38\u0E14\u0E21\u0E28\u0E36\u0E01\u0E29\u0E32;\n";
        final String gemination4 = "[$] $consonants [$consonants & [^\u0E24\u0E26]] " +
                                   "{ \u0E13 } [$series $nonseries] [^$] > \u0E13\u0E13a;\n" +
                                   "$clusterConsonants { \u0E13 } [$series $nonseries] [^$] > \u0E13\u0E13a;\n" +
                                   "[^$consonants] [$consonants & [^\u0E24\u0E26]] { \u0E13 } [$series $nonseries] [^$] > \u0E13\u0E13a;\n" +
                                   "$vowels { \u0E13 } [$series $nonseries] [^$] > \u0E13\u0E13a;\n";
        final String gemination5 = "[$] $consonants [$consonants & [^\u0E24\u0E26]] { \u0E19 } \u0E19 [^$] > \u0E19\u0E19a;\n" +
                                   "$clusterConsonants { \u0E19 } \u0E19 [^$] > \u0E19\u0E19a;\n" +
                                   "[^$consonants] [$consonants & [^\u0E24\u0E26]] { \u0E19 } \u0E19 [^$] > \u0E19\u0E19a;\n" +
                                   "$vowels { \u0E19 } \u0E19 [^$] > \u0E19\u0E19a;\n";
        final String gemination6 = getGeminationRule3();
        final String gemination7 = "($series2) } \u0E0D > $1$1a;\n";
        // getGeminationRule5 covers the series-based cases after the more specific rules above
        // have had their turn at each position.
        final String gemination8 = getGeminationRule5();
        final String gemination9 = "[$] $consonants [$consonants & [^\u0E24\u0E26]] " +
                                   "{ \u0E21 } [$nonseries $series1 $series2 $series3 " +
                                   "$series4] [^$] > \u0E21\u0E21a;\n" +
                                   "$clusterConsonants { \u0E21 } [$nonseries $series1 $series2 $series3 $series4] [^$] > \u0E21\u0E21a;\n" +
                                   "[^$consonants] [$consonants & [^\u0E24\u0E26]] " +
                                   "{ \u0E21 } [$nonseries $series1 $series2 $series3 $series4] [^$] > \u0E21\u0E21a;\n" +
                                   "$vowels { \u0E21 } [$nonseries $series1 $series2 $series3 $series4]" +
                                   " [^$] > \u0E21\u0E21a;\n";
        final String gemination10 = "[$] { \u0E2D\u0E31\u0E21\u0E1E\u0E24\u0E01 } [$] > \u0E2D\u0E31\u0E21\u0E21a\u0E1E\u0E24\u0E01;\n" +
                                    "[$] { \u0E2D\u0E31\u0E21\u0E1E\u0E24\u0E01\u0E29\u0E4C } [$] > \u0E2D\u0E31\u0E21\u0E21a\u0E1E\u0E24\u0E01\u0E29\u0E4C;\n" +
                                    "[$] { \u0E2D\u0E31\u0E21\u0E1E\u0E32\u0E15 } [$] > \u0E2D\u0E31\u0E21\u0E21a\u0E1E\u0E32\u0E15;\n";

        // Definitions first, then rule groups in the order of group names. The order of the groups
        // is significant because the first rule matching at a position wins.
        final String thaiRules = series1 + series2 + series3 + series4 + series5 + nonseries + series + consonants + vowels + clusterConsonants +
                                 gemination0 + gemination1 + gemination2 + gemination3 + gemination4 + gemination5 + gemination6 + gemination7 + gemination8 + gemination9 + gemination10;
        // Registered as Thai-ThaiGemination and run after the consonant exception stage, so a w
        // from that stage is already present.
        return thaiRules;
    }

    private String getDeletionRule513() {
        final String thaiRules = "$vowels = [\u0E30\u0E32\u0E33\u0E40\u0E41\u0E42\u0E43\u0E44\u0E45 \u0E47 \u0E31  \u0E34 \u0E35 \u0E36 \u0E37 \u0E4D \u0E38 \u0E39];\n" +
                                 "$consonants = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E07\u0E08\u0E09\u0E0C\u0E0A\u0E0B\u0E28\u0E29\u0E2A\u0E0D\u0E0E" +
                                 "\u0E14\u0E0F\u0E15\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18\u0E13\u0E19\u0E1A\u0E1B\u0E1C\u0E1D\u0E1E\u0E20\u0E1F\u0E21\u0E22\u0E23\u0E24\u0E25" +
                                 "\u0E2C\u0E26\u0E27\u0E2B\u0E2E\u0E2D{\u0E2F\u0E25\u0E2F}\u0E46dks];\n" +
                                 "w > a;\n" +
                                 "$vowels [\u0E01\u0E15\u0E17\u0E1B] { \u0E23 } $consonants > ;\n" +
                                 "[\u0E01\u0E15\u0E17\u0E1B] { \u0E23 } [$] > ;\n";

        // Runs after gemination so that w, which gemination treats as a vowel, becomes a only
        // after gemination has used it.
        return thaiRules;
    }

    private String getToneMarksDeletionRule() {
        final String thaiRules = "$toneMarks = [\u0E48 \u0E49 \u0E4A \u0E4B];\n" +
                                 "$specialMarkers = [\u0E4C \u0E2F \u0E4E\u0E4F\u0E2F\u0E5A\u0E5B \u0E47 \u0E3A];\n" +
                                 "[$toneMarks $specialMarkers] > ;\n";

        // Runs before both insertion stages, so their consonant-vowel patterns see no marks
        // between letters.
        return thaiRules;
    }

    private String getInsertionRule515() {
        final String thaiRules = "$consonants = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E07\u0E08\u0E09\u0E0C\u0E0A\u0E0B\u0E28\u0E29\u0E2A" +
                                 "\u0E0D\u0E0E\u0E14\u0E0F\u0E15\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18\u0E13\u0E19\u0E1A\u0E1B\u0E1C\u0E1D\u0E1E\u0E20" +
                                 "\u0E1F\u0E21\u0E22\u0E23\u0E24\u0E25\u0E2C\u0E26\u0E27\u0E2B\u0E2E\u0E2D{\u0E2F\u0E25\u0E2F}\u0E46dks];\n" +
                                 "([\u0E01\u0E04\u0E06\u0E08\u0E17\u0E18\u0E19\u0E1A\u0E1B\u0E21\u0E27\u0E2A\u0E2B\u0E2D]) } " +
                                 "\u0E23[$consonants] > $1o;\n";

        // Runs before getInsertionRule516, so that stage already sees the o as a non-consonant
        // between the letters.
        return thaiRules;
    }

    /**
     * Inserts Latin a between two consonants that are followed by a vowel, as in C1 C2 V becoming
     * C1 a C2 V.
     */
    private String getInsertionRule516() {
        final String thaiRules = "$consonants = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E07\u0E08\u0E09\u0E0C\u0E0A\u0E0B\u0E28\u0E29\u0E2A\u0E0D\u0E0E\u0E14\u0E0F\u0E15\u0E10\u0E11\u0E12" +
                                 "\u0E16\u0E17\u0E18\u0E13\u0E19\u0E1A\u0E1B\u0E1C\u0E1D\u0E1E\u0E20\u0E1F\u0E21\u0E22\u0E23\u0E24\u0E25\u0E2C\u0E26\u0E27\u0E2B\u0E2E\u0E2D{\u0E2F\u0E25\u0E2F}\u0E46dks \u0E4D];\n" +
                                 "$vowels = [\u0E30\u0E32\u0E33\u0E40\u0E41\u0E42\u0E43\u0E44\u0E45 \u0E47 \u0E31  \u0E34 \u0E35 \u0E36 \u0E37 \u0E4D \u0E38 \u0E39];\n" +
                                 "([{\u0E01\u0E01}{\u0E02\u0E02}{\u0E03\u0E03}{\u0E04\u0E04}{\u0E05\u0E05}{\u0E06\u0E06}{\u0E07\u0E07}{\u0E08\u0E08}{\u0E09\u0E09}{\u0E0C\u0E0C}{\u0E0A\u0E0A}{\u0E0B\u0E0B}{\u0E28\u0E28}{\u0E29\u0E29}{\u0E2A\u0E2A}" +
                                 "{\u0E0D\u0E0D}{\u0E0E\u0E0E}{\u0E14\u0E14}{\u0E0F\u0E0F}{\u0E15\u0E15}{\u0E10\u0E10}{\u0E11\u0E11}{\u0E12\u0E12}" +
                                 "{\u0E16\u0E16}{\u0E17\u0E17}{\u0E18\u0E18}{\u0E13\u0E13}{\u0E19\u0E19}{\u0E1A\u0E1A}{\u0E1B\u0E1B}{\u0E1C\u0E1C}{\u0E1D\u0E1D}" +
                                 "{\u0E1E\u0E1E}{\u0E20\u0E20}{\u0E1F\u0E1F}{\u0E21\u0E21}{\u0E22\u0E22}{\u0E23\u0E23}{\u0E24\u0E24}{\u0E25\u0E25}{\u0E2C\u0E2C}" +
                                 "{\u0E26\u0E26}{\u0E27\u0E27}{\u0E2B\u0E2B}{\u0E2E\u0E2E}{\u0E2D\u0E2D}]) } $vowels > $1;\n" +
                                 "([$consonants & [^\u0E07]]) ([$consonants & [^\u0E23\u0E25\u0E27]]) ($vowels) > $1a$2$3;\n";
        return thaiRules;
    }

    private String getVowelConversionRules() {
        // $vowels includes Latin a and o, so markers inserted by earlier stages count as vowels in
        // the [^$vowels] contexts.
        final String thaiRules = "$consonants = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E07\u0E08\u0E09\u0E0C\u0E0A\u0E0B\u0E28\u0E29\u0E2A\u0E0D\u0E0E\u0E14" +
                                 "\u0E0F\u0E15\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18\u0E13\u0E19\u0E1A\u0E1B\u0E1C\u0E1D\u0E1E\u0E20\u0E1F\u0E21\u0E22\u0E23\u0E24\u0E25\u0E2C" +
                                 "\u0E26\u0E27\u0E2B\u0E2E\u0E2D{\u0E2F\u0E25\u0E2F}\u0E46dk];\n" +
                                 "$vowels = [\u0E30\u0E32\u0E33\u0E40\u0E41\u0E42\u0E43\u0E44\u0E45 \u0E47 \u0E31  \u0E34 \u0E35 \u0E36 \u0E37 \u0E4D \u0E38 \u0E39 \u0E3A a o];\n" +
                                 "[{ \u0E31\u0E27\u0E30}{ \u0E31\u0E27}] } [^$vowels] > ua;\n" +
                                 " \u0E33 > am;\n" +
                                 "[{ \u0E34\u0E27}{ \u0E35\u0E27}] } [^$vowels] > io;\n" +
                                 "[{ \u0E38\u0E22}{ \u0E39\u0E22}] } [^$vowels] > ui;\n" +
                                 "[ \u0E38 \u0E39] > u;\n" +
                                 "\u0E40\u0E32\u0E30 > o;\n" +
                                 "\u0E40\u0E22 } [^$vowels] > oei;\n" +
                                 "\u0E40[{ \u0E47\u0E27}\u0E27] } [^$vowels] > eo;\n" +
                                 "\u0E40[ \u0E47\u0E30] > e;\n" +
                                 "\u0E40[{\u0E2D\u0E30}\u0E2D] > oe;\n" +
                                 ";\u0E40\u0E34 } $consonants > oe;\n" +
                                 "[{\u0E40\u0E32}{\u0E32\u0E27}] } [^$vowels] > ao;\n" +
                                 "\u0E40\u0E35\u0E22\u0E27 } [^$vowels] > iao;\n" +
                                 "\u0E40[{ \u0E35\u0E22\u0E30}{ \u0E35\u0E22}] } [^$vowels] > ia;\n" +
                                 "\u0E40\u0E37\u0E2D\u0E22 } [^$vowels] > ueai;\n" +
                                 "\u0E40[{ \u0E37\u0E2D\u0E30}{ \u0E37\u0E2D}] > uea;\n" +
                                 "\u0E40 > e;\n" +
                                 "\u0E41[\u0E27{ \u0E47\u0E27}] } [^$vowels] > aeo;\n" +
                                 "\u0E41[\u0E30 \u0E47] > ae;\n" +
                                 "\u0E41 > ae;\n" +
                                 "[{\u0E42\u0E22}{\u0E2D\u0E22}] } [^$vowels] > oi;\n" +
                                 "[{\u0E42\u0E30}{\u0E42}] > o;\n" +
                                 "[{\u0E27\u0E22}{\u0E44\u0E22}] } [^$vowels] > ai;\n" +
                                 "[\u0E43\u0E44] > ai;\n" +
                                 "[\u0E30 \u0E31 \u0E32] > a;\n" +
                                 "[ \u0E34 \u0E35] > i;\n" +
                                 "[ \u0E36 \u0E37] > ue;\n" +
                                 "$consonants { \u0E27 } $consonants > ua;\n" +
                                 "[\u0E48 \u0E49 \u0E4A \u0E4B \u0E4C \u0E47] { \u0E27 > ua;\n" +
                                 "$consonants { \u0E2D > o;\n" +
                                 "$vowels { \u0E4D > m;\n" +
                                 " \u0E4D > ang;\n";

        return thaiRules;
    }

    private String getOInsertionRule20a() {
        // Marker letters d, k and s are listed as consonants, so they also receive an o when they
        // meet another consonant at a token edge.
        final String thaiRules = "$consonants = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E07\u0E08\u0E09\u0E0C\u0E0A\u0E0B\u0E28\u0E29\u0E2A\u0E0D\u0E0E\u0E14" +
                                 "\u0E0F\u0E15\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18\u0E13\u0E19\u0E1A\u0E1B\u0E1C\u0E1D\u0E1E\u0E20\u0E1F\u0E21\u0E22\u0E23\u0E24\u0E25\u0E2C" +
                                 "\u0E26\u0E27\u0E2B\u0E2E\u0E2D{\u0E2F\u0E25\u0E2F}\u0E46dks];\n" +
                                 "[$] { ([$consonants & [^\u0E24\u0E26\u0E01\u0E04\u0E02\u0E1B\u0E1E\u0E1C\u0E15\u0E17\u0E1F]]) ([$consonants & [^\u0E24\u0E26]]) > $1o$2;\n" +
                                 "[$] { ([\u0E01\u0E04\u0E02]) ([$consonants & [^\u0E24\u0E26\u0E23\u0E25\u0E27]]) > $1o$2;\n" +
                                 "[$] { ([\u0E1B\u0E1E]) ([$consonants & [^\u0E24\u0E26\u0E23\u0E25]]) > $1o$2;\n" +
                                 "[$] { (\u0E1C) ([$consonants & [^\u0E24\u0E26\u0E25]]) > $1o$2;\n" +
                                 "[$] { ([\u0E15\u0E17\u0E1F]) ([$consonants & [^\u0E24\u0E26\u0E23]]) > $1o$2;\n" +
                                 "([$consonants & [^\u0E24\u0E26\u0E2D]]) ([$consonants & [^\u0E24\u0E26\u0E22\u0E2D]]) } [$] > $1o$2;\n";

        return thaiRules;
    }

    private String getOInsertionRule20b() {
        // Each match consumes all three consonants, so the cursor moves past them and a following
        // consonant starts a fresh match.
        final String thaiRules = "$consonants = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E07\u0E08\u0E09\u0E0C\u0E0A\u0E0B\u0E28\u0E29\u0E2A\u0E0D\u0E0E" +
                                 "\u0E14\u0E0F\u0E15\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18\u0E13\u0E19\u0E1A\u0E1B\u0E1C\u0E1D\u0E1E\u0E20\u0E1F\u0E21\u0E22\u0E23\u0E24" +
                                 "\u0E25\u0E2C\u0E26\u0E27\u0E2B\u0E2E\u0E2D{\u0E2F\u0E25\u0E2F}\u0E46dks];\n" +
                                 "($consonants) ($consonants) ([\u0E23\u0E07]) } $consonants > $1$2o$3;" +
                                 "([$consonants & [^\u0E24\u0E26\u0E01\u0E04\u0E02\u0E1B\u0E1E\u0E1C\u0E15\u0E17\u0E1F]]) ([$consonants & [^\u0E24\u0E26]]) ($consonants) > $1o$2$3;\n" +
                                 "([\u0E01\u0E04\u0E02]) ([$consonants & [^\u0E24\u0E26\u0E23\u0E25\u0E27]]) ($consonants) > $1o$2$3;\n" +
                                 "([\u0E1B\u0E1E]) ([$consonants & [^\u0E24\u0E26\u0E23\u0E25]]) ($consonants) > $1o$2$3;\n" +
                                 "(\u0E1C) ([$consonants & [^\u0E24\u0E26\u0E25]]) ($consonants) > $1o$2$3;\n" +
                                 "([\u0E15\u0E17\u0E1F]) ([$consonants & [^\u0E24\u0E26\u0E23]]) ($consonants) > $1o$2$3;\n";
        // Runs after getOInsertionRule20a, so token-start pairs already contain an o and no longer
        // form three consonants in a row.
        return thaiRules;
    }

    private String getConsonantConversionRules() {
        // By now vowel signs are Latin, so $vowels lists a, e, o, i and u for the syllable-final
        // contexts.
        final String thaiRules = "$consonants = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E07\u0E08\u0E09\u0E0C\u0E0A\u0E0B\u0E28\u0E29\u0E2A\u0E0D\u0E0E\u0E14" +
                                 "\u0E0F\u0E15\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18\u0E13\u0E19\u0E1A\u0E1B\u0E1C\u0E1D\u0E1E\u0E20\u0E1F\u0E21\u0E22\u0E23\u0E24\u0E25\u0E2C\u0E26" +
                                 "\u0E27\u0E2B\u0E2E\u0E2D{\u0E2F\u0E25\u0E2F}\u0E46dks];\n" +
                                 "$vowels = [\u0E30\u0E32\u0E33\u0E40\u0E41\u0E42\u0E43\u0E44\u0E45 \u0E47 \u0E31  \u0E34 \u0E35 \u0E36 \u0E37 \u0E4D \u0E38 \u0E39 a e o i u];\n" +
                                 "\u0E01\u0E23 > kr;\n" +
                                 "\u0E01\u0E25 > kl;\n" +
                                 "\u0E01\u0E27 > kw;\n" +
                                 "[{\u0E04\u0E23}{\u0E02\u0E23}] > khr;\n" +
                                 "[{\u0E04\u0E25}{\u0E02\u0E25}] > khl;\n" +
                                 "[{\u0E04\u0E27}{\u0E02\u0E27}] > khw;\n" +
                                 "\u0E1B\u0E23 > pr;\n" +
                                 "\u0E1B\u0E25 > pl;\n" +
                                 "\u0E1E\u0E23 > phr;\n" +
                                 "[{\u0E1E\u0E25}{\u0E1C\u0E25}] > phl;\n" +
                                 "\u0E15\u0E23 > tr;\n" +
                                 "\u0E17\u0E23 > thr;\n" +
                                 "\u0E1F\u0E23 > fr;\n" +
                                 "\u0E01 > k;\n" +
                                 "[\u0E02\u0E03\u0E04\u0E05\u0E06] } [$] > k;\n" +
                                 "$vowels { [\u0E02\u0E03\u0E04\u0E05\u0E06] } [$consonants & [^\u0E24\u0E26]] > k;\n" +
                                 "[\u0E02\u0E03\u0E04\u0E05\u0E06] > kh;\n" +
                                 "\u0E07 > ng;\n" +
                                 "\u0E08 } [$] > t;\n" +
                                 "$vowels { \u0E08 } [$consonants & [^\u0E24\u0E26]] > t;\n" +
                                 "\u0E08 > c;\n" +
                                 "[\u0E09\u0E0C] } [$] > ;\n" +
                                 "$vowels { [\u0E09\u0E0C] } [\u0E09\u0E0C] > ;\n" +
                                 "[\u0E09\u0E0C] > ch;\n" +
                                 " \u0E0A } [$] > t;\n" +
                                 "$vowels { \u0E0A } [$consonants & [^\u0E24\u0E26]] > t;\n" +
                                 "\u0E0A > ch;\n" +
                                 "[\u0E0B\u0E28\u0E29\u0E2A] } [$] > t;\n" +
                                 "$vowels { [\u0E0B\u0E28\u0E29\u0E2A] } [$consonants & [^\u0E24\u0E26]] > t;\n" +
                                 "[\u0E0B\u0E28\u0E29\u0E2A] > s;\n" +
                                 "\u0E0D } [$] > n;\n" +
                                 "$vowels { \u0E0D } [$consonants & [^\u0E24\u0E26]] > n;\n" +
                                 "\u0E0D > y;\n" +
                                 "[\u0E0E\u0E14] } [$] > t;\n" +
                                 "$vowels { [\u0E0E\u0E14] } [$consonants & [^\u0E24\u0E26]] > t;\n" +
                                 "[\u0E0E\u0E14] > d;\n" +
                                 "[\u0E0F\u0E15] > t;\n" +
                                 "[\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18] } [$] > t;\n" +
                                 "$vowels { [\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18] } [$consonants & [^\u0E24\u0E26]] > t;\n" +
                                 "[\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18] > th;\n" +
                                 "[\u0E13\u0E19] > n;\n" +
                                 "\u0E23\u0E34 { \u0E1A > bo;\n" +
                                 "\u0E1A } [$] > p;\n" +
                                 "$vowels { \u0E1A } [$consonants & [^\u0E24\u0E26]] > p;\n" +
                                 "\u0E1A > b;\n" +
                                 "\u0E1B > p;\n" +
                                 "\u0E1C } [$] > ;\n" +
                                 "$vowels { \u0E1C } \u0E1C > ;\n" +
                                 "\u0E1C > ph;\n" +
                                 "\u0E1D > f;\n" +
                                 "[\u0E1E\u0E20] } [$] > p;\n" +
                                 "$vowels { [\u0E1E\u0E20] } [$consonants & [^\u0E24\u0E26]] > p;\n" +
                                 "[\u0E1E\u0E20] > ph;\n" +
                                 "\u0E1F } [$] > p;\n" +
                                 "$vowels { \u0E1F } [$consonants & [^\u0E24\u0E26]] > p;\n" +
                                 "\u0E1F > f;\n" +
                                 "\u0E21 > m;\n" +
                                 "\u0E22 } [$] > i;\n" +
                                 "$vowels { \u0E22 } [$consonants & [^\u0E24\u0E26]] > i;\n" +
                                 "\u0E22 > y;\n" +
                                 "\u0E23 } [$] > n;\n" +
                                 "$vowels { \u0E23 } [$consonants & [^\u0E24\u0E26]] > n;\n" +
                                 "\u0E23 > r;\n" +
                                 "[\u0E24{\u0E24\u0E45}] > rue;\n" +
                                 "[\u0E25\u0E2C] } [$] > n;\n" +
                                 "$vowels { [\u0E25\u0E2C] } [$consonants & [^\u0E24\u0E26]] > n;\n" +
                                 "[\u0E25\u0E2C] > l;\n" +
                                 "[\u0E26{\u0E26\u0E45}] > lue;\n" +
                                 "\u0E27 } [$] > o;\n" +
                                 "$vowels { \u0E27 } [$consonants & [^\u0E24\u0E26]] > o;\n" +
                                 "\u0E27 > w;\n" +
                                 "[\u0E2B\u0E2E] } [$] > "+ ";\n" +
                                 "$vowels { [\u0E2B\u0E2E] } [\u0E2B\u0E2E] > "+ ";\n" +
                                 "[\u0E2B\u0E2E] > h;\n" +
                                 "\u0E2D } [$] > o;\n" +
                                 "\u0E2D > \u2019;\n" + // right single quotation mark
                                 "\u0E2F\u0E25\u0E2F > la;\n"
                ;
        // Its output still goes through toLowerCase in translateTokenICUScheme, though every Latin
        // string produced here is already lowercase.
        return thaiRules;
    }

    private String getConsonantExceptionRule1() {
        // Unlike the other entries, these two rewrite only the first four or three characters of a
        // token and leave whatever follows for later stages.
        final String thaiRules = "[$] { \u0E11\u0E31\u0E07\u0E2A" + " > d\u0E31\u0E07\u0E2A;\n" +
                                 "[$] { \u0E11\u0E32\u0E01" + " > d\u0E32\u0E01;\n" +
                                 "[$] { \u0E15\u0E31\u0E13\u0E11\u0E38\u0E25 } [$] > \u0E15\u0E31\u0E13d\u0E38\u0E25;\n" +
                                 "[$] { \u0E17\u0E31\u0E13\u0E11\u0E01\u0E23\u0E23\u0E21 } [$] > \u0E17\u0E31\u0E13d\u0E01\u0E23\u0E23\u0E21;\n" +
                                 "[$] { \u0E17\u0E31\u0E13\u0E11\u0E30 } [$] > \u0E17\u0E31\u0E13d\u0E30;\n" +
                                 "[$] { \u0E1A\u0E31\u0E13\u0E11\u0E34\u0E15 } [$] > \u0E1A\u0E31\u0E13d\u0E34\u0E15;\n" +
                                 "[$] { \u0E1A\u0E31\u0E13\u0E11\u0E34\u0E15 } [$] > \u0E1A\u0E31\u0E13d\u0E34\u0E15;\n" +
                                 "[$] { \u0E1A\u0E31\u0E13\u0E11\u0E34\u0E15\u0E22\u0E4C } [$] > \u0E1A\u0E31\u0E13d\u0E34\u0E15\u0E22\u0E4C;\n" +
                                 "[$] { \u0E1A\u0E31\u0E13\u0E11\u0E38 } [$] > \u0E1A\u0E31\u0E13d\u0E38;\n" +
                                 "[$] { \u0E1A\u0E31\u0E13\u0E40\u0E11\u0E32\u0E30 } [$] > \u0E1A\u0E31\u0E13\u0E40d\u0E32\u0E30;\n" +
                                 "[$] { \u0E1A\u0E31\u0E13\u0E40\u0E11\u0E32\u0E30\u0E01\u0E4C } [$] > \u0E1A\u0E31\u0E13\u0E40d\u0E32\u0E30\u0E01\u0E4C;\n" +
                                 "[$] { \u0E1A\u0E31\u0E13\u0E40\u0E11\u0E32\u0E30 } [$] > \u0E1A\u0E31\u0E13\u0E40d\u0E32\u0E30;\n" +
                                 "[$] { \u0E1A\u0E31\u0E13\u0E40\u0E11\u0E32\u0E30\u0E27\u0E4C } [$] > \u0E1A\u0E31\u0E13\u0E40d\u0E32\u0E30\u0E27\u0E4C;\n" +
                                 "[$] { \u0E1A\u0E38\u0E13\u0E11\u0E23\u0E34\u0E01 } [$] > \u0E1A\u0E38\u0E13d\u0E23\u0E34\u0E01;\n" +
                                 "[$] { \u0E1B\u0E31\u0E13\u0E11\u0E23\u0E2B\u0E31\u0E15\u0E16\u0E35 } [$] > \u0E1B\u0E31\u0E13d\u0E23\u0E2B\u0E31\u0E15\u0E16\u0E35;\n" +
                                 "[$] { \u0E1B\u0E34\u0E13\u0E11\u0E30 } [$] > \u0E1B\u0E34\u0E13d\u0E30;\n" +
                                 "[$] { \u0E1B\u0E38\u0E13\u0E11\u0E23\u0E34\u0E01 } [$] > \u0E1B\u0E38\u0E13d\u0E23\u0E34\u0E01;\n" +
                                 "[$] { \u0E20\u0E31\u0E13\u0E11\u0E04\u0E23\u0E23\u0E20 } [$] > \u0E20\u0E31\u0E13d\u0E04\u0E23\u0E23\u0E20;\n" +
                                 "[$] { \u0E20\u0E31\u0E13\u0E11\u0E19\u0E30 } [$] > \u0E20\u0E31\u0E13d\u0E19\u0E30;\n" +
                                 "[$] { \u0E20\u0E31\u0E13\u0E11\u0E32\u0E04\u0E32\u0E23 } [$] > \u0E20\u0E31\u0E13d\u0E32\u0E04\u0E32\u0E23;\n" +
                                 "[$] { \u0E20\u0E31\u0E13\u0E11\u0E32\u0E04\u0E32\u0E23\u0E34\u0E01 } [$] > \u0E20\u0E31\u0E13d\u0E32\u0E04\u0E32\u0E23\u0E34\u0E01;\n" +
                                 "[$] { \u0E20\u0E31\u0E13\u0E11\u0E39 } [$] > \u0E20\u0E31\u0E13d\u0E39;\n" +
                                 "[$] { \u0E20\u0E31\u0E13\u0E11\u0E39\u0E23\u0E01\u0E23\u0E23\u0E21 } [$] > \u0E20\u0E31\u0E13d\u0E39\u0E23\u0E01\u0E23\u0E23\u0E21;\n" +
                                 "[$] { \u0E21\u0E13\u0E11\u0E1B } [$] > \u0E21\u0E13d\u0E1B;\n" +
                                 "[$] { \u0E21\u0E38\u0E13\u0E11 } [$] > \u0E21\u0E38\u0E13d;\n" +
                                 "[$] { \u0E21\u0E38\u0E13\u0E11\u0E01 } [$] > \u0E21\u0E38\u0E13d\u0E01;\n" +
                                 "[$] { \u0E40\u0E25\u0E11\u0E11\u0E38 } [$] > \u0E40\u0E25d\u0E11\u0E38;\n" +
                                 "[$] { \u0E40\u0E25\u0E13\u0E11\u0E38 } [$] > \u0E40\u0E25\u0E13d\u0E38;\n";

        // Appended to the first stage after all four deletion blocks, so a token they already
        // rewrote is not matched again here.
        return thaiRules;
    }

    private String getConsonantExceptionRule2() {
        // Like other entries in this block, these are whole-token matches, so the same letters
        // inside unlisted tokens stay for the gemination and conversion stages.
        final String thaiRules = "[$] { \u0E01\u0E23\u0E23\u0E41\u0E17\u0E23\u0E01 } [$] > \u0E01\u0E23\u0E23\u0E41s\u0E01;\n" +
                                 "[$] { \u0E01\u0E23\u0E30\u0E17\u0E23\u0E27\u0E07 } [$] > \u0E01\u0E23\u0E30s\u0E27\u0E07;\n" +
                                 "[$] { \u0E01\u0E31\u0E19\u0E41\u0E17\u0E23\u0E01 } [$] > \u0E01\u0E31\u0E19\u0E41s\u0E01;\n" +
                                 "[$] { \u0E01\u0E32\u0E22\u0E34\u0E19\u0E17\u0E23\u0E35 } [$] > \u0E01\u0E32\u0E22\u0E34\u0E19s\u0E35;\n" +
                                 "[$] { \u0E01\u0E32\u0E22\u0E34\u0E19\u0E17\u0E23\u0E35\u0E22\u0E4C } [$] > \u0E01\u0E32\u0E22\u0E34\u0E19s\u0E35\u0E22\u0E4C;\n" +
                                 "[$] { \u0E01\u0E32\u0E40\u0E22\u0E19\u0E17\u0E23\u0E35 } [$] > \u0E01\u0E32\u0E40\u0E22\u0E19s\u0E35;\n" +
                                 "[$] { \u0E01\u0E32\u0E40\u0E22\u0E19\u0E17\u0E23\u0E35\u0E22\u0E4C } [$] > \u0E01\u0E32\u0E40\u0E22\u0E19s\u0E35\u0E22\u0E4C;\n" +
                                 "[$] { \u0E0A\u0E34\u0E40\u0E14\u0E19\u0E17\u0E23\u0E35 } [$] > \u0E0A\u0E34\u0E40\u0E14\u0E19s\u0E35;\n" +
                                 "[$] { \u0E0A\u0E34\u0E40\u0E14\u0E19\u0E17\u0E23\u0E35\u0E22\u0E4C } [$] > \u0E0A\u0E34\u0E40\u0E14\u0E19s\u0E35\u0E22\u0E4C;\n" +
                                 "[$] { \u0E0A\u0E34\u0E15\u0E34\u0E19\u0E17\u0E23\u0E35 } [$] > \u0E0A\u0E34\u0E15\u0E34\u0E19s\u0E35;\n" +
                                 "[$] { \u0E0A\u0E34\u0E15\u0E34\u0E19\u0E17\u0E23\u0E35\u0E22\u0E4C } [$] > \u0E0A\u0E34\u0E15\u0E34\u0E19s\u0E35\u0E22\u0E4C;\n" +
                                 "[$] { \u0E0A\u0E35\u0E27\u0E34\u0E15\u0E34\u0E19\u0E17\u0E23\u0E35 } [$] > \u0E0A\u0E35\u0E27\u0E34\u0E15\u0E34\u0E19s\u0E35;\n" +
                                 "[$] { \u0E0A\u0E35\u0E27\u0E34\u0E15\u0E34\u0E19\u0E17\u0E23\u0E35\u0E22\u0E4C } [$] > \u0E0A\u0E35\u0E27\u0E34\u0E15\u0E34\u0E19s\u0E35\u0E22\u0E4C;\n" +
                                 "[$] { \u0E09\u0E30\u0E40\u0E0A\u0E34\u0E07\u0E40\u0E17\u0E23\u0E32 } [$] > \u0E09\u0E30\u0E40\u0E0A\u0E34\u0E07\u0E40s\u0E32;\n" +
                                 "\u0E17\u0E23\u0E07 > s\u0E07;\n" +
                                 "[$] { \u0E17\u0E23\u0E27\u0E07 } [$] > s\u0E27\u0E07;\n" +
                                 "[$] { \u0E17\u0E23\u0E27\u0E14 } [$] > s\u0E27\u0E14;\n" +
                                 "[$] { \u0E17\u0E23\u0E31\u0E1E } [$] > s\u0E31\u0E1E;\n" +
                                 "[$] { \u0E17\u0E23\u0E31\u0E1E\u0E22\u0E4C } [$] > s\u0E31\u0E1E\u0E22\u0E4C;\n" +
                                 "[$] { \u0E17\u0E23\u0E32\u0E1A } [$] > s\u0E32\u0E1A;\n" +
                                 "[$] { \u0E17\u0E23\u0E32\u0E21 } [$] > s\u0E32\u0E21;\n" +
                                 "[$] { \u0E17\u0E23\u0E32\u0E22 } [$] > s\u0E32\u0E22;\n" +
                                 "[$] { \u0E17\u0E23\u0E38\u0E14 } [$] > s\u0E38\u0E14;\n" +
                                 "[$] { \u0E17\u0E23\u0E39\u0E48 } [$] > s\u0E39\u0E48;\n" +
                                 "[$] { \u0E40\u0E17\u0E23\u0E34\u0E14 } [$] > \u0E40s\u0E34\u0E14;\n" +
                                 "[$] { \u0E41\u0E17\u0E23\u0E01 } [$] > \u0E41s\u0E01;\n" +
                                 "[$] { \u0E44\u0E17\u0E23 } [$] > \u0E44s;\n" +
                                 "[$] { \u0E42\u0E17\u0E23\u0E21 } [$] > \u0E42s\u0E21;\n" +
                                 "[$] { \u0E19\u0E19\u0E17\u0E23\u0E35 } [$] > \u0E19\u0E19s\u0E35;\n" +
                                 "[$] { \u0E1E\u0E34\u0E01\u0E40\u0E25\u0E19\u0E17\u0E23\u0E35 } [$] > \u0E1E\u0E34\u0E01\u0E40\u0E25\u0E19s\u0E35;\n" +
                                 "[$] { \u0E1E\u0E34\u0E01\u0E40\u0E25\u0E19\u0E17\u0E23\u0E35\u0E22\u0E4C } [$] > \u0E1E\u0E34\u0E01\u0E40\u0E25\u0E19s\u0E35\u0E22\u0E4C;\n" +
                                 "[$] { \u0E1E\u0E38\u0E17\u0E23\u0E32 } [$] > \u0E1E\u0E38s\u0E32;\n" +
                                 "[$] { \u0E21\u0E31\u0E17\u0E23\u0E35 } [$] > \u0E21\u0E31s\u0E35;\n" +
                                 "[$] { \u0E2D\u0E34\u0E19\u0E17\u0E23\u0E35 } [$] > \u0E2D\u0E34\u0E19s\u0E35;\n" +
                                 "[$] { \u0E2D\u0E34\u0E19\u0E17\u0E23\u0E35\u0E22\u0E4C } [$] > \u0E2D\u0E34\u0E19s\u0E35\u0E22\u0E4C;\n" +
                                 "\u0E15\u0E24\u0E45  > \u0E15ri;\n" +
                                 "";

        // The empty string concatenated at the end adds no rules.
        return thaiRules;
    }

    private String getConsonantExceptionRule4() {
        // The two an rules come first, so the w rule only applies when no vowel follows the next
        // consonant.
        final String thaiRules = "$consonants = [\u0E01\u0E02\u0E03\u0E04\u0E05\u0E06\u0E07\u0E08\u0E09\u0E0C\u0E0A\u0E0B\u0E28\u0E29\u0E2A\u0E0D\u0E0E" +
                                 "\u0E14\u0E0F\u0E15\u0E10\u0E11\u0E12\u0E16\u0E17\u0E18\u0E13\u0E19\u0E1A\u0E1B\u0E1C\u0E1D\u0E1E\u0E20\u0E1F\u0E21\u0E22\u0E23\u0E24" +
                                 "\u0E25\u0E2C\u0E26\u0E27\u0E2B\u0E2E\u0E2D{\u0E2F\u0E25\u0E2F}\u0E46ds];\n" +
                                 "$vowels = [\u0E30\u0E32\u0E33\u0E40\u0E41\u0E42\u0E43\u0E44\u0E45 \u0E47 \u0E31  \u0E34 \u0E35 \u0E36 \u0E37 \u0E4D \u0E38 \u0E39];\n" +
                                 "\u0E23\u0E23 } $consonants $vowels > an;\n" +
                                 "\u0E23\u0E23 } [$vowels [$]] > an;\n" +
                                 "\u0E23\u0E23 } $consonants > w;\n";

        // Registered as Thai-ThaiConsonantExceptionRule4, after the deletion stages and before
        // gemination.
        return thaiRules;
    }
}
