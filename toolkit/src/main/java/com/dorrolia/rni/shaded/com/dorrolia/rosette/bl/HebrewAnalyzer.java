/*
 * Analyzes Hebrew tokens one surface string at a time. The morphological analyzer's candidates are
 * flattened into a scratch list of typed tokens (prefixes, lemmas, roots), which are then
 * regrouped into HebrewAnalysisX objects. Results are cached by raw surface string, so a repeated
 * token skips the analyzer. setData, setGuessPrefixes and setIncludeRoots must run before
 * initialize, which builds the cache and the morphological analyzer from them, and analyze needs
 * initialize to have run. After a whole list has been analyzed, it goes to the disambiguator if
 * one is set.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.Data;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.HebrewMorphologicalAnalyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.InternalToken;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.TokenType;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model.Base;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model.Prefix;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.HebrewAnalysisX;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.HebrewAnalysis;
import com.dorrolia.shaded.com.google.common.cache.Cache;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class HebrewAnalyzer implements Analyzer {
    /**
     * Upper bound on cached surfaces; Guava evicts entries beyond this size.
     */
    private static final int CACHE_SIZE = 10000;
    private static final String DEFAULT_POS = "unknown";
    /**
     * Created in initialize; it maps each raw surface to the full analysis list produced for it.
     */
    private Cache<String, List<HebrewAnalysis>> analysisCache;

    /**
     * Scratch list reused across calls. It starts with the normalized surface as an ORDINARY
     * token, then collects PREFIX, LEMMA and ROOT tokens, and it is cleared at the start of every
     * uncached analysis.
     */
    private final ArrayList<InternalToken> lemmaTokList = new ArrayList<>();

    // init only
    private Data data;
    private boolean guessPrefixes;
    private boolean includeRoots;
    private HebrewMorphologicalAnalyzer ma;
    /**
     * Optional; when null, disambiguate does nothing and supportsDisambiguation returns false.
     */
    private Analyzer disambiguator;

    public void setDisambiguator(Analyzer disambiguator) {
        this.disambiguator = disambiguator;
    }

    public void initialize() {
        this.analysisCache = CacheBuilder.newBuilder()
                .maximumSize(CACHE_SIZE)
                .build();
        // Reads data and guessPrefixes, so their setters must be called first.
        this.ma = new HebrewMorphologicalAnalyzer(data, guessPrefixes);
        lemmaTokList.clear();
    }

    /**
     * Maps the right single quote and the Hebrew geresh to an ASCII apostrophe, and the right
     * double quote and Hebrew gershayim to an ASCII double quote. The last step turns two
     * apostrophes into one double quote, so a word written with two geresh marks ends up the same
     * as one written with gershayim.
     */
    private static String normalize(String s) {
        return s
                .replace('\u2019', '\'')
                .replace('\u05f3', '\'')
                .replace('\u201d', '"')
                .replace('\u05f4', '"')
                .replace("''", "\"");
    }

    /**
     * The cache is checked with the unnormalized surface, so spellings that normalize to the same
     * string are cached separately.
     */
    private Analysis[] analyzeInternal(String surface) {
        List<HebrewAnalysis> cacheCheck = analysisCache.getIfPresent(surface);

        //if we made it to the point where the cache has a value associated with the (unnormalized) key, then
        // we have an actual cache hit
        if (cacheCheck != null) {
            return generateFromCacheValue(cacheCheck);
        }

        List<HebrewAnalysis> toBeStored = new ArrayList<>();

        // The list is filled and cached at the end of this method.

        String rootToken = normalize(surface);
        lemmaTokList.clear();

        InternalToken iTok = new InternalToken(rootToken, TokenType.ORDINARY);
        lemmaTokList.add(iTok);

        List<com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model.Analysis> analyses = ma.analyzeToken(iTok);

        for (com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model.Analysis analysis : analyses) {
            // Each analyzer result appends its own tokens after the ORDINARY token; nothing is
            // removed here.
            processAnalyses(analysis, rootToken);
        }

        // The first entry is always the ORDINARY token added above, since processing only appends.
        // Removing it lets gatherAnalyses begin at the analyses' tokens instead of stopping at
        // once.
        if (!lemmaTokList.isEmpty()) { // pick the first one out
            iTok = lemmaTokList.get(0);
            rootToken = iTok.getSurface();

            /* delete the first token */
            lemmaTokList.remove(0);
        }


        List<HebrewAnalysisX> blAnalyses = gatherAnalyses();

        // With no analyses, a fallback is built with the unknown part of speech and the normalized
        // form as lemma. Its normalized token is set only when normalization changed the string.
        if (blAnalyses.isEmpty()) {
            HebrewAnalysisX analysis = new HebrewAnalysisX();
            // no analyses found
            analysis.setPartOfSpeech(DEFAULT_POS);
            InternalAPIShim.setTagSet(analysis, TagSet.MILA_HEBREW);
            analysis.setLemma(rootToken);
            if (!rootToken.equals(surface)) {
                analysis.setNormalizedToken(rootToken);
            }
            blAnalyses.add(analysis);
        } else if ( !rootToken.equals(surface)) {
            blAnalyses.get(0).setNormalizedToken(rootToken);
        }

        //populate
        toBeStored.addAll(blAnalyses);
        // The cache stores a copy of the list, but the analysis objects themselves are shared with
        // the returned array.
        analysisCache.put(surface, toBeStored);

        return blAnalyses.toArray(new Analysis[0]);
    }



    /**
     * An analysis without a base adds only its prefixes, and a base with no lemma adds nothing.
     * Otherwise the prefixes follow only when processLexItem added at least one new lemma or root
     * token, so a repeated lemma does not repeat its prefixes.
     */
    private void processAnalyses(com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model.Analysis analysis, String rootToken) {
        Base b = analysis.getBase();
        /* for null bases get the prefix alone or the preceding prefix
         * in case there is one and then break
         */
        if (b == null) {
            processPrefixes(analysis, lemmaTokList, rootToken);
            return;
        }

        if (b.getLemma() == null) {
            return;
        }

        boolean added = processLexItem(b, lemmaTokList);

        if(added) {
            processPrefixes(analysis, lemmaTokList, rootToken);
        }
    }

    /**
     * Walks the token list in order. Each LEMMA opens a new analysis, and later ROOT and PREFIX
     * tokens attach to the latest one; consumed tokens are removed from the list. Example:
     * LEMMA(A, noun), ROOT(R), PREFIX(P) gives one analysis with lemma A, root R and prefix P. An
     * empty list yields an empty, mutable result.
     */
    private List<HebrewAnalysisX> gatherAnalyses() {
        if (!lemmaTokList.isEmpty()) {
            ArrayList<HebrewAnalysisX> analyses = new ArrayList<>();
            Iterator<InternalToken> iterator = lemmaTokList.iterator();

            InternalToken prevToken = null;
            boolean justPrefixes = true;

            tokenLoop:
            while (iterator.hasNext()) {
                InternalToken currToken = iterator.next();

                switch(currToken.getType()) {
                    case LEMMA: {
                        // A new lemma closes the previous group, so a group made only of prefixes
                        // first gets the POS of its last prefix; on the first lemma prevToken is
                        // null and nothing changes.
                        assignPosToUnknownAnalysis(analyses, prevToken, justPrefixes);
                        HebrewAnalysisX analysis = new HebrewAnalysisX();
                        analysis.setLemma(currToken.getSurface());
                        analysis.setPartOfSpeech(currToken.getPos());
                        InternalAPIShim.setTagSet(analysis, TagSet.MILA_HEBREW);
                        analyses.add(analysis);
                        iterator.remove();
                        break;
                    }

                    case ROOT: {
                        // the root belongs to the most recent analysis
                        HebrewAnalysisX analysis = analyses.get(analyses.size() - 1);
                        analysis.setSemiticRoot(currToken.getSurface());
                        iterator.remove();
                        break;
                    }

                    case PREFIX: {
                        // Prefixes from a base-less analysis that precede every lemma open an
                        // analysis with no lemma; after a lemma they attach to that lemma's
                        // analysis.
                        if (analyses.isEmpty()) {
                            analyses.add(new HebrewAnalysisX());
                            justPrefixes = true;
                        }
                        HebrewAnalysisX analysis = analyses.get(analyses.size() - 1);
                        analysis.addPrefix(currToken.getSurface());
                        iterator.remove();
                        break;
                    }

                    case ORDINARY:
                        // the next token's entries start here
                        break tokenLoop;

                    default:
                        // Any other token type aborts with a runtime exception.
                        throw new RosetteRuntimeException();

                }
                // justPrefixes stays true only through an unbroken run of prefixes in an analysis
                // that a PREFIX opened.
                if (currToken.getType() != TokenType.PREFIX) {
                    justPrefixes = false;
                }
                prevToken = currToken;
            }

            // A last analysis still without a POS, such as one built only from prefixes, defaults
            // to unknown here. The call below may then replace that with the last prefix's POS.
            if (!analyses.isEmpty()) {
                HebrewAnalysisX analysis = analyses.get(analyses.size() -1);
                if (analysis.getPartOfSpeech() == null) {
                    analysis.setPartOfSpeech(DEFAULT_POS);
                    InternalAPIShim.setTagSet(analysis, TagSet.MILA_HEBREW);
                }
            }
            assignPosToUnknownAnalysis(analyses, prevToken, justPrefixes);

            return analyses;
        }
        return new ArrayList<>();
    }

    /**
     * <b>Rule<b>: if an analysis contains only prefixes then assign
     * the POS of the last prefix to that analysis.
     *
     * @param analyses
     *            the list of analysis which includes this analysis.
     * @param token
     *            the token giving the value of the POS for this analysis
     * @param justPrefixes
     *            boolean that decides whether or not to use the prev token
     */
    private static void assignPosToUnknownAnalysis(List<HebrewAnalysisX> analyses, InternalToken token, boolean justPrefixes) {
        // Changes the POS only when there is a previous token, the current group is prefixes only,
        // and the latest analysis has no POS or the default one. The copied POS may itself be null
        // when the prefix function has no mapping.
        if (token == null) {
            return;
        }

        if (!justPrefixes) {
            return;
        }

        if (analyses.isEmpty()) {
            return;
        }

        HebrewAnalysis analysis = analyses.get(analyses.size() - 1);
        String pos = analysis.getPartOfSpeech();
        if (pos != null && !DEFAULT_POS.equals(pos)) {
            return;
        }
        analysis.setPartOfSpeech(token.getPos());
        InternalAPIShim.setTagSet(analysis, TagSet.MILA_HEBREW);
    }

    /**
     * <b>Solution<b>: checks if the token is present in the list of tokens
     * tList
     *
     * @param tList
     *            the list of tokens
     * @param toCheck
     *            the token whose presence is being checked
     * @param type
     *            the type of token that the token is supposed to be
     * @return boolean saying if the token exists or not
     */
    private static boolean alreadyExists(List<InternalToken> tList, String toCheck, TokenType type) {
        // A linear scan; a match needs both the type and the exact surface.
        for (Iterator<InternalToken> tItr = tList.iterator(); tItr.hasNext();) {
            InternalToken iTok = tItr.next();
            if (iTok.getType() == type && iTok.getSurface().equals(toCheck)) {
                return true;
            }
        }
        return false;
    }

    private static boolean lemmaAlreadyExists(List<InternalToken> tList, String toCheck, TokenType type, String pos) {
        for (Iterator<InternalToken> tItr = tList.iterator(); tItr.hasNext();) {
            InternalToken iTok = tItr.next();
            // Type, surface and POS must all match, so the same lemma with a different POS counts
            // as new.
            if (iTok.getType() == type && iTok.getSurface().equals(toCheck) && iTok.getPos().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    public void setData(Data data) {
        this.data = data;
    }

    void setGuessPrefixes(boolean guessPrefixes) {
        this.guessPrefixes = guessPrefixes;
    }

    void setIncludeRoots(boolean includeRoots) {
        this.includeRoots = includeRoots;
    }

    /**
     * <b>Solutions<b>:<br>
     * Takes the prefixes in the analysis, converts them into tokens and adds
     * them to the token list lemmaList
     *
     * @param analysis
     *            this is the analysis that we wish to find prefixes in
     * @param lemmaList
     *            this is the list to which we add any prefixes found in the analysis
     * @param rootToken
     *            the original token. contains the prefixes
     */
    private static void processPrefixes(com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model.Analysis analysis, List<InternalToken> lemmaList, String rootToken) {
        // Each prefix surface comes from the analyzer. When a multi-letter surface does not occur
        // in the root token, the same number of characters is cut from the root token at the
        // running offset instead. Example: for root token ABCD with prefix surfaces A then XY, A
        // is kept and the offset moves to 1. XY is not in ABCD, so it becomes substring 1 to 3,
        // BC.
        List<Prefix> lp = analysis.getPrefix();
        Iterator<Prefix> itrPref = lp.iterator();
        Prefix prfx = null;
        String prfxSurface = null;
        int prfUptoIdx = 0;
        while (itrPref.hasNext()) {
            prfx = itrPref.next();
            prfxSurface = prfx.getSurface();

            if (!rootToken.contains(prfxSurface) && prfxSurface.length() != 1) {
                prfxSurface = rootToken.substring(prfUptoIdx, prfUptoIdx + prfxSurface.length());
            }
            lemmaList.add(new InternalToken(prfxSurface, TokenType.PREFIX, convertFunctionToPartOfSpeech(prfx.getFunction())));
            prfUptoIdx = prfUptoIdx + prfxSurface.length();
        }
    }

    private static String convertFunctionToPartOfSpeech(String function) {
        // Maps a prefix function to a coarse part of speech, and unlisted functions give null. A
        // switch on a null string throws NullPointerException.
        switch (function) {
            case "definiteArticle":
            case "determiner":
                return "quantifier";
            case "adverb":
            case "preposition":
            case "conjunction":
                return function;
            case "relativizer/subordinatingConjunction":
            case "temporalSubConj":
                return "conjunction";
            default:
                return null;
        }
    }

    /**
     * Returns true when this base added a new lemma or, with includeRoots on, a new root.
     */
    private boolean processLexItem(Base b, ArrayList<InternalToken> lemmaList) {
        boolean added = false;
        if (!lemmaAlreadyExists(lemmaList, b.getLemma(), TokenType.LEMMA, b.getPos())) {
            lemmaList.add(new InternalToken(b.getLemma(), TokenType.LEMMA, b.getPos()));
            added = true;
        }
        if (includeRoots && findRoot(b, lemmaList)) {
            added = true;
        }
        return added;
    }

    private static boolean findRoot(Base b, ArrayList<InternalToken> lemmaList) {
        String root = b.getRoot();
        // Roots are deduplicated by surface alone, whichever lemma they came with.
        if (root != null && !alreadyExists(lemmaList, root, TokenType.ROOT)) {
            lemmaList.add(new InternalToken(root, TokenType.ROOT));
            return true;
        }
        return false;
    }

    @Override
    public void analyze(List<Token> tokens) {
        // Each token is analyzed on its own, and then the whole list is disambiguated together.
        for (Token token : tokens) {
            analyze(token);
        }
        disambiguate(tokens);
    }

    @Override
    public void analyze(Token token) {
        // The token's string form is both the surface analyzed and the cache key.
        token.setAnalyses(analyzeInternal(token.toString()));
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        if (disambiguator != null) {
            disambiguator.disambiguate(tokens);
        }
    }

    @Override
    public boolean supportsDisambiguation() {
        return disambiguator != null;
    }

    @Override
    public LanguageCode language() {
        return LanguageCode.HEBREW;
    }

    @Override
    public ImmutableStringToTag stringToTag() {
        // This analyzer has no tag table, so callers get null.
        return null;
    }

    private static Analysis[] generateFromCacheValue(List<HebrewAnalysis> cacheValue) {
        // Builds a new array on each hit, over the cached analysis objects.
        return cacheValue.toArray(new Analysis[0]);
    }
}
