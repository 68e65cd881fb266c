/*
 * Splits a Persian token into prefix, stem and suffix analyses using memory-mapped prefix, stem
 * and suffix dictionaries and a pairwise category compatibility table. Each analyze entry point
 * first checks an optional cache whose key also records the variant flag. It then turns single
 * punctuation marks, runs of periods, Latin or Arabic-Indic numbers, and tokens with characters
 * outside the Arabic-script range into single-category bogons. Other tokens are normalized,
 * optionally expanded into spelling variants, and each variant goes through rawAnalyze. Only
 * results from that full path are cached, and caching starts once setAnalysisCache has been
 * called.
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
import java.util.regex.Pattern;

/**
 * Persian analyzer.
 */
public class PersianAnalyzerInner implements Analyzer {
    /**
     * One-character key under which the prefix and suffix dictionaries store their empty-affix
     * entries; the constructor and lookupSuffix both use it.
     */
    private static final char[] NULL_KEY = new char[]{0x200b};
    /**
     * Inclusive lower bound of the accepted letter range; the token loop in analyze checks every
     * character against this bound and AR_HIGHEST.
     */
    private static final int AR_LOWEST = 0x0620;
    private static final int AR_HIGHEST = 0x06d4;
    /**
     * Used with matches(), so the whole token must be two or more periods; a lone period is caught
     * earlier as EOS.
     */
    private static final Pattern DOTS_PATTERN = Pattern.compile("[\\.]{2,}");
    /**
     * Whole-token match of digits, periods, commas and hyphens, such as "1,234.5"; NumericToken
     * then decides whether it is really a number.
     */
    private static final Pattern NUM_PATTERN = Pattern.compile("[0-9\\.,-]+");
    /**
     * Passed to varyTokens as the limit on spelling variants.
     */
    private static final int OUTPUT_LENGTH_LIMIT = 20;
    private final PersianTransforms transforms;
    private final Take5Dictionary dictPrefixes;
    private final Take5Dictionary dictStems;
    private final Take5Dictionary dictSuffixes;
    private final CompatibilityTable compatTable;
    private final ExtInfoDictionary dictGlosses;
    private final ExtInfoDictionary dictVocalizations;
    /**
     * Appended to every prefix match list in rawAnalyze so stems starting at offset 0 are also
     * tried; it is recognized there by identity.
     */
    private final Take5Match prefixNullEntry;
    /**
     * While null, checkCache always misses and setCache stores nothing.
     */
    private AnalysisCache<PartitionedAnalysisList<PersianAnalysis>> analysisCache; // set after ctor

    /**
     * When true, analyze(String) asks for no spelling variants.
     */
    private final boolean query;
    /**
     * Used as both the prefix and the suffix category of every bogon, so those bogons share one
     * instance.
     */
    private final CategoryInfo<PPOS> theNoFuncCat;

    /**
     * Loads all dictionaries and fails at construction if the prefix dictionary has no entry for
     * NULL_KEY, because rawAnalyze depends on that entry.
     */
    private PersianAnalyzerInner(Path prefixesFile, Path stemsFile, Path suffixesFile,
            Path compatTableFile, Path glossesFile, Path vocalizationsFile, boolean query)
            throws IOException, RosetteException {

        this.query = query;
        this.transforms = new PersianTransforms();
        this.dictPrefixes = readDict(prefixesFile);
        this.dictStems = readDict(stemsFile);
        this.dictSuffixes = readDict(suffixesFile);
        this.compatTable = new CompatibilityTable(compatTableFile);
        this.dictGlosses = new ExtInfoDictionary(glossesFile);
        this.dictVocalizations = new ExtInfoDictionary(vocalizationsFile);

        // This method of getting the prefix null entry exposes implementation details.
        prefixNullEntry = dictPrefixes.matchExact(NULL_KEY, 0, NULL_KEY.length);
        if (prefixNullEntry == null) {
            throw new RosetteRuntimeException("No null key found in dictPrefixes");
        }

        // Create a singleton category info for NO_FUNC that can be shared across analyses
        theNoFuncCat = makeSingletonCat(PPOS.NO_FUNC, (short) 0, 0);
    }

    /**
     * Each file name joins a base name, the platform endian string and ".bin" under dictsDir, so
     * the files must be built for the running byte order.
     */
    public PersianAnalyzerInner(Path dictsDir, boolean query) throws IOException, Take5Exception, RosetteException {
        this(dictsDir.resolve("dictPrefixes-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("dictStems-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("dictSuffixes-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("compat_table-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("dictGlosses-" + Endian.getEndianString() + ".bin"),
                dictsDir.resolve("dictVocalizations-" + Endian.getEndianString() + ".bin"),
                query);
    }

    /**
     * Declared final and empty, so subclasses cannot add finalization.
     */
    @Override
    protected final void finalize() {
        // nothing to do
    }

    private static Take5Dictionary readDict(Path f) throws RosetteException {
        // Dictionaries come from a shared mapped cache, opened under the name "main".
        return MappedTake5Cache.getMappedTake5Dictionary(f, "main");
    }

    /**
     * The match offset is in bytes while the data is read as 16-bit values, so it is halved; for
     * example, byte offset 40 becomes short index 20.
     */
    private DictionaryEntry<PPOS> initDictEntryFromMatch(Take5Dictionary dict, Take5Match m, DictType dt) throws Take5Exception {
        ShortBuffer rawData = dict.getData().asShortBuffer();
        int shortOffset = m.getOffsetValue() / 2;
        return new DictionaryEntry<PPOS>(rawData, shortOffset, dt, language());
    }

    /**
     * With query true, this is analyze3(token, false).
     */
    public List<PersianAnalysis> analyze(String token) throws Take5Exception {
        return analyze3(token, !query);
    }

    public List<PersianAnalysis> analyze3(String token, boolean variants) throws Take5Exception {
        // The token is normalized before analyze, so the cache key is the normalized form, and
        // analyze normalizes it again.
        return analyze(transforms.normalize(token, false), variants);
    }

    /**
     * The master analysis method.
     *
     * @param token
     *            - input
     * @param includeVariants
     *            whether to also analyze spelling variants of the token
     * @throws Take5Exception
     *             if a dictionary lookup fails
     */
    public List<PersianAnalysis> analyze(String token, boolean includeVariants) throws Take5Exception {
        // The cache is consulted before the quick checks, but only results reaching setCache are
        // stored. Quick-check bogons are rebuilt on every call.
        List<PersianAnalysis> results = checkCache(token, includeVariants);
        // A hit returns the cached public analyses without any checks, so a cached result wins
        // over the quick checks below.
        if (results != null) {
            return results;
        }

        results = new ArrayList<>();

        // Quick checks for tokens that will be bogons anyway.
        //
        // 1. Token is one-character punctuation
        if (token.length() == 1) {
            char c = token.charAt(0);
            // Sentence-ending marks become EOS rather than PUNC.
            if (c == '.' || c == '!' || c == '?' || c == '\u061f' || c == '\u06d4') {
                results.add(fullPrefixlessBogon(token, PPOS.EOS));
                return results;
            }
            int ci = c;
            int ucc = Character.getType(c);
            // Unicode symbol and punctuation categories, plus the ASCII ranges 0x21-0x2F,
            // 0x3A-0x40, 0x5B-0x60 and 0x7B-0x7F, become PUNC. A single ASCII digit falls through
            // to NUM_PATTERN, and a single ASCII letter falls through to the NON_FARSI check.
            if ((ucc == Character.MATH_SYMBOL ||
                    ucc == Character.DASH_PUNCTUATION ||
                    ucc == Character.CURRENCY_SYMBOL ||
                    ucc == Character.START_PUNCTUATION ||
                    ucc == Character.END_PUNCTUATION ||
                    ucc == Character.INITIAL_QUOTE_PUNCTUATION ||
                    ucc == Character.FINAL_QUOTE_PUNCTUATION ||
                    ucc == Character.CONNECTOR_PUNCTUATION ||
                    ucc == Character.OTHER_PUNCTUATION
                    || (ci > 0x20 && ci < 0x30) || (ci >= 0x7b && ci <= 0x7f)

                    // Arabic comma & percent
                    || c == '\u060c'
                    || c == '\u066a'
                    || (ci > 0x39 && ci < 0x41) || (ci > 0x5a && ci < 0x61)
                    )) {
                results.add(fullPrefixlessBogon(token, PPOS.PUNC));
                return results;
            }
        }

        // 2. Token is consecutive periods
        Matcher m = DOTS_PATTERN.matcher(token);
        // Runs such as "..." become one PUNC bogon.
        if (m.matches()) {
            results.add(fullPrefixlessBogon(token, PPOS.PUNC));
            return results;
        }

        // 3. A number
        m = NUM_PATTERN.matcher(token);
        if (m.matches()) {
            // Comma is the grouping separator and period the decimal separator.
            NumericToken numericToken = new NumericToken(token, ',', '.');
            if (numericToken.isNumeric()) {
                PersianAnalysis a = fullPrefixlessBogon(token, PPOS.NUM);
                // Replaces the raw-token lemma set in genericBogon with NumericToken's normalized
                // form.
                a.setLemma(numericToken.getNormalized());
                results.add(a);
                return results;
            } else {
                // A Latin-digit token that NumericToken rejects yields an empty list and no bogon,
                // and the empty list is not cached.
                return results;
            }
        }

        m = ArabicAnalyzerInner.ARABIC_NUM_PATTERN.matcher(token);
        if (m.matches()) {
            // Arabic thousands and decimal separators are used here; unlike the Latin case, a
            // rejected token becomes an UNK bogon.
            NumericToken numericToken = new NumericToken(token, '\u066c', '\u066b');
            if (numericToken.isNumeric()) {
                PersianAnalysis a = fullPrefixlessBogon(token, PPOS.NUM);
                a.setLemma(numericToken.getNormalized());
                results.add(a);
            } else {
                results.add(fullPrefixlessBogon(token, PPOS.UNK));
            }
            return results;
        }

        // Is the token purely Arabic-script letters (or ZWNJ)?
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            // Any character outside the range that is not ZWNJ marks the whole token NON_FARSI.
            // Each letter must pass, so an empty token skips the loop.
            if ((c < AR_LOWEST || c > AR_HIGHEST) && c != '\u200c') {
                results.add(fullPrefixlessBogon(token, PPOS.NON_FARSI));
                return results;
            }
        }

        String normToken = transforms.normalize(token, false);
        // A non-empty token can normalize to nothing and becomes a PUNC bogon with an empty
        // analysand. Only the empty token itself gets NO_FUNC.
        if (normToken.isEmpty()) {
            if (token.length() > 0) {
                results.add(fullPrefixlessBogon(normToken, PPOS.PUNC));
            } else {
                results.add(fullPrefixlessBogon(normToken, PPOS.NO_FUNC));
            }
            return results;
        }

        // Vary normToken. The result is the keys to analyze.
        Set<String> variants = new TreeSet<>();
        variants.add(transforms.normalize(normToken, false));

        int limit = OUTPUT_LENGTH_LIMIT;

        if (includeVariants) {
            // varyTokens adds variants to the same set, bounded by limit.
            transforms.varyTokens(variants, limit);
        }

        // For each variant, call the Persian analyzer
        for (String variant : variants) {
            List<PersianAnalysis> res = rawAnalyze(variant);
            // Analyses from all variants are concatenated without removing duplicates.
            results.addAll(res);
        }

        // If there are no results and variants were tried, make a bogon.
        if (results.isEmpty() && includeVariants) {
            results.add(fullPrefixlessBogon(normToken, PPOS.UNK));
        }

        // The cache key uses the token as passed in, not normToken.
        setCache(token, includeVariants, results);
        return results;
    }

    /**
     * Do the raw analysis of one token (variety, really).
     *
     * @param token
     *            the token variant to analyze
     * @return list of constructed analyses
     * @throws Take5Exception
     *             if a dictionary lookup fails
     */
    List<PersianAnalysis> rawAnalyze (String token) throws Take5Exception {
        // Dictionary lookups use the unnormalized variant's characters; the normalize(token, true)
        // form is only attached to each analysis.
        char[] tokenBuf = token.toCharArray();
        String normToken = transforms.normalize(token, true);
        List<PersianAnalysis> results = new ArrayList<PersianAnalysis> ();
        // One Take5Match is reused for every suffix lookup. Its contents are turned into a
        // DictionaryEntry before the next lookup overwrites it.
        Take5Match suffixMatch = new Take5Match();
        // One slot more than the dictionary's maximum, so the null prefix can always be appended
        // without overflow.
        Take5Match[] prefixMatches = new Take5Match[dictPrefixes.maximumMatchCount() + 1];


        // For every prefix and every stem following it, look up the rest as a suffix.
        int nPrefixes = dictPrefixes.matchMultiple(tokenBuf, 0, tokenBuf.length, prefixMatches);
        // Added last, so the null prefix is tried after every real prefix match.
        prefixMatches[nPrefixes++] = prefixNullEntry;

        for (int i = 0; i < nPrefixes; i++) {
            int prefixLength = prefixMatches[i].getLength();
            if (prefixMatches[i] == prefixNullEntry) {
                // The null entry's match length is the length of NULL_KEY, so it is forced to 0 to
                // start stems at the token's first character.
                prefixLength = 0;
            }
            DictionaryEntry<PPOS> prefixEntry = initDictEntryFromMatch(dictPrefixes, prefixMatches[i], DictType.PREFIX);

            // A new array for each prefix, sized to the stem dictionary's maximum match count.
            Take5Match[] stemMatches = new Take5Match[dictStems.maximumMatchCount()];
            // Stems are matched from the end of the prefix over the rest of the token.
            int nStems = dictStems.matchMultiple(tokenBuf, prefixLength, tokenBuf.length
                    - prefixLength, stemMatches);

            for (int j = 0; j < nStems; j++) {
                DictionaryEntry<PPOS> stemEntry = initDictEntryFromMatch(dictStems, stemMatches[j], DictType.STEM);
                int stemLength = stemMatches[j].getLength();
                // The suffix is whatever remains. For example, length 7 with prefix 2 and stem 3
                // gives a suffix at 5 of length 2; a stem reaching the end gives length 0.
                int suffixStart = prefixLength + stemLength;
                int suffixLength = tokenBuf.length - prefixLength - stemLength;
                // A prefix-stem pair is dropped unless the exact remainder is a dictionary suffix.
                if (lookupSuffix(tokenBuf, suffixStart, suffixLength, suffixMatch)) {
                    DictionaryEntry<PPOS> suffixEntry = initDictEntryFromMatch(dictSuffixes, suffixMatch, DictType.SUFFIX);
                    // suffixMatch is read before the next lookup reuses it.
                    addCompatibleAnalyses(results, token, prefixEntry, stemEntry, suffixEntry, normToken);
                }
            }
        }
        return results;
    }

    // Make a category info holding a single part of speech
    private static CategoryInfo<PPOS> makeSingletonCat(PPOS pPos, short bc, int cc) {
        // bc becomes the category code, and cc is stored with the single part of speech.
        CategoryInfo<PPOS> ci = new CategoryInfo<PPOS>(bc);
        ArrayList<PosInfo<PPOS>> pi = new ArrayList<PosInfo<PPOS>> (1);
        pi.add(new PosInfo<PPOS>(pPos, cc));
        ci.setPosInfos(pi, 1);
        return ci;
    }

    // Pass on the category infos
    private static PersianAnalysis genericBogon(String token, CategoryInfo<PPOS> prefixCat,
            CategoryInfo<PPOS> stemCat, CategoryInfo<PPOS> suffixCat) {
        PersianAnalysis a = new PersianAnalysis(token, prefixCat, stemCat, suffixCat);
        // The lemma is the analysand itself.
        a.setLemma(token);
        return a;
    }

    // Create a prefixless bogon from one part of speech and length
    private PersianAnalysis fullPrefixlessBogon (String token, PPOS ppos) {
        // A fresh stem category is built each call, holding the part of speech and the token
        // length, while prefix and suffix share theNoFuncCat.
        return genericBogon(token, theNoFuncCat, makeSingletonCat(ppos, (short) 0, token.length()), theNoFuncCat);
    }

    private boolean lookupSuffix(char[] buf, int start, int length, Take5Match m) {
        // An empty remainder looks up the null suffix entry, so a bare prefix and stem can still
        // match.
        if (length == 0) {
            return dictSuffixes.matchExact(NULL_KEY, 0, NULL_KEY.length, m);
        } else {
            return dictSuffixes.matchExact(buf, start, length, m);
        }
    }

    private void addCompatibleAnalyses(List<PersianAnalysis> results, String analysand,
            DictionaryEntry<PPOS> prefixEntry, DictionaryEntry<PPOS> stemEntry,
            DictionaryEntry<PPOS> suffixEntry, String normToken) {
        // Every prefix-stem-suffix category triple is checked. The AB test runs before the suffix
        // loop, which skips suffix checks for incompatible pairs. For example, 2 prefix, 3 stem
        // and 2 suffix categories give at most 12 analyses.
        for (int i = 0; i < prefixEntry.getCategoryCount(); i++) {
            int prefixCat = prefixEntry.getCategoryInfo(i).getCategory();
            for (int j = 0; j < stemEntry.getCategoryCount(); j++) {
                int stemCat = stemEntry.getCategoryInfo(j).getCategory();
                if (compatTable.areCompatible(prefixCat, stemCat, CompatibilityTable.Type.AB)) {
                    for (int k = 0; k < suffixEntry.getCategoryCount(); k++) {
                        int suffixCat = suffixEntry.getCategoryInfo(k).getCategory();
                        // Both the prefix-suffix (AC) and stem-suffix (BC) pairs must be
                        // compatible.
                        if (compatTable.areCompatible(prefixCat, suffixCat, CompatibilityTable.Type.AC)
                                && compatTable.areCompatible(stemCat, suffixCat, CompatibilityTable.Type.BC)) {
                            PersianAnalysis analysis = new PersianAnalysis(analysand, prefixEntry.getCategoryInfo(i),
                                    stemEntry.getCategoryInfo(j), suffixEntry.getCategoryInfo(k));
                            analysis.setNormalizedToken(normToken);
                            results.add(analysis);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the gloss or vocalization text for the given cookie.
     *
     * @param cookie
     *            identifier for the map entry to return
     * @param dt
     *            DictType.GLOSSES for glosses; DictType.VOCS for
     *            vocalizations.
     * @return the gloss/vocalization string, empty for cookie 0, or null for
     *         any other dictionary type
     */
    public String redeemCookie(int cookie, DictType dt) {
        // Cookie 0 returns the empty string without a lookup, even for other dictionary types.
        if (cookie == 0) {
            return "";
        }

        ExtInfoDictionary d;
        if (dt == DictType.GLOSSES) {
            d = dictGlosses;
        } else if (dt == DictType.VOCS) {
            d = dictVocalizations;
        } else {
            // Any type other than GLOSSES or VOCS returns null.
            return null;
        }
        return d.redeemCookie(cookie);
    }

    @Override
    public void analyze(List<Token> tokens) {
        try {
            for (Token token : tokens) {
                // The word is the token's slice of the shared surface character array.
                String inputWord = new String(token.getSurfaceChars(), token.getSurfaceStart(), token.getLength());
                List<PersianAnalysis> results = analyze(inputWord);
                Analyzers.addAnalyses(token, results);
            }
        } catch (Take5Exception e) {
            // A failure stops the loop; tokens already processed keep their added analyses.
            throw new RosetteRuntimeException(e);
        }
    }

    @Override
    public void analyze(Token token) {
        // Same as the list form, but for one token.
        String inputWord = new String(token.getSurfaceChars(), token.getSurfaceStart(), token.getLength());
        List<PersianAnalysis> results;
        try {
            results = analyze(inputWord);
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
        Analyzers.addAnalyses(token, results);
    }

    private List<PersianAnalysis> checkCache(String token, boolean includeVariants) {
        if (analysisCache == null) {
            return null;
        }
        // The "y" or "n" prefix keeps results with and without variants apart, so "y" plus the
        // token and "n" plus the token are different entries.
        String key = (includeVariants ? "y" : "n") + token;

        PartitionedAnalysisList<PersianAnalysis> cached = analysisCache.get(key);
        if (cached == null) {
            return null;
        }
        // Callers get the cached list's public analyses.
        return cached.getPublicAnalyses();
    }

    private void setCache(String token, boolean includeVariants, List<PersianAnalysis> analyses) {
        if (analysisCache == null) {
            return;
        }
        String key = (includeVariants ? "y" : "n") + token;

        // The whole result list is stored, with null as the second partition.
        analysisCache.put(key, new PartitionedAnalysisList<PersianAnalysis>(analyses, null));
    }

    /**
     * Set the analysis cache.
     * 
     * @param analysisCache
     *            The map that holds previous analyses for reuse.
     */
    public void setAnalysisCache(AnalysisCache<PartitionedAnalysisList<PersianAnalysis>> analysisCache) {
        this.analysisCache = analysisCache;
    }

    public void disambiguate(List<Token> tokens) {
        // Always throws; callers should check supportsDisambiguation, which returns false.
        throw new RuntimeException("\"disambiguate\" Not supported in inner class.");
    }

    public boolean supportsDisambiguation() {
        return false;
    }

    public LanguageCode language() {
        // Also passed to every DictionaryEntry built in initDictEntryFromMatch.
        return LanguageCode.PERSIAN;
    }

    public ImmutableStringToTag stringToTag() {
        // Callers get null instead of a string-to-tag map.
        return null;
    }
}
