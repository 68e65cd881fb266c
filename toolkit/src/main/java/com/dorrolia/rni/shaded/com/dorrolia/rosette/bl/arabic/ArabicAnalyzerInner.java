package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisCache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.NumericToken;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Analyzers;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.MappedTake5Cache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PartitionedAnalysisList;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.ShortBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation-level class for morphological analysis of Arabic words,
 * based on prefix, stem and suffix Take-5 dictionaries and a compatibility
 * table.
 */
public class ArabicAnalyzerInner implements Analyzer {

    private static final String ARABIC_NUMBER_SEPARATOR_REGEX = "[\u066c\u066b\u0631\\-]";
    private static final String ARABIC_DIGIT_REGEX = "[0-9\u0660-\u0669\u06f0-\u06f9]";
    /**
     * Separators may lead, repeat or trail, but at least one digit is required. Possessive
     * quantifiers stop backtracking over long digit runs.
     */
    static final Pattern ARABIC_NUM_PATTERN =
            Pattern.compile(ARABIC_NUMBER_SEPARATOR_REGEX + "*+(" + "" + ARABIC_DIGIT_REGEX + "++" + ARABIC_NUMBER_SEPARATOR_REGEX + "*+)+");

    /**
     * A single zero-width-space key stands for an empty prefix and an empty suffix in the
     * dictionaries.
     */
    private static final char[] NULL_KEY = new char[]{'\u200b'};

    private static final String AR_AL = Character.toString((char) 0x627)
            + Character.toString((char) 0x644);
    private static final String AR_WAW = Character.toString((char) 0x648);
    private static final String AR_WAL = AR_WAW + AR_AL;
    private static final String[] AR_SINGLE_CHAR_PREPOSITIONS = {
            Character.toString((char) 0x628), Character.toString((char) 0x643),
            Character.toString((char) 0x644)};

    private static final int AR_LOWEST = 0x620;
    private static final int AR_HIGHEST = 0x671;
    private static final Pattern DOTS_PATTERN = Pattern.compile("[\\.]{2,}");
    private static final Pattern NUM_PATTERN = Pattern.compile("[0-9\\.,-]+");

    // Limit passed to the token variation step.
    private static final int OUTPUT_LENGTH_LIMIT = 20;

    private final ArabicTransforms transforms;
    private final Take5Dictionary dictPrefixes;
    private final Take5Dictionary dictStems;
    private final Take5Dictionary dictSuffixes;
    private final CompatibilityTable compatTable;


    private final ExtInfoDictionary dictLemmas;
    private final ExtInfoDictionary dictRoots;
    private final ExtInfoDictionary dictGlosses;
    private final ExtInfoDictionary dictVocalizations;
    private final Take5Match prefixNullEntry;
    private AnalysisCache<PartitionedAnalysisList<ArabicAnalysis>> analysisCache;

    /**
     * Indicates if an analyzer operates in query mode.
     */
    private final boolean query;

    /**
     * Category used for bogon parts that have no function.
     */
    private final CategoryInfo<APOS> theNoFuncCat;

    private ArabicAnalyzerInner(final Path prefixesFile,
                           final Path stemsFile,
                           final Path suffixesFile,
                           final Path lemmasFile,
                           final Path compatTableFile,
                           final Path rootsFile,
                           final Path glossesFile,
                           final Path vocalizationsFile,
                           boolean query) throws IOException, Take5Exception, RosetteException {
        this.query = query;

        transforms = new ArabicTransforms();

        dictPrefixes = readDict(prefixesFile);
        dictStems = readDict(stemsFile);
        dictSuffixes = readDict(suffixesFile);

        compatTable = new CompatibilityTable(compatTableFile);

        dictLemmas = new ExtInfoDictionary(lemmasFile);
        dictRoots = new ExtInfoDictionary(rootsFile);
        dictGlosses = new ExtInfoDictionary(glossesFile);
        dictVocalizations = new ExtInfoDictionary(vocalizationsFile);

        // The prefix dictionary must contain an entry for the empty prefix.
        prefixNullEntry = dictPrefixes.matchExact(NULL_KEY, 0, NULL_KEY.length);
        // Every analysis tries the empty prefix, so construction fails if the prefix dictionary
        // lacks this entry.
        if (prefixNullEntry == null) {
            throw new RosetteRuntimeException("No null key found in dictPrefixes");
        }

        theNoFuncCat = makeSingletonCat(APOS.NO_FUNC, (short) 0, 0);
    }

    public ArabicAnalyzerInner(final Path dictsDir, boolean query) throws IOException, Take5Exception, RosetteException {
        // Each dictionary file name carries the platform endian string, for example "dictStems-" +
        // endian + ".bin".
        this(dictsDir.resolve("dictPrefixes-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("dictStems-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("dictSuffixes-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("dictLemmas-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("compat_table-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("dictRoots-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("dictGlosses-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("dictVocalizations-" + Endian.getEndianString() + ".bin"),
                query);
    }

    @Override
    protected final void finalize() {

    }

    private static Take5Dictionary readDict(final Path dictFile) throws RosetteException {
        return MappedTake5Cache.getMappedTake5Dictionary(dictFile, "main");
    }

    private DictionaryEntry<APOS> initDictEntryFromMatch(Take5Dictionary dict, Take5Match m, DictType dictType) throws Take5Exception {
        ShortBuffer rawData = dict.getData().asShortBuffer();
        // The match offset is in bytes; the entry is read from a short view of the data.
        int x = m.getOffsetValue() / 2;
        return new DictionaryEntry<APOS>(rawData, x, dictType, language());
    }

    public List<ArabicAnalysis> analyze(final String token) throws Take5Exception {
        // Query mode turns off variants, and with them the final UNKNOWN fallback. Defaults are
        // always requested here.
        return analyze3(token, !query, true);
    }

    public List<ArabicAnalysis> analyze3(final String token, boolean variants, boolean defaults) throws Take5Exception {
        String normalizeToken = transforms.normalize(token, false);

        return analyze(normalizeToken, variants, defaults);

    }

    public List<ArabicAnalysis> analyze(final String token, boolean includeVariants, boolean includeDefaults) throws Take5Exception {
        List<ArabicAnalysis> ret = checkCache(token, includeVariants, includeDefaults);
        if (ret != null) {
            return ret;
        }
        List<ArabicAnalysis> results = new ArrayList<>();

        // Single-character tokens are classified before any pattern: '.', '!', '?', U+061F and
        // U+06D4 end a sentence.
        if (token.length() == 1) {
            char c = token.charAt(0);
            if (c == (char) 0x002E || c == (char) 0x0021 ||
                    c == (char) 0x003F || c == (char) 0x061F || c == (char) 0x06D4) {
                results.add(fullPrefixlessBogon(token, APOS.EOS));
                return results;
            } else {
                int c_ = (int) c;
                int ty = Character.getType(c);

                // The ASCII ranges cover 0x21-0x2F, 0x3A-0x40, 0x5B-0x60 and 0x7B-0x7F, skipping
                // digits 0x30-0x39. A lone digit therefore falls through to the number checks. Any
                // other single character not listed here continues to full analysis.
                if (ty == Character.MATH_SYMBOL ||
                        ty == Character.DASH_PUNCTUATION || ty == Character.CURRENCY_SYMBOL ||
                        ty == Character.START_PUNCTUATION || ty == Character.END_PUNCTUATION ||
                        ty == Character.INITIAL_QUOTE_PUNCTUATION || ty == Character.FINAL_QUOTE_PUNCTUATION ||
                        ty == Character.CONNECTOR_PUNCTUATION || ty == Character.OTHER_PUNCTUATION ||
                        (c_ > 0x20 && c_ < 0x30) ||
                        (c_ >= 0x7B && c_ <= 0x7F) ||
                        c == (char) 0x060C || c == (char) 0x066A ||
                        c_ > 0x39 && c_ < 0x41 ||
                        c_ > 0x5A && c_ < 0x61) {
                    results.add(fullPrefixlessBogon(token, APOS.PUNC));
                    return results;
                }
            }

        }
        Matcher lexMatch = DOTS_PATTERN.matcher(token);
        // A single "." was already taken as end of sentence above, so this handles runs of two or
        // more dots.
        if (lexMatch.matches()) {
            results.add(fullPrefixlessBogon(token, APOS.PUNC));
            return results;
        }

        lexMatch = NUM_PATTERN.matcher(token);
        // Tokens of ASCII digits, dots, commas and hyphens only. This runs before the Arabic
        // number check, so ASCII numbers get ',' and '.' as separators.
        if (lexMatch.matches()) {
            // Comma then period, the same argument order as the Arabic thousands and decimal
            // separators passed below.
            NumericToken numericToken = new NumericToken(token, (char) 0x002C, (char) 0x002E);
            if (numericToken.isNumeric()) {
                ArabicAnalysis analysis = fullPrefixlessBogon(token, APOS.NUM);
                analysis.setLemma(numericToken.getNormalized());
                results.add(analysis);
            } else {
                results.add(fullPrefixlessBogon(token, APOS.NO_FUNC));
            }
            return results;
        }

        lexMatch = ARABIC_NUM_PATTERN.matcher(token);
        if (lexMatch.matches()) {
            NumericToken numericToken = new NumericToken(token, (char) 0x066C, (char) 0x066B);
            if (numericToken.isNumeric()) {
                ArabicAnalysis analysis = fullPrefixlessBogon(token, APOS.NUM);
                analysis.setLemma(numericToken.getNormalized());
                results.add(analysis);
            } else {
                results.add(fullPrefixlessBogon(token, APOS.NO_FUNC));
            }
            return results;
        }
        // every character of the token must be in the Arabic range
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            // Any single character outside U+0620..U+0671 makes the whole token NON_ARABIC.
            if (c < AR_LOWEST || c > AR_HIGHEST) {
                results.add(fullPrefixlessBogon(token, APOS.NON_ARABIC));
                return results;
            }
        }

        // We want to compute variants always, but if the main body of
        // analysis comes up empty, we'll do Boga.

        String normToken = transforms.normalize(token, false);

        if (normToken.isEmpty()) {
            // A non-empty token that normalizes to nothing is treated as punctuation. The bogon is
            // built on the empty normalized form, so its stem length is 0.
            if (token.length() > 0) {
                results.add(fullPrefixlessBogon(normToken, APOS.PUNC));
            } else {
                results.add(fullPrefixlessBogon(normToken, APOS.NO_FUNC));
            }
            return results;
        }


        // Compute the variant forms of the token.
        Set<String> variants = new TreeSet<>();
        // The TreeSet removes duplicate variants and iterates them in sorted order, which fixes
        // the order of the results.
        variants.add(transforms.normalize(normToken, false));

        // Without variants, only the normalized token itself is analyzed.
        int limit = includeVariants ? OUTPUT_LENGTH_LIMIT : 1;
        if (includeVariants) {
            transforms.varyTokens(variants, limit);
        }

        // Analyze all of the variant forms
        for (String variant : variants) {
            List<ArabicAnalysis> res = rawAnalyze(variant);
            results.addAll(res);
        }

        // If nothing was found, retry with a leading alif hamza replaced by alif
        if (results.isEmpty()) {
            // This retry analyzes the original token, not the normalized variants.
            replaceAlifHamzaWithAlif(token, results);
        }

        // If all else fails, generate "bogons" (artificial analyses), if requested
        if (results.isEmpty() && includeDefaults) {
            // Generate Boga.
            generateBoga(token, results);
        }

        // Boga always adds at least the proper-noun bogon, so this UNKNOWN fallback is reached
        // only when includeDefaults is false and includeVariants is true.
        if (results.isEmpty() && includeVariants) {
            results.add(fullPrefixlessBogon(token, APOS.UNKNOWN));
        }

        // Only tokens that reach full analysis are stored; the early punctuation, number and
        // non-Arabic classifications return before this and are recomputed on every call.
        setCache(token, includeVariants, includeDefaults, results);
        return results;
    }

    private void replaceAlifHamzaWithAlif(String token, List<ArabicAnalysis> results) throws Take5Exception {
        char[] replaceables = {'\u0623', '\u0625'};
        String replacement = '\u0627' + "";
        for (char replaceable : replaceables) {
            // Only a leading U+0623 or U+0625 is replaced. Neither character is a regex
            // metacharacter, so replaceFirst treats it literally.
            if (token.charAt(0) == replaceable) {
                results.addAll(rawAnalyze(token.replaceFirst(replaceable + "", replacement)));
                break;
            }
        }
    }

    private void generateBoga(String token, List<ArabicAnalysis> results) {

        int len = token.length();

        // The prefixless proper-noun bogon is always added. Prefixed bogons additionally need at
        // least 4 characters.
        results.add(fullProperNounBogon(token));
        if (len >= 4) {
            if (token.startsWith(AR_AL)) {
                results.add(fullAlProperNounBogon(token));
            } else if (len >= 6 && token.startsWith(AR_WAL)) {
                results.add(fullWalProperNounBogon(token));
                results.add(fullWaProperNounBogon(token));
            } else if (token.startsWith(AR_WAW)) {
                results.add(fullWaProperNounBogon(token));
            } else {
                for (String s : AR_SINGLE_CHAR_PREPOSITIONS) {
                    if (token.startsWith(s)) {
                        results.add(genericPrefixBogon(token, 1, APOS.PREP));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Do the main work of classifying a token as a PREFIX: SUFFIX
     * combination anchored on a STEM.
     *
     * @param token the token to analyze
     * @return initial results of the analysis
     * @throws Take5Exception
     */
    List<ArabicAnalysis> rawAnalyze(String token) throws Take5Exception {

        char[] tokenBuf = token.toCharArray();
        // The normalized form is only attached to the analyses; matching uses the unnormalized
        // characters.
        String normToken = transforms.normalize(token, true);
        List<ArabicAnalysis> results = new ArrayList<>();

        // This single match object is reused; each lookup overwrites it, and it is read at once on
        // success.
        Take5Match suffixMatch = new Take5Match();
        // The array has one slot more than the dictionary's maximum match count, because the null
        // prefix entry is always appended after the real matches.
        Take5Match[] prefixMatches = new Take5Match[dictPrefixes.maximumMatchCount() + 1];
        // Try to match a prefix, stem and suffix in turn and chain the offsets
        // so we know which part goes with which dictionary.
        int nPrefixes = dictPrefixes.matchMultiple(tokenBuf, 0,
                tokenBuf.length, prefixMatches);
        // empty entry for 0-size prefix, which, of course, requires the mmc to be increased.
        prefixMatches[nPrefixes++] = prefixNullEntry;
        // For all matching prefixes...
        for (int i = 0; i < nPrefixes; i++) {
            int prefixLength = prefixMatches[i].getLength();

            // the null entry stands for an empty prefix
            if (prefixMatches[i] == prefixNullEntry) {
                // The null entry's key is one character long, so its match length is overridden to
                // 0; without this, stem matching would skip the token's first character.
                prefixLength = 0;
            }

            // Find the full dictionary entry for the matched prefix
            DictionaryEntry<APOS> prefixEntry = initDictEntryFromMatch(dictPrefixes,
                    prefixMatches[i], DictType.PREFIX);

            // For all matching stems
            final Take5Match[] stemMatches = new Take5Match[dictStems.maximumMatchCount()];

            // Stems are matched from the end of the prefix. The match array is allocated for each
            // prefix.
            int nStems = dictStems.matchMultiple(tokenBuf, prefixLength,
                    tokenBuf.length - prefixLength, stemMatches);

            for (int j = 0; j < nStems; j++) {
                DictionaryEntry<APOS> stemEntry = initDictEntryFromMatch(dictStems, stemMatches[j], DictType.STEM);
                int stemLength = stemMatches[j].getLength();

                int suffixStart = prefixLength + stemLength;
                // The suffix must cover the rest of the token exactly. For a 7-character token
                // with a 2-character prefix and a 3-character stem, the suffix starts at 5 with
                // length 2. A 5-character stem leaves length 0, which is looked up under the null
                // key.
                int suffixLength = tokenBuf.length - prefixLength - stemLength;
                // Try to match the rest of the token as a suffix
                if (lookupSuffix(tokenBuf, suffixStart, suffixLength, suffixMatch)) {
                    DictionaryEntry<APOS> suffixEntry = initDictEntryFromMatch(dictSuffixes, suffixMatch, DictType.SUFFIX);
                    addCompatibleAnalyses(results, token, prefixEntry, stemEntry, suffixEntry, normToken);
                }
            } // next j
        }

        return results;
    }

    /**
     * Every bogon caller passes the character count it covers as cc, and 0 as bc.
     */
    private static CategoryInfo<APOS> makeSingletonCat(APOS aPos, short bc, int cc) {
        CategoryInfo<APOS> catInfo = new CategoryInfo<>(bc);
        ArrayList<PosInfo<APOS>> posInfos = new ArrayList<>(1);
        posInfos.add(new PosInfo<>(aPos, cc));
        catInfo.setPosInfos(posInfos, 1);
        return catInfo;
    }

    /**
     * It would probably be cleaner to just have a a-analysis constructor
     * that takes a token (and, maybe, a variant) and produces an empty result
     * that can be refined. So, keeping 'token' as the first parameter is
     * intentional.
     *
     * @param token  the original token
     * @param prefixCat cat for prefix
     * @param stemCat cat for stem
     * @param suffixCat cat or suffix
     * @return The requested Boga analysis
     */
    private static ArabicAnalysis genericBogon(String token, CategoryInfo<APOS> prefixCat, CategoryInfo<APOS> stemCat, CategoryInfo<APOS> suffixCat) {
        ArabicAnalysis analysis = new ArabicAnalysis(token, prefixCat, stemCat, suffixCat);
        // a bogon uses its first stem as the lemma
        analysis.setLemma(analysis.getStems().get(0));
        return analysis;
    }

    /**
     * The prefix covers len characters and the proper-noun stem the rest; a 6-character token with
     * len 2 gets a stem of 4.
     */
    private ArabicAnalysis genericPrefixBogon(final String token, int len, APOS aPOS) {
        CategoryInfo<APOS> prefixCat = makeSingletonCat(aPOS, (short) 0, len);
        CategoryInfo<APOS> stemCat = makeSingletonCat(APOS.NOUN_PROP, (short) 0, token.length() - len);
        return genericBogon(token, prefixCat, stemCat, theNoFuncCat);
    }

    private ArabicAnalysis fullPrefixlessBogon(String token, APOS aPOS) {
        return genericBogon(token, theNoFuncCat, makeSingletonCat(aPOS, (short) 0, token.length()), theNoFuncCat);
    }

    private ArabicAnalysis fullProperNounBogon(String token) {
        return fullPrefixlessBogon(token, APOS.NOUN_PROP);
    }

    private ArabicAnalysis fullAlProperNounBogon(String token) {
        return genericPrefixBogon(token, 2, APOS.DET);
    }

    private ArabicAnalysis fullWaProperNounBogon(String token) {
        return genericPrefixBogon(token, 1, APOS.CONJ);
    }

    private ArabicAnalysis fullWalProperNounBogon(String token) {
        // Conjunction length 1 plus determiner length 2 makes 3, matching AR_WAL. The stem gets
        // the rest: 7 characters give a stem of 4.
        CategoryInfo<APOS> prefixCat = new CategoryInfo<>((short) 0);
        PosInfo<APOS> conjInfo = new PosInfo<>(APOS.CONJ, 1);
        PosInfo<APOS> detInfo = new PosInfo<>(APOS.DET, 2);
        ArrayList<PosInfo<APOS>> posInfos = new ArrayList<>(2);
        posInfos.add(conjInfo);
        posInfos.add(detInfo);
        prefixCat.setPosInfos(posInfos, 2);
        CategoryInfo<APOS> stemCat = makeSingletonCat(APOS.NOUN_PROP, (short) 0, token.length() - 3);
        return genericBogon(token, prefixCat, stemCat, theNoFuncCat);
    }
    /**
     * If the suffix part is empty, because prefix and stem add up to the
     * full length of the token, the key U+200B is looked up instead. There
     * are dictionary entries for such circumstances.
     *
     * @param buf buffer for the suffix.
     * @param start start index in buffer for the suffix.
     * @param length length of the suffix in buffer.
     * @param match filled in with match result, if present.
     * @return <code>true</code> if found and match was loaded, <code>false</code> otherwise.
     */
    private boolean lookupSuffix(char[] buf, int start, int length, Take5Match match) {
        if (length == 0) {
            return dictSuffixes.matchExact(NULL_KEY, 0, NULL_KEY.length, match);
        }
        return dictSuffixes.matchExact(buf, start, length, match);
    }

    /**
     * Try to use compatibility table to classify a token into a set of
     * alternative ways it can be analyzed as PREFIX: LEMMA: SUFFIX  The
     * compatibility table is used as a set of constraints to eliminate
     * invalid possibilities, e.g. it may be that the prefix is compatible with
     * one of several candidate lemmas, but these pairs aren't compatible with
     * any of a set of compatible suffixes.
     *
     * @param results results of the analysis
     * @param analysand original token
     * @param prefixEntry match of the prefix if there was one, else a zero-size dummy
     * @param stemEntry match of the stem
     * @param suffixEntry match of the suffix if there was one, else a zero-size dummy
     * @param normToken normalized form of the token
     */
    private void addCompatibleAnalyses(List<ArabicAnalysis> results, final String analysand,
                                       DictionaryEntry<APOS> prefixEntry,
                                       DictionaryEntry<APOS> stemEntry,
                                       DictionaryEntry<APOS> suffixEntry,
                                       String normToken) {

        // Every prefix/stem/suffix category triple whose pairs are all
        // compatible yields one analysis.
        for (int i = 0; i < prefixEntry.getCategoryCount(); i++) {
            int prefixCat = prefixEntry.getCategoryInfo(i).getCategory();
            for (int j = 0; j < stemEntry.getCategoryCount(); j++) {
                int stemCat = stemEntry.getCategoryInfo(j).getCategory();
                    // Prefix/stem compatibility is checked before the suffix loop, so incompatible
                    // pairs skip all suffix categories.
                    if (this.compatTable.areCompatible(prefixCat, stemCat, CompatibilityTable.Type.AB)) {
                        for (int k = 0; k < suffixEntry.getCategoryCount(); k++) {
                            int suffixCat = suffixEntry.getCategoryInfo(k).getCategory();
                            if (this.compatTable.areCompatible(prefixCat, suffixCat, CompatibilityTable.Type.AC) &&
                                    this.compatTable.areCompatible(stemCat, suffixCat, CompatibilityTable.Type.BC)) {
                                ArabicAnalysis analysis = new ArabicAnalysis(analysand,
                                        prefixEntry.getCategoryInfo(i),
                                        stemEntry.getCategoryInfo(j),
                                        suffixEntry.getCategoryInfo(k));

                                analysis.setNormalizedToken(normToken);
                                analysis.setLemma(redeemCookie(analysis.getLemmaCookie(), DictType.LEMMAS));
                                analysis.setSemiticRoot(redeemCookie(analysis.getRootCookie(), DictType.ROOTS));
                                results.add(analysis);
                            }
                        }
                    }
            }
        }

    }

    public String redeemCookie(int cookie, DictType dictType) {
        // Cookie 0 means no entry and yields "". A dictionary type other than the four listed
        // yields null.
        if (cookie == 0) {
            return "";
        }
        ExtInfoDictionary dict;
        if (dictType == DictType.GLOSSES) {
            dict = dictGlosses;
        } else if (dictType == DictType.LEMMAS) {
            dict = dictLemmas;
        } else if (dictType == DictType.VOCS) {
            dict = dictVocalizations;
        } else if (dictType == DictType.ROOTS) {
            dict = dictRoots;
        } else {
            return null;
        }

        return dict.redeemCookie(cookie);
    }

    @Override
    public void analyze(List<Token> tokens) {
        try {
            // A dictionary failure stops the loop; tokens already processed keep the analyses
            // added to them.
            for (Token token : tokens) {
                String inputWord = new String(token.getSurfaceChars(), token.getSurfaceStart(), token.getLength());
                List<ArabicAnalysis> results = analyze(inputWord);
                Analyzers.addAnalyses(token, results);
            }
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
    }

    @Override
    public void analyze(Token token) {
        String inputWord = new String(token.getSurfaceChars(), token.getSurfaceStart(), token.getLength());
        List<ArabicAnalysis> results;
        try {
            results = analyze(inputWord);
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
        Analyzers.addAnalyses(token, results);
    }

    private List<ArabicAnalysis> checkCache(String token, boolean includeVariants, boolean includeDefaults) {
        if (analysisCache == null) {
            return null;
        }
        // The two flag letters keep flag combinations apart; flags true/false with token "abc"
        // give key "ynabc".
        String key = (includeVariants ? "y" : "n") + (includeDefaults ? "y" : "n") + token;
        PartitionedAnalysisList<ArabicAnalysis> cached = analysisCache.get(key);
        if (cached == null) {
            return null;
        }
        return cached.getPublicAnalyses();
    }

    private void setCache(String token, boolean includeVariants, boolean includeDefaults, List<ArabicAnalysis> analyses) {
        if (analysisCache == null) {
            return;
        }
        String key = (includeVariants ? "y" : "n") + (includeDefaults ? "y" : "n") + token;
        analysisCache.put(key, new PartitionedAnalysisList<>(analyses, null));
    }

    /**
     * Passing null turns caching off. The cache may be replaced after construction.
     */
    public void setAnalysisCache(AnalysisCache<PartitionedAnalysisList<ArabicAnalysis>> analysisCache) {
        this.analysisCache = analysisCache;
    }


    @Override
    public void disambiguate(List<Token> tokens) {
        throw new RuntimeException("\"disambiguate\" Not supported in inner class.");
    }

    @Override
    public boolean supportsDisambiguation() {
        // disambiguate always throws, so callers must check this first.
        return false;
    }

    @Override
    public LanguageCode language() {
        return LanguageCode.ARABIC;
    }

    @Override
    public ImmutableStringToTag stringToTag() {
        return null;
    }
}
