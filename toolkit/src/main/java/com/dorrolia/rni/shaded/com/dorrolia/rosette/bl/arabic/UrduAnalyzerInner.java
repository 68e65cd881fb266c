/*
 * Analyzes one Urdu token at a time into a list of UrduAnalysis objects, each pairing a prefix,
 * stem and suffix category from memory-mapped dictionaries. Punctuation, numbers, dot runs and
 * characters outside the accepted Arabic-script range get a single synthetic analysis. Other
 * tokens are normalized, optionally expanded into spelling variants, and split every way the
 * prefix and stem dictionaries allow, with the remainder looked up as a suffix. Each split yields
 * an analysis for every prefix/stem/suffix category triple that the compatibility table accepts
 * pairwise. An optional cache, keyed by the variants flag plus the token, is consulted first and
 * filled only for results that reach the variant loop.
 */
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

/**
 * Inner "engine" that does the actual Urdu analysis.
 */
public class UrduAnalyzerInner implements Analyzer {
    /**
     * Key stored in the prefix and suffix dictionaries for the empty affix, so a token with no
     * prefix or no suffix still has an entry to combine with.
     */
    private static final char[] NULL_KEY = {
        '\u200b'     // zero width space
    };
    /**
     * Inclusive bounds; any character outside them sends the token to NON_URDU, e.g. Latin 'a'
     * (0x61) is below 0x620.
     */
    private static final int AR_LOWEST = 0x620;
    private static final int AR_HIGHEST = 0x6d5;
    /**
     * Matches two or more periods only, such as "..." which becomes a single PUNC analysis.
     */
    private static final java.util.regex.Pattern DOTS_PATTERN =
        java.util.regex.Pattern.compile("[\\.]{2,}");
    /**
     * A cheap pre-filter; a match here is still checked by NumericToken, so "--" passes this
     * pattern but yields no analysis.
     */
    private static final java.util.regex.Pattern NUM_PATTERN =
            java.util.regex.Pattern.compile("[0-9\\.,-]+");

    /**
     * Cap passed to varyTokens on how many spelling variants may be produced.
     */
    private static final int OUTPUT_LENGTH_LIMIT = 20;

    private final UrduTransforms transforms;
    private final Take5Dictionary dictPrefixes;
    private final Take5Dictionary dictStems;
    private final Take5Dictionary dictSuffixes;
    private final CompatibilityTable compatTable;
    private final ExtInfoDictionary dictGlosses;
    private final ExtInfoDictionary dictVocalizations;
    private final Take5Match prefixNullEntry;
    /**
     * Null until setAnalysisCache is called, in which case checkCache and setCache do nothing.
     */
    private AnalysisCache<PartitionedAnalysisList<UrduAnalysis>> analysisCache;
    /**
     * When true, analyze(String) skips variant generation.
     */
    private final boolean query;
    /**
     * Shared NO_FUNC category used as the empty prefix and suffix of every synthetic analysis.
     */
    private final CategoryInfo<UPOS> theNoFuncCat;

    /**
     * Dictionaries must be loaded before the null prefix entry is looked up; a prefix dictionary
     * without the NULL_KEY entry makes construction fail.
     */
    private UrduAnalyzerInner(Path prefixesFile, Path stemsFile,
                                      Path suffixesFile,
                                      Path compatTableFile,
                                      Path glossesFile,
                                      Path vocalizationsFile,
                                      boolean query)
        throws IOException, RosetteException {
        this.query = query;
        this.transforms = new UrduTransforms();
        this.dictPrefixes = readDict(prefixesFile);
        this.dictStems = readDict(stemsFile);
        this.dictSuffixes = readDict(suffixesFile);
        this.compatTable = new CompatibilityTable(compatTableFile);
        this.dictGlosses = new ExtInfoDictionary(glossesFile);
        this.dictVocalizations = new ExtInfoDictionary(vocalizationsFile);
        this.prefixNullEntry = dictPrefixes.matchExact(NULL_KEY, 0, NULL_KEY.length);
        if (prefixNullEntry == null) {
            throw new RosetteRuntimeException("No null key found in dictPrefixes");
        }
        this.theNoFuncCat = makeSingletonCat(UPOS.NO_FUNC, (short) 0, 0);
    }

    /**
     * Construct from a directory of dictionary files.
     * @param dictsDir directory containing dictionaries
     * @param query true if variants should not be generated when analyzing.
     * @throws java.io.IOException if one of the dictionary files is missing.
     * @throws Take5Exception if there is a problem reading data from mapped files
     */
    public UrduAnalyzerInner(Path dictsDir, boolean query)
        throws IOException, Take5Exception, RosetteException {
        // File names carry the platform byte-order string, so the directory must hold data built
        // for the running machine's endianness.
        this(dictsDir.resolve("dictPrefixes" + "-" + Endian.getEndianString() + ".bin"),
             dictsDir.resolve("dictStems" + "-" + Endian.getEndianString() + ".bin"),
             dictsDir.resolve("dictSuffixes" + "-" + Endian.getEndianString() + ".bin"),
             dictsDir.resolve("compat_table" + "-" + Endian.getEndianString() + ".bin"),
             dictsDir.resolve("dictGlosses" + "-" + Endian.getEndianString() + ".bin"),
             dictsDir.resolve("dictVocalizations" + "-" + Endian.getEndianString() + ".bin"),
             query);
    }

    @Override
    protected final void finalize() {
    }

    /**
     * Obtains the mapped dictionary through MappedTake5Cache, so it may be shared with other
     * callers asking for the same file.
     */
    private static Take5Dictionary readDict(final Path f) throws RosetteException {
        return MappedTake5Cache.getMappedTake5Dictionary(f, "main");
    }

    /**
     * The match offset is in bytes; dividing by 2 turns it into an index into the data viewed as
     * 16-bit values, e.g. byte offset 40 becomes short index 20.
     */
    private DictionaryEntry<UPOS> initDictEntryFromMatch(final Take5Dictionary dict,
                                                                            final Take5Match m, DictType dt)
        throws Take5Exception {
        ShortBuffer rawData = dict.getData().asShortBuffer();
        int shortOffset = m.getOffsetValue() / 2;
        return new DictionaryEntry<>(rawData, shortOffset, dt,
                                                 language());
    }

    /**
     * Uses the constructor's query flag: variants are generated only when query is false.
     */
    public List<UrduAnalysis> analyze(String token) throws Take5Exception {
        return analyze3(token, !query);
    }

    /**
     * Normalizes first and then calls the two-argument analyze, which normalizes again before
     * lookup.
     */
    public List<UrduAnalysis> analyze3(String token, boolean variants)  throws Take5Exception {
        return analyze(transforms.normalize(token, false), variants);
    }

    /**
     * Classifies the token in a fixed order: cache, single sentence-end or punctuation character,
     * dot run, Western-digit number, Arabic-digit number, non-Urdu characters, empty after
     * normalization, and finally dictionary analysis of each variant; the first branch that
     * applies returns.
     */
    public List<UrduAnalysis> analyze(String token, boolean includeVariants)  throws Take5Exception {
        List<UrduAnalysis> results = checkCache(token, includeVariants);
        if (results != null) {
            return results;
        }
        results = new ArrayList<>();
        // One-character tokens that are not punctuation fall through to the later checks, so a
        // single letter is still looked up in the dictionaries.
        if (token.length() == 1) {
            char c = token.charAt(0);
            // Period, exclamation mark, question mark, Arabic question mark and Arabic full stop
            // end a sentence and get EOS.
            if (c == 0x002E || c == 0x0021 || c == 0x003F || c == 0x061F || c == 0x06d4) {
                results.add(fullPrefixlessBogon(token, UPOS.EOS));
                return results;
            } else {
                // Single punctuation and symbol characters
                int ci = c;
                int ucc = Character.getType(c);
                // Besides the Unicode punctuation and symbol classes, the explicit ASCII ranges
                // and the Arabic comma (0x60C) and percent sign (0x66A) are forced to PUNC.
                if ((ucc == Character.MATH_SYMBOL)
                    || (ucc == Character.DASH_PUNCTUATION)
                    || (ucc == Character.CURRENCY_SYMBOL)
                    || (ucc == Character.START_PUNCTUATION)
                    || (ucc == Character.END_PUNCTUATION)
                    || (ucc == Character.INITIAL_QUOTE_PUNCTUATION)
                    || (ucc == Character.FINAL_QUOTE_PUNCTUATION)
                    || (ucc == Character.CONNECTOR_PUNCTUATION)
                    || (ucc == Character.OTHER_PUNCTUATION)
                    || ((ci > 0x0020) && (ci < 0x0030)) // ! TO /
                    || ((ci >= 0x007b) && (ci <= 0x007f)) // { | } ~ DEL
                    || (c == 0x60c)
                    || (c == 0x66a)
                    || ((ci > 0x0039) && (ci < 0x0041)) // : TO @
                    || ((ci > 0x005a) && (ci < 0x0061)) // [ TO `
                    ) {
                    results.add(fullPrefixlessBogon(token, UPOS.PUNC));
                    return results;
                }
            }
        }
        Matcher m = DOTS_PATTERN.matcher(token);
        if (m.matches()) {
            results.add(fullPrefixlessBogon(token, UPOS.PUNC));
            return results;
        }
        // A non-numeric match returns an empty list here rather than UNK, unlike the Arabic-digit
        // branch below.
        m = NUM_PATTERN.matcher(token);
        if (m.matches()) {
            // The lemma is the NumericToken's normalized form rather than the surface text.
            final NumericToken numericToken = new NumericToken(token, ',', '.');
            if (numericToken.isNumeric()) {
                final UrduAnalysis a = fullPrefixlessBogon(token, UPOS.NUM);
                a.setLemma(numericToken.getNormalized());
                results.add(a);
            }
            return results;
        }
        // Tokens made of Arabic-Indic digits parse with U+066C and U+066B as separators; a failed
        // parse yields UNK instead of an empty list.
        m = ArabicAnalyzerInner.ARABIC_NUM_PATTERN.matcher(token);
        if (m.matches()) {
            final NumericToken numericToken = new NumericToken(token, '\u066c', '\u066b');
            if (numericToken.isNumeric()) {
                UrduAnalysis a = fullPrefixlessBogon(token, UPOS.NUM);
                a.setLemma(numericToken.getNormalized());
                results.add(a);
            } else {
                results.add(fullPrefixlessBogon(token, UPOS.UNK));
            }
            return results;
        }
        // Stops at the first character outside the accepted range, so one foreign character marks
        // the whole token NON_URDU.
        for (int i = 0; i < token.length(); ++i) {
            char c = token.charAt(i);
            if ((c < AR_LOWEST) || (c > AR_HIGHEST)) {
                results.add(fullPrefixlessBogon(token, UPOS.NON_URDU));
                return results;
            }
        }
        final String normToken = transforms.normalize(token, false);
        // A non-empty token that normalizes to nothing is tagged PUNC; only an empty input gets
        // NO_FUNC. Both use the empty normalized string as the token.
        if (normToken.isEmpty()) {
            if (token.length() > 0) {
                results.add(fullPrefixlessBogon(normToken, UPOS.PUNC));
            } else {
                results.add(fullPrefixlessBogon(normToken, UPOS.NO_FUNC));
            }
            return results;
        }
        // TreeSet removes duplicate variants and iterates them in sorted order, which fixes the
        // order of the combined results.
        Set<String> variants = new TreeSet<>();
        variants.add(transforms.normalize(normToken, false));
        int limit = OUTPUT_LENGTH_LIMIT;
        if (includeVariants) {
            transforms.varyTokens(variants, limit);
        }
        for (String variant : variants) {
            List<UrduAnalysis> res = rawAnalyze(variant);
            results.addAll(res);
        }
        // UNK is added only when variants were tried; without variants an unanalyzable token
        // returns an empty list.
        if (results.isEmpty() && includeVariants) {
            results.add(fullPrefixlessBogon(normToken, UPOS.UNK));
        }
        // Only this path stores results; the early returns above are recomputed on every call.
        setCache(token, includeVariants, results);
        return results;
    }


    /**
     * Every prefix match, plus the empty prefix, is tried at the token start; every stem matching
     * right after it is tried; the exact remainder must then be a suffix entry for the split to
     * produce analyses.
     */
    List<UrduAnalysis> rawAnalyze(String token) throws Take5Exception {

        final char[] tokenBuf = token.toCharArray();
        String normToken = transforms.normalize(token, true);

        List<UrduAnalysis> results = new ArrayList<>();

        Take5Match suffixMatch = new Take5Match();

        // One extra slot leaves room for the null prefix entry appended after the real matches.
        Take5Match[] prefixMatches = new Take5Match[dictPrefixes.maximumMatchCount() + 1];

        // prefixes
        int nPrefixes = dictPrefixes.matchMultiple(tokenBuf, 0, tokenBuf.length,
                                                     prefixMatches);
            // never have nothing on left hand side,  so add in a null entry
        prefixMatches[nPrefixes++] = prefixNullEntry;

        for (int i = 0; i < nPrefixes; i++) {

            int prefixLength = prefixMatches[i].getLength();

            // The null entry's match length is that of NULL_KEY, not of any token text, so it is
            // forced to 0 to start the stem at the token's first character.
            if (prefixMatches[i] == prefixNullEntry) {
                prefixLength = 0;
            }

            final DictionaryEntry<UPOS> prefixEntry = initDictEntryFromMatch(dictPrefixes,
                                                 prefixMatches[i],
                                                 DictType.PREFIX);

            // stem + suffixes
            Take5Match[] stemMatches = new Take5Match[dictStems.maximumMatchCount()];

                final int nStems =  dictStems.matchMultiple(tokenBuf, prefixLength,
                                                              tokenBuf.length - prefixLength,
                                                              stemMatches);

            for (int j = 0; j < nStems; j++) {
                final DictionaryEntry<UPOS> stemEntry = initDictEntryFromMatch(dictStems,
                                                            stemMatches[j],
                                                            DictType.STEM);
                final int stemLength = stemMatches[j].getLength();

                // For a 6-character token with a 1-character prefix and a 3-character stem, the
                // suffix starts at 4 and has length 2.
                int suffixStart = prefixLength + stemLength;
                int suffixLength = tokenBuf.length - prefixLength - stemLength;

                // suffixMatch is reused across iterations; it is only read right after a
                // successful lookup fills it.
                if (lookupSuffix(tokenBuf, suffixStart, suffixLength, suffixMatch)) {

                    final DictionaryEntry<UPOS> suffixEntry =
                        initDictEntryFromMatch(dictSuffixes, suffixMatch, DictType.SUFFIX);

                    addCompatibleAnalyses(results,
                                          token,
                                          prefixEntry,
                                          stemEntry,
                                          suffixEntry,
                                          normToken);
                }
            }
        }

        return results;
    }


    private static CategoryInfo<UPOS> makeSingletonCat(UPOS uPos, short bc, int cc) {
        final CategoryInfo<UPOS> ci = new CategoryInfo<>(bc);
        final ArrayList<PosInfo<UPOS>> pi = new ArrayList<PosInfo<UPOS>>(1);
        pi.add(new PosInfo(uPos, cc));
        ci.setPosInfos(pi, 1);
        return ci;
    }


    /**
     * Builds an analysis whose lemma is the token itself, used for punctuation, numbers and
     * unknown words before any lemma override.
     */
    private static UrduAnalysis genericBogon(String token,
                                                              CategoryInfo<UPOS> prefixCat,
                                                              CategoryInfo<UPOS> stemCat,
                                                              CategoryInfo<UPOS> suffixCat) {
        UrduAnalysis a = new UrduAnalysis(token, prefixCat, stemCat, suffixCat);
        a.setLemma(token);
        return a;
    }


    /**
     * The stem category's count argument is the token length, while prefix and suffix use the
     * shared NO_FUNC category.
     */
    private UrduAnalysis fullPrefixlessBogon(String token, UPOS upos) {
        return genericBogon(token, theNoFuncCat,
                        makeSingletonCat(upos, (short) 0, token.length()), theNoFuncCat);
    }


    /**
     * Only an exact match of the whole remainder counts; a zero-length remainder is looked up as
     * NULL_KEY so stems that end the token can pair with the empty suffix.
     */
    private boolean lookupSuffix(char[] buf, int start, int length, Take5Match m) {
        // An empty suffix is looked up through the null key entry.
        if (length == 0) {
            return dictSuffixes.matchExact(NULL_KEY,
                                           0,
                                           NULL_KEY.length,
                                           m);
        } else {
            return dictSuffixes.matchExact(buf, start, length, m);
        }
    }


    /**
     * Tries every prefix, stem and suffix category triple; the prefix/stem check runs before the
     * suffix loop so incompatible pairs skip it, and a triple is kept only when all three pairwise
     * checks pass.
     */
    private void addCompatibleAnalyses(List<UrduAnalysis> results,
                                       String analysand,
                                       DictionaryEntry<UPOS> prefixEntry,
                                       DictionaryEntry<UPOS> stemEntry,
                                       DictionaryEntry<UPOS> suffixEntry,
                                       String normToken) {
        for (int i = 0; i < prefixEntry.getCategoryCount(); i++) {
            final int prefixCat = prefixEntry.getCategoryInfo(i).getCategory();

            for (int j = 0; j < stemEntry.getCategoryCount(); j++) {
                final int stemCat = stemEntry.getCategoryInfo(j).getCategory();

                if (compatTable.areCompatible(prefixCat, stemCat,
                                              CompatibilityTable.Type.AB)) {

                    for (int k = 0; k < suffixEntry.getCategoryCount(); k++) {
                        final int suffixCat = suffixEntry.getCategoryInfo(k)
                                .getCategory();

                        if (compatTable.areCompatible(prefixCat, suffixCat,
                                                      CompatibilityTable.Type.AC)
                            && compatTable.areCompatible(stemCat, suffixCat,
                                                         CompatibilityTable.Type.BC)) {

                            // The analysis keeps the unnormalized variant as its token and records
                            // the normalized form separately.
                            UrduAnalysis analysis =
                                new UrduAnalysis(
                                        analysand,
                                        prefixEntry.getCategoryInfo(i),
                                        stemEntry.getCategoryInfo(j),
                                        suffixEntry.getCategoryInfo(k));
                            analysis.setNormalizedToken(normToken);
                            results.add(analysis);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cookie 0 means no extended info and returns ""; any type other than GLOSSES or VOCS returns
     * null.
     */
    public String redeemCookie(int cookie, DictType dt) {
        if (0 == cookie) {
            // used for entries with no extended info
            return "";
        }

        final ExtInfoDictionary d;
        if (dt == DictType.GLOSSES) {
            d = dictGlosses;
        } else if (dt == DictType.VOCS) {
            d = dictVocalizations;
        } else {
            return null;
        }

        return d.redeemCookie(cookie);
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        // Callers should check supportsDisambiguation, which is false, before calling this.
        throw new RuntimeException("\"disambiguate\" Not supported in inner class.");
    }

    @Override
    public boolean supportsDisambiguation() {
        return false;
    }

    /**
     * A dictionary failure on one token aborts the loop as a runtime exception; tokens already
     * processed keep their added analyses.
     */
    @Override
    public void analyze(List<Token> tokens) {
        try {
            for (Token token: tokens) {
                // Only the token's surface span is analyzed, not the whole surface character
                // array.
                final String inputWord = new String(token.getSurfaceChars(),
                                                    token.getSurfaceStart(),
                                                    token.getLength());

                final List<UrduAnalysis> results = analyze(inputWord);
                Analyzers.addAnalyses(token, results);
            }
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
    }

    @Override
    public void analyze(Token token) {
        final String inputWord = new String(token.getSurfaceChars(),
                                            token.getSurfaceStart(),
                                            token.getLength());

        final List<UrduAnalysis> results;
        try {
            results = analyze(inputWord);
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
        Analyzers.addAnalyses(token, results);
    }

    @Override
    public LanguageCode language() {
        return LanguageCode.URDU;
    }

    @Override
    public ImmutableStringToTag stringToTag() {
        return null;
    }

    /**
     * The "y" or "n" prefix keeps analyses with and without variants apart for the same token.
     */
    private List<UrduAnalysis> checkCache(String token, boolean includeVariants) {
        if (analysisCache == null) {
            return null;
        } else {
            final String key = (includeVariants ? "y" : "n") + token;
            final PartitionedAnalysisList<UrduAnalysis> cached = analysisCache
                    .get(key);
            if (cached == null) {
                return null;
            } else {
                return cached.getPublicAnalyses();
            }
        }
    }

    private void setCache(String token, boolean includeVariants,  List<UrduAnalysis> analyses) {
        if (analysisCache == null) {
            return;
        } else {
            final String key =  (includeVariants ? "y" : "n") + token;
            // Stores all analyses as the public list with null for the second part of the
            // partition.
            analysisCache.put(key,
                              new PartitionedAnalysisList<>(analyses, null));
        }
    }

    /**
     * Replacing or clearing the cache at any time only affects later lookups.
     */
    public void setAnalysisCache(AnalysisCache<PartitionedAnalysisList<UrduAnalysis>> analysisCache) {
        this.analysisCache = analysisCache;
    }
}
