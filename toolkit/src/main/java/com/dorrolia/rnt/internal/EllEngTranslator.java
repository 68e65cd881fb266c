/*
 * Transliterates Greek tokens to Latin with ICU rules. The constructor picks the rule chain from
 * the target's transliteration scheme. Every token then runs through that chain, is lower-cased
 * and is returned as one candidate of score 1.0 marked as Greek origin.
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
import java.util.Locale;

public class EllEngTranslator extends BasicTranslator {

    private static final String GREEK_TO_LATIN = "Greek-Latin";

    private Transliterator transliterator;

    public EllEngTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) {
        super(fromDomain, toDomain, supportedOptions);
        TranslationPair tp = new TranslationPair(fromDomain, toDomain, null);
        // The pair must be listed by the factory. Otherwise, or for a scheme other than ICU or
        // ISO843_1997, construction fails with a RuntimeException.
        if (BasicTranslatorFactory.getListOfSupportedTranslationPairs().contains(tp)) {
            if (toDomain.getTransliterationScheme() == TransliterationScheme.ICU)
                this.transliterator = Transliterator.getInstance(GREEK_TO_LATIN, Transliterator.FORWARD);
            else if (toDomain.getTransliterationScheme() == TransliterationScheme.ISO843_1997)  {
                this.registerISO843TransliteratorInstances();
                // The chain runs the first custom ISO 843 set, then ICU's standard Greek-Latin,
                // then the second custom set on the Latin text that Greek-Latin produced.
                this.transliterator = Transliterator.getInstance("Greek-LatinISO843a;Greek-Latin;Greek-LatinISO843b;", Transliterator.FORWARD);
            }
            else
                throw new RuntimeException("Translation pair not implemented: " + fromDomain + " -> " + toDomain);
        } else {
            throw new RuntimeException("Unsupported translation pair: " + fromDomain + " -> " + toDomain);
        }
    }

    /**
     * Both custom IDs must be registered before getInstance can resolve them inside the chain.
     */
    public void registerISO843TransliteratorInstances() {
        //ISO 843 (1997) mappings
        String rules = "β > v;\n" +
                        "Β > V;\n" +
                        "ϐ > |β;\n" +
                        "γ > g;\n" +
                        "Γ > G;\n" +
                        "φ > f;\n" +
                        "Φ > F;\n" +
                        "ϕ > |φ;\n" +
                        "[ωΩ]{υ} > u;";

        // In these rules "|" places the cursor before the output, so a variant letter is rewritten
        // to its plain form and then matched again. "[ωΩ]{υ}" converts only a υ that follows ω or
        // Ω, and leaves the ω itself for Greek-Latin.
        registerTransliteratorInstance("Greek-LatinISO843a", rules);

        //'ē' and 'Ē' mappings as per ISO 843(1997), after the other mapping above.

        registerTransliteratorInstance("Greek-LatinISO843b", "ē > ī;\n" +
                                                            " Ē > Ī;");
    }

    /**
     * Registration is global to ICU, so the ID is visible to every later getInstance call.
     */
    private static void registerTransliteratorInstance(String id, String rules) {
        Transliterator t = Transliterator.createFromRules(id, rules, Transliterator.FORWARD);
        Transliterator.registerInstance(t);
    }

    @Override
    public List<IntermediateResult> translateToken(String input) {
        List<IntermediateResult> results;

        results = this.translateTokenICUScheme(input);

        return results;
    }

    @Override
    public List<IntermediateResult> translateToken(String input, LanguageCode languageOfOrigin, int entityType) {
        return this.translateToken(input);
    }

    /**
     * Used for both schemes. unknownIndices stays empty and looIndices holds only 0, so the whole
     * string is tagged Greek; Locale.ROOT keeps the lower-casing independent of the default
     * locale.
     */
    public List<IntermediateResult> translateTokenICUScheme(String input) {
        List<IntermediateResult> results = new ArrayList<>();
        String resultString = transliterator.transliterate(input);
        resultString = resultString.toLowerCase(Locale.ROOT);
        double resultScore = 1.0;
        List<Integer> unknownIndices = new ArrayList<>();
        List<Integer> looIndices = new ArrayList<>();
        List<LanguageCode> looCodes = new ArrayList<>();
        looIndices.add(0);
        looCodes.add(LanguageCode.GREEK);
        results.add(new IntermediateResult(resultString, resultScore, unknownIndices, looIndices, looCodes));
        return results;
    }
}
