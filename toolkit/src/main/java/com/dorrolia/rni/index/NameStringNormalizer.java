/*
 * Normalizes name strings per language so that they can be indexed, tokenized and matched. Text
 * passes through charNormalizePass1 (Unicode decomposition, per-language character maps and regex
 * rewrites, removal of digits and symbols by entity type, whitespace collapse, recomposition and
 * lowercasing), then through tokenNormalize (stop-pattern stripping, Thai or Burmese segmentation,
 * equivalence classes), and finally through charNormalizePass2. A static initializer fills the
 * shared per-language tables once, at class load, and skips languages disabled in Params; pass 1
 * throws for any language without a rewrite entry. Around the pipeline sit tokenizers, span
 * finding that maps normalized tokens back to the original text, joining helpers, and a
 * command-line tool that normalizes tab-separated pairs.
 */
package com.dorrolia.rni.index;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2ObjectMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2ObjectOpenHashMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharOpenHashSet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharSet;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rlp.Pair;
import com.dorrolia.rni.index.internal.EquivalenceClasses;
import com.dorrolia.rni.index.internal.StopPatterns;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rnt.BurmeseSegmenter;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.rnt.Segmenter;
import com.dorrolia.rnt.ThaiSegmenter;
import com.dorrolia.rnt.ZhoEngTranslator;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.shaded.com.ibm.icu.text.Normalizer;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holds only static state and methods; the private constructor prevents instances, and every table
 * is filled once by the static initializer below.
 */
public final class NameStringNormalizer {
    /**
     * prepareLatnData appends this after each alternative it joins.
     */
    private static final String LATNDATA_DELIMITER = "";

    /**
     * Languages whose pass-1 output goes through orderArabicLogically after recomposition.
     */
    private static final Set<LanguageCode> ARAB_LANGS;

    static {
        ARAB_LANGS = EnumSet.of(LanguageCode.ARABIC, LanguageCode.DARI, LanguageCode.PERSIAN, LanguageCode.PUSHTO, LanguageCode.URDU, LanguageCode.WESTERN_FARSI);
    }

    /**
     * Japanese and Korean skip the final NFKC and lowercasing in pass 1, so their output stays in
     * the decomposed form produced by the first NFKD step.
     */
    private static final Set<LanguageCode> NFKD_LANGS;

    static {
        NFKD_LANGS = EnumSet.of(LanguageCode.JAPANESE, LanguageCode.KOREAN);
    }

    /**
     * U+0651 ARABIC SHADDA, the mark that orderArabicLogically moves.
     */
    private static final char ARABIC_SHADDA = '\u0651';

    /**
     * Characters that orderArabicLogically swaps with a shadda that directly follows them.
     */
    private static final CharSet ARABIC_AFTER_SHADDA_CHARS;

    static {
        ARABIC_AFTER_SHADDA_CHARS = new CharOpenHashSet(new char[]{});
    }

    private static final String HYPHENS_LIT = "";

    private static final String PERIODS_LIT = "";

    private static final String COMMAS_LIT = "";

    private static final String PARENTHESES_LIT = "";

    private static final String QUOTATION_LIT = "";

    private static final String TAB_LIT = "\t";

    private static final String UNDERBARS_LIT = "";

    private static final String KATAKANA_MIDDLE_DOT_LIT = "";

    private static final String MIDDLE_DOT_LIT = "";

    private static final String JAPANESE_VOICING_MARK = "";

    private static final String JAPANESE_HALF_VOICING_MARK = "";

    /**
     * Adds the modifier letters U+02B9 to U+02BC, which resemble primes and apostrophes, to the
     * literal prefix.
     */
    private static final String PUNCTUATION_LOOKALIKES_LIT;

    static {
        PUNCTUATION_LOOKALIKES_LIT = "" + '\u02b9' + '\u02ba' + '\u02bb' + '\u02bc';
    }

    private static final String THAI_DIACRITICS = "";

    private static final String THAI_OTHER_VOWELS = "";

    private static final String THAI_SPLIT_CHARS = "";

    private static final String GREEK_DIACRITICS = "";

    private static final String BURMESE_DIACRITICS = "";

    private static final String BURMESE_OTHER_VOWELS = "";

    private static final String BURMESE_SPLIT_CHARS = "";

    private static final String HEBREW_EXTRAS = "";

    private static final String FULLWIDTH_EQUALS_SIGN_LIT = "";

    private static final String SPLIT_CHARACTERS_LIT = "";

    private static final String WHITESPACE_RE = "";

    private static final String LETTER_RE = "";

    private static final String DIGIT_RE = "";

    private static final String SYMBOL_RE = "";

    private static final String JAPANESE_DIACRITICS = "";

    /**
     * The one split-character class, built by placing SPLIT_CHARACTERS_LIT into a template;
     * SPLIT_REGEX, NUMBER, SYMBOLS_NO_SPLIT_CHARS and several keep filters embed it, so changing
     * it changes tokenization and the filters together.
     */
    private static final String SPLIT_CHARACTERS_GROUP = ""
            .replace("", SPLIT_CHARACTERS_LIT);

    /**
     * Used by tokenize and tokenizeNoEmpties and returned by getSplitRegex.
     */
    private static final Pattern SPLIT_REGEX = Pattern.compile("" + SPLIT_CHARACTERS_GROUP +
            "" + "" + "");

    /**
     * Pass 1 replaces each match with a single space before trimming.
     */
    private static final Pattern CONTIGUOUS_WHITESPACE = Pattern.compile("" + WHITESPACE_RE + "" + "");

    /**
     * Pass 1 removes matches for untyped input and for any non-identifier type that does not get
     * the broader NUMBER pattern.
     */
    private static final Pattern CONTIGUOUS_DIGITS = Pattern.compile("" + DIGIT_RE + "" + "");

    private static final String SYMBOLS_NO_SPLIT_CHARS = "" + SPLIT_CHARACTERS_GROUP + "";

    /**
     * Pass 1 deletes matches of this pattern unless the entity type is an identifier that is not
     * an organization.
     */
    private static final Pattern SYMBOLS_NO_SPLIT_CHARS_GROUP;

    static {
        SYMBOLS_NO_SPLIT_CHARS_GROUP = Pattern.compile(SYMBOLS_NO_SPLIT_CHARS + "");
    }

    /**
     * Field initializers run in textual order, so this calls getNonHyphenSplitChars once during
     * class load; getNonHyphenSplitLit returns this cached instance, while getNonHyphenSplitChars
     * compiles a new Pattern on every call.
     */
    public static final Pattern NON_HYPHEN_SPLIT_PATTERN = getNonHyphenSplitChars();

    /**
     * Wraps the number expression in SPLIT_CHARACTERS_GROUP on both sides; pass 1 uses it only for
     * typed entities that are neither persons nor identifiers.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "" + SPLIT_CHARACTERS_GROUP
                    +
                    "" + "" +
                    "" +
                    ""
                    +
                    "" + SPLIT_CHARACTERS_GROUP + "");

    /**
     * Each row holds characters to replace and their replacement, fed to updateCharMapping at the
     * end of the static initializer; the resulting map is shared by Chinese, Japanese and Korean
     * and runs in pass 1 before the language map.
     */
    private static final String[][] HAN_SUBSTITUTIONS = {
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""}
    };

    /**
     * Same row format; the map built from these rows is one instance shared by the eight
     * Latin-script languages registered below.
     */
    private static final String[][] LATIN_CHAR_MAPPINGS = {
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""}
    };

    /**
     * Rows for the map that Japanese and Chinese share.
     */
    private static final String[][] HRKT_CHAR_MAPPINGS = {
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""},
            {"", ""}
    };

    /**
     * Rows for the Hebrew character map.
     */
    private static final String[][] HEBREW_CHAR_MAPPINGS = {
            {"", ""},
            {"", ""},
            {"", ""}
    };

    /**
     * Keyed by normalizeForMatchKey of data language and target language; only the
     * English-to-Korean and Korean-to-English keys are filled, and both point to the same list.
     */
    private static final Map<String, List<Pair<Pattern, String>>> MATCH_REWRITE_MAP
            = new HashMap<>();

    /**
     * Filled directly by the static initializer, so Params.disabledLanguages does not remove these
     * entries.
     */
    private static final Map<LanguageCode, Char2ObjectMap<char[]>> HAN_CHAR_MAPPING
            = new EnumMap<>(LanguageCode.class);

    /**
     * Holds only languages registered with a non-null map; mapChars returns the input unchanged
     * when the lookup yields null.
     */
    private static final Map<LanguageCode, Char2ObjectMap<char[]>> LANG_CHAR_MAPPING
            = new EnumMap<>(LanguageCode.class);

    /**
     * An entry here is what makes a language usable: pass 1 throws
     * RosetteUnsupportedLanguageException without one. Several languages share one list instance,
     * so changing a list changes all of them.
     */
    private static final Map<LanguageCode, List<Pair<Pattern, String>>> LANG_REWRITE_MAP
            = new EnumMap<>(LanguageCode.class);

    /**
     * Thai and Burmese segmenters, looked up in tokenNormalize after the language code is
     * normalized.
     */
    private static final Map<LanguageCode, Segmenter> SEGMENTER_MAP
            = new EnumMap<>(LanguageCode.class);


    /**
     * Static parameters read through ParameterProfile; setUp fills the flag that turns on the
     * field-marker check in tokenNormalize and the set of languages that setLanguageRules leaves
     * out.
     */
    public static class Params extends StaticParameterSet {
        boolean parseUnknownFieldMarker;
        Set<LanguageCode> disabledLanguages;

        @Override
        protected void setUp() {
            parseUnknownFieldMarker = getBoolean("");
            disabledLanguages = getLanguageSet("");
        }

    }

    /**
     * Must come before the static block below: static initializers run in textual order and
     * setLanguageRules reads PARAM.disabledLanguages, which would be null if this line ran later.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    static {
        // Rows are applied in order, so a character listed in two rows keeps the replacement from
        // the later row.
        Char2ObjectMap<char[]> latinSubstitutions = new Char2ObjectOpenHashMap<char[]>();
        for (String[] pair : LATIN_CHAR_MAPPINGS) {
            assert pair.length == 2;
            updateCharMapping(latinSubstitutions, pair[0], pair[1]);
        }

        Char2ObjectMap<char[]> hrktSubstitutions = new Char2ObjectOpenHashMap<char[]>();
        for (String[] pair : HRKT_CHAR_MAPPINGS) {
            assert pair.length == 2;
            updateCharMapping(hrktSubstitutions, pair[0], pair[1]);
        }

        Char2ObjectMap<char[]> hebrewSubstitutions = new Char2ObjectOpenHashMap<char[]>();
        for (String[] pair : HEBREW_CHAR_MAPPINGS) {
            assert pair.length == 2;
            updateCharMapping(hebrewSubstitutions, pair[0], pair[1]);
        }

        // One map shared by the Arabic-script languages and Korean.
        Char2ObjectMap<char[]> removeSolrSpecials = new Char2ObjectOpenHashMap<char[]>();
        updateCharMapping(removeSolrSpecials, "", "");

        // Each pair is a pattern and its replacement; pass 1 applies a language's pairs with
        // replaceAll in list order, each on the output of the one before.
        Pair<Pattern, String> removeDigits = new Pair<Pattern, String>(CONTIGUOUS_DIGITS, "");
        Pair<Pattern, String> removeNumbers = new Pair<Pattern, String>(Pattern.compile(""), "");
        Pair<Pattern, String> removeBidiControls = new Pair<Pattern, String>(Pattern.compile(""), "");
        Pair<Pattern, String> canonicalizeSomeSingleQuotes = new Pair<Pattern, String>(Pattern.compile(""), "");
        Pair<Pattern, String> removeNonHyphenSplitCharacters = new Pair<Pattern, String>(Pattern.compile(""
                + SPLIT_CHARACTERS_GROUP + ""
                + ""
                +
                ""
                + ""), "");
        Pair<Pattern, String> keepLettersDigitsSplitCharactersJapaneseDiacriticsSymbolsWhitespaceAndParentheses = new Pair<Pattern, String>(Pattern.compile(""
                + SPLIT_CHARACTERS_GROUP
                + ""
                +
                ""
                + ""
                + ""
                + ""
                + ""
                + ""), "");
        Pair<Pattern, String> keepLettersDigitsSplitCharactersThaiDiacriticsSymbolsAndWhitespace = new Pair<Pattern, String>(Pattern.compile(""
                + SPLIT_CHARACTERS_GROUP
                + ""
                +
                ""
                + ""
                + ""
                + ""
                + ""), "");
        Pair<Pattern, String> keepLettersDigitsSplitCharactersGreekDiacriticsSymbolsAndWhitespace = new Pair<Pattern, String>(Pattern.compile(""
                + SPLIT_CHARACTERS_GROUP
                + ""
                + GREEK_DIACRITICS + ""
                + ""
                + ""
                + ""), "");
        Pair<Pattern, String> keepLettersDigitsSplitCharactersBurmeseDiacriticsSymbolsAndWhitespace = new Pair<Pattern, String>(Pattern.compile(""
                + SPLIT_CHARACTERS_GROUP
                + ""
                +
                ""
                + BURMESE_DIACRITICS
                + ""
                + ""
                + ""
                + ""
                + ""
                + ""
                + ""), "");
        Pair<Pattern, String> keepLettersDigitsSplitCharactersHebrewExtrasSymbolsWhitespaceAndQuotationMarks = new Pair<Pattern, String>(Pattern.compile(""
                + SPLIT_CHARACTERS_GROUP
                + ""
                +
                ""
                + ""
                + ""
                + ""
                + ""
                + ""
                + ""
                + ""), "");
        // Pass 1 applies NFKD first, which splits letters such as ё and й into a base letter plus
        // a combining mark; these four rules sit ahead of the keep filter in the Russian list, and
        // that order matters.
        Pair<Pattern, String> recomposeRussianCapitalIo = new Pair<Pattern, String>(Pattern.compile(""), "");
        Pair<Pattern, String> recomposeRussianSmallIo = new Pair<Pattern, String>(Pattern.compile(""), "");
        Pair<Pattern, String> recomposeRussianCapitalShortI = new Pair<Pattern, String>(Pattern.compile(""), "");
        Pair<Pattern, String> recomposeRussianSmallShortI = new Pair<Pattern, String>(Pattern.compile(""), "");
        Pair<Pattern, String> keepLettersDigitsSplitCharactersSymbolsAndWhitespace = new Pair<Pattern, String>(Pattern.compile(""
                + SPLIT_CHARACTERS_GROUP + ""
                +
                ""
                + ""
                + ""), "");
        Pair<Pattern, String> removeHyphens = new Pair<Pattern, String>(Pattern.compile(""), "");
        Pair<Pattern, String> removeSymbols = new Pair<Pattern, String>(Pattern.compile(""), "");
        List<Pair<Pattern, String>> regexes = new ArrayList<Pair<Pattern, String>>();

        // These eight Latin-script languages share this list and the Latin map; a new list is
        // allocated for each later group so that the groups do not share rules.
        regexes.add(keepLettersDigitsSplitCharactersSymbolsAndWhitespace);
        setLanguageRules(LanguageCode.ENGLISH, latinSubstitutions, regexes);
        setLanguageRules(LanguageCode.FRENCH, latinSubstitutions, regexes);
        setLanguageRules(LanguageCode.GERMAN, latinSubstitutions, regexes);
        setLanguageRules(LanguageCode.ITALIAN, latinSubstitutions, regexes);
        setLanguageRules(LanguageCode.PORTUGUESE, latinSubstitutions, regexes);
        setLanguageRules(LanguageCode.SPANISH, latinSubstitutions, regexes);
        setLanguageRules(LanguageCode.HUNGARIAN, latinSubstitutions, regexes);
        setLanguageRules(LanguageCode.VIETNAMESE, latinSubstitutions, regexes);

        regexes = new ArrayList<Pair<Pattern, String>>();
        regexes.add(recomposeRussianCapitalIo);
        regexes.add(recomposeRussianSmallIo);
        regexes.add(recomposeRussianCapitalShortI);
        regexes.add(recomposeRussianSmallShortI);
        regexes.add(keepLettersDigitsSplitCharactersSymbolsAndWhitespace);
        // A null map means Russian gets no LANG_CHAR_MAPPING entry, so pass 1 skips its
        // character-mapping step.
        setLanguageRules(LanguageCode.RUSSIAN, null, regexes);

        regexes = new ArrayList<Pair<Pattern, String>>();
        regexes.add(keepLettersDigitsSplitCharactersJapaneseDiacriticsSymbolsWhitespaceAndParentheses);
        setLanguageRules(LanguageCode.JAPANESE, hrktSubstitutions, regexes);
        setLanguageRules(LanguageCode.CHINESE, hrktSubstitutions, regexes);

        regexes = new ArrayList<Pair<Pattern, String>>();
        regexes.add(keepLettersDigitsSplitCharactersThaiDiacriticsSymbolsAndWhitespace);
        setLanguageRules(LanguageCode.THAI, null, regexes);

        regexes = new ArrayList<Pair<Pattern, String>>();
        regexes.add(keepLettersDigitsSplitCharactersGreekDiacriticsSymbolsAndWhitespace);
        setLanguageRules(LanguageCode.GREEK, null, regexes);

        regexes = new ArrayList<Pair<Pattern, String>>();
        regexes.add(keepLettersDigitsSplitCharactersBurmeseDiacriticsSymbolsAndWhitespace);
        setLanguageRules(LanguageCode.BURMESE, null, regexes);

        // Hebrew applies its keep filter before removing bidi controls.
        regexes = new ArrayList<Pair<Pattern, String>>();
        regexes.add(keepLettersDigitsSplitCharactersHebrewExtrasSymbolsWhitespaceAndQuotationMarks);
        regexes.add(removeBidiControls);
        setLanguageRules(LanguageCode.HEBREW, hebrewSubstitutions, regexes);

        // Arabic has three rules, whereas the other Arabic-script languages and Korean below share
        // a list holding only bidi removal.
        regexes = new ArrayList<Pair<Pattern, String>>();
        regexes.add(removeBidiControls);
        regexes.add(removeSymbols);
        regexes.add(canonicalizeSomeSingleQuotes);
        setLanguageRules(LanguageCode.ARABIC, removeSolrSpecials, regexes);

        regexes = new ArrayList<Pair<Pattern, String>>();
        regexes.add(removeBidiControls);
        setLanguageRules(LanguageCode.DARI, removeSolrSpecials, regexes);
        setLanguageRules(LanguageCode.PERSIAN, removeSolrSpecials, regexes);
        setLanguageRules(LanguageCode.PUSHTO, removeSolrSpecials, regexes);
        setLanguageRules(LanguageCode.WESTERN_FARSI, removeSolrSpecials, regexes);
        setLanguageRules(LanguageCode.URDU, removeSolrSpecials, regexes);
        setLanguageRules(LanguageCode.KOREAN, removeSolrSpecials, regexes);

        // Match-time rules, applied by normalizeForMatch and not by pass 1; they are registered
        // under both orderings because the key depends on order.
        regexes = new ArrayList<Pair<Pattern, String>>();
        regexes.add(removeBidiControls);
        regexes.add(removeHyphens);
        MATCH_REWRITE_MAP.put(normalizeForMatchKey(LanguageCode.ENGLISH, LanguageCode.KOREAN),
                regexes);
        MATCH_REWRITE_MAP.put(normalizeForMatchKey(LanguageCode.KOREAN, LanguageCode.ENGLISH),
                regexes);

        // Registered even for disabled languages; a disabled Thai or Burmese still fails in pass 1
        // before it can reach segmentation.
        SEGMENTER_MAP.put(LanguageCode.THAI, ThaiSegmenter.getInstance());
        SEGMENTER_MAP.put(LanguageCode.BURMESE, BurmeseSegmenter.getInstance());

        // Built last and stored without consulting disabledLanguages, unlike the maps passed to
        // setLanguageRules.
        Char2ObjectMap<char[]> hanSubstitutions = new Char2ObjectOpenHashMap<char[]>();
        for (String[] pair : HAN_SUBSTITUTIONS) {
            assert pair.length == 2;
            updateCharMapping(hanSubstitutions, pair[0], pair[1]);
        }
        HAN_CHAR_MAPPING.put(LanguageCode.CHINESE, hanSubstitutions);
        HAN_CHAR_MAPPING.put(LanguageCode.JAPANESE, hanSubstitutions);
        HAN_CHAR_MAPPING.put(LanguageCode.KOREAN, hanSubstitutions);

    }

    private NameStringNormalizer() {

    }

    /**
     * Runs both character passes with no stop stripping, segmentation or equivalence classes; a
     * type of -1 means untyped.
     */
    public static String charNormalize(String s, LanguageCode lang, ISO15924 script, int type) {
        return charNormalizePass2(charNormalizePass1(s, lang, script, type), lang, script, type);
    }

    /**
     * Step order matters: NFKD splits characters before the maps and regexes see them, and NFKC
     * near the end recomposes whatever marks survive.
     */
    static String charNormalizePass1(String s, LanguageCode lang, ISO15924 script, int type) {
        // Input equal to this literal returns at once, before the unsupported-language check.
        if ("".equals(s)) {
            return "";
        }

        // Compatibility decomposition turns forms such as fullwidth letters and ligatures into
        // plain characters and splits accented letters into base plus combining marks.
        s = Normalizer.normalize(s, Normalizer.NFKD);

        // The Han map runs before the language map, so the language map sees Han output; mapChars
        // leaves text unchanged for a language without an entry.
        s = mapChars(HAN_CHAR_MAPPING.get(lang), s);

        s = mapChars(LANG_CHAR_MAPPING.get(lang), s);

        // A missing entry covers both unregistered and disabled languages, and both throw.
        if (LANG_REWRITE_MAP.containsKey(lang)) {
            List<Pair<Pattern, String>> regexPair = LANG_REWRITE_MAP.get(lang);
            for (Pair<Pattern, String> pair : regexPair) {
                s = pair.getFirst().matcher(s).replaceAll(pair.getSecond());
            }
        } else {
            throw new RosetteUnsupportedLanguageException(lang);
        }
        // Untyped input (-1) and non-identifier persons lose digit runs; any other typed entity
        // that is not an identifier loses NUMBER matches; identifiers keep all digits.
        if ((type != -1) && (!NEConstants.isPERSON(type)) && (!NEConstants.isIDENTIFIER(type))) {
            s = NUMBER.matcher(s).replaceAll("");
        } else {
            if ((type == -1) || (!NEConstants.isIDENTIFIER(type))) {
                s = CONTIGUOUS_DIGITS.matcher(s).replaceAll("");
            }
        }

        // Both branches apply the same pattern, so symbols survive only when the type is set, is
        // not an organization and is an identifier.
        if ((type != -1) && NEConstants.isORGANIZATION(type)) {
            s = SYMBOLS_NO_SPLIT_CHARS_GROUP.matcher(s).replaceAll("");
        } else {
            if ((type == -1) || (!NEConstants.isIDENTIFIER(type))) {
                s = SYMBOLS_NO_SPLIT_CHARS_GROUP.matcher(s).replaceAll("");
            }
        }
        s = CONTIGUOUS_WHITESPACE.matcher(s).replaceAll(" ");
        if (!NFKD_LANGS.contains(lang)) {
            s = Normalizer.normalize(s, Normalizer.NFKC);
            s = s.toLowerCase(Locale.ROOT);
        }
        if (ARAB_LANGS.contains(lang)) {
            s = orderArabicLogically(s);
        }
        // Removes spaces left at either end by the collapse and the deletions.
        s = s.trim();
        return s;
    }

    /**
     * Literal replacements for Chinese and Hebrew only; in normalize this runs after
     * tokenNormalize, so stop patterns and equivalence classes see the text before these
     * replacements.
     */
    static String charNormalizePass2(String s, LanguageCode lang, ISO15924 script, int type) {
        if (lang == LanguageCode.CHINESE) {
            s = s.replace("", "");
            s = s.replace("", "");

        } else if (lang == LanguageCode.HEBREW) {
            s = s.replace("", "");
        }
        return s;
    }

    /**
     * Untyped form; equivalence classes are on.
     */
    public static String normalize(String data, LanguageCode lang, ISO15924 script) {
        return normalize(data, lang, script, -1);
    }

    public static String normalize(String data, LanguageCode lang, ISO15924 script, int type) {
        return normalize(data, lang, script, type, true);
    }

    /**
     * Full pipeline: pass 1, then tokenNormalize with field position -1 to mark unfielded input,
     * then pass 2; main passes useECs false to skip equivalence classes.
     */
    private static String normalize(String data,
                                    LanguageCode lang,
                                    ISO15924 script,
                                    int type,
                                    boolean useECs) {
        return charNormalizePass2(tokenNormalize(charNormalizePass1(data, lang, script, type), lang, script, type, -1, -1, useECs), lang, script, type);
    }

    /**
     * Identifiers return unchanged. Otherwise, with the flag set and more than one field, data
     * equal to a marker literal chosen by position (first, last or middle field) returns a literal
     * result; stop patterns are then stripped, Thai and Burmese are segmented, and equivalence
     * classes optionally run last.
     */
    public static String tokenNormalize(String data,
                                        LanguageCode lang,
                                        ISO15924 script,
                                        int type,
                                        int fieldNum,
                                        int numOfFields,
                                        boolean useECs) {
        String strip;
        if ((type != -1) && (NEConstants.isIDENTIFIER(type))) {
            return data;
        } else {
            if (data.equalsIgnoreCase("")) {
                return "";
            } else {
                if ((PARAM.parseUnknownFieldMarker)) {
                    if ((numOfFields > 1)) {
                        if ((fieldNum == 1)) {
                            if ((data.equalsIgnoreCase(""))) {
                                return "";
                            }
                        } else {
                            if ((fieldNum == numOfFields)) {
                                if ((data.equalsIgnoreCase(""))) {
                                    return "";
                                }
                            } else {
                                if ((data.equalsIgnoreCase(""))) {
                                    return "";
                                }
                            }
                        }
                    }
                }
                StopPatterns stops = StopPatterns.get(null);
                // A field position of -1 marks an unfielded call; stop stripping then uses
                // position 1.
                if (fieldNum == -1) {
                    strip = stops.stripStops(data, lang, type, 1);

                    // If every token is a stop pattern, the unfielded name keeps its original text
                    // instead of becoming empty.
                    if (strip.isEmpty()) {
                        strip = data;
                    }
                } else {
                    // Fielded input gets no fallback, so a field made only of stop patterns can
                    // end up empty.
                    strip = stops.stripStops(data, lang, type, fieldNum);
                }

            }
        }
        // Normalizing the code first lets non-standard codes reach the Thai or Burmese segmenter
        // and the equivalence classes.
        lang = LanguageCode.normalizeNonStandard(lang);
        if (SEGMENTER_MAP.containsKey(lang)) {
            strip = SEGMENTER_MAP.get(lang).segment(strip, type).getSegmentedName();
        }
        if (useECs) {
            return EquivalenceClasses.get(null).matchECs(strip, lang, type);
        }
        return strip;
    }

    /**
     * Character normalization of a single word for looking it up in a per-language table, such
     * as a word-embedding vocabulary: no token normalization, stop words or equivalence classes.
     */
    public static String normalizeForLookup(String data, LanguageCode lang) {
        return charNormalize(data, lang, null, -1);
    }

    /**
     * Converts Chinese normalized data to Simplified Chinese characters, keeping everything else,
     * whitespace included; data in any other language is returned as it is.
     */
    public static String convertToSimplified(String normalized, LanguageCode lang, int type) {
        if (LanguageCode.normalizeNonStandard(lang) != LanguageCode.CHINESE) {
            return normalized;
        }
        return ZhoEngTranslator.normalizeToSimplified(normalized, type);
    }

    public static String normalizeToSimplified(String data, LanguageCode lang, ISO15924 script, int type) {
        return convertToSimplified(normalize(data, lang, script, type), lang, type);
    }

    /**
     * Normalizes each field with its 1-based position and returns the normalized strings in field
     * order.
     */
    public static String[] normalizeFieldedName(Name n) {
        NormalizationResults[] normfields = normalizationResults(n.getFieldedData(),
                n.getLanguage(),
                n.getScript(),
                n.getEntityType());
        String[] re = new String[normfields.length];
        int i = 0;
        for (NormalizationResults nr : normfields) {
            re[i++] = nr.getNormalizedData();
        }
        return re;
    }

    /**
     * Same as the full pipeline, but passes the field position and count so that tokenNormalize
     * applies position-specific marker and stop rules; equivalence classes are always on.
     */
    public static String normalizeField(String data, LanguageCode lang, ISO15924 script, int type, int fieldNum, int numOfFields) {
        return charNormalizePass2(tokenNormalize(charNormalizePass1(data, lang, script, type), lang, script, type, fieldNum, numOfFields, true), lang, script, type);
    }

    /**
     * Concatenates the two codes; swapping the languages gives a different key, which is why both
     * orderings are registered.
     */
    private static String normalizeForMatchKey(LanguageCode dataLang, LanguageCode targetLang) {
        return dataLang.ISO639_3() + targetLang.ISO639_3();
    }

    /**
     * Applies the pair's rewrite list in order with replaceAll; for a pair with no entry, the data
     * comes back unchanged.
     */
    static String normalizeForMatch(String data, LanguageCode dataLang, LanguageCode targetLang, ISO15924 dataScript, int type) {
        String result = data;
        String key = normalizeForMatchKey(dataLang, targetLang);
        if (MATCH_REWRITE_MAP.containsKey(key)) {
            List<Pair<Pattern, String>> regexPair = MATCH_REWRITE_MAP.get(key);
            for (Pair<Pattern, String> pair : regexPair) {
                result = pair.getFirst().matcher(result).replaceAll(pair.getSecond());
            }
        }
        return result;
    }

    /**
     * Works on a copy of the name. Fielded names rewrite each Latin field and the completed field
     * at the same index, so the completed array must be non-null and at least as long as the Latin
     * array.
     */
    public static Name normalizeNameForMatch(Name name, LanguageCode targetLang) {
        Name newName = new Name(name);
        String[] fields = name.getFieldedLatnData();
        if (fields != null) {
            String[] completedFields = name.getFieldedCompletedData();
            for (int i = 0; i < fields.length; ++i) {
                fields[i] = normalizeForMatch(fields[i],
                        name.getLanguage(),
                        targetLang,
                        name.getScript(),
                        name.getEntityType());
                completedFields[i] = normalizeForMatch(completedFields[i],
                        name.getLanguage(),
                        targetLang,
                        name.getScript(),
                        name.getEntityType());
            }
            newName.setFieldedLatnData(fields);
            newName.setFieldedCompletedData(completedFields);
        } else {
            newName.setLatnData(normalizeForMatch(name.getLatnData(),
                    name.getLanguage(),
                    targetLang,
                    name.getScript(),
                    name.getEntityType()));

            newName.setCompletedData(normalizeForMatch(name.getCompletedData(),
                    name.getLanguage(),
                    targetLang,
                    name.getScript(),
                    name.getEntityType()));
            // Spans are rebuilt only when matching changed the completed data, and only the first
            // span alternative is replaced.
            if (!newName.getCompletedData().equals(name.getCompletedData())) {
                Span[] newspans = findTokenSpans(new NormalizationResults(newName.getData(),
                        newName.getCompletedData()));
                Span[][] spans = newName.getTokenSpanAlternatives();
                if (spans != null) {
                    spans[0] = newspans;

                }
            }
        }

        return newName;
    }

    /**
     * Pairs the raw string with its full normalization so that spans can later be mapped back to
     * the raw text.
     */
    public static NormalizationResults normalizationResults(String data,
                                                            LanguageCode lang,
                                                            ISO15924 script,
                                                            int type) {
        return new NormalizationResults(data, normalize(data, lang, script, type));
    }

    /**
     * Positions are 1-based: with three fields the calls get positions 1, 2 and 3 with count 3, so
     * the first and last fields get their own marker checks.
     */
    public static NormalizationResults[] normalizationResults(String[] fieldedData, LanguageCode lang, ISO15924 script, int type) {
        NormalizationResults[] normalizedFields = new NormalizationResults[fieldedData.length];
        for (int i = 0; i < fieldedData.length; ++i) {
            String data = fieldedData[i];
            String normalized = normalizeField(data, lang, script, type, i + 1, fieldedData.length);
            normalizedFields[i] = new NormalizationResults(data, normalized);
        }
        return normalizedFields;
    }

    /**
     * Fielded names get per-field results; otherwise the whole string is normalized.
     */
    public static void ensureNormalization(Name n) {
        if (n.getFieldedData() != null) {
            n.setFieldedNormalizedData(normalizeFieldedName(n));
        } else {
            n.setNormalizedData(normalize(n));
        }
    }

    public static String normalize(Name n) {
        return normalize(n.getData(), n.getLanguage(), n.getScript(), n.getEntityType());
    }

    public static NormalizationResults normalizationResults(ITranslatable n) {
        return normalizationResults(n.getData(), n.getLanguage(), n.getScript(), n.getEntityType());
    }

    /**
     * English, no script, untyped.
     */
    public static String normalize(String s) {
        return normalize(s, LanguageCode.ENGLISH, null);
    }

    /**
     * Pattern.split keeps leading and inner empty tokens but drops trailing ones.
     */
    public static String[] tokenize(String s) {
        return SPLIT_REGEX.split(s);
    }

    /**
     * Input equal to this literal returns Name.UNKNOWN_FIELD_MARKER_TOKENIZATION instead of being
     * split.
     */
    public static String[] tokenize(String s, Pattern splitChars) {
        if ("".equals(s)) {
            return Name.UNKNOWN_FIELD_MARKER_TOKENIZATION;
        }
        return splitChars.split(s);
    }

    /**
     * Splits on every match of the regex, with no special case for the empty string.
     */
    public static String[] tokenizeRegex(String s, Pattern regex) {
        return regex.split(s);
    }

    public static String[] tokenizeNoEmpties(String s) {
        return tokenizeNoEmpties(s, SPLIT_REGEX);
    }

    /**
     * Counts the empty tokens first and allocates a new array only if there are any; for example,
     * splitting into ["", "a", "", "b"] gives nempties 2 and the result ["a", "b"].
     */
    public static String[] tokenizeNoEmpties(String s, Pattern splitChars) {
        if ("".equals(s)) {
            return Name.UNKNOWN_FIELD_MARKER_TOKENIZATION;
        }
        String[] str = splitChars.split(s);
        int nempties = 0;
        for (String x : str) {
            if (x.length() == 0) {
                nempties++;
            }
        }
        if (nempties > 0) {
            String[] str2 = new String[str.length - nempties];
            int i = 0;
            for (String x : str) {
                if (x.length() != 0) {
                    str2[i++] = x;
                }
            }
            assert i == str2.length;
            str = str2;
        }

        return str;
    }

    /**
     * Scans the normalized text, treating space characters and the listed literal characters as
     * separators; each run of other characters becomes normalized offsets [start, start+cnt),
     * mapped back to the original data by denormalizeSpan. For "ab  cd" the runs are [0,2) and
     * [4,6), and the double space yields no empty span.
     */
    public static Span[] findTokenSpans(NormalizationResults nr) {
        String s = nr.getNormalizedData();

        List<Span> rv = new ArrayList<Span>();
        int len = s.length();
        int start = 0;
        int cnt = 0;
        for (int i = 0; i < len;) {
            int c = s.charAt(i++);
            if (Character.isSpaceChar(c) || "".indexOf(c) >= 0) {
                if (cnt > 0) {
                    rv.add(nr.denormalizeSpan(start, start + cnt));
                }
                start = i;
                cnt = 0;
            } else {
                cnt++;
            }
        }
        // Flushes the final run, which has no separator after it.
        if (cnt > 0) {
            rv.add(nr.denormalizeSpan(start, start + cnt));

        }
        return rv.toArray(new Span[rv.size()]);
    }

    /**
     * Finds spans of an alternative normalized string against the name's raw data.
     */
    public static Span[] findAlternateTokenSpans(Name name, String s) {
        return findTokenSpans(new NormalizationResults(name.getData(), s));
    }

    public static Pattern getSplitRegex() {
        return SPLIT_REGEX;
    }

    public static String getSplitCharacters() {
        return "";
    }

    public static Pattern getNonHyphenSplitChars() {
        return Pattern.compile("");
    }

    public static Pattern getNonHyphenSplitLit() {
        return NON_HYPHEN_SPLIT_PATTERN;
    }

    /**
     * Appends the delimiter after each alternative, then drops the last character of the buffer; a
     * null or empty array gives a literal result.
     */
    public static String prepareLatnData(String[] latnDataAlternatives) {
        if ((latnDataAlternatives == null) || (latnDataAlternatives.length == 0)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String alt : latnDataAlternatives) {
            sb.append(alt);
            sb.append(LATNDATA_DELIMITER);
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * A null string or one equal to the literal gives an empty array; otherwise the string is
     * split on a literal regex.
     */
    public static String[] rebuildLatnData(String latnDataAlternatives) {
        if ((latnDataAlternatives == null) || (latnDataAlternatives.equals(""))) {
            return new String[]{};
        } else {
            return latnDataAlternatives.split("");
        }
    }

    /**
     * Appends a space after each token and cuts the last one, so ["a", "b"] gives "a b "; then "a
     * b"; a null or empty array gives the literal result.
     */
    public static String glueTokens(String[] tokens) {
        if ((tokens == null) || (tokens.length == 0)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String tok : tokens) {
            sb.append(tok);
            sb.append(" ");
        }
        return sb.substring(0, sb.length() - 1);
    }

    public static String glueTokens(Collection<String> tokens) {
        if ((tokens == null) || tokens.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String tok : tokens) {
            sb.append(tok);
            sb.append(" ");
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Prefixes each token with the tag, so tag "x:" and ["a", "b"] give "x:a x:b".
     */
    public static String glueTokens(String[] tokens, String tag) {
        if ((tokens == null) || (tokens.length == 0)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String token: tokens) {
            sb.append(tag).append(token).append(" ");
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Works on UTF-16 chars, so a supplementary character is looked up as two surrogate halves. A
     * mapped char is replaced by its whole array, which can be several chars or none; unmapped
     * chars are copied as they are.
     */
    private static String mapChars(Char2ObjectMap<char[]> mapping, String input) {
        if (mapping == null) {
            return input;
        }
        StringBuilder rv = new StringBuilder();
        int len = input.length();
        for (int i = 0; i < len; ++i) {
            char c = input.charAt(i);
            char[] val = mapping.get(c);
            if (val == null) {
                rv.append(c);
            } else {
                rv.append(val);
            }
        }
        return rv.toString();
    }

    /**
     * A disabled language gets neither a character map nor a rewrite list, so pass 1 throws for
     * it; the list is stored by reference, not copied.
     */
    private static void setLanguageRules(LanguageCode lang,
                                         Char2ObjectMap<char[]> charMapping,
                                         List<Pair<Pattern, String>> rewriteMap) {
        if ((PARAM.disabledLanguages.contains(lang))) {
            return;
        }
        if (charMapping != null) {
            LANG_CHAR_MAPPING.put(lang, charMapping);
        }
        LANG_REWRITE_MAP.put(lang, rewriteMap);
    }

    /**
     * Every char in chars maps to the same array instance; a key already present is overwritten,
     * which is why row order matters.
     */
    private static void updateCharMapping(Char2ObjectMap<char[]> mapping, String chars, String replacement) {
        char[] val = replacement.toCharArray();
        for (int i = chars.length() - 1; i >= 0; --i) {
            mapping.put(chars.charAt(i), val);
        }
    }

    // Moves each shadda in front of the preceding characters from ARABIC_AFTER_SHADDA_CHARS.
    static String orderArabicLogically(String input) {
        // Scans right to left and swaps each listed char with the shadda after it, so the shadda
        // moves left. With [X, Y, SH] and both X and Y listed: at i=1 the array becomes [X, SH,
        // Y], at i=0 it becomes [SH, X, Y]; any other char clears the flag and stops the movement.
        char[] chars = input.toCharArray();
        boolean shadda = false;
        for (int i = chars.length - 1; i >= 0; --i) {
            char ch = chars[i];
            if (ch == ARABIC_SHADDA) {
                shadda = true;
            } else {
                if (shadda && ARABIC_AFTER_SHADDA_CHARS.contains(ch)) {
                    chars[i + 1] = ch;
                    chars[i] = ARABIC_SHADDA;
                } else {
                    shadda = false;
                }
            }
        }
        return new String(chars);
    }

    /**
     * Expects an input file, a language and script for the first column, and a language and script
     * for the second; it writes a file with a prefixed name in the same directory.
     */
    public static void main(String[] args)
            throws IOException {
        // Exits with status 1 unless exactly five arguments are given.
        if (args.length != 5) {
            System.err.println("");
            System.exit(1);
        }
        File f = new File(args[0]);
        File outputFile = new File(f.getParent(), "" + f.getName());
        LanguageCode language1 = LanguageCode.lookupByISO639(args[1].toLowerCase(Locale.ROOT));
        // Rewrites the script code with an upper-case first letter and lower-case rest, the form
        // ISO 15924 codes take, so "LATN" becomes "Latn" before the lookup.
        ISO15924 script1 = ISO15924.lookupByCode4(args[2].substring(0, 1).toUpperCase(Locale.ROOT)
                + args[2].substring(1).toLowerCase(Locale.ROOT));

        LanguageCode language2 = LanguageCode.lookupByISO639(args[3].toLowerCase(Locale.ROOT));
        ISO15924 script2 = ISO15924.lookupByCode4(args[4].substring(0, 1).toUpperCase(Locale.ROOT)
                + args[4].substring(1).toLowerCase(Locale.ROOT));
        // Both streams use UTF-8; the nested try-with-resources closes the writer before the
        // reader.
        try (BufferedReader bufin = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8))) {
            try (BufferedWriter bufout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8))) {
                String lineSeparator = System.getProperty("");
                for (String line; (line = bufin.readLine()) != null; ) {
                    String[] tokens = line.split('\t' + "");
                    // Lines that do not split into exactly two parts are copied through unchanged.
                    if (tokens.length != 2) {
                        bufout.write(line);
                        bufout.write(lineSeparator);
                        continue;
                    }
                    String actual = tokens[0];
                    String expected = tokens[1];
                    // Each column uses its own language and script, untyped and without
                    // equivalence classes.
                    actual = normalize(actual, language1, script1, -1, false);
                    expected = normalize(expected, language2, script2, -1, false);
                    // A pair is written only if both sides are non-empty after normalization, so
                    // pairs that normalize to nothing are dropped from the output.
                    if ((!actual.isEmpty()) && (!expected.isEmpty())) {
                        bufout.write(actual + '\t' + expected + lineSeparator);
                    }
                }
            }
        }
    }

}
