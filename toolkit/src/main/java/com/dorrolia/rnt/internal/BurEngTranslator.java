/*
 * Transliterates Burmese tokens into Latin text with one ICU rule-based Transliterator per
 * instance, built from rule-text sections and run over every token. The constructor checks that
 * the domain pair is supported, picks the MLCTS or folk section set from the target domain's
 * scheme, joins the sections in a fixed order, compiles and registers the result under a global
 * id, and then looks it back up by that id. Section order carries meaning: the $notVowels variable
 * must be defined before any rule uses it, and finals, vowel clusters and stacked pairs must come
 * before the single-consonant rules that would otherwise claim their first character. Translating
 * a token lowercases the transliterated string and wraps it in one IntermediateResult with score
 * 1.0 and a single Burmese language-of-origin run.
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
 * A translator that transliterates Burmese to English with ICU transliteration rules,
 * using either the MLCTS or the folk scheme.
 */
public class BurEngTranslator extends BasicTranslator {
    /**
     * Built once in the constructor from the target domain's scheme and reused for every token; it
     * is never reassigned afterwards.
     */
    private Transliterator transliterator;

    /**
     * Constructor.
     * @param fromDomain the source text domain
     * @param toDomain the target text domain; its transliteration scheme selects the rules
     * @param supportedOptions the supported option classes
     */
    public BurEngTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) {
        // The base constructor runs first, so both domains are stored even if the checks below
        // then throw.
        super(fromDomain, toDomain, supportedOptions);

        // The third argument is null, so only the two domains take part in the membership test
        // against the factory's supported pairs.
        TranslationPair tp = new TranslationPair(fromDomain, toDomain, null);
        // The pair must be supported before the scheme is examined. An unsupported pair fails
        // here, whatever scheme the target domain carries.
        if (BasicTranslatorFactory.getListOfSupportedTranslationPairs().contains(tp)) {
            // Only MLCTS and FOLK have rule sets. A supported pair with any other target scheme
            // falls through to the "not implemented" exception below.
            if (toDomain.getTransliterationScheme().equals(TransliterationScheme.MLCTS)) {
                // createMLCTSTransliterator compiles the whole concatenated rule text inside this
                // constructor call. A rule-syntax error in any section therefore surfaces as an
                // exception from the constructor, before the field is assigned, and no half-built
                // translator is returned.
                this.transliterator = createMLCTSTransliterator();
            } else if (toDomain.getTransliterationScheme() == TransliterationScheme.FOLK) {
                // The folk set shares only its numeral and cleanup sections with MLCTS, so the
                // same Burmese input usually gives a different Latin spelling. For example, the
                // final 1004+103a becomes "in" here but "ang" under MLCTS.
                this.transliterator = createBurmeseFolkTransliterator();
            } else {
                // Thrown for a supported pair whose target scheme is neither MLCTS nor FOLK. No
                // translator is created in this case.
                throw new RuntimeException("Translation pair not implemented: " + fromDomain
                + " -> " + toDomain);
            }
        } else {
            // Thrown when the pair is not in the factory's supported list. The message holds both
            // domains so the failing combination can be identified.
            throw new RuntimeException("Unsupported translation pair: " + fromDomain
                    + " -> " + toDomain);
        }
    }

    /**
     * Delegates to the ICU path, which always returns a list with exactly one result.
     */
    @Override
    public List<IntermediateResult> translateToken(String input) {
        // No options or per-call state reach the ICU path, so for a given instance the same input
        // always yields a list with the same contents.
        List<IntermediateResult> results = translateTokenICUScheme(input);
        // The list built for this call is returned as is, without copying.
        return results;
    }

    /**
     * Both the language of origin and the entity type are ignored. Every token goes through the
     * same rule set, whatever its origin or type.
     */
    @Override
    public List<IntermediateResult> translateToken(String input, LanguageCode languageOfOrigin, int entityType) {
        // Both extra arguments are dropped before delegation and never read. A null language code
        // or any entity type value has no effect on the output.
        return translateToken(input);
    }

    /**
     * The result always has score 1.0 and no unknown indices. It records one language-of-origin
     * run, Burmese, starting at index 0, so the whole output is attributed to Burmese.
     */
    public List<IntermediateResult> translateTokenICUScheme(String input) {
        // A new list is created on each call, so a caller may change the returned list without
        // affecting later calls.
        List<IntermediateResult> results = new ArrayList<>();

        // Lowercasing runs after transliteration. Any uppercase text that passes through the rules
        // unchanged comes out lowercase as well.
        String resultString = transliterator.transliterate(input).toLowerCase();
        // The score is a constant and does not measure how much of the input matched a rule.
        // Characters that no rule covers, such as Latin letters mixed into the token, are copied
        // through by ICU, and the result still gets 1.0.
        double resultScore = 1.0;
        // Stays empty. No output position is ever marked unknown, even when the input holds
        // characters that none of the Myanmar rules recognise.
        List<Integer> unknownIndices = new ArrayList<>();
        List<Integer> looIndices = new ArrayList<>();
        List<LanguageCode> looCodes = new ArrayList<>();
        // Index 0 paired with the code added next marks the whole string as one Burmese run. These
        // two lists must stay the same length.
        looIndices.add(0);
        // LanguageCode.BURMESE is recorded whatever languageOfOrigin was passed to the
        // three-argument overload, because that argument never reaches this method.
        looCodes.add(LanguageCode.BURMESE);
        // The three lists are local and newly created, so once the result object holds them no
        // other reference to them remains after this call returns.
        results.add(new IntermediateResult(resultString, resultScore, unknownIndices, looIndices, looCodes));
        // The returned list holds exactly one element built from the whole input. An empty input
        // gives one result whose string is empty, since transliterating and lowercasing an empty
        // string both give an empty string.
        return results;
    }

    /**
     * Create the MLCTS Burmese-English Transliterator.
     * @return a Transliterator instance
     */
    private Transliterator createMLCTSTransliterator() {
        // The rule sections are joined into one ICU rule set, and their order matters. The
        // $notVowels definition must come first because later rules refer to it. ICU tries rules
        // in order at each position and uses the first match, so finals and multi-character vowels
        // have to come before the single-consonant rules; otherwise a consonant that begins a
        // final would be turned into a bare letter first. Stacked groups come before plain
        // consonants for the same reason. The cleanup rules come last so they only catch marks
        // that no earlier rule consumed.
        registerTransliteratorInstance("Burmese-English", 
                getInitialRulesSetup()
                + getNasalFinals()
                + getConsonantalFinals()
                + getVowelTransliterations()
                + getMedialConsonants()
                + getStackedConsonantGroups1()
                + getStackedConsonantGroups2()
                + getBurmeseCharacters1()
                + getBurmeseCharacters2()
                + getNumerals()
                + cleanupCharacters());

        // The instance is looked up by the id under which it was just registered. The text after
        // the id is a compound-id separator with a single element. Registration happens on every
        // construction, and a later registration under the same id replaces the earlier one.
        Transliterator trans = Transliterator.getInstance("Burmese-English; ", Transliterator.FORWARD);
        // The object comes from the registry lookup, not from the compile step directly. If
        // another instance registered the same id in between, that registration is the one
        // returned. Every registration under this id uses the same constant rule text, so the
        // behaviour is the same.
        return trans;
    }

    /**
     * Create the folk-scheme Burmese-English Transliterator.
     * @return a Transliterator instance
     */
    private Transliterator createBurmeseFolkTransliterator() {
        // Same layout as the MLCTS set, with folk values for the finals, vowels, medials and
        // consonants. The numeral and cleanup sections are shared, so digits and leftover marks
        // come out the same under both schemes.
        registerTransliteratorInstance("Burmese-English/folk", 
                getFolkInitialRulesSetup()
                + getFolkNasalFinals()
                + getFolkConsonantalFinals()
                + getFolkVowelTransliterations()
                + getFolkMedialConsonants()
                + getFolkStackedConsonantGroups1()
                + getFolkStackedConsonantGroups2()
                + getFolkBurmeseCharacters1()
                + getFolkBurmeseCharacters2()
                + getNumerals()
                + cleanupCharacters());

        // Looked up under the folk id, so MLCTS and folk instances can be registered side by side
        // without replacing each other.
        Transliterator trans = Transliterator.getInstance("Burmese-English/folk; ", Transliterator.FORWARD);
        // Same lookup pattern as the MLCTS path. The folk rule text is also constant, so
        // re-registration by another instance does not change what this translator produces.
        return trans;
    }

    /**
     * Returns the $notVowels variable definition followed by the first consonant rules. Every
     * later section that uses ($notVowels) or "} $notVowels" depends on this definition appearing
     * before it in the concatenated rule text.
     */
    private String getInitialRulesSetup() {
        // The rules after the variable handle the 1004+103a+1039+1002 sequence. They must come
        // before getNasalFinals, whose first rule matches 1004+103a with an optional 1038. That
        // rule would otherwise consume the first two characters and leave 1039+1002 for the
        // consonant and cleanup rules. The outputs are quoted so that the embedded space is
        // literal. For example, 1004 103a 1039 1002 followed by 1000 gives "ng ga", and 1000 is
        // then reprocessed, so one token can come back with a space inside. The four medial rows
        // come before the bare row so the longer match is taken.
        String burmeseRules =
        // $notVowels matches anything that isn't a Burmese vowel or final, so that
        // consonant rules can tell whether the inherent 'a' has to be added.
        // The independent vowels 1029,102a,1025,1026,1023,1024,1027 are excluded as well.

        "$notVowels=[" 
        + "^"
        + "'\u1029'"
        + "'\u102a'"
        + "'\u1025'"
        + "'\u1026'"
        + "'\u1023'"
        + "'\u1024'"
        + "'\u1027'"
        + "'\u102c\u1038'"
        + "'\u102c'"
        + "'\u1032\u1037'"
        + "'\u1032'"
        + "{'\u101a\u103a'}"
        + "'\u1031\u102c\u1037'"
        + "'\u1031\u102c\u103a'"
        + "'\u1031\u102c'"
        + "'\u1030\u1038'"
        + "'\u1030'"
        + "'\u102f'"
        + "'\u102d\u102f\u1038'"
        + "'\u102d\u102f\u1037'"
        + "'\u102d\u102f'"
        + "'\u102e\u1038'"
        + "'\u102d'"
        + "'\u102e'"
        + "'\u1031\u1038'"
        + "'\u1031\u1037'"
        + "'\u1031'"
        
        + "{\u1031\u102b\u103a}"
        + "{\u1031\u102b}"
        + "{\u102b\u1037\u103a}"
        + "{\u102b\u103a}"
        + "{\u102b\u1037}"
        + "{\u102b\u1038}"
        + "{\u102b}"
        
        + "{'\u103d\u1004\u103a\u1038'}"
        + "{'\u1031\u102c\u1004\u103a\u1038'}"
        + "{'\u102d\u102f\u1004\u103a\u1038'}"
        + "{'\u1004\u103a\u1038'}"
        + "{'\u100a\u103a\u1038'}"
        + "{'\u1009\u103a\u1038'}"
        + "{'\u1014\u103a\u1038'}"
        + "{'\u103d\u1014\u103a\u1038'}"
        + "{'\u102f\u1014\u103a\u1038'}"
        + "{'\u102d\u1014\u103a\u1038'}"
        + "{\u1019\u103a\u1038'}"
        + "{'\u103d\u1019\u103a\u1038'}"
        + "{'\u102f\u1019\u103a\u1038'}"
        + "{'\u102d\u1019\u103a\u1038'}"
        + "{'\u1036\u1038'}"
        + "{'\u102f\u1036\u1038'}"
        + "{'\u103d\u1004\u103a'}"
        + "{'\u1031\u102c\u1004\u103a'}"
        + "{'\u102d\u102f\u1004\u103a'}"
        + "{'\u1004\u103a'}"
        + "{'\u100a\u103a\u1038'}"
        + "{'\u1009\u103a\u1038'}"
        + "{'\u1014\u103a\u1038'}"
        + "{'\u103d\u1014\u103a\u1038'}"
        + "{'\u102f\u1014\u103a\u1038'}"
        + "{'\u102d\u1014\u103a\u1038'}"
        + "{'\u1019\u103a\u1038'}"
        + "{'\u103d\u1019\u103a\u1038'}"
        + "{'\u102f\u1019\u103a\u1038'}"
        + "{'\u102d\u1019\u103a\u1038'}"
        + "{'\u1036\u1038'}"
        + "{'\u102f\u1036\u1038'}"
        + "{'\u1000\u103a\u1038'}"
        + "{'\u103d\u1000\u103a\u1038'}"
        + "{'\u1031\u102c\u1000\u103a\u1038'}"
        + "{'\u102d\u102f\u1000\u103a\u1038'}"
        + "{'\u1005\u103a\u1038'}"
        + "{'\u1010\u103a\u1038'}"
        + "{'\u103d\u1010\u103a\u1038'}"
        + "{'\u102f\u1010\u103a\u1038'}"
        + "{'\u102d\u1010\u103a\u1038'}"
        + "{'\u1015\u103a\u1038'}"
        + "{'\u103d\u1015\u103a\u1038'}"
        + "{'\u102f\u1015\u103a\u1038'}"
        + "{'\u102d\u1015\u103a\u1038'}"
        
        + "{'\u1000\u103a'}"
        + "{'\u103d\u1000\u103a'}"
        + "{'\u1031\u102c\u1000\u103a'}"
        + "{'\u102d\u102f\u1000\u103a'}"
        + "{'\u1005\u103a'}"
        + "{'\u1010\u103a'}"
        + "{'\u103d\u1010\u103a'}"
        + "{'\u102f\u1010\u103a'}"
        + "{'\u102d\u1010\u103a'}"
        + "{'\u1015\u103a'}"
        + "{'\u103d\u1015\u103a'}"
        + "{'\u102f\u1015\u103a'}"
        + "{'\u102d\u1015\u103a'}"

        + "'a''\u103b''\u103c''\u103d''\u103e''\u1039']"
        + ";\n"

         // 2 letter consonants w/ vowel
        + "'\u1004\u103a\u1039\u1002\u103b'($notVowels)> 'ng gya'|$1;\n"
        + "'\u1004\u103a\u1039\u1002\u103c'($notVowels)> 'ng gra'|$1;\n"
        + "'\u1004\u103a\u1039\u1002\u103d'($notVowels)> 'ng gwa'|$1;\n"
        + "'\u1004\u103a\u1039\u1002\u103e'($notVowels)> 'ng gha'|$1;\n"
        + "'\u1004\u103a\u1039\u1002'($notVowels)> 'ng ga'|$1;\n"
        + "'\u1004\u103a\u1039\u1002' > 'ng g';\n"
        ;
        // The returned text ends in a newline-terminated rule, so the next section can be appended
        // directly.
        return burmeseRules;
    }

    /**
     * Folk counterpart of the MLCTS setup. The $notVowels set is identical; only the outputs of
     * the stacked-consonant rules after it differ, with the 103c medial giving "gya" and the 103e
     * medial adding nothing.
     */
    private String getFolkInitialRulesSetup() {
        // The same ordering rule applies as in the MLCTS setup: these 1004+103a+1039+1002 rules
        // must come before getFolkNasalFinals, whose 1004+103a rule gives "in" and would split the
        // sequence. Traced with a following 1000, the 103b and 103c rows both give "ng gya". The
        // 103e row and the bare row both give "ng ga", so the output cannot tell those inputs
        // apart.
        String burmeseRules =
                // $notVowels matches anything that isn't a Burmese vowel or final, so that
                // consonant rules can tell whether the inherent 'a' has to be added.
                // The independent vowels 1029,102a,1025,1026,1023,1024,1027 are excluded as well.

                "$notVowels=[" 
                + "^"
                + "'\u1029'"
                + "'\u102a'"
                + "'\u1025'"
                + "'\u1026'"
                + "'\u1023'"
                + "'\u1024'"
                + "'\u1027'"
                + "'\u102c\u1038'"
                + "'\u102c'"
                + "'\u1032\u1037'"
                + "'\u1032'"
                + "{'\u101a\u103a'}"
                + "'\u1031\u102c\u1037'"
                + "'\u1031\u102c\u103a'"
                + "'\u1031\u102c'"
                + "'\u1030\u1038'"
                + "'\u1030'"
                + "'\u102f'"
                + "'\u102d\u102f\u1038'"
                + "'\u102d\u102f\u1037'"
                + "'\u102d\u102f'"
                + "'\u102e\u1038'"
                + "'\u102d'"
                + "'\u102e'"
                + "'\u1031\u1038'"
                + "'\u1031\u1037'"
                + "'\u1031'"
                
                + "{\u1031\u102b\u103a}"
                + "{\u1031\u102b}"
                + "{\u102b\u1037\u103a}"
                + "{\u102b\u103a}"
                + "{\u102b\u1037}"
                + "{\u102b\u1038}"
                + "{\u102b}"
                
                + "{'\u103d\u1004\u103a\u1038'}"
                + "{'\u1031\u102c\u1004\u103a\u1038'}"
                + "{'\u102d\u102f\u1004\u103a\u1038'}"
                + "{'\u1004\u103a\u1038'}"
                + "{'\u100a\u103a\u1038'}"
                + "{'\u1009\u103a\u1038'}"
                + "{'\u1014\u103a\u1038'}"
                + "{'\u103d\u1014\u103a\u1038'}"
                + "{'\u102f\u1014\u103a\u1038'}"
                + "{'\u102d\u1014\u103a\u1038'}"
                + "{\u1019\u103a\u1038'}"
                + "{'\u103d\u1019\u103a\u1038'}"
                + "{'\u102f\u1019\u103a\u1038'}"
                + "{'\u102d\u1019\u103a\u1038'}"
                + "{'\u1036\u1038'}"
                + "{'\u102f\u1036\u1038'}"
                + "{'\u103d\u1004\u103a'}"
                + "{'\u1031\u102c\u1004\u103a'}"
                + "{'\u102d\u102f\u1004\u103a'}"
                + "{'\u1004\u103a'}"
                + "{'\u100a\u103a\u1038'}"
                + "{'\u1009\u103a\u1038'}"
                + "{'\u1014\u103a\u1038'}"
                + "{'\u103d\u1014\u103a\u1038'}"
                + "{'\u102f\u1014\u103a\u1038'}"
                + "{'\u102d\u1014\u103a\u1038'}"
                + "{'\u1019\u103a\u1038'}"
                + "{'\u103d\u1019\u103a\u1038'}"
                + "{'\u102f\u1019\u103a\u1038'}"
                + "{'\u102d\u1019\u103a\u1038'}"
                + "{'\u1036\u1038'}"
                + "{'\u102f\u1036\u1038'}"
                + "{'\u1000\u103a\u1038'}"
                + "{'\u103d\u1000\u103a\u1038'}"
                + "{'\u1031\u102c\u1000\u103a\u1038'}"
                + "{'\u102d\u102f\u1000\u103a\u1038'}"
                + "{'\u1005\u103a\u1038'}"
                + "{'\u1010\u103a\u1038'}"
                + "{'\u103d\u1010\u103a\u1038'}"
                + "{'\u102f\u1010\u103a\u1038'}"
                + "{'\u102d\u1010\u103a\u1038'}"
                + "{'\u1015\u103a\u1038'}"
                + "{'\u103d\u1015\u103a\u1038'}"
                + "{'\u102f\u1015\u103a\u1038'}"
                + "{'\u102d\u1015\u103a\u1038'}"
                
                + "{'\u1000\u103a'}"
                + "{'\u103d\u1000\u103a'}"
                + "{'\u1031\u102c\u1000\u103a'}"
                + "{'\u102d\u102f\u1000\u103a'}"
                + "{'\u1005\u103a'}"
                + "{'\u1010\u103a'}"
                + "{'\u103d\u1010\u103a'}"
                + "{'\u102f\u1010\u103a'}"
                + "{'\u102d\u1010\u103a'}"
                + "{'\u1015\u103a'}"
                + "{'\u103d\u1015\u103a'}"
                + "{'\u102f\u1015\u103a'}"
                + "{'\u102d\u1015\u103a'}"

                + "'a''\u103b''\u103c''\u103d''\u103e''\u1039']"
                + ";\n"

                 // 2 letter consonants w/ vowel
                + "'\u1004\u103a\u1039\u1002\u103b'($notVowels)> 'ng gya'|$1;\n"
                + "'\u1004\u103a\u1039\u1002\u103c'($notVowels)> 'ng gya'|$1;\n"
                + "'\u1004\u103a\u1039\u1002\u103d'($notVowels)> 'ng gwa'|$1;\n"
                + "'\u1004\u103a\u1039\u1002\u103e'($notVowels)> 'ng ga'|$1;\n"
                + "'\u1004\u103a\u1039\u1002'($notVowels)> 'ng ga'|$1;\n"
                + "'\u1004\u103a\u1039\u1002' > 'ng g';\n"
                ;
        // Must stay first in the folk concatenation for the same reason as the MLCTS setup: it
        // defines $notVowels.
        return burmeseRules;
    }
    
    /**
     * Builds the MLCTS nasal-final rules. Each pattern ends in a consonant plus 103a (or is 1036),
     * optionally after a vowel sign or medial, and [1038]? absorbs a following 1038, so that tone
     * mark never reaches the cleanup section and gives no apostrophe. Some outputs merge: 100a and
     * 1009 finals both give "any", and 1019+103a and 1036 both give "am". For example, 1019 102d
     * 1014 103a 1038 is traced as follows. 1019 is followed by 102d, which is in the excluded
     * list, so it takes the bare row "m". Then 102d+1014+103a+1038 is consumed whole as "in",
     * giving "min".
     */
    private String getNasalFinals() {
        // No pattern in this section is a prefix of another pattern that starts with the same code
        // point. Sequences sharing a first character, such as 102d+102f+1004+103a and
        // 102d+1014+103a, already differ at the second character. Reordering rows inside this
        // section therefore does not change which rule matches.
        String burmeseRules =
                "\u1004\u103a[\u1038]? > ang;\n"
                + "\u103d\u1004\u103a[\u1038]? > wang;\n"
                + "\u1031\u102c\u1004\u103a[\u1038]? > aung;\n"
                + "\u102d\u102f\u1004\u103a[\u1038]? > uing;\n"
                + "\u100a\u103a[\u1038]? > any;\n"
                + "\u1009\u103a[\u1038]? > any;\n"
                + "\u1014\u103a[\u1038]? > an;\n"
                + "\u103d\u1014\u103a[\u1038]? > wan;\n"
                + "\u102f\u1014\u103a[\u1038]? > un;\n"
                + "\u102d\u1014\u103a[\u1038]? > in;\n"
                + "\u1019\u103a[\u1038]? > am;\n"
                + "\u103d\u1019\u103a[\u1038]? > wam;\n"
                + "\u102f\u1019\u103a[\u1038]? > um;\n"
                + "\u102d\u1019\u103a[\u1038]? > im;\n"
                + "\u1036[\u1038]? > am;\n"
                + "\u102f\u1036[\u1038]? > um;\n"
                ;
        return burmeseRules;
    }
    
    /**
     * Same patterns as the MLCTS finals with folk values. The pattern lists must stay aligned so
     * that both schemes consume the same input sequences.
     */
    private String getFolkNasalFinals() {
        // Several MLCTS outputs merge here. 1014+103a, 1019+103a and 1036 all give "an", 1009+103a
        // gives "in" like 1004+103a, and 100a+103a gives "e". The patterns mirror the MLCTS list,
        // so the earlier example 1019 102d 1014 103a 1038 comes out as "mein" instead of "min".
        String burmeseRules =
                "\u1004\u103a[\u1038]? > in;\n"
                + "\u103d\u1004\u103a[\u1038]? > win;\n"
                + "\u1031\u102c\u1004\u103a[\u1038]? > aung;\n"
                + "\u102d\u102f\u1004\u103a[\u1038]? > aing;\n"
                + "\u100a\u103a[\u1038]? > e;\n"
                + "\u1009\u103a[\u1038]? > in;\n"
                + "\u1014\u103a[\u1038]? > an;\n"
                + "\u103d\u1014\u103a[\u1038]? > wan;\n"
                + "\u102f\u1014\u103a[\u1038]? > oun;\n"
                + "\u102d\u1014\u103a[\u1038]? > ein;\n"
                + "\u1019\u103a[\u1038]? > an;\n"
                + "\u103d\u1019\u103a[\u1038]? > wan;\n"
                + "\u102f\u1019\u103a[\u1038]? > oun;\n"
                + "\u102d\u1019\u103a[\u1038]? > ein;\n"
                + "\u1036[\u1038]? > an;\n"
                + "\u102f\u1036[\u1038]? > oun;\n"
                ;
        return burmeseRules;
    }
    
    /**
     * Stop finals, with the same optional 1038 suffix as the nasal finals. They sit before the
     * consonant rules so that a final consonant followed by 103a is read as a final and not as a
     * syllable-initial letter.
     */
    private String getConsonantalFinals() {
        // Example: 1010 102d 1010 103a. The first 1010 is followed by 102d, which is excluded from
        // $notVowels, so it takes the bare row "t". Then 102d+1010+103a is consumed here as "it",
        // giving "tit". Without this section, the vowel rule would take 102d as "i" and the second
        // 1010 would reach the bare consonant row. The 103a left behind would become an apostrophe
        // in cleanup, giving "tit'".
        String burmeseRules =
                "\u1000\u103a[\u1038]? > ak;\n"
                + "\u103d\u1000\u103a[\u1038]? > wak;\n"
                + "\u1031\u102c\u1000\u103a[\u1038]? > auk;\n"
                + "\u102d\u102f\u1000\u103a[\u1038]? > uik;\n"
                + "\u1005\u103a[\u1038]? > ac;\n"
                + "\u1010\u103a[\u1038]? > at;\n"
                + "\u103d\u1010\u103a[\u1038]? > wat;\n"
                + "\u102f\u1010\u103a[\u1038]? > ut;\n"
                + "\u102d\u1010\u103a[\u1038]? > it;\n"
                + "\u1015\u103a[\u1038]? > ap;\n"
                + "\u103d\u1015\u103a[\u1038]? > wap;\n"
                + "\u102f\u1015\u103a[\u1038]? > up;\n"
                + "\u102d\u1015\u103a[\u1038]? > ip;\n"
                ;
        return burmeseRules;
    }
    
    /**
     * Folk stop finals. The matched sequences are identical to the MLCTS list; only the vowel
     * spelling in the output changes.
     */
    private String getFolkConsonantalFinals() {
        // The same input as in the MLCTS example, 1010 102d 1010 103a, gives "teit" here, because
        // 102d+1010+103a maps to "eit". Likewise 1000+103a gives "ek" and 1005+103a gives "ic",
        // where MLCTS writes "ak" and "ac".
        String burmeseRules =
                "\u1000\u103a[\u1038]? > ek;\n"
                + "\u103d\u1000\u103a[\u1038]? > wek;\n"
                + "\u1031\u102c\u1000\u103a[\u1038]? > auk;\n"
                + "\u102d\u102f\u1000\u103a[\u1038]? > aik;\n"
                + "\u1005\u103a[\u1038]? > ic;\n"
                + "\u1010\u103a[\u1038]? > at;\n"
                + "\u103d\u1010\u103a[\u1038]? > wat;\n"
                + "\u102f\u1010\u103a[\u1038]? > out;\n"
                + "\u102d\u1010\u103a[\u1038]? > eit;\n"
                + "\u1015\u103a[\u1038]? > ap;\n"
                + "\u103d\u1015\u103a[\u1038]? > wap;\n"
                + "\u102f\u1015\u103a[\u1038]? > up;\n"
                + "\u102d\u1015\u103a[\u1038]? > eip;\n"
                ;
        return burmeseRules;
    }

    /**
     * Longer sequences are listed before their prefixes, for example 102c+1038 before 102c and
     * 102d+102f+1038 before 102d+102f. This keeps a combined vowel from being split into two
     * shorter matches. Tone marks inside these sequences are consumed, so they produce no
     * apostrophe.
     */
    private String getVowelTransliterations() {
        // Some longer entries share their output with the shorter form and exist only to consume
        // the trailing mark. For example, 1032+1037 and 1032 both give "ai", and 1031+1038,
        // 1031+1037 and 1031 all give "e". The finals run earlier, so a vowel sequence reaches
        // these rules only when no final matches at that position. 1000 1031 102c gives "k" then
        // "au", that is "kau", whereas 1000 1031 102c 1004 103a gives "kaung".
        String burmeseRules =
                "\u1029 > au;\n"
                + "\u102a > au;\n"
                + "\u1025 > u;\n"
                + "\u1026 > u;\n"
                + "\u1023 > i;\n"
                + "\u1024 > i;\n"
                + "\u1027 > ei;\n"
                + "\u102c\u1038 > a;\n"
                + "\u1032\u1037 > ai;\n"
                + "\u1032 > ai;\n"
                + "\u101a\u103a > ai;\n"
                + "\u102c\u1037 > au;\n"
                + "\u1031\u102c\u103a > au;\n"
                + "\u1031\u102c > au;\n"
                + "\u1031\u102b\u103a > au;\n"
                + "\u1031\u102b > au;\n"
                + "\u102c > a;\n"
                + "\u102b\u1037\u103a > a;\n"
                + "\u102b\u103a > a;\n"
                + "\u102b\u1037 > a;\n"
                + "\u102b\u1038 > a;\n"
                + "\u102b > a;\n"
                + "\u1030\u1038 > u;\n"
                + "\u1030 > u;\n"
                + "\u102f > u;\n"
                + "\u102d\u102f\u1038 > ui;\n"
                + "\u102d\u102f\u1037 > ui;\n"
                + "\u102d\u102f > ui;\n"
                + "\u102e\u1038 > i;\n"
                + "\u102d > i;\n"
                + "\u102e > i;\n"
                + "\u1031\u1038 > e;\n"
                + "\u1031\u1037 > e;\n"
                + "\u1031 > e;\n"
                ;
        return burmeseRules;
    }
    
    /**
     * Folk vowels. Compared with MLCTS, the 1032 group and 101a+103a give "e", and the 102d+102f
     * group gives "o".
     */
    private String getFolkVowelTransliterations() {
        // The folk outputs are shorter for some clusters. 1000 102d 102f gives "ko": 1000 is
        // followed by the excluded 102d and so gives "k", then 102d+102f gives "o". MLCTS writes
        // the same input as "kui". 1000 1032 gives "ke" here and "kai" under MLCTS.
        String burmeseRules =
                "\u1029 > au;\n"
                + "\u102a > au;\n"
                + "\u1025 > u;\n"
                + "\u1026 > u;\n"
                + "\u1023 > i;\n"
                + "\u1024 > i;\n"
                + "\u1027 > ei;\n"
                + "\u102c\u1038 > a;\n"
                + "\u1032\u1037 > e;\n"
                + "\u1032 > e;\n"
                + "\u101a\u103a > e;\n"
                + "\u102c\u1037 > au;\n"
                + "\u1031\u102c\u103a > au;\n"
                + "\u1031\u102c > au;\n"
                + "\u1031\u102b\u103a > au;\n"
                + "\u1031\u102b > au;\n"
                + "\u102c > a;\n"
                + "\u102b\u1037\u103a > a;\n"
                + "\u102b\u103a > a;\n"
                + "\u102b\u1037 > a;\n"
                + "\u102b\u1038 > a;\n"
                + "\u102b > a;\n"
                + "\u1030\u1038 > u;\n"
                + "\u1030 > u;\n"
                + "\u102f > u;\n"
                + "\u102d\u102f\u1038 > o;\n"
                + "\u102d\u102f\u1037 > o;\n"
                + "\u102d\u102f > o;\n"
                + "\u102e\u1038 > i;\n"
                + "\u102d > i;\n"
                + "\u102e > i;\n"
                + "\u1031\u1038 > e;\n"
                + "\u1031\u1037 > e;\n"
                + "\u1031 > e;\n"
                ;
        return burmeseRules;
    }

    /**
     * Fallback for a medial that no consonant rule consumed, for example one following a stacked
     * group's bare form.
     */
    private String getMedialConsonants() {
        // These rows fire only for a medial that no earlier rule at that position consumed. A
        // finals row that begins with 103d, such as 103d+1004+103a, sits in an earlier section and
        // takes priority at the same position, so that sequence gives "wang", not "w" followed by
        // "ang". Trace for a stack: 1000 1039 1000 103b 102c fails the medial stack row and the
        // bare ($notVowels) row, because the next characters are excluded. It gives "kk", then "y"
        // from this section, then "a", for "kkya".
        String burmeseRules =
                "\u103b > y;\n"
                + "\u103c > r;\n"
                + "\u103d > w;\n"
                + "\u103e > h;\n"
                ;
        return burmeseRules;
    }
    
    /**
     * In the folk scheme 103c is written like 103b, and 103e produces nothing.
     */
    private String getFolkMedialConsonants() {
        // The empty replacement deletes a leftover 103e, so it adds neither a letter nor an
        // apostrophe. For example, 1000 1039 1000 103e 102c gives "kk" from the bare stack row,
        // nothing for 103e, then "a", for "kka". Under MLCTS the same input gives "kkha".
        String burmeseRules =
                "\u103b > y;\n"
                + "\u103c > y;\n"
                + "\u103d > w;\n"
                + "\u103e > ;\n"
                ;
        return burmeseRules;
    }

    /**
     * Pattern for each stacked pair. Variants with a medial come first, then the bare pair
     * followed by a non-vowel (which adds the inherent 'a'), then the bare pair alone. The
     * "($notVowels) > x|$1" form writes x and puts the cursor back before the captured character,
     * so that character is transliterated again by the later rules. For example, a doubled 1000
     * stack followed by another consonant gives "kka", and rule matching then continues at that
     * consonant. When the stack is followed by a vowel, the last rule writes "kk" and the vowel
     * rules add the vowel.
     */
    private String getStackedConsonantGroups1() {
        // Every block keeps the row order: four medial rows, the bare ($notVowels) row, then the
        // unconditional bare row. The unconditional row always matches its pair, so any row placed
        // after it in the block would never be reached. This section must come before the
        // single-consonant tables. Traced for 1000 1039 1000 102c, it gives "kk" then "a", for
        // "kka". Without it, the first 1000 (followed by the excluded 1039) would give "k", 1039
        // would become an apostrophe in cleanup, and the second 1000 would give "k" before "a",
        // producing "k'ka".
        String burmeseRules =
                // stacked consonants not followed by a vowel get the inherent 'a'
                "'\u1000\u1039\u1000\u103b'($notVowels)> kkya|$1;\n"
                + "'\u1000\u1039\u1000\u103c'($notVowels)> kkra|$1;\n"
                + "'\u1000\u1039\u1000\u103d'($notVowels)> kkwa|$1;\n"
                + "'\u1000\u1039\u1000\u103e'($notVowels)> kkha|$1;\n"
                + "'\u1000\u1039\u1000'($notVowels)> kka|$1;\n"
                + "'\u1000\u1039\u1000' > kk;\n"                
                + "'\u1000\u1039\u1001\u103b'($notVowels)> kkhya|$1;\n"
                + "'\u1000\u1039\u1001\u103c'($notVowels)> kkhra|$1;\n"
                + "'\u1000\u1039\u1001\u103d'($notVowels)> kkhwa|$1;\n"
                + "'\u1000\u1039\u1001\u103e'($notVowels)> kkhha|$1;\n"
                + "'\u1000\u1039\u1001'($notVowels)> kkha|$1;\n"
                + "'\u1000\u1039\u1001' > kkh;\n"                
                + "'\u1002\u1039\u1002\u103b'($notVowels)> ggya|$1;\n"
                + "'\u1002\u1039\u1002\u103c'($notVowels)> ggra|$1;\n"
                + "'\u1002\u1039\u1002\u103d'($notVowels)> ggwa|$1;\n"
                + "'\u1002\u1039\u1002\u103e'($notVowels)> ggha|$1;\n"
                + "'\u1002\u1039\u1002'($notVowels)> gga|$1;\n"
                + "'\u1002\u1039\u1002' > gg;\n"                
                + "'\u1002\u1039\u1003\u103b'($notVowels)> gghya|$1;\n"
                + "'\u1002\u1039\u1003\u103c'($notVowels)> gghra|$1;\n"
                + "'\u1002\u1039\u1003\u103d'($notVowels)> gghwa|$1;\n"
                + "'\u1002\u1039\u1003\u103e'($notVowels)> gghha|$1;\n"
                + "'\u1002\u1039\u1003'($notVowels)> ggha|$1;\n"
                + "'\u1002\u1039\u1003' > ggh;\n"                
                + "'\u1005\u1039\u1005\u103b'($notVowels)> ccya|$1;\n"
                + "'\u1005\u1039\u1005\u103c'($notVowels)> ccra|$1;\n"
                + "'\u1005\u1039\u1005\u103d'($notVowels)> ccwa|$1;\n"
                + "'\u1005\u1039\u1005\u103e'($notVowels)> ccha|$1;\n"
                + "'\u1005\u1039\u1005'($notVowels)> cca|$1;\n"
                + "'\u1005\u1039\u1005' > cc;\n"                
                + "'\u1005\u1039\u1006\u103b'($notVowels)> chcya|$1;\n"
                + "'\u1005\u1039\u1006\u103c'($notVowels)> chcra|$1;\n"
                + "'\u1005\u1039\u1006\u103d'($notVowels)> chcwa|$1;\n"
                + "'\u1005\u1039\u1006\u103e'($notVowels)> chcha|$1;\n"
                + "'\u1005\u1039\u1006'($notVowels)> chca|$1;\n"
                + "'\u1005\u1039\u1006' > chc;\n"                
                + "'\u1007\u1039\u1007\u103b'($notVowels)> jjya|$1;\n"
                + "'\u1007\u1039\u1007\u103c'($notVowels)> jjra|$1;\n"
                + "'\u1007\u1039\u1007\u103d'($notVowels)> jjwa|$1;\n"
                + "'\u1007\u1039\u1007\u103e'($notVowels)> jjha|$1;\n"
                + "'\u1007\u1039\u1007'($notVowels)> jja|$1;\n"
                + "'\u1007\u1039\u1007' > jj;\n"                
                + "'\u1007\u1039\u1008\u103b'($notVowels)> jjhya|$1;\n"
                + "'\u1007\u1039\u1008\u103c'($notVowels)> jjhra|$1;\n"
                + "'\u1007\u1039\u1008\u103d'($notVowels)> jjhwa|$1;\n"
                + "'\u1007\u1039\u1008\u103e'($notVowels)> jjhha|$1;\n"
                + "'\u1007\u1039\u1008'($notVowels)> jjha|$1;\n"
                + "'\u1007\u1039\u1008' > jjh;\n"                
                + "'\u1009\u1039\u1005\u103b'($notVowels)> nycya|$1;\n"
                + "'\u1009\u1039\u1005\u103c'($notVowels)> nycra|$1;\n"
                + "'\u1009\u1039\u1005\u103d'($notVowels)> nycwa|$1;\n"
                + "'\u1009\u1039\u1005\u103e'($notVowels)> nycha|$1;\n"
                + "'\u1009\u1039\u1005'($notVowels)> nyca|$1;\n"
                + "'\u1009\u1039\u1005' > nyc;\n"                
                + "'\u1009\u1039\u1007\u103b'($notVowels)> nyjya|$1;\n"
                + "'\u1009\u1039\u1007\u103c'($notVowels)> nyjra|$1;\n"
                + "'\u1009\u1039\u1007\u103d'($notVowels)> nyjwa|$1;\n"
                + "'\u1009\u1039\u1007\u103e'($notVowels)> nyjha|$1;\n"
                + "'\u1009\u1039\u1007'($notVowels)> nyja|$1;\n"
                + "'\u1009\u1039\u1007' > nyj;\n"                
                + "'\u100b\u1039\u100b\u103b'($notVowels)> ttya|$1;\n"
                + "'\u100b\u1039\u100b\u103c'($notVowels)> ttra|$1;\n"
                + "'\u100b\u1039\u100b\u103d'($notVowels)> ttwa|$1;\n"
                + "'\u100b\u1039\u100b\u103e'($notVowels)> ttha|$1;\n"
                + "'\u100b\u1039\u100b'($notVowels)> tta|$1;\n"
                + "'\u100b\u1039\u100b' > tt;\n"                
                + "'\u100b\u1039\u100c\u103b'($notVowels)> tthya|$1;\n"
                + "'\u100b\u1039\u100c\u103c'($notVowels)> tthra|$1;\n"
                + "'\u100b\u1039\u100c\u103d'($notVowels)> tthwa|$1;\n"
                + "'\u100b\u1039\u100c\u103e'($notVowels)> tthha|$1;\n"
                + "'\u100b\u1039\u100c'($notVowels)> ttha|$1;\n"
                + "'\u100b\u1039\u100c' > tth;\n"                
                + "'\u100d\u1039\u100d\u103b'($notVowels)> ddya|$1;\n"
                + "'\u100d\u1039\u100d\u103c'($notVowels)> ddra|$1;\n"
                + "'\u100d\u1039\u100d\u103d'($notVowels)> ddwa|$1;\n"
                + "'\u100d\u1039\u100d\u103e'($notVowels)> ddha|$1;\n"
                + "'\u100d\u1039\u100d'($notVowels)> dda|$1;\n"
                + "'\u100d\u1039\u100d' > dd;\n"                
                + "'\u100d\u1039\u100e\u103b'($notVowels)> ddhya|$1;\n"
                + "'\u100d\u1039\u100e\u103c'($notVowels)> ddhra|$1;\n"
                + "'\u100d\u1039\u100e\u103d'($notVowels)> ddhwa|$1;\n"
                + "'\u100d\u1039\u100e\u103e'($notVowels)> ddhha|$1;\n"
                + "'\u100d\u1039\u100e'($notVowels)> ddha|$1;\n"
                + "'\u100d\u1039\u100e' > ddh;\n"                
                + "'\u100f\u1039\u100d\u103b'($notVowels)> 'ndya'|$1;\n"
                + "'\u100f\u1039\u100d\u103c'($notVowels)> 'ndra'|$1;\n"
                + "'\u100f\u1039\u100d\u103d'($notVowels)> 'ndwa'|$1;\n"
                + "'\u100f\u1039\u100d\u103e'($notVowels)> 'ndha'|$1;\n"
                + "'\u100f\u1039\u100d'($notVowels)> 'nda'|$1;\n"
                + "'\u100f\u1039\u100d' > nd;\n"                
                + "'\u1010\u1039\u1010\u103b'($notVowels)> ttya|$1;\n"
                + "'\u1010\u1039\u1010\u103c'($notVowels)> ttra|$1;\n"
                + "'\u1010\u1039\u1010\u103d'($notVowels)> ttwa|$1;\n"
                + "'\u1010\u1039\u1010\u103e'($notVowels)> ttha|$1;\n"
                + "'\u1010\u1039\u1010'($notVowels)> tta|$1;\n"
                + "'\u1010\u1039\u1010' > tt;\n"                
                + "'\u1011\u1039\u1011\u103b'($notVowels)> ththya|$1;\n"
                + "'\u1011\u1039\u1011\u103c'($notVowels)> ththra|$1;\n"
                + "'\u1011\u1039\u1011\u103d'($notVowels)> ththwa|$1;\n"
                + "'\u1011\u1039\u1011\u103e'($notVowels)> ththha|$1;\n"
                + "'\u1011\u1039\u1011'($notVowels)> ththa|$1;\n"
                + "'\u1011\u1039\u1011' > thth;\n"                
                + "'\u1012\u1039\u1012\u103b'($notVowels)> ddya|$1;\n"
                + "'\u1012\u1039\u1012\u103c'($notVowels)> ddra|$1;\n"
                + "'\u1012\u1039\u1012\u103d'($notVowels)> ddwa|$1;\n"
                + "'\u1012\u1039\u1012\u103e'($notVowels)> ddha|$1;\n"
                + "'\u1012\u1039\u1012'($notVowels)> dda|$1;\n"
                + "'\u1012\u1039\u1012' > dd;\n"                
                + "'\u1014\u1039\u1010\u103b'($notVowels)> 'ntya'|$1;\n"
                + "'\u1014\u1039\u1010\u103c'($notVowels)> 'ntra'|$1;\n"
                + "'\u1014\u1039\u1010\u103d'($notVowels)> 'ntwa'|$1;\n"
                + "'\u1014\u1039\u1010\u103e'($notVowels)> 'ntha'|$1;\n"
                + "'\u1014\u1039\u1010'($notVowels)> 'nta'|$1;\n"
                + "\u1014\u1039\u1010 > nt;\n"                
                + "'\u1014\u1039\u1011\u103b'($notVowels)> nthya|$1;\n"
                + "'\u1014\u1039\u1011\u103c'($notVowels)> nthra|$1;\n"
                + "'\u1014\u1039\u1011\u103d'($notVowels)> nthwa|$1;\n"
                + "'\u1014\u1039\u1011\u103e'($notVowels)> nthha|$1;\n"
                + "'\u1014\u1039\u1011'($notVowels)> ntha|$1;\n"
                + "'\u1014\u1039\u1011' > nth;\n"                
                + "'\u1014\u1039\u1012\u103b'($notVowels)> ndya|$1;\n"
                + "'\u1014\u1039\u1012\u103c'($notVowels)> ndra|$1;\n"
                + "'\u1014\u1039\u1012\u103d'($notVowels)> ndwa|$1;\n"
                + "'\u1014\u1039\u1012\u103e'($notVowels)> ndha|$1;\n"
                + "'\u1014\u1039\u1012'($notVowels)> nda|$1;\n"
                + "'\u1014\u1039\u1012' > nd;\n"                
                + "'\u1014\u1039\u1013\u103b'($notVowels)> ndhya|$1;\n"
                + "'\u1014\u1039\u1013\u103c'($notVowels)> ndhra|$1;\n"
                + "'\u1014\u1039\u1013\u103d'($notVowels)> ndhwa|$1;\n"
                + "'\u1014\u1039\u1013\u103e'($notVowels)> ndhha|$1;\n"
                + "'\u1014\u1039\u1013'($notVowels)> ndha|$1;\n"
                + "'\u1014\u1039\u1013' > ndh;\n"                
                + "'\u1014\u1039\u1014\u103b'($notVowels)> nnya|$1;\n"
                + "'\u1014\u1039\u1014\u103c'($notVowels)> nnra|$1;\n"
                + "'\u1014\u1039\u1014\u103d'($notVowels)> nnwa|$1;\n"
                + "'\u1014\u1039\u1014\u103e'($notVowels)> nnha|$1;\n"
                + "'\u1014\u1039\u1014'($notVowels)> nna|$1;\n"
                + "'\u1014\u1039\u1014' > nn;\n"                
                ;
        // Different stacks can share an output. 100b+1039+100b and 1010+1039+1010 both give "tt"
        // forms, 100d+1039+100d and 1012+1039+1012 both give "dd", and 100f+1039+100d and
        // 1014+1039+1012 both give "nd". The transliterated text alone therefore cannot tell these
        // stacks apart.
        return burmeseRules;
    }
    
    /**
     * Continues the stacked groups. The 103f rules sit here because that character is treated like
     * a stacked pair: it gets the same medial, 'a' and bare variants.
     */
    private String getStackedConsonantGroups2() {
        // Trace with 103f: 101e 103f 102c. 103f is not in the excluded list, so 101e takes its
        // inherent-'a' row and gives "sa". 103f is followed by the excluded 102c, so it falls to
        // its bare row "ss", and 102c gives "a", for "sassa". The 1015, 1017, 1019 and 101c pairs
        // follow the same six-row block layout as the first group.
        String burmeseRules =
                "'\u1015\u1039\u1015\u103b'($notVowels)> ppya|$1;\n"
                + "'\u1015\u1039\u1015\u103c'($notVowels)> ppra|$1;\n"
                + "'\u1015\u1039\u1015\u103d'($notVowels)> ppwa|$1;\n"
                + "'\u1015\u1039\u1015\u103e'($notVowels)> ppha|$1;\n"
                + "'\u1015\u1039\u1015'($notVowels)> ppa|$1;\n"
                + "'\u1015\u1039\u1015' > pp;\n"
                + "'\u1017\u1039\u1017\u103b'($notVowels)> bbya|$1;\n"
                + "'\u1017\u1039\u1017\u103c'($notVowels)> bbra|$1;\n"
                + "'\u1017\u1039\u1017\u103d'($notVowels)> bbwa|$1;\n"
                + "'\u1017\u1039\u1017\u103e'($notVowels)> bbha|$1;\n"
                + "'\u1017\u1039\u1017'($notVowels)> bba|$1;\n"
                + "'\u1017\u1039\u1017' > bb;\n"
                + "'\u1017\u1039\u1018\u103b'($notVowels)> bbhya|$1;\n"
                + "'\u1017\u1039\u1018\u103c'($notVowels)> bbhra|$1;\n"
                + "'\u1017\u1039\u1018\u103d'($notVowels)> bbhwa|$1;\n"
                + "'\u1017\u1039\u1018\u103e'($notVowels)> bbhha|$1;\n"
                + "'\u1017\u1039\u1018'($notVowels)> bbha|$1;\n"
                + "'\u1017\u1039\u1018' > bbh;\n"
                + "'\u1019\u1039\u1015\u103b'($notVowels)> mpya|$1;\n"
                + "'\u1019\u1039\u1015\u103c'($notVowels)> mpra|$1;\n"
                + "'\u1019\u1039\u1015\u103d'($notVowels)> mpwa|$1;\n"
                + "'\u1019\u1039\u1015\u103e'($notVowels)> mpha|$1;\n"
                + "'\u1019\u1039\u1015'($notVowels)> mpa|$1;\n"
                + "'\u1019\u1039\u1015' > mp;\n"
                + "'\u1019\u1039\u1017\u103b'($notVowels)> mbya|$1;\n"
                + "'\u1019\u1039\u1017\u103c'($notVowels)> mbra|$1;\n"
                + "'\u1019\u1039\u1017\u103d'($notVowels)> mbwa|$1;\n"
                + "'\u1019\u1039\u1017\u103e'($notVowels)> mbha|$1;\n"
                + "'\u1019\u1039\u1017'($notVowels)> mba|$1;\n"
                + "'\u1019\u1039\u1017' > mb;\n"
                + "'\u1019\u1039\u1018\u103b'($notVowels)> mbhya|$1;\n"
                + "'\u1019\u1039\u1018\u103c'($notVowels)> mbhra|$1;\n"
                + "'\u1019\u1039\u1018\u103d'($notVowels)> mbhwa|$1;\n"
                + "'\u1019\u1039\u1018\u103e'($notVowels)> mbhha|$1;\n"
                + "'\u1019\u1039\u1018'($notVowels)> mbha|$1;\n"
                + "'\u1019\u1039\u1018' > mbh;\n"
                + "'\u1019\u1039\u1019\u103b'($notVowels)> mmya|$1;\n"
                + "'\u1019\u1039\u1019\u103c'($notVowels)> mmra|$1;\n"
                + "'\u1019\u1039\u1019\u103d'($notVowels)> mmwa|$1;\n"
                + "'\u1019\u1039\u1019\u103e'($notVowels)> mmha|$1;\n"
                + "'\u1019\u1039\u1019'($notVowels)> mma|$1;\n"
                + "'\u1019\u1039\u1019' > mm;\n"
                + "'\u103f\u103b'($notVowels)> ssya|$1;\n"
                + "'\u103f\u103c'($notVowels)> ssra|$1;\n"
                + "'\u103f\u103d'($notVowels)> sswa|$1;\n"
                + "'\u103f\u103e'($notVowels)> ssha|$1;\n"
                + "'\u103f'($notVowels)> ssa|$1;\n"
                + "'\u103f' > ss;\n"
                + "'\u101c\u1039\u101c\u103b'($notVowels)> llya|$1;\n"
                + "'\u101c\u1039\u101c\u103c'($notVowels)> llra|$1;\n"
                + "'\u101c\u1039\u101c\u103d'($notVowels)> llwa|$1;\n"
                + "'\u101c\u1039\u101c\u103e'($notVowels)> llha|$1;\n"
                + "'\u101c\u1039\u101c'($notVowels)> lla|$1;\n"
                + "'\u101c\u1039\u101c' > ll;\n"
                ;
        return burmeseRules;
    }
    
    /**
     * Folk stacked groups. The 103c variants produce the same output as the 103b variants.
     */
    private String getFolkStackedConsonantGroups1() {
        // Only the 103c rows differ from the MLCTS list. A 1000+1039+1000+103c stack followed by a
        // consonant gives "kkya" here and "kkra" under MLCTS. The 103e rows keep the MLCTS
        // spellings, such as "kkhha" for 1000+1039+1001+103e, unlike getFolkBurmeseCharacters1,
        // where 1001+103e gives "kha" instead of "khha".
        String burmeseRules =
                // stacked consonants not followed by a vowel get the inherent 'a'
                "'\u1000\u1039\u1000\u103b'($notVowels)> kkya|$1;\n"
                + "'\u1000\u1039\u1000\u103c'($notVowels)> kkya|$1;\n"
                + "'\u1000\u1039\u1000\u103d'($notVowels)> kkwa|$1;\n"
                + "'\u1000\u1039\u1000\u103e'($notVowels)> kkha|$1;\n"
                + "'\u1000\u1039\u1000'($notVowels)> kka|$1;\n"
                + "'\u1000\u1039\u1000' > kk;\n"                
                + "'\u1000\u1039\u1001\u103b'($notVowels)> kkhya|$1;\n"
                + "'\u1000\u1039\u1001\u103c'($notVowels)> kkhya|$1;\n"
                + "'\u1000\u1039\u1001\u103d'($notVowels)> kkhwa|$1;\n"
                + "'\u1000\u1039\u1001\u103e'($notVowels)> kkhha|$1;\n"
                + "'\u1000\u1039\u1001'($notVowels)> kkha|$1;\n"
                + "'\u1000\u1039\u1001' > kkh;\n"                
                + "'\u1002\u1039\u1002\u103b'($notVowels)> ggya|$1;\n"
                + "'\u1002\u1039\u1002\u103c'($notVowels)> ggya|$1;\n"
                + "'\u1002\u1039\u1002\u103d'($notVowels)> ggwa|$1;\n"
                + "'\u1002\u1039\u1002\u103e'($notVowels)> ggha|$1;\n"
                + "'\u1002\u1039\u1002'($notVowels)> gga|$1;\n"
                + "'\u1002\u1039\u1002' > gg;\n"                
                + "'\u1002\u1039\u1003\u103b'($notVowels)> gghya|$1;\n"
                + "'\u1002\u1039\u1003\u103c'($notVowels)> gghya|$1;\n"
                + "'\u1002\u1039\u1003\u103d'($notVowels)> gghwa|$1;\n"
                + "'\u1002\u1039\u1003\u103e'($notVowels)> gghha|$1;\n"
                + "'\u1002\u1039\u1003'($notVowels)> ggha|$1;\n"
                + "'\u1002\u1039\u1003' > ggh;\n"                
                + "'\u1005\u1039\u1005\u103b'($notVowels)> ccya|$1;\n"
                + "'\u1005\u1039\u1005\u103c'($notVowels)> ccya|$1;\n"
                + "'\u1005\u1039\u1005\u103d'($notVowels)> ccwa|$1;\n"
                + "'\u1005\u1039\u1005\u103e'($notVowels)> ccha|$1;\n"
                + "'\u1005\u1039\u1005'($notVowels)> cca|$1;\n"
                + "'\u1005\u1039\u1005' > cc;\n"                
                + "'\u1005\u1039\u1006\u103b'($notVowels)> chcya|$1;\n"
                + "'\u1005\u1039\u1006\u103c'($notVowels)> chcya|$1;\n"
                + "'\u1005\u1039\u1006\u103d'($notVowels)> chcwa|$1;\n"
                + "'\u1005\u1039\u1006\u103e'($notVowels)> chcha|$1;\n"
                + "'\u1005\u1039\u1006'($notVowels)> chca|$1;\n"
                + "'\u1005\u1039\u1006' > chc;\n"                
                + "'\u1007\u1039\u1007\u103b'($notVowels)> jjya|$1;\n"
                + "'\u1007\u1039\u1007\u103c'($notVowels)> jjya|$1;\n"
                + "'\u1007\u1039\u1007\u103d'($notVowels)> jjwa|$1;\n"
                + "'\u1007\u1039\u1007\u103e'($notVowels)> jjha|$1;\n"
                + "'\u1007\u1039\u1007'($notVowels)> jja|$1;\n"
                + "'\u1007\u1039\u1007' > jj;\n"                
                + "'\u1007\u1039\u1008\u103b'($notVowels)> jjhya|$1;\n"
                + "'\u1007\u1039\u1008\u103c'($notVowels)> jjhya|$1;\n"
                + "'\u1007\u1039\u1008\u103d'($notVowels)> jjhwa|$1;\n"
                + "'\u1007\u1039\u1008\u103e'($notVowels)> jjhha|$1;\n"
                + "'\u1007\u1039\u1008'($notVowels)> jjha|$1;\n"
                + "'\u1007\u1039\u1008' > jjh;\n"                
                + "'\u1009\u1039\u1005\u103b'($notVowels)> nycya|$1;\n"
                + "'\u1009\u1039\u1005\u103c'($notVowels)> nycya|$1;\n"
                + "'\u1009\u1039\u1005\u103d'($notVowels)> nycwa|$1;\n"
                + "'\u1009\u1039\u1005\u103e'($notVowels)> nycha|$1;\n"
                + "'\u1009\u1039\u1005'($notVowels)> nyca|$1;\n"
                + "'\u1009\u1039\u1005' > nyc;\n"                
                + "'\u1009\u1039\u1007\u103b'($notVowels)> nyjya|$1;\n"
                + "'\u1009\u1039\u1007\u103c'($notVowels)> nyjya|$1;\n"
                + "'\u1009\u1039\u1007\u103d'($notVowels)> nyjwa|$1;\n"
                + "'\u1009\u1039\u1007\u103e'($notVowels)> nyjha|$1;\n"
                + "'\u1009\u1039\u1007'($notVowels)> nyja|$1;\n"
                + "'\u1009\u1039\u1007' > nyj;\n"                
                + "'\u100b\u1039\u100b\u103b'($notVowels)> ttya|$1;\n"
                + "'\u100b\u1039\u100b\u103c'($notVowels)> ttya|$1;\n"
                + "'\u100b\u1039\u100b\u103d'($notVowels)> ttwa|$1;\n"
                + "'\u100b\u1039\u100b\u103e'($notVowels)> ttha|$1;\n"
                + "'\u100b\u1039\u100b'($notVowels)> tta|$1;\n"
                + "'\u100b\u1039\u100b' > tt;\n"                
                + "'\u100b\u1039\u100c\u103b'($notVowels)> tthya|$1;\n"
                + "'\u100b\u1039\u100c\u103c'($notVowels)> tthya|$1;\n"
                + "'\u100b\u1039\u100c\u103d'($notVowels)> tthwa|$1;\n"
                + "'\u100b\u1039\u100c\u103e'($notVowels)> tthha|$1;\n"
                + "'\u100b\u1039\u100c'($notVowels)> ttha|$1;\n"
                + "'\u100b\u1039\u100c' > tth;\n"                
                + "'\u100d\u1039\u100d\u103b'($notVowels)> ddya|$1;\n"
                + "'\u100d\u1039\u100d\u103c'($notVowels)> ddya|$1;\n"
                + "'\u100d\u1039\u100d\u103d'($notVowels)> ddwa|$1;\n"
                + "'\u100d\u1039\u100d\u103e'($notVowels)> ddha|$1;\n"
                + "'\u100d\u1039\u100d'($notVowels)> dda|$1;\n"
                + "'\u100d\u1039\u100d' > dd;\n"                
                + "'\u100d\u1039\u100e\u103b'($notVowels)> ddhya|$1;\n"
                + "'\u100d\u1039\u100e\u103c'($notVowels)> ddhya|$1;\n"
                + "'\u100d\u1039\u100e\u103d'($notVowels)> ddhwa|$1;\n"
                + "'\u100d\u1039\u100e\u103e'($notVowels)> ddhha|$1;\n"
                + "'\u100d\u1039\u100e'($notVowels)> ddha|$1;\n"
                + "'\u100d\u1039\u100e' > ddh;\n"                
                + "'\u100f\u1039\u100d\u103b'($notVowels)> 'ndya'|$1;\n"
                + "'\u100f\u1039\u100d\u103c'($notVowels)> 'ndya'|$1;\n"
                + "'\u100f\u1039\u100d\u103d'($notVowels)> 'ndwa'|$1;\n"
                + "'\u100f\u1039\u100d\u103e'($notVowels)> 'ndha'|$1;\n"
                + "'\u100f\u1039\u100d'($notVowels)> 'nda'|$1;\n"
                + "'\u100f\u1039\u100d' > nd;\n"                
                + "'\u1010\u1039\u1010\u103b'($notVowels)> ttya|$1;\n"
                + "'\u1010\u1039\u1010\u103c'($notVowels)> ttya|$1;\n"
                + "'\u1010\u1039\u1010\u103d'($notVowels)> ttwa|$1;\n"
                + "'\u1010\u1039\u1010\u103e'($notVowels)> ttha|$1;\n"
                + "'\u1010\u1039\u1010'($notVowels)> tta|$1;\n"
                + "'\u1010\u1039\u1010' > tt;\n"                
                + "'\u1011\u1039\u1011\u103b'($notVowels)> ththya|$1;\n"
                + "'\u1011\u1039\u1011\u103c'($notVowels)> ththya|$1;\n"
                + "'\u1011\u1039\u1011\u103d'($notVowels)> ththwa|$1;\n"
                + "'\u1011\u1039\u1011\u103e'($notVowels)> ththha|$1;\n"
                + "'\u1011\u1039\u1011'($notVowels)> ththa|$1;\n"
                + "'\u1011\u1039\u1011' > thth;\n"                
                + "'\u1012\u1039\u1012\u103b'($notVowels)> ddya|$1;\n"
                + "'\u1012\u1039\u1012\u103c'($notVowels)> ddya|$1;\n"
                + "'\u1012\u1039\u1012\u103d'($notVowels)> ddwa|$1;\n"
                + "'\u1012\u1039\u1012\u103e'($notVowels)> ddha|$1;\n"
                + "'\u1012\u1039\u1012'($notVowels)> dda|$1;\n"
                + "'\u1012\u1039\u1012' > dd;\n"                
                + "'\u1014\u1039\u1010\u103b'($notVowels)> 'ntya'|$1;\n"
                + "'\u1014\u1039\u1010\u103c'($notVowels)> 'ntya'|$1;\n"
                + "'\u1014\u1039\u1010\u103d'($notVowels)> 'ntwa'|$1;\n"
                + "'\u1014\u1039\u1010\u103e'($notVowels)> 'ntha'|$1;\n"
                + "'\u1014\u1039\u1010'($notVowels)> 'nta'|$1;\n"
                + "\u1014\u1039\u1010 > nt;\n"                
                + "'\u1014\u1039\u1011\u103b'($notVowels)> nthya|$1;\n"
                + "'\u1014\u1039\u1011\u103c'($notVowels)> nthya|$1;\n"
                + "'\u1014\u1039\u1011\u103d'($notVowels)> nthwa|$1;\n"
                + "'\u1014\u1039\u1011\u103e'($notVowels)> nthha|$1;\n"
                + "'\u1014\u1039\u1011'($notVowels)> ntha|$1;\n"
                + "'\u1014\u1039\u1011' > nth;\n"                
                + "'\u1014\u1039\u1012\u103b'($notVowels)> ndya|$1;\n"
                + "'\u1014\u1039\u1012\u103c'($notVowels)> ndya|$1;\n"
                + "'\u1014\u1039\u1012\u103d'($notVowels)> ndwa|$1;\n"
                + "'\u1014\u1039\u1012\u103e'($notVowels)> ndha|$1;\n"
                + "'\u1014\u1039\u1012'($notVowels)> nda|$1;\n"
                + "'\u1014\u1039\u1012' > nd;\n"                
                + "'\u1014\u1039\u1013\u103b'($notVowels)> ndhya|$1;\n"
                + "'\u1014\u1039\u1013\u103c'($notVowels)> ndhya|$1;\n"
                + "'\u1014\u1039\u1013\u103d'($notVowels)> ndhwa|$1;\n"
                + "'\u1014\u1039\u1013\u103e'($notVowels)> ndhha|$1;\n"
                + "'\u1014\u1039\u1013'($notVowels)> ndha|$1;\n"
                + "'\u1014\u1039\u1013' > ndh;\n"                
                + "'\u1014\u1039\u1014\u103b'($notVowels)> nnya|$1;\n"
                + "'\u1014\u1039\u1014\u103c'($notVowels)> nnya|$1;\n"
                + "'\u1014\u1039\u1014\u103d'($notVowels)> nnwa|$1;\n"
                + "'\u1014\u1039\u1014\u103e'($notVowels)> nnha|$1;\n"
                + "'\u1014\u1039\u1014'($notVowels)> nna|$1;\n"
                + "'\u1014\u1039\u1014' > nn;\n"                
                ;
        return burmeseRules;
    }
    
    /**
     * Folk continuation. 103c is again mapped like 103b.
     */
    private String getFolkStackedConsonantGroups2() {
        // 103f keeps the "ss" spelling under folk, while the single consonant 101e is written "th"
        // in getFolkBurmeseCharacters2. The earlier example 101e 103f 102c therefore becomes
        // "thassa" here instead of "sassa".
        String burmeseRules =
                "'\u1015\u1039\u1015\u103b'($notVowels)> ppya|$1;\n"
                + "'\u1015\u1039\u1015\u103c'($notVowels)> ppya|$1;\n"
                + "'\u1015\u1039\u1015\u103d'($notVowels)> ppwa|$1;\n"
                + "'\u1015\u1039\u1015\u103e'($notVowels)> ppha|$1;\n"
                + "'\u1015\u1039\u1015'($notVowels)> ppa|$1;\n"
                + "'\u1015\u1039\u1015' > pp;\n"
                + "'\u1017\u1039\u1017\u103b'($notVowels)> bbya|$1;\n"
                + "'\u1017\u1039\u1017\u103c'($notVowels)> bbya|$1;\n"
                + "'\u1017\u1039\u1017\u103d'($notVowels)> bbwa|$1;\n"
                + "'\u1017\u1039\u1017\u103e'($notVowels)> bbha|$1;\n"
                + "'\u1017\u1039\u1017'($notVowels)> bba|$1;\n"
                + "'\u1017\u1039\u1017' > bb;\n"
                + "'\u1017\u1039\u1018\u103b'($notVowels)> bbhya|$1;\n"
                + "'\u1017\u1039\u1018\u103c'($notVowels)> bbhya|$1;\n"
                + "'\u1017\u1039\u1018\u103d'($notVowels)> bbhwa|$1;\n"
                + "'\u1017\u1039\u1018\u103e'($notVowels)> bbhha|$1;\n"
                + "'\u1017\u1039\u1018'($notVowels)> bbha|$1;\n"
                + "'\u1017\u1039\u1018' > bbh;\n"
                + "'\u1019\u1039\u1015\u103b'($notVowels)> mpya|$1;\n"
                + "'\u1019\u1039\u1015\u103c'($notVowels)> mpya|$1;\n"
                + "'\u1019\u1039\u1015\u103d'($notVowels)> mpwa|$1;\n"
                + "'\u1019\u1039\u1015\u103e'($notVowels)> mpha|$1;\n"
                + "'\u1019\u1039\u1015'($notVowels)> mpa|$1;\n"
                + "'\u1019\u1039\u1015' > mp;\n"
                + "'\u1019\u1039\u1017\u103b'($notVowels)> mbya|$1;\n"
                + "'\u1019\u1039\u1017\u103c'($notVowels)> mbya|$1;\n"
                + "'\u1019\u1039\u1017\u103d'($notVowels)> mbwa|$1;\n"
                + "'\u1019\u1039\u1017\u103e'($notVowels)> mbha|$1;\n"
                + "'\u1019\u1039\u1017'($notVowels)> mba|$1;\n"
                + "'\u1019\u1039\u1017' > mb;\n"
                + "'\u1019\u1039\u1018\u103b'($notVowels)> mbhya|$1;\n"
                + "'\u1019\u1039\u1018\u103c'($notVowels)> mbhya|$1;\n"
                + "'\u1019\u1039\u1018\u103d'($notVowels)> mbhwa|$1;\n"
                + "'\u1019\u1039\u1018\u103e'($notVowels)> mbhha|$1;\n"
                + "'\u1019\u1039\u1018'($notVowels)> mbha|$1;\n"
                + "'\u1019\u1039\u1018' > mbh;\n"
                + "'\u1019\u1039\u1019\u103b'($notVowels)> mmya|$1;\n"
                + "'\u1019\u1039\u1019\u103c'($notVowels)> mmya|$1;\n"
                + "'\u1019\u1039\u1019\u103d'($notVowels)> mmwa|$1;\n"
                + "'\u1019\u1039\u1019\u103e'($notVowels)> mmha|$1;\n"
                + "'\u1019\u1039\u1019'($notVowels)> mma|$1;\n"
                + "'\u1019\u1039\u1019' > mm;\n"
                + "'\u103f\u103b'($notVowels)> ssya|$1;\n"
                + "'\u103f\u103c'($notVowels)> ssya|$1;\n"
                + "'\u103f\u103d'($notVowels)> sswa|$1;\n"
                + "'\u103f\u103e'($notVowels)> ssha|$1;\n"
                + "'\u103f'($notVowels)> ssa|$1;\n"
                + "'\u103f' > ss;\n"
                + "'\u101c\u1039\u101c\u103b'($notVowels)> llya|$1;\n"
                + "'\u101c\u1039\u101c\u103c'($notVowels)> llya|$1;\n"
                + "'\u101c\u1039\u101c\u103d'($notVowels)> llwa|$1;\n"
                + "'\u101c\u1039\u101c\u103e'($notVowels)> llha|$1;\n"
                + "'\u101c\u1039\u101c'($notVowels)> lla|$1;\n"
                + "'\u101c\u1039\u101c' > ll;\n"
                ;
        return burmeseRules;
    }
    
    /**
     * Two forms add the inherent 'a'. With a medial, "($notVowels)…|$1" captures the next
     * character and hands it back for reprocessing. For a plain consonant, "} $notVowels" uses it
     * only as context and does not consume it. Either way the following character is still
     * transliterated, so two consonants in a row each get an 'a'. For example, 1000 followed by
     * 1000 becomes "kaka" at the end of the input.
     */
    private String getBurmeseCharacters1() {
        // Each block has six rows: four medial rows, the inherent-'a' row, and the bare row, which
        // matches unconditionally and so must stay last. Most consonants use the context form "}
        // $notVowels" for the 'a' row, but 1003 uses the capture form. Both write the same text,
        // and the following character is transliterated next either way. 100a, 1009 and 100f each
        // give "nya" for their 103b row, so that spelling cannot be traced back to one consonant.
        String burmeseRules =
                // a consonant with a medial (\u103b,\u103c,\u103d or \u103e) or a consonant
                // not followed by a vowel gets the inherent 'a'

                "'\u1000\u103b'($notVowels)> 'kya'|$1;\n"
                + "'\u1000\u103c'($notVowels)> 'kra'|$1;\n"
                + "'\u1000\u103d'($notVowels)> 'kwa'|$1;\n"
                + "'\u1000\u103e'($notVowels)> 'kha'|$1;\n"
                + "'\u1000' } $notVowels> 'ka';\n"
                + "'\u1000' > 'k';\n"
                + "'\u1001\u103b'($notVowels)> 'khya'|$1;\n"
                + "'\u1001\u103c'($notVowels)> 'khra'|$1;\n"
                + "'\u1001\u103d'($notVowels)> 'khwa'|$1;\n"
                + "'\u1001\u103e'($notVowels)> 'khha'|$1;\n"
                + "'\u1001' } $notVowels> 'kha';\n"
                + "'\u1001' > 'kh';\n"
                + "'\u1002\u103b'($notVowels)> 'gya'|$1;\n"
                + "'\u1002\u103c'($notVowels)> 'gra'|$1;\n"
                + "'\u1002\u103d'($notVowels)> 'gwa'|$1;\n"
                + "'\u1002\u103e'($notVowels)> 'gha'|$1;\n"
                + "'\u1002' } $notVowels> 'ga';\n"
                + "'\u1002' > 'g';\n"
                + "'\u1003\u103b'($notVowels)> 'ghya'|$1;\n"
                + "'\u1003\u103c'($notVowels)> 'ghra'|$1;\n"
                + "'\u1003\u103d'($notVowels)> 'ghwa'|$1;\n"
                + "'\u1003\u103e'($notVowels)> 'ghha'|$1;\n"
                + "'\u1003'($notVowels)> 'gha'|$1;\n"
                + "'\u1003' > 'gh';\n"
                + "'\u1004\u103b'($notVowels)> 'ngya'|$1;\n"
                + "'\u1004\u103c'($notVowels)> 'ngra'|$1;\n"
                + "'\u1004\u103d'($notVowels)> 'ngwa'|$1;\n"
                + "'\u1004\u103e'($notVowels)> 'ngha'|$1;\n"
                + "'\u1004' } $notVowels> 'nga';\n"
                + "'\u1004' > 'ng';\n"
                + "'\u1005\u103b'($notVowels)> 'cya'|$1;\n"
                + "'\u1005\u103c'($notVowels)> 'cra'|$1;\n"
                + "'\u1005\u103d'($notVowels)> 'cwa'|$1;\n"
                + "'\u1005\u103e'($notVowels)> 'cha'|$1;\n"
                + "'\u1005' } $notVowels> 'ca';\n"
                + "'\u1005' > 'c';\n"
                + "'\u1006\u103b'($notVowels)> 'chya'|$1;\n"
                + "'\u1006\u103c'($notVowels)> 'chra'|$1;\n"
                + "'\u1006\u103d'($notVowels)> 'chwa'|$1;\n"
                + "'\u1006\u103e'($notVowels)> 'chha'|$1;\n"
                + "'\u1006' } $notVowels> 'cha';\n"
                + "'\u1006' > 'ch';\n"
                + "'\u1007\u103b'($notVowels)> 'jya'|$1;\n"
                + "'\u1007\u103c'($notVowels)> 'jra'|$1;\n"
                + "'\u1007\u103d'($notVowels)> 'jwa'|$1;\n"
                + "'\u1007\u103e'($notVowels)> 'jha'|$1;\n"
                + "'\u1007' } $notVowels> 'ja';\n"
                + "'\u1007' > 'j';\n"
                + "'\u1008\u103b'($notVowels)> 'jhya'|$1;\n"
                + "'\u1008\u103c'($notVowels)> 'jhra'|$1;\n"
                + "'\u1008\u103d'($notVowels)> 'jhwa'|$1;\n"
                + "'\u1008\u103e'($notVowels)> 'jhha'|$1;\n"
                + "'\u1008' } $notVowels> 'jha';\n"
                + "'\u1008' > 'jh';\n"
                + "'\u100a\u103b'($notVowels)> 'nya'|$1;\n"
                + "'\u100a\u103c'($notVowels)> 'nyra'|$1;\n"
                + "'\u100a\u103d'($notVowels)> 'nywa'|$1;\n"
                + "'\u100a\u103e'($notVowels)> 'nyha'|$1;\n"
                + "'\u100a' } $notVowels> 'nya';\n"
                + "'\u100a' > 'ny';\n"
                + "'\u1009\u103b'($notVowels)> 'nya'|$1;\n"
                + "'\u1009\u103c'($notVowels)> 'nyra'|$1;\n"
                + "'\u1009\u103d'($notVowels)> 'nywa'|$1;\n"
                + "'\u1009\u103e'($notVowels)> 'nyha'|$1;\n"
                + "'\u1009' } $notVowels> 'nya';\n"
                + "'\u1009' > 'ny';\n"
                + "'\u100b\u103b'($notVowels)> 'tya'|$1;\n"
                + "'\u100b\u103c'($notVowels)> 'tra'|$1;\n"
                + "'\u100b\u103d'($notVowels)> 'twa'|$1;\n"
                + "'\u100b\u103e'($notVowels)> 'tha'|$1;\n"
                + "'\u100b' } $notVowels> 'ta';\n"
                + "'\u100b' > 't';\n"
                + "'\u100c\u103b'($notVowels)> 'thya'|$1;\n"
                + "'\u100c\u103c'($notVowels)> 'thra'|$1;\n"
                + "'\u100c\u103d'($notVowels)> 'thwa'|$1;\n"
                + "'\u100c\u103e'($notVowels)> 'thha'|$1;\n"
                + "'\u100c' } $notVowels> 'tha';\n"
                + "'\u100c' > 'th';\n"
                + "'\u100d\u103b'($notVowels)> 'dya'|$1;\n"
                + "'\u100d\u103c'($notVowels)> 'dra'|$1;\n"
                + "'\u100d\u103d'($notVowels)> 'dwa'|$1;\n"
                + "'\u100d\u103e'($notVowels)> 'dha'|$1;\n"
                + "'\u100d' } $notVowels> 'da';\n"
                + "'\u100d' > 'd';\n"
                + "'\u100e\u103b'($notVowels)> 'dhya'|$1;\n"
                + "'\u100e\u103c'($notVowels)> 'dhra'|$1;\n"
                + "'\u100e\u103d'($notVowels)> 'dhwa'|$1;\n"
                + "'\u100e\u103e'($notVowels)> 'dhha'|$1;\n"
                + "'\u100e' } $notVowels> 'dha';\n"
                + "'\u100e' > 'dh';\n"
                + "'\u100f\u103b'($notVowels)> 'nya'|$1;\n"
                + "'\u100f\u103c'($notVowels)> 'nra'|$1;\n"
                + "'\u100f\u103d'($notVowels)> 'nwa'|$1;\n"
                + "'\u100f\u103e'($notVowels)> 'nha'|$1;\n"
                + "'\u100f' } $notVowels> 'na';\n"
                + "'\u100f' > 'n';\n"
                ;
        // This table covers 1000–100f and the second one covers 1010–1021. No pattern in one
        // starts with a code point handled by the other, so their relative order does not affect
        // matching. Both must still come after the finals and the stacked groups.
        return burmeseRules;
    }
    
    /**
     * The second half of the consonant table, split from the first only by size. It must stay
     * after the finals and the stacked groups in the concatenation.
     */
    private String getBurmeseCharacters2() {
        // Trace across both tables: 1000 1010 1031. 1000 is followed by 1010, which is not
        // excluded, so the context row gives "ka". 1010 is followed by the excluded 1031, so it
        // takes the bare row "t", and 1031 gives "e", for "kate". The vowel section claims 101a
        // followed by 103a earlier as "ai", so these 101a rows see other contexts only. 1021 gives
        // "a" in both of its last two rows. For example, 1021 102d gives "a" then "i", for "ai".
        String burmeseRules =
                "'\u1010\u103b'($notVowels)> 'tya'|$1;\n"
                + "'\u1010\u103c'($notVowels)> 'tra'|$1;\n"
                + "'\u1010\u103d'($notVowels)> 'twa'|$1;\n"
                + "'\u1010\u103e'($notVowels)> 'tha'|$1;\n"
                + "'\u1010' } $notVowels> 'ta';\n"
                + "'\u1010' > 't';\n"
                + "'\u1011\u103b'($notVowels)> 'thya'|$1;\n"
                + "'\u1011\u103c'($notVowels)> 'thra'|$1;\n"
                + "'\u1011\u103d'($notVowels)> 'thwa'|$1;\n"
                + "'\u1011\u103e'($notVowels)> 'thha'|$1;\n"
                + "'\u1011' } $notVowels> 'tha';\n"
                + "'\u1011' > 'th';\n"
                + "'\u1012\u103b'($notVowels)> 'dya'|$1;\n"
                + "'\u1012\u103c'($notVowels)> 'dra'|$1;\n"
                + "'\u1012\u103d'($notVowels)> 'dwa'|$1;\n"
                + "'\u1012\u103e'($notVowels)> 'dha'|$1;\n"
                + "'\u1012' } $notVowels> 'da';\n"
                + "'\u1012' > 'd';\n"
                + "'\u1013\u103b'($notVowels)> 'dhya'|$1;\n"
                + "'\u1013\u103c'($notVowels)> 'dhra'|$1;\n"
                + "'\u1013\u103d'($notVowels)> 'dhwa'|$1;\n"
                + "'\u1013\u103e'($notVowels)> 'dhha'|$1;\n"
                + "'\u1013' } $notVowels> 'dha';\n"
                + "'\u1013' > 'dh';\n"
                + "'\u1014\u103b'($notVowels)> 'nya'|$1;\n"
                + "'\u1014\u103c'($notVowels)> 'nra'|$1;\n"
                + "'\u1014\u103d'($notVowels)> 'nwa'|$1;\n"
                + "'\u1014\u103e'($notVowels)> 'nha'|$1;\n"
                + "'\u1014' } $notVowels> 'na';\n"
                + "'\u1014' > 'n';\n"
                + "'\u1015\u103b'($notVowels)> 'pya'|$1;\n"
                + "'\u1015\u103c'($notVowels)> 'pra'|$1;\n"
                + "'\u1015\u103d'($notVowels)> 'pwa'|$1;\n"
                + "'\u1015\u103e'($notVowels)> 'pha'|$1;\n"
                + "'\u1015' } $notVowels> 'pa';\n"
                + "'\u1015' > 'p';\n"
                + "'\u1016\u103b'($notVowels)> 'phya'|$1;\n"
                + "'\u1016\u103c'($notVowels)> 'phra'|$1;\n"
                + "'\u1016\u103d'($notVowels)> 'phwa'|$1;\n"
                + "'\u1016\u103e'($notVowels)> 'phha'|$1;\n"
                + "'\u1016' } $notVowels> 'pha';\n"
                + "'\u1016' > 'ph';\n"
                + "'\u1017\u103b'($notVowels)> 'bya'|$1;\n"
                + "'\u1017\u103c'($notVowels)> 'bra'|$1;\n"
                + "'\u1017\u103d'($notVowels)> 'bwa'|$1;\n"
                + "'\u1017\u103e'($notVowels)> 'bha'|$1;\n"
                + "'\u1017' } $notVowels> 'ba';\n"
                + "'\u1017' > 'b';\n"
                + "'\u1018\u103b'($notVowels)> 'bhya'|$1;\n"
                + "'\u1018\u103c'($notVowels)> 'bhra'|$1;\n"
                + "'\u1018\u103d'($notVowels)> 'bhwa'|$1;\n"
                + "'\u1018\u103e'($notVowels)> 'bhha'|$1;\n"
                + "'\u1018' } $notVowels> 'bha';\n"
                + "'\u1018' > 'bh';\n"
                + "'\u1019\u103b'($notVowels)> 'mya'|$1;\n"
                + "'\u1019\u103c'($notVowels)> 'mra'|$1;\n"
                + "'\u1019\u103d'($notVowels)> 'mwa'|$1;\n"
                + "'\u1019\u103e'($notVowels)> 'mha'|$1;\n"
                + "'\u1019'($notVowels)> 'ma'|$1;\n"
                + "'\u1019' > 'm';\n"
                + "'\u101a\u103b'($notVowels)> 'ya'|$1;\n"
                + "'\u101a\u103c'($notVowels)> 'yra'|$1;\n"
                + "'\u101a\u103d'($notVowels)> 'ywa'|$1;\n"
                + "'\u101a\u103e'($notVowels)> 'yha'|$1;\n"
                + "'\u101a' } $notVowels> 'ya';\n"
                + "'\u101a' > y;\n"
                + "'\u101b\u103b'($notVowels)> 'rya'|$1;\n"
                + "'\u101b\u103c'($notVowels)> 'rra'|$1;\n"
                + "'\u101b\u103d'($notVowels)> 'rwa'|$1;\n"
                + "'\u101b\u103e'($notVowels)> 'rha'|$1;\n"
                + "'\u101b' } $notVowels> 'ra';\n"
                + "'\u101b' > 'r';\n"
                + "'\u101c\u103b'($notVowels)> 'lya'|$1;\n"
                + "'\u101c\u103c'($notVowels)> 'lra'|$1;\n"
                + "'\u101c\u103d'($notVowels)> 'lwa'|$1;\n"
                + "'\u101c\u103e'($notVowels)> 'lha'|$1;\n"
                + "'\u101c' } $notVowels> 'la';\n"
                + "'\u101c' > 'l';\n"
                + "'\u101d\u103b'($notVowels)> 'wya'|$1;\n"
                + "'\u101d\u103c'($notVowels)> 'wra'|$1;\n"
                + "'\u101d\u103d'($notVowels)> 'wwa'|$1;\n"
                + "'\u101d\u103e'($notVowels)> 'wha'|$1;\n"
                + "'\u101d' } $notVowels> 'wa';\n"
                + "'\u101d' > 'w';\n"
                + "'\u101e\u103b'($notVowels)> 'sya'|$1;\n"
                + "'\u101e\u103c'($notVowels)> 'sra'|$1;\n"
                + "'\u101e\u103d'($notVowels)> 'swa'|$1;\n"
                + "'\u101e\u103e'($notVowels)> 'sha'|$1;\n"
                + "'\u101e' } $notVowels> 'sa';\n"
                + "'\u101e' > 's';\n"
                + "'\u101f\u103b'($notVowels)> 'hya'|$1;\n"
                + "'\u101f\u103c'($notVowels)> 'hra'|$1;\n"
                + "'\u101f\u103d'($notVowels)> 'hwa'|$1;\n"
                + "'\u101f\u103e'($notVowels)> 'hha'|$1;\n"
                + "'\u101f' } $notVowels> 'ha';\n"
                + "'\u101f' > 'h';\n"
                + "'\u1020\u103b'($notVowels)> 'lya'|$1;\n"
                + "'\u1020\u103c'($notVowels)> 'lra'|$1;\n"
                + "'\u1020\u103d'($notVowels)> 'lwa'|$1;\n"
                + "'\u1020\u103e'($notVowels)> 'lha'|$1;\n"
                + "'\u1020' } $notVowels> 'la';\n"
                + "'\u1020' > 'l';\n"
                + "'\u1021\u103b'($notVowels)> 'aya'|$1;\n"
                + "'\u1021\u103c'($notVowels)> 'ara'|$1;\n"
                + "'\u1021\u103d'($notVowels)> 'awa'|$1;\n"
                + "'\u1021\u103e'($notVowels)> 'aha'|$1;\n"
                + "'\u1021' } $notVowels> 'a';\n"
                + "'\u1021' > 'a';\n"
                ;
        return burmeseRules;
    }

    /**
     * Folk consonants. Compared with MLCTS, 1005–1008 become s/sh/z, and 103c is written like
     * 103b.
     */
    private String getFolkBurmeseCharacters1() {
        // More MLCTS distinctions collapse here. 100b and 100c both give "t" spellings, and 103e
        // after an aspirated letter adds no second h, so 1006+103e gives "sha", the same as bare
        // 1006 before a non-vowel. For example, 1005 1031 gives "s" then "e", for "se", where
        // MLCTS gives "ce".
        String burmeseRules =
                // a consonant with a medial (\u103b,\u103c,\u103d or \u103e) or a consonant
                // not followed by a vowel gets the inherent 'a'

                "'\u1000\u103b'($notVowels)> 'kya'|$1;\n"
                + "'\u1000\u103c'($notVowels)> 'kya'|$1;\n"
                + "'\u1000\u103d'($notVowels)> 'kwa'|$1;\n"
                + "'\u1000\u103e'($notVowels)> 'kha'|$1;\n"
                + "'\u1000' } $notVowels> 'ka';\n"
                + "'\u1000' > 'k';\n"
                + "'\u1001\u103b'($notVowels)> 'khya'|$1;\n"
                + "'\u1001\u103c'($notVowels)> 'khya'|$1;\n"
                + "'\u1001\u103d'($notVowels)> 'khwa'|$1;\n"
                + "'\u1001\u103e'($notVowels)> 'kha'|$1;\n"
                + "'\u1001' } $notVowels> 'kha';\n"
                + "'\u1001' > 'kh';\n"
                + "'\u1002\u103b'($notVowels)> 'gya'|$1;\n"
                + "'\u1002\u103c'($notVowels)> 'gya'|$1;\n"
                + "'\u1002\u103d'($notVowels)> 'gwa'|$1;\n"
                + "'\u1002\u103e'($notVowels)> 'gha'|$1;\n"
                + "'\u1002' } $notVowels> 'ga';\n"
                + "'\u1002' > 'g';\n"
                + "'\u1003\u103b'($notVowels)> 'ghya'|$1;\n"
                + "'\u1003\u103c'($notVowels)> 'ghya'|$1;\n"
                + "'\u1003\u103d'($notVowels)> 'ghwa'|$1;\n"
                + "'\u1003\u103e'($notVowels)> 'gha'|$1;\n"
                + "'\u1003'($notVowels)> 'gha'|$1;\n"
                + "'\u1003' > 'gh';\n"
                + "'\u1004\u103b'($notVowels)> 'ngya'|$1;\n"
                + "'\u1004\u103c'($notVowels)> 'ngya'|$1;\n"
                + "'\u1004\u103d'($notVowels)> 'ngwa'|$1;\n"
                + "'\u1004\u103e'($notVowels)> 'ngha'|$1;\n"
                + "'\u1004' } $notVowels> 'nga';\n"
                + "'\u1004' > 'ng';\n"
                + "'\u1005\u103b'($notVowels)> 'sya'|$1;\n"
                + "'\u1005\u103c'($notVowels)> 'sya'|$1;\n"
                + "'\u1005\u103d'($notVowels)> 'swa'|$1;\n"
                + "'\u1005\u103e'($notVowels)> 'sha'|$1;\n"
                + "'\u1005' } $notVowels> 'sa';\n"
                + "'\u1005' > 's';\n"
                + "'\u1006\u103b'($notVowels)> 'shya'|$1;\n"
                + "'\u1006\u103c'($notVowels)> 'shya'|$1;\n"
                + "'\u1006\u103d'($notVowels)> 'shwa'|$1;\n"
                + "'\u1006\u103e'($notVowels)> 'sha'|$1;\n"
                + "'\u1006' } $notVowels> 'sha';\n"
                + "'\u1006' > 'sh';\n"
                + "'\u1007\u103b'($notVowels)> 'zya'|$1;\n"
                + "'\u1007\u103c'($notVowels)> 'zya'|$1;\n"
                + "'\u1007\u103d'($notVowels)> 'zwa'|$1;\n"
                + "'\u1007\u103e'($notVowels)> 'zha'|$1;\n"
                + "'\u1007' } $notVowels> 'za';\n"
                + "'\u1007' > 'z';\n"
                + "'\u1008\u103b'($notVowels)> 'zya'|$1;\n"
                + "'\u1008\u103c'($notVowels)> 'zya'|$1;\n"
                + "'\u1008\u103d'($notVowels)> 'zwa'|$1;\n"
                + "'\u1008\u103e'($notVowels)> 'zha'|$1;\n"
                + "'\u1008' } $notVowels> 'za';\n"
                + "'\u1008' > 'z';\n"
                + "'\u100a\u103b'($notVowels)> 'nya'|$1;\n"
                + "'\u100a\u103c'($notVowels)> 'nya'|$1;\n"
                + "'\u100a\u103d'($notVowels)> 'nywa'|$1;\n"
                + "'\u100a\u103e'($notVowels)> 'nyha'|$1;\n"
                + "'\u100a' } $notVowels> 'nya';\n"
                + "'\u100a' > 'ny';\n"
                + "'\u1009\u103b'($notVowels)> 'nya'|$1;\n"
                + "'\u1009\u103c'($notVowels)> 'nya'|$1;\n"
                + "'\u1009\u103d'($notVowels)> 'nywa'|$1;\n"
                + "'\u1009\u103e'($notVowels)> 'nyha'|$1;\n"
                + "'\u1009' } $notVowels> 'nya';\n"
                + "'\u1009' > 'ny';\n"
                + "'\u100b\u103b'($notVowels)> 'tya'|$1;\n"
                + "'\u100b\u103c'($notVowels)> 'tya'|$1;\n"
                + "'\u100b\u103d'($notVowels)> 'twa'|$1;\n"
                + "'\u100b\u103e'($notVowels)> 'tha'|$1;\n"
                + "'\u100b' } $notVowels> 'ta';\n"
                + "'\u100b' > 't';\n"
                + "'\u100c\u103b'($notVowels)> 'tya'|$1;\n"
                + "'\u100c\u103c'($notVowels)> 'tya'|$1;\n"
                + "'\u100c\u103d'($notVowels)> 'twa'|$1;\n"
                + "'\u100c\u103e'($notVowels)> 'tha'|$1;\n"
                + "'\u100c' } $notVowels> 'ta';\n"
                + "'\u100c' > 't';\n"
                + "'\u100d\u103b'($notVowels)> 'dya'|$1;\n"
                + "'\u100d\u103c'($notVowels)> 'dya'|$1;\n"
                + "'\u100d\u103d'($notVowels)> 'dwa'|$1;\n"
                + "'\u100d\u103e'($notVowels)> 'dha'|$1;\n"
                + "'\u100d' } $notVowels> 'da';\n"
                + "'\u100d' > 'd';\n"
                + "'\u100e\u103b'($notVowels)> 'dhya'|$1;\n"
                + "'\u100e\u103c'($notVowels)> 'dhya'|$1;\n"
                + "'\u100e\u103d'($notVowels)> 'dhwa'|$1;\n"
                + "'\u100e\u103e'($notVowels)> 'dha'|$1;\n"
                + "'\u100e' } $notVowels> 'dha';\n"
                + "'\u100e' > 'dh';\n"
                + "'\u100f\u103b'($notVowels)> 'nya'|$1;\n"
                + "'\u100f\u103c'($notVowels)> 'nya'|$1;\n"
                + "'\u100f\u103d'($notVowels)> 'nwa'|$1;\n"
                + "'\u100f\u103e'($notVowels)> 'nha'|$1;\n"
                + "'\u100f' } $notVowels> 'na';\n"
                + "'\u100f' > 'n';\n"
                ;
        return burmeseRules;
    }
    
    /**
     * Folk consonants, continued. 101e is written "th" and 1016 is merged with 1015 as "p".
     */
    private String getFolkBurmeseCharacters2() {
        // 1011 and 101e now share "th" spellings, so 1011 1031 and 101e 1031 both come out as
        // "the". Likewise 1015 1031 and 1016 1031 both give "pe". As in the MLCTS table, 1019 uses
        // the capture form for its 'a' row while its neighbours use the context form.
        String burmeseRules =
                "'\u1010\u103b'($notVowels)> 'tya'|$1;\n"
                + "'\u1010\u103c'($notVowels)> 'tya'|$1;\n"
                + "'\u1010\u103d'($notVowels)> 'twa'|$1;\n"
                + "'\u1010\u103e'($notVowels)> 'tha'|$1;\n"
                + "'\u1010' } $notVowels> 'ta';\n"
                + "'\u1010' > 't';\n"
                + "'\u1011\u103b'($notVowels)> 'thya'|$1;\n"
                + "'\u1011\u103c'($notVowels)> 'thya'|$1;\n"
                + "'\u1011\u103d'($notVowels)> 'thwa'|$1;\n"
                + "'\u1011\u103e'($notVowels)> 'tha'|$1;\n"
                + "'\u1011' } $notVowels> 'tha';\n"
                + "'\u1011' > 'th';\n"
                + "'\u1012\u103b'($notVowels)> 'dya'|$1;\n"
                + "'\u1012\u103c'($notVowels)> 'dya'|$1;\n"
                + "'\u1012\u103d'($notVowels)> 'dwa'|$1;\n"
                + "'\u1012\u103e'($notVowels)> 'dha'|$1;\n"
                + "'\u1012' } $notVowels> 'da';\n"
                + "'\u1012' > 'd';\n"
                + "'\u1013\u103b'($notVowels)> 'dhya'|$1;\n"
                + "'\u1013\u103c'($notVowels)> 'dhya'|$1;\n"
                + "'\u1013\u103d'($notVowels)> 'dhwa'|$1;\n"
                + "'\u1013\u103e'($notVowels)> 'dha'|$1;\n"
                + "'\u1013' } $notVowels> 'dha';\n"
                + "'\u1013' > 'dh';\n"
                + "'\u1014\u103b'($notVowels)> 'nya'|$1;\n"
                + "'\u1014\u103c'($notVowels)> 'nya'|$1;\n"
                + "'\u1014\u103d'($notVowels)> 'nwa'|$1;\n"
                + "'\u1014\u103e'($notVowels)> 'nha'|$1;\n"
                + "'\u1014' } $notVowels> 'na';\n"
                + "'\u1014' > 'n';\n"
                + "'\u1015\u103b'($notVowels)> 'pya'|$1;\n"
                + "'\u1015\u103c'($notVowels)> 'pya'|$1;\n"
                + "'\u1015\u103d'($notVowels)> 'pwa'|$1;\n"
                + "'\u1015\u103e'($notVowels)> 'pha'|$1;\n"
                + "'\u1015' } $notVowels> 'pa';\n"
                + "'\u1015' > 'p';\n"
                + "'\u1016\u103b'($notVowels)> 'pya'|$1;\n"
                + "'\u1016\u103c'($notVowels)> 'pya'|$1;\n"
                + "'\u1016\u103d'($notVowels)> 'pwa'|$1;\n"
                + "'\u1016\u103e'($notVowels)> 'pha'|$1;\n"
                + "'\u1016' } $notVowels> 'pa';\n"
                + "'\u1016' > 'p';\n"
                + "'\u1017\u103b'($notVowels)> 'bya'|$1;\n"
                + "'\u1017\u103c'($notVowels)> 'bya'|$1;\n"
                + "'\u1017\u103d'($notVowels)> 'bwa'|$1;\n"
                + "'\u1017\u103e'($notVowels)> 'bha'|$1;\n"
                + "'\u1017' } $notVowels> 'ba';\n"
                + "'\u1017' > 'b';\n"
                + "'\u1018\u103b'($notVowels)> 'bhya'|$1;\n"
                + "'\u1018\u103c'($notVowels)> 'bhya'|$1;\n"
                + "'\u1018\u103d'($notVowels)> 'bhwa'|$1;\n"
                + "'\u1018\u103e'($notVowels)> 'bha'|$1;\n"
                + "'\u1018' } $notVowels> 'bha';\n"
                + "'\u1018' > 'bh';\n"
                + "'\u1019\u103b'($notVowels)> 'mya'|$1;\n"
                + "'\u1019\u103c'($notVowels)> 'mya'|$1;\n"
                + "'\u1019\u103d'($notVowels)> 'mwa'|$1;\n"
                + "'\u1019\u103e'($notVowels)> 'mha'|$1;\n"
                + "'\u1019'($notVowels)> 'ma'|$1;\n"
                + "'\u1019' > 'm';\n"
                + "'\u101a\u103b'($notVowels)> 'ya'|$1;\n"
                + "'\u101a\u103c'($notVowels)> 'ya'|$1;\n"
                + "'\u101a\u103d'($notVowels)> 'ywa'|$1;\n"
                + "'\u101a\u103e'($notVowels)> 'yha'|$1;\n"
                + "'\u101a' } $notVowels> 'ya';\n"
                + "'\u101a' > y;\n"
                + "'\u101b\u103b'($notVowels)> 'rya'|$1;\n"
                + "'\u101b\u103c'($notVowels)> 'rya'|$1;\n"
                + "'\u101b\u103d'($notVowels)> 'rwa'|$1;\n"
                + "'\u101b\u103e'($notVowels)> 'rha'|$1;\n"
                + "'\u101b' } $notVowels> 'ra';\n"
                + "'\u101b' > 'r';\n"
                + "'\u101c\u103b'($notVowels)> 'lya'|$1;\n"
                + "'\u101c\u103c'($notVowels)> 'lya'|$1;\n"
                + "'\u101c\u103d'($notVowels)> 'lwa'|$1;\n"
                + "'\u101c\u103e'($notVowels)> 'lha'|$1;\n"
                + "'\u101c' } $notVowels> 'la';\n"
                + "'\u101c' > 'l';\n"
                + "'\u101d\u103b'($notVowels)> 'wya'|$1;\n"
                + "'\u101d\u103c'($notVowels)> 'wya'|$1;\n"
                + "'\u101d\u103d'($notVowels)> 'wwa'|$1;\n"
                + "'\u101d\u103e'($notVowels)> 'wha'|$1;\n"
                + "'\u101d' } $notVowels> 'wa';\n"
                + "'\u101d' > 'w';\n"
                + "'\u101e\u103b'($notVowels)> 'thya'|$1;\n"
                + "'\u101e\u103c'($notVowels)> 'thya'|$1;\n"
                + "'\u101e\u103d'($notVowels)> 'thwa'|$1;\n"
                + "'\u101e\u103e'($notVowels)> 'tha'|$1;\n"
                + "'\u101e' } $notVowels> 'tha';\n"
                + "'\u101e' > 'th';\n"
                + "'\u101f\u103b'($notVowels)> 'hya'|$1;\n"
                + "'\u101f\u103c'($notVowels)> 'hya'|$1;\n"
                + "'\u101f\u103d'($notVowels)> 'hwa'|$1;\n"
                + "'\u101f\u103e'($notVowels)> 'ha'|$1;\n"
                + "'\u101f' } $notVowels> 'ha';\n"
                + "'\u101f' > 'h';\n"
                + "'\u1020\u103b'($notVowels)> 'lya'|$1;\n"
                + "'\u1020\u103c'($notVowels)> 'lra'|$1;\n"
                + "'\u1020\u103d'($notVowels)> 'lwa'|$1;\n"
                + "'\u1020\u103e'($notVowels)> 'lha'|$1;\n"
                + "'\u1020' } $notVowels> 'la';\n"
                + "'\u1020' > 'l';\n"
                + "'\u1021\u103b'($notVowels)> 'aya'|$1;\n"
                + "'\u1021\u103c'($notVowels)> 'ara'|$1;\n"
                + "'\u1021\u103d'($notVowels)> 'awa'|$1;\n"
                + "'\u1021\u103e'($notVowels)> 'aha'|$1;\n"
                + "'\u1021' } $notVowels> 'a';\n"
                + "'\u1021' > 'a';\n"
                ;
        return burmeseRules;
    }

    /**
     * Myanmar digits 1040–1049 map one-to-one to ASCII 0–9, so the numeric value is kept. This
     * section is shared by both schemes.
     */
    private String getNumerals() {
        // Each digit is matched on its own, so 1041 1040 1045 becomes "105" with no separators.
        // Digits are not among the characters excluded by $notVowels, so a consonant before a
        // digit counts as followed by a non-vowel. For example, 1000 1041 gives "ka1".
        String burmeseRules =
                "\u1040 > 0;\n"
                + "\u1041 > 1;\n"
                + "\u1042 > 2;\n"
                + "\u1043 > 3;\n"
                + "\u1044 > 4;\n"
                + "\u1045 > 5;\n"
                + "\u1046 > 6;\n"
                + "\u1047 > 7;\n"
                + "\u1048 > 8;\n"
                + "\u1049 > 9;\n"
                ;
        return burmeseRules;
    }

    /**
     * Must run last. Any asat, virama or tone mark still present after all earlier rules becomes a
     * single apostrophe. In ICU rules, "''" denotes a literal quote character.
     */
    private String cleanupCharacters() {
        // Each leftover mark becomes one apostrophe, so two adjacent leftovers give two
        // apostrophes. For example, 1000 1037: 1037 is in the excluded list, so 1000 takes its
        // bare row "k", and 1037 then reaches this section, giving "k'". Marks consumed by finals
        // or vowel clusters, such as the 1038 in 102c+1038, never get this far.
        String burmeseRules =
                // remaining asat, virama and tone marks (including the Shan ones)
                // are replaced with an apostrophe

                "\u103a > ''"
                + ";\n\u1039 > ''"
                + ";\n\u1037 > ''"
                + ";\n\u1088 > ''"
                + ";\n\u108a > ''"
                + ";\n\u1038 > ''"
                + ";\n"
                ;
        return burmeseRules;
    }
    
    /**
     * Compiles the rules and registers the result globally under the given id. Invalid rule text
     * throws here, during construction, not later during transliteration.
     */
    private static void registerTransliteratorInstance(String id, String rules) {
        // The whole concatenated rule text is parsed here. A reference to $notVowels placed before
        // its definition, or any malformed rule, makes ICU reject the text with an exception from
        // this call. FORWARD applies the rules in the direction they are written, from Burmese to
        // Latin.
        Transliterator transliterator = Transliterator.createFromRules(id, rules, Transliterator.FORWARD);
        // The registry is process-wide, so the id becomes visible to every
        // Transliterator.getInstance caller in the same JVM, not only this class. The lookup in
        // each create method depends on this call having run first.
        Transliterator.registerInstance(transliterator);
    }
}
