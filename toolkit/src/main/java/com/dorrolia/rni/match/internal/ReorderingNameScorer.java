package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.internal.TokenScoreOverride;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.internal.explain.name.NameInputInfo;
import com.dorrolia.rni.match.internal.explain.name.NameJsonExplainInfo;
import com.dorrolia.shaded.com.google.common.base.CharMatcher;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReorderingNameScorer implements NameScorer {
    private static final NameJsonExplainInfo EMPTY_EXPLAIN_INFO;
    static {
        EMPTY_EXPLAIN_INFO = new NameJsonExplainInfo();
    }

    private static final Logger LOG = LoggerFactory.getLogger(ReorderingNameScorer.class);

    // Sorts candidate pairs by descending similarity estimate.
    private static final Comparator<CandidatePair> CANDIDATE_COMP = (p1, p2) -> Double.compare(p2.estimate, p1.estimate);

    /**
     * Together with digits, these characters make a token likely to vanish or a name a candidate
     * for prototokens.
     */
    private static final String SYMBOLS = "!@#$%^&*()_-+=[]{}|\\;:'\",.<>/?`~§±¶°¿¡€£¥¢₹∞∑∂∆∏√∫≈≠≤≥±×÷■□▲▼◆◇○●★☆♠♣♥♦♭♮♯♪♫♀♂⚠✓✔✖✿✈✉☎";

    private final List<TokenScorer> ts;
    private final UnigramService nameUnigramService;
    private final List<SubNameScorer> sns;
    private final TokenScoreOverride tokenExpander;
    private final ReorderingNameScorerParameters params;
    private final TokenLMBin tokenLMBin;

    private final GenderIdentifier genderIdentifier;
    private final HaniFourCornerCodesT5Table haniFourCornerCodesT5Table;

    private boolean includeDebugInfo;
    private boolean includeExplainInfo;

    public ReorderingNameScorer(ParameterProfile pf,
            List<TokenScorer> ts,
            List<SubNameScorer> sns,
            boolean useTokenExpander,
            boolean includeDebugInfo) {
        this(pf, ts, sns, useTokenExpander, includeDebugInfo, false);
    }

    public ReorderingNameScorer(ParameterProfile pf,
            List<TokenScorer> ts,
            List<SubNameScorer> sns,
            boolean useTokenExpander,
            boolean includeDebugInfo,
            boolean includeExplainInfo) {
        this.params = pf.getParameterSet(ReorderingNameScorerParameters.class);
        this.nameUnigramService = new UnigramService(pf);
        this.tokenLMBin = new TokenLMBin(nameUnigramService, pf.getParameterSet(NameFrequencyParameters.class));
        this.ts = ts;
        this.sns = sns;
        if (useTokenExpander) {
            this.tokenExpander = TokenScoreOverride.get(null);
        } else {
            this.tokenExpander = null;
        }
        this.includeDebugInfo = includeDebugInfo;
        this.includeExplainInfo = includeExplainInfo;
        this.genderIdentifier = new GenderIdentifier(pf);
        this.haniFourCornerCodesT5Table = HaniFourCornerCodesT5Table.getInstance();
    }

    @Override
    public void close() {
        // Only the token scorers are closed here; the sub-name scorers are not.
        for (TokenScorer t : ts) {
            t.close();
        }
    }

    @Override
    public MatchResult score(Name sName, Name tName) throws NameMatchingException {
        StringBuilder debugInfo = new StringBuilder();
        writeDebugInfo(debugInfo, "Begin %s %s", sName.toString(), tName.toString());
        // Each name needs normalized data, or else both completed and latn data.
        if ((!sName.haveNormalizedData() && (!sName.haveCompletedData() || !sName.haveLatnData()))
                || (!tName.haveNormalizedData() && (!tName.haveCompletedData() || !tName.haveLatnData()))) {
            throw new NameMatchingException("Cannot score name with null LatnData or CompletedData.");
        }
        // Fielded matching needs fielded data on both names; otherwise both names are tokenized as
        // unfielded.
        boolean doFieldedMatch = sName.getFieldedData() != null && tName.getFieldedData() != null;
        // The length ratio is symmetric, so swapping source and target gives the same score.
        double sNameLength = sName.getNormalizedData().length();
        double tNameLength = tName.getNormalizedData().length();
        // This is the ratio of the shorter to the longer normalized length, in (0, 1]. Lengths 8
        // and 10 give 0.8 either way round.
        double nameLengthDistance = sNameLength < tNameLength ? sNameLength / tNameLength : tNameLength / sNameLength;
        boolean tryAlternateTokenization = params.tryAlternateTokenization && sName.getScript() == ISO15924.Latn
                && tName.getScript() == ISO15924.Latn;
        List<Name> sNames = selectAlternatives(sName, tName);
        List<Name> tNames = selectAlternatives(tName, sName);
        List<CandidatePair> candidates = new ArrayList<>();
        for (Name ss : sNames) {
            for (Name tt : tNames) {
                candidates.add(new CandidatePair(ss, tt));
            }
        }
        // sort candidates with Jaccard bigram similarity order if too many
        if (candidates.size() > params.alternativePairsToCheck) {
            // List.sort is stable, so pairs with equal estimates keep the source-major order.
            // subList is a view of the sorted list.
            candidates.sort(CANDIDATE_COMP);
            candidates = candidates.subList(0, params.alternativePairsToCheck);
        }
        // If both names have the same region of origin, a bias is applied to the final score.
        boolean regionOfOriginMatches = sName.getRegionOfOrigin() != null && !sName.getRegionOfOrigin().isEmpty()
                && sName.getRegionOfOrigin().equals(tName.getRegionOfOrigin());
        // The default result is only returned when there are no candidates; its score is 0.
        MatchResult bestResult = includeExplainInfo ?
                new SimpleMatchResult(0, new NameJsonExplainInfo(sName, tName)) :
                new SimpleMatchResult(0);
        boolean returningDefaultResult = true;
        for (CandidatePair candidate : candidates) {
            Name s = candidate.sName;
            Name t = candidate.tName;

            // Run the core algorithm and get a score: tokenize, align, and score
            MatchResult result = tokenizeAlignAndScore(doFieldedMatch, false, s, t, debugInfo, nameLengthDistance, regionOfOriginMatches);
            writeDebugInfo(debugInfo, "Score = %.4f: %s %s", result.getScore(), s, t);
            // returningDefaultResult makes the first candidate replace the default even at score
            // 0, so the result carries its tuples and explain info. Later candidates must score
            // strictly higher.
            if (result.getScore() > bestResult.getScore() || returningDefaultResult) { // Store the best score
                bestResult = result;
                returningDefaultResult = false; // a real score was found so don't return the default score
            }
            // (Optionally) run the algorithm again with an alternate splitting of tokens, if any:
            if (tryAlternateTokenization) {
                result = tokenizeAlignAndScore(doFieldedMatch, true, s, t, debugInfo, nameLengthDistance, regionOfOriginMatches);
                writeDebugInfo(debugInfo, "Score[alt] = %.4f: %s %s", result.getScore(), s, t);
                // The alternate tokenization must beat the best strictly, so a tie keeps the
                // normal tokenization. The 0 returned when nothing was split does not replace a
                // result of 0 or more.
                if (result.getScore() > bestResult.getScore()) { // Store the best score
                    bestResult = result;
                }
            }
        }
        writeDebugInfo(debugInfo, "End %.4f", bestResult.getScore());
        // Check if there was a mixed fielded mode
        MatchResultAnnotation annotation = null;
        // This compares whether each name's fielded data is null, so it holds when exactly one of
        // the two names is fielded.
        if (includeDebugInfo && sName.getFieldedData() == null != (tName.getFieldedData() == null)) {
            annotation = new MatchResultAnnotation("Fielded vs. Unfielded", bestResult.getScore());
        }
        // Attach the debug info to the result
        bestResult = bestResult.updateDebugInfo(debugInfo.toString(), annotation);
        if (bestResult.getExplainInfo() != null) {
            bestResult.getExplainInfo().getLeftInput()
                .setAlternativeLatnData(Arrays.asList(sName.readLatnDataAlternatives()));
            bestResult.getExplainInfo().getRightInput()
                .setAlternativeLatnData(Arrays.asList(tName.readLatnDataAlternatives()));
        }
        return bestResult;
    }
    
    /**
     * Generates a List of Names, excluding a few possible data alternates from the input Name
     * considered not useful for the match. The rest of its data is copied from name.
     * 
     * @param name - A name, whose data alternates will be used to generate a set of Names
     * @param otherName - The other name, which we pass in to each returned name normalization
     * @return List of Names
     */
    private List<Name> selectAlternatives(Name name, Name otherName) {
        LanguageCode otherLang = otherName.getLanguage();
        boolean[] keep = keepAlternatives(name);
        String[] latns = name.readLatnDataAlternatives();
        // With prototokens, the completed data is the lowercased raw data, given as a single
        // alternative.
        boolean accountForPrototokens = shouldAccountForPrototokens(name, otherName);
        String[] comps = accountForPrototokens 
                ? new String[] {name.getData().toLowerCase(Locale.ROOT)}
                        : name.readCompletedDataAlternatives();
        Span[][] spans = name.getTokenSpanAlternatives();
        // Limit the number of candidates to test.
        int len = Math.min(latns.length, params.latinDataAlternativesToCheck);
        List<Name> rv = new ArrayList<>();
        // At most latinDataAlternativesToCheck alternatives are considered, and keep[] is indexed
        // in parallel with them.
        for (int i = 0; i < len; i++) {
            // Ignore this latn data if its translation origin is not worth keeping.
            if (keep == null || keep[i]) {
                // Each kept alternative becomes a copy of the name carrying that latn and
                // completed data.
                Name tempName = new Name(name);
                tempName.setLatnData(latns[i]);
                tempName.setCompletedData(comps[accountForPrototokens ? 0 : i]);
                // Pass all latn alternatives on as translations.
                if (params.hmmNormalizationAlternative) {
                    tempName.setTranslations(latns);
                }
                // Only the span alternative at the same index travels with the copy.
                if (spans != null && i < spans.length) {
                    tempName.setTokenSpanAlternatives(new Span[][] {spans[i]});
                }
                // Normalization takes the other name's language, so one name can normalize
                // differently for each partner.
                rv.add(NameStringNormalizer.normalizeNameForMatch(tempName, otherLang));
            }
        }

        return rv;
    }

    /**
     * These scripts count as Hani for the segmentation check.
     */
    private static boolean isHaniScript(ISO15924 script) {
        return script == ISO15924.Hani
                || script == ISO15924.Jpan
                || script == ISO15924.Hans
                || script == ISO15924.Hant;
    }

    private MatchResult tokenizeAlignAndScore(boolean doFieldedMatch, boolean useAlternateTokenization, Name s, Name t,
            StringBuilder debugInfo, double nameLengthDistance, boolean regionOfOriginMatches) throws NameMatchingException {
        writeDebugInfo(debugInfo, " -- Token data ------------");
        NameJsonExplainInfo explainInfo = new NameJsonExplainInfo(s, t);
        Tokenization sToks = getTokens(doFieldedMatch, useAlternateTokenization, s, t, debugInfo, explainInfo.getLeftInput());
        Tokenization tToks = getTokens(doFieldedMatch, useAlternateTokenization, t, s, debugInfo, explainInfo.getRightInput());
        writeDebugInfo(debugInfo, " --------------------------");
        // The alternate pass returns 0 when neither side was split, so it does not replace an
        // earlier result of 0 or more in score().
        if (useAlternateTokenization && !sToks.alternate && !tToks.alternate) {
            // Don't produce a result which just duplicates a result from the normal tokenization.
            return includeExplainInfo ? new SimpleMatchResult(0, explainInfo) : new SimpleMatchResult(0);
        }
        // One-sided Hani segmentation: the names may be an exact match once the segmentation is removed.
        if (params.ignoreOneSidedHaniSegmentationForExactMatch && isHaniScript(s.getScript()) && isHaniScript(t.getScript())) {
            // The exact match after stripping is checked only when exactly one of the two names
            // has segmentation.
            CharMatcher ossMatcher = CharMatcher.anyOf(params.ignoreOneSidedHaniSegmentationForExactMatchChars);
            String sNorm = s.getNormalizedData();
            String tNorm = t.getNormalizedData();
            boolean sHasSegmentation = com.dorrolia.shaded.org.apache.commons.lang3.StringUtils.containsWhitespace(sNorm)
                    || ossMatcher.matchesAnyOf(sNorm);
            boolean tHasSegmentation = com.dorrolia.shaded.org.apache.commons.lang3.StringUtils.containsWhitespace(tNorm)
                    || ossMatcher.matchesAnyOf(tNorm);
            if (sHasSegmentation != tHasSegmentation) {
                if (sHasSegmentation) {
                    sNorm = ossMatcher.removeFrom(sNorm);
                    sNorm = com.dorrolia.shaded.org.apache.commons.lang3.StringUtils.deleteWhitespace(sNorm);
                } else {
                    tNorm = ossMatcher.removeFrom(tNorm);
                    tNorm = com.dorrolia.shaded.org.apache.commons.lang3.StringUtils.deleteWhitespace(tNorm);
                }
                // After stripping segmentation chars, do the two normalized strings match?
                if (sNorm.equals(tNorm)) {
                    // Yes: bypass the regular tokenizing and scoring and return an override result with score 0.99.
                    writeDebugInfo(debugInfo, " One-sided Hani segmentation detected with exact match after stripping segmentation chars; returning score 0.99");
                    // This result bypasses alignAndScore, so no reordering, gender, length, region
                    // or final bias is applied to the 0.99.
                    explainInfo.addScoreAdjustment(0.0, 0.99, "ignoreOneSidedHaniSegmentationForExactMatch");
                    MatchResultToken leftToken = new MatchResultToken();
                    leftToken.setData(sNorm);
                    leftToken.setOriginalData(s.getData());
            leftToken.setField(0);
                    leftToken.setWeight(1.0);
                    MatchResultToken rightToken = new MatchResultToken();
                    rightToken.setData(tNorm);
                    rightToken.setOriginalData(t.getData());
            rightToken.setField(0);
                    rightToken.setWeight(1.0);
                    MatchResultTuple mrt = new MatchResultTuple();
                    mrt.setScore(0.99);
                    mrt.setReason(SpanMatch.Reason.OVERRIDE);
                    // add aligned token info
                    mrt.setLeftIndex0(0);
                    // The tuple covers token 0 on both sides, matching the single left and right
                    // tokens.
                    mrt.setLeftIndex1(0);
                    mrt.setRightIndex0(0);
                    mrt.setRightIndex1(0);
                    List<MatchResultAnnotation> annotations = Collections
                            .singletonList(new MatchResultAnnotation("ignoreOneSidedHaniSegmentationForExactMatch", 0.0, 0.99));
                    return new SimpleMatchResult(MatchResult.Type.OVERRIDE, 0.99, Collections.emptyList(),
                            Collections.singletonList(leftToken),
                            Collections.singletonList(rightToken),
                            sNorm,
                            tNorm,
                            Collections.singletonList(mrt),
                            Collections.emptyList(),
                            annotations,
                            debugInfo.toString(),
                            explainInfo);
                }
            }
        }
        return alignAndScore(sToks.tokens, tToks.tokens, debugInfo, explainInfo, nameLengthDistance, regionOfOriginMatches);
    }

    /**
     * Groups the tokens of the translations by position. Only translations with as many tokens
     * as the first one are used.
     *
     * @param translations the translations, may be null
     * @return for each token position, the set of translated tokens at that position
     */
    static List<Set<String>> getOrganizedTranslations(String[] translations) {
        // A null or empty array gives an empty list; get(0) is reached only when a first element
        // exists.
        List<String[]> tokenizedTranslations = Stream.ofNullable(translations)
                .flatMap(Arrays::stream)
                .map(NameStringNormalizer::tokenize)
                .collect(Collectors.toList());
        // Translations whose token count differs from the first one's are left out. If they
        // tokenize to [a, b], [c, d] and [e], the result is [{a, c}, {b, d}].
        List<String[]> filteredTranslations = tokenizedTranslations.stream()
                .filter(array -> array.length == tokenizedTranslations.get(0).length)
                .collect(Collectors.toList());
        List<Set<String>> translationsList = new ArrayList<>();
        // After the filter every row has the same length, so this is that length, or 0 when there
        // are no rows.
        int maxTranslationsPerToken = filteredTranslations.stream().mapToInt(row -> row.length).max().orElse(0);
        for (int i = 0; i < maxTranslationsPerToken; i++) {
            Set<String> translationsPerToken = new HashSet<>();
            for (String[] translation : filteredTranslations) {
                if (i < translation.length) {
                    translationsPerToken.add(translation[i]);
                }
            }
            translationsList.add(translationsPerToken);
        }
        return translationsList;
    }

    /**
     * Tokenizes a name and builds its weighted tokens.
     * @param doFieldedMatch Whether to account for fielded data.
     * @param useAlternateTokenization Whether the alternate tokenization is used.
     * @param name Computation is against the tokens of this name. 
     * @param otherName The other name of the pair being scored.
     * @param debugInfo Appended to with details of the computation.
     * @param explainInfo Essential information that better explains the behaviour
     * @return Tokenization consisting of the name tokens and types
     */
    Tokenization getTokens(boolean doFieldedMatch, boolean useAlternateTokenization, Name name, Name otherName,
            StringBuilder debugInfo, NameInputInfo explainInfo) {
        String[] fields = name.getFieldedLatnData();
        // Original strings are split up along with the latn strings; translations are kept per token.
        List<List<Set<String>>> translations = new ArrayList<>();
        String[][] strings;
        Span[] spans;
        String[][] originalStrings;
        int len = 0;
        boolean alternate = false;
        // Prototokens are decided for the pair, so both names of a pair make the same choice.
        boolean shouldAccountForPrototokens = shouldAccountForPrototokens(name, otherName);
        if (name.getTokenSpanAlternatives() == null) {
            spans = null;
        } else {
            spans = name.getTokenSpanAlternatives()[0];
        }
        if (fields != null && doFieldedMatch) {
            String[] originalFields = name.getFieldedCompletedData();
            assert originalFields != null;
            assert originalFields.length == fields.length;
            strings = new String[fields.length][];
            originalStrings = new String[fields.length][];
            translations = new ArrayList<>();
            for (int f = 0; f < fields.length; f++) {
                // The unknown-field marker uses the same tokenization for data and original.
                if ("*?*".equals(fields[f])) {
                    strings[f] = Name.UNKNOWN_FIELD_MARKER_TOKENIZATION;
                    originalStrings[f] = Name.UNKNOWN_FIELD_MARKER_TOKENIZATION;
                } else if (useAlternateTokenization) {
                    StringTokenization tokenization = alternateTokenize(fields[f], name, f + 1,
                            fields.length, otherName.getLatnData());
                    alternate = alternate || tokenization.alternate;
                    strings[f] = NameStringNormalizer.tokenize(tokenization.data);
                    // Alternate tokenization only happens for Latn script.
                    assert name.getScript() == ISO15924.Latn;
                    originalStrings[f] = strings[f];
                } else if (params.splitTokens) {
                    strings[f] = NameStringNormalizer.tokenize(fields[f]);
                    originalStrings[f] = NameStringNormalizer.tokenize(originalFields[f]);
                } else {
                    strings[f] = new String[] {fields[f]};
                    originalStrings[f] = new String[] {originalFields[f]};
                }
                // alignTokens may replace strings[f] and originalStrings[f], so the length must be
                // read after it.
                alignTokens(originalStrings, strings, f, name, shouldAccountForPrototokens);
                len += strings[f].length;
            }
            // Spans don't correspond to alternately tokenized fields.
            if (alternate) {
                // Once any field is split, the first span alternative no longer matches the
                // tokens.
                spans = null;
            }
        } else {
            // If using the alternate tokenization, we'll need to find alternate token spans, too.
            if (useAlternateTokenization) {
                StringTokenization tokenization = alternateTokenize(name.getLatnData(), name, -1,
                        -1, otherName.getLatnData());
                alternate = tokenization.alternate;
                strings = new String[][] {NameStringNormalizer.tokenize(tokenization.data)};
                assert name.getScript() == ISO15924.Latn;
                originalStrings = strings;
                if (alternate) {
                    // Without a split, the first span alternative still applies.
                    spans = findAlternateSpans(tokenization, name);
                }
            } else if (params.splitTokens) {
                String latnData;
                // Empty latn data with prototokens falls back to the raw data. Locale.ROOT keeps
                // the lowercasing the same under every default locale.
                if (shouldAccountForPrototokens && name.getLatnData().isEmpty()) {
                    latnData = name.getData().toLowerCase(Locale.ROOT);
                } else {
                    latnData = name.getLatnData();
                }
                strings = new String[][] {NameStringNormalizer.tokenize(latnData)};
                if (!name.haveCompletedData() && shouldAccountForPrototokens) {
                    originalStrings = new String[][] {NameStringNormalizer.tokenize(name.getData().toLowerCase(Locale.ROOT))};
                } else {
                    originalStrings = new String[][] {NameStringNormalizer.tokenize(name.getCompletedData())};
                }
                // Translations are kept only for unfielded names; fielded tokens get empty
                // translation sets.
                if (name.getTranslations() != null) {
                    translations.add(getOrganizedTranslations(name.getTranslations()));
                }
            } else {
                String latnData;
                if (shouldAccountForPrototokens && name.getLatnData().isEmpty()) {
                    latnData = name.getData().toLowerCase(Locale.ROOT);
                } else {
                    latnData = name.getLatnData();
                }
                strings = new String[][] {new String[] {latnData}};
                if (!name.haveCompletedData() && shouldAccountForPrototokens) {
                    originalStrings = new String[][] {new String[] {name.getData().toLowerCase(Locale.ROOT)}};
                } else {
                    originalStrings = new String[][] {new String[] {name.getCompletedData()}};
                }
                if (name.getTranslations() != null) {
                    // Without splitting, the single token takes all translations as one set.
                    translations.add(List.of(new HashSet<>(List.of(name.getTranslations()))));
                }
            }
            alignTokens(originalStrings, strings, 0, name, shouldAccountForPrototokens);
            len = strings[0].length;
        }
        return new Tokenization(alternate, makeTokens(name, otherName, len, spans, strings, originalStrings, translations, debugInfo, explainInfo));
    }

    private NameToken[] makeTokens(Name name,
            Name otherName,
            int len,
            Span[] spans,
            String[][] strings,
            String[][] originalStrings,
            List<List<Set<String>>> translations,
            StringBuilder debugInfo,
            NameInputInfo explainInfo) {
        TokenType[][] tokenTypes;
        if (params.enableAdditionalOnomastics) {
            // tokenTypes is indexed like strings, by field and then by token.
            tokenTypes = DetermineTokenTypes.determineTokenTypes(name, strings);
        } else {
            tokenTypes = DetermineTokenTypes.defaultTokenTypes(name, strings);
        }
        int fieldCount = strings.length;
        if (spans != null && spans.length != len) {
            // Token count and data have been transformed, so spans won't work.
            spans = null;
        }
        // Now make the big token list: Token, rare bin, weight
        NameToken[] rv = new NameToken[len];
        int nameIndex = 0;
        for (int field = 0; field < fieldCount; field++) {
            int fieldLen = strings[field].length;
            for (int fieldIndex = 0; fieldIndex < fieldLen; fieldIndex++) {
                String data = strings[field][fieldIndex];
                TokenType tokenType = TokenType.UNKNOWN;
                if (tokenTypes != null) {
                    tokenType = tokenTypes[field][fieldIndex];
                }
                String originalData = originalStrings[field][fieldIndex];
                // The frequency is looked up on the original token, not on the latn form.
                double bin = tokenLMBin.getTokenFrequency(originalData, name);
                double biasedBin = calculateBiasedBin(bin);
                // For example, bin 4 with frequencyRankBias 0.5 gives a biased bin of 2 and a base
                // weight of 0.5.
                double weight = 1 / biasedBin;
                weight *= params.tokenTypeWeightFactor(tokenType);
                // Apply positional boost
                weight *= positionalWeightAdjustment(nameIndex, len);

                Span span = null;
                if (spans != null) {
                    span = spans[nameIndex];
                }
                // The unknown field marker "*?*" is never an initial, prefix or low weight token.
                boolean isInitial = false;
                boolean isLowWeightToken = false;
                boolean isPrefix = false;
                if (!"*?*".equals(originalData)) {
                    isInitial = UnigramService.isInitial(originalData, name);
                    isPrefix = UnigramService.isPrefix(originalData, name);
                    isLowWeightToken = nameUnigramService.isLowWeightToken(originalData, name);
                }
                Set<String> tokenTranslations = (field < translations.size() && fieldIndex < translations.get(field).size())
                        ? translations.get(field).get(fieldIndex) : new HashSet<>();

                // Tokens beyond the organized translations get an empty set.
                rv[nameIndex] = new NameToken(name, data, originalData, tokenTranslations,
                        nameIndex, field, span, weight, bin, tokenType,
                        isInitial, isLowWeightToken, isPrefix, name.normalizedDataIsCommon(otherName));
                ++nameIndex;
            }
        }
        // len must equal the total token count across fields, which getTokens reads after
        // alignment.
        assert nameIndex == len;

        // Reduce the weights of adjacent tokens whose joined form is relatively common.
        for (int i = 1; i < len; i++) {
            NameToken t0 = rv[i - 1];
            NameToken t1 = rv[i];
            // Unknown field tokens are left out.
            if (!(t0.isUnknownField || t1.isUnknownField)) {
                double weight = 1 / StrictMath.pow(tokenLMBin.getTokenFrequency(t0.originalData + t1.originalData, name), params.frequencyRankBias);
                // beta compares the weight the joined form would have with the sum of the separate
                // weights. rv[i - 1] may already have been reduced by the previous pair, so the
                // reductions compound along the name.
                double beta = weight / (t0.lmWeight + t1.lmWeight);
                // This reduction runs only when no left, right or both-ends boost tokens are
                // configured.
                if (beta < 0.5 && params.leftBoostTokens + params.rightBoostTokens + params.bothEndsBoostTokens == 0) {
                    // The mapping 4 * beta - 1 gives 1/3 at beta = 1/3 and 1 at beta = 0.5, so the
                    // factor is continuous at both ends. For example, beta 0.4 becomes 0.6.
                    if (beta > 1.0 / 3) {
                        // Adjust linearly above 1/3
                        beta = 4 * beta - 1;
                    }
                    t0.lmWeight *= beta;
                    t1.lmWeight *= beta;
                }
            }
        }

        // Boost fields whose share of the total weight is too low.
        double minFieldFraction = params.minFieldWeightFactor / fieldCount;
        // The weights here are not yet normalized, and they include the adjacency reductions
        // above.
        double totalWeight = 0;
        double[] fieldWeights = new double[fieldCount];
        for (NameToken t : rv) {
            totalWeight += t.lmWeight;
            fieldWeights[t.field0] += t.lmWeight;
        }
        double smallestFieldWeight = fieldWeights[0];
        for (int i = 1; i < fieldCount; i++) {
            if (fieldWeights[i] < smallestFieldWeight) {
                smallestFieldWeight = fieldWeights[i];
            }
        }

        // Adding delta to every field's weight raises the smallest field to exactly
        // minFieldFraction of the new total, since smallest + delta = minFieldFraction * (total +
        // fieldCount * delta). With fields of weight 0.9 and 0.1 and minFieldWeightFactor 0.5,
        // minFieldFraction is 0.25. Then delta is (0.25 - 0.1) / 0.5 = 0.3, and the fields become
        // 1.2 and 0.4, which is a 0.25 share.
        double delta = (minFieldFraction * totalWeight - smallestFieldWeight) / (1 - minFieldFraction * fieldCount);
        // delta is positive only when the smallest field's share is below minFieldFraction.
        if (delta > 0) {
            double[] adjustments = new double[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                // Scaling a field's tokens by this factor turns its weight into fieldWeights[i] +
                // delta, so every field gains the same absolute amount.
                adjustments[i] = (fieldWeights[i] + delta) / fieldWeights[i];
            }
            // Adjust weights and sum them up
            totalWeight = 0;
            for (NameToken t : rv) {
                t.lmWeight *= adjustments[t.field0];
                totalWeight += t.lmWeight;
            }
        }
        assert totalWeight != 0 || rv.length == 0;

        // Normalize the weights.
        for (NameToken t : rv) {
            // After this loop, the weights of a name sum to 1.
            t.lmWeight /= totalWeight;
            // The biased bin is recomputed only for the debug and explain output.
            double biasedBin = calculateBiasedBin(t.lmBin);
            if ("*?*".equals(t.originalData)) {
                writeDebugInfo(debugInfo, " (unknown) bin=%.1f (w/bias = %.4f)", t.lmBin, biasedBin);
                if (includeExplainInfo) {
                    explainInfo.addToken("", "unknown", t.lmBin, biasedBin, t.lmWeight, tokenTypes != null ? t.type : null);
                }
            } else {
                writeDebugInfo(debugInfo, " %s (%s) bin=%.1f (w/bias = %.4f)", t.originalData, t.data, t.lmBin, biasedBin);
                if (includeExplainInfo) {
                    explainInfo.addToken(t.originalData, t.data, t.lmBin, biasedBin, t.lmWeight, tokenTypes != null ? t.type : null);
                }
            }
        }
        return rv;
    }

    private double calculateBiasedBin(double bin) {
        return StrictMath.pow(bin, params.frequencyRankBias);
    }

    /**
     * Weight adjustment by token position. Static boosts apply to the configured end tokens;
     * otherwise the boost varies smoothly from the center to the ends.
     *
     * @param i is token number
     * @param len is number of tokens:
     * @return the weight factor
     */

    private double positionalWeightAdjustment(int i, int len) {
        // A single token has no position to boost, and this also keeps imax from being 0 in the
        // division below.
        if (len < 2) {
            return 1.0;
        }
        // If staticBoostValue has been set, use it for the boosted tokens.
        if (params.staticBoostValue >= Double.MIN_VALUE) {
            // The test above holds for any positive staticBoostValue, so a zero value falls
            // through to the smooth curve.
            boolean leftBoost = (params.leftBoostTokens > 0 && (i < params.leftBoostTokens));
            boolean rightBoost = (params.rightBoostTokens > 0 && (i >= len - params.rightBoostTokens));
            boolean bothBoost = (params.bothEndsBoostTokens > 0
                    && ((i < params.bothEndsBoostTokens) || i >= len - params.bothEndsBoostTokens));
            if (leftBoost || rightBoost || bothBoost) {
                return params.staticBoostValue;
            }
        }
        // x runs from -1 at the left end to +1 at the right end, 0 at the center.
        int imax = len - 1;
        // x is -1 for the first token, 0 at the centre and +1 for the last; with 3 tokens, i = 0,
        // 1, 2 gives x = -1, 0, 1. The factor is 1 + bothEnds * x^2 + (right - left) * x. So the
        // first token gets 1 + bothEnds + left - right, and the last gets 1 + bothEnds + right -
        // left.
        double x = (2.0 * i - imax) / (imax);
        // The weight is a quadratic in x that is 1 at the center.
        return 1 + (params.boostWeightAtBothEnds * x
                + params.boostWeightAtRightEnd - params.boostWeightAtLeftEnd) * x;
    }

    private static final class CandidatePair {

        final Name sName;
        final Name tName;
        double estimate;

        CandidatePair(Name sName, Name tName) {
            this.sName = sName;
            this.tName = tName;
            // The estimate is computed for every pair, whether or not the pairs are later sorted.
            this.estimate = StringUtils.jaccardBigramSimilarity(sName.getLatnData(), tName.getLatnData());
        }
    }

    /**
     * A tuple with a score.
     */
    final class ScoreTuple extends MatchTile {
        final NameToken stk;
        final NameToken ttk;
        final double oScore;
        final double tScore;
        final SpanMatch.Reason reason;

        ScoreTuple(NameToken stk, NameToken ttk, double oScore, double tScore, double weight, SpanMatch.Reason reason) {
            // The tile value is the gain, in weighted reciprocal score, of taking this tuple
            // instead of scoring its tokens at estimatedConflictOrDeletionScore. It is positive
            // only when tScore is above that estimate, and the 1x1 and NxM generators add a tuple
            // only then. For example, an estimate of 0.5, a tScore of 0.8 and a weight of 0.3 give
            // 0.3 * (2 - 1.25) = 0.225. Deletion and conflict tuples pass weight 0.0 and so have
            // value 0.
            super(weight * (1.0 / params.estimatedConflictOrDeletionScore - 1.0 / tScore),
                    stk == null ? -1 : stk.index0,
                            stk == null ? -1 : stk.index1,
                                    ttk == null ? -1 : ttk.index0,
                                            ttk == null ? -1 : ttk.index1);
            this.stk = stk;
            this.ttk = ttk;
            this.oScore = oScore;
            this.tScore = tScore;
            this.reason = reason;
        }

        /**
         * For debugging.
         * @return String
         */
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s == %s\t\tt=%.4f %s%s (s=%d q=%.4f o=%.4f)",
                    (stk == null ? "<DEL>" : stk), (ttk == null ? "<DEL>" : ttk),
                    tScore,
                    (marked ? "! " : ""),
                    reason,
                    size,
                    qScore,
                    oScore);
        }
    }

    /**
     * Assigns coordinates to the tokens of both names. Tokens of a field shared by both names are
     * spread over the same range; there is also a second set of coordinates that ignores fields.
     *
     * @param s source tokens
     * @param t target tokens
     */

    private static void initCoords(NameToken[] s, NameToken[] t) {
        int i = 0;
        int j = 0;
        double coord = 0.0;
        while (i < s.length && j < t.length) {
            int sField = s[i].field0;
            int tField = t[j].field0;
            if (sField < tField) {
                s[i++].coord0 = coord++;
            } else if (tField < sField) {
                t[j++].coord0 = coord++;
            } else {
                int iNext = i + 1;
                int jNext = j + 1;
                for (; iNext < s.length && s[iNext].field0 == sField; ++iNext) {
                    // nothing
                }
                for (; jNext < t.length && t[jNext].field0 == tField; ++jNext) {
                    // nothing
                }
                int iSpan = iNext - 1 - i;
                int jSpan = jNext - 1 - j;
                int denominator = iSpan + jSpan;
                // The deltas make both token ranges end at the same coordinate, since iSpan *
                // iDelta = jSpan * jDelta = 2 * iSpan * jSpan / (iSpan + jSpan). With 3 source
                // tokens (iSpan 2) and 2 target tokens (jSpan 1), s gets coord, +0.667 and +1.333,
                // and t gets coord and +1.333. When both fields have one token the denominator is
                // 0 and both tokens sit at coord.
                double iDelta = denominator == 0 ? 1.0 : (2.0 * jSpan) / denominator;
                double jDelta = denominator == 0 ? 1.0 : (2.0 * iSpan) / denominator;
                for (int ix = 0; ix <= iSpan; ++ix) {
                    s[i + ix].coord0 = coord + ix * iDelta;
                }
                for (int jx = 0; jx <= jSpan; ++jx) {
                    t[j + jx].coord0 = coord + jx * jDelta;
                }
                // The next field starts one unit after the shared end point of this one.
                coord += 1 + iSpan * iDelta;
                i = iNext;
                j = jNext;
            }
        }
        // Fields present in only one name, and the leftovers once the other name runs out, take
        // consecutive whole coordinates.
        while (i < s.length) {
            s[i++].coord0 = coord++;
        }
        while (j < t.length) {
            t[j++].coord0 = coord++;
        }

        // Now do coords that ignore fields.
        int ilast = s.length - 1;
        int jlast = t.length - 1;
        int denominatorX = ilast + jlast;
        // Ignoring fields, both names are spread over the same range in the same way. If one name
        // has a single token, the other name's delta is 0 and all its tokens get coordinate 0.
        double iDeltaX = denominatorX == 0 ? 1.0 : (2.0 * jlast) / denominatorX;
        double jDeltaX = denominatorX == 0 ? 1.0 : (2.0 * ilast) / denominatorX;
        for (i = 0; i <= ilast; ++i) {
            s[i].coord0IgnoreFields = i * iDeltaX;
        }
        for (j = 0; j <= jlast; ++j) {
            t[j].coord0IgnoreFields = j * jDeltaX;
        }
        // A single token starts and ends at the same place, so both coordinate ends begin equal.
        for (NameToken sTok : s) {
            sTok.coord1 = sTok.coord0;
            sTok.coord1IgnoreFields = sTok.coord0IgnoreFields;
        }
        for (NameToken tTok : t) {
            tTok.coord1 = tTok.coord0;
            tTok.coord1IgnoreFields = tTok.coord0IgnoreFields;
        }
    }

    /**
     * Computes a reordering correction from the positions of the matched tokens. It is 0 when
     * either name has fewer than three tokens or fewer than three tokens were matched.
     *
     * @param slength number of source tokens
     * @param tlength number of target tokens
     * @param tuples the selected tuples
     * @return the correction
     */

    private static double reorderingCorrection(int slength,
            int tlength,
            List<ScoreTuple> tuples)
    {
        if (slength < 3 || tlength < 3) {
            return 0.0;
        } else {
            // tlength is at least 3 here, so tlength - 1 is never zero.
            double slope = (double) (slength - 1) / (tlength - 1);
            double iCoef = 0.5 / slength;
            double jCoef = iCoef * slope;
            double min = 2.0;
            double max = -2.0;
            int count = 0;
            for (ScoreTuple tuple : tuples) {
                NameToken x = tuple.stk;
                NameToken y = tuple.ttk;

                if (x != null && y != null && !tuple.reason.isConflict()) {
                    // index0 + index1 is twice the centre of a token span, so a joined token is
                    // placed halfway between its ends.
                    int i = x.index0 + x.index1;
                    int j = y.index0 + y.index1;
                    // A join that wraps past the end has index1 below index0. Adding the length
                    // moves its centre to the wrapped side.
                    if (x.index1 < x.index0) {
                        i += slength;
                    }
                    if (y.index1 < y.index0) {
                        j += tlength;
                    }
                    // 5.0 keeps the value positive before taking the fractional part.
                    double proj = (5.0 + i * iCoef - j * jCoef) % 1.0;
                    min = Math.min(min, proj);
                    max = Math.max(max, proj);
                    ++count;
                }
            }
            // Too few matches to determine a reordering.
            if (count < 3) {
                return 0.0;
            } else {
                assert 0.0 <= min && min <= max && max <= 1.0;
                double top = 1.0 - max;
                // The result is 0 when any projection lies at 0. It grows as all projections move
                // away from 0 toward 0.5, where it reaches 1. In the rotation example min = max =
                // 0.667 and top = 0.333, so the value is 2 * 0.333 * 1.0 = 0.667.
                return 2 * Math.min(min, top) * (top + min);
            }
        }
    }

    /***
    * Computes the average four corner code similarity of the matched Hani tokens.
    * @param tuples Final tuple list after conflict, deletion is being resolved
    * @return the average similarity, or 1.0 if no tuple was compared
     */

    private double haniFourCornerCodeSimilarity(List<ScoreTuple> tuples) {
        double avgDistance = 0.0;
        int count = 0;
        for (ScoreTuple tuple : tuples) {
            NameToken x = tuple.stk;
            NameToken y = tuple.ttk;
            // minDistance is always lowered in the loop below, since both candidate lists hold at
            // least one entry.
            int minDistance = Integer.MAX_VALUE;
            // only matched tokens with these reasons are compared
            if (null != x && null != y && (tuple.reason == SpanMatch.Reason.HMM_MATCH || tuple.reason == SpanMatch.Reason.MATCH
                    || tuple.reason == SpanMatch.Reason.LANGUAGE_SPECIFIC_MATCH)) {

                List<List<Integer>> xCodes = generateHaniFourCornerCodes(x.originalData);
                List<List<Integer>> yCodes = generateHaniFourCornerCodes(y.originalData);

                List<List<Integer>> xCandidates = generatePermutations(xCodes, new ArrayList<>(), 0, xCodes.size(), new ArrayList<>());
                List<List<Integer>> yCandidates = generatePermutations(yCodes, new ArrayList<>(), 0, yCodes.size(), new ArrayList<>());

                // find the max length between the two tokens
                int longerLength = Math.max(x.data.length(), y.data.length());

                for (List<Integer> xCandidate : xCandidates) {
                    for (List<Integer> yCandidate : yCandidates) {
                        // The edit distance counts whole codes. One differing code between
                        // two-character tokens gives distance 1, and a ratio of 1 - 1/2 = 0.5
                        // against the longer data length.
                        int distance = StringUtils.editDistance(xCandidate, yCandidate, 1, 1, 1);
                        if (distance < minDistance) {
                            minDistance = distance;
                        }
                    }
                }

                // Normalize the minDistance by the max length
                double distanceRatio = 1.0;
                if (longerLength > 0) {
                    distanceRatio = 1.0 - (double) minDistance / longerLength;
                }
                avgDistance += distanceRatio;
                count++;
            }
        }
        // With no compared pair the similarity is 1.0, which leaves the score unchanged in
        // considerHaniFourCornerCodeMismatchCorrection.
        if (0 == count) {
            return 1.0;
        }
        return avgDistance / count;
    }

    /***
     * Fetches the Hani four corner codes for each character of a token.
     * @param token A Hani token
     * @return List<List<Integer>> the codes of each character
     */
    private List<List<Integer>> generateHaniFourCornerCodes(String token) {
        List<List<Integer>> rv = new ArrayList<>();
        if (null != token) {
            for (char c : token.toCharArray()) {
                List<Integer> codes = haniFourCornerCodesT5Table.get(String.valueOf(c));
                rv.add(codes);
            }
        }
        return rv;
    }

    /***
     * A recursive function generating all combinations of the codes of a token's characters.
     * @param codes the codes of the remaining characters
     * @param s the codes chosen so far
     * @param count the number of codes chosen so far
     * @param len the number of characters
     * @param rv the list collecting the combinations
     * @return A list of all the possible combinations.
     */
    private static List<List<Integer>> generatePermutations(List<List<Integer>> codes, List<Integer> s, int count, int len, List<List<Integer>> rv) {
        // An empty code list reaches count == len at once and yields one empty combination, so
        // callers always get at least one candidate.
        if (count == len) {
            rv.add(s);
        }

        if (count < len) {
            List<Integer> l1 = new ArrayList<>(s);
            List<Integer> l2 = new ArrayList<>(s);
            // A character with no codes contributes 0, and only the first two codes of a character
            // are used. A token of n characters therefore yields at most 2^n combinations; for
            // codes [[a], [b, c]] the result is [a, b] and [a, c].
            if (!codes.get(0).isEmpty()) {
                l1.add(codes.get(0).get(0));
            } else {
                l1.add(0);
            }
            generatePermutations(codes.subList(1, codes.size()), l1, count + 1, len, rv);

            if (codes.get(0).size() == 2) {
                l2.add(codes.get(0).get(1));
                generatePermutations(codes.subList(1, codes.size()), l2, count + 1, len, rv);
            }
        }
        return rv;
    }

    private MatchResult alignAndScore(NameToken[] s, NameToken[] t, StringBuilder debugInfo, NameJsonExplainInfo explainInfo,
            double nameLengthDistance, boolean regionOfOriginMatches) throws NameMatchingException {
        // No tokens -> score 0
        if (s.length == 0 || t.length == 0) {
            return includeExplainInfo ? new SimpleMatchResult(0, explainInfo) : new SimpleMatchResult(0);
        }

        // Coordinates must be set before tuples are generated, since the penalties read them.
        initCoords(s, t);

        // Both arrays are non-empty here, which generateAllScoreTuples and
        // generateUnknownScoreTuples rely on.
        List<ScoreTuple> tuples = generateAllScoreTuples(s, t, debugInfo, explainInfo);

        // Pack the tuples and mark the chosen ones. Add conflicts and deletions on unmarked tokens, too.
        List<ScoreTuple> selectedTuples = assignMatchesConflictsAndDeletions(s, t, tuples, debugInfo, explainInfo);

        return computeFinalScore(s, t, tuples, selectedTuples, debugInfo, explainInfo, nameLengthDistance, regionOfOriginMatches);
    }

    /**
     * When a full set of exact matches exists between two names (s, t), return true. If not, return false.
     * A separate (configurable) reorderPenalty is used for this case.
     * @param s the source NameTokens
     * @param t the target NameTokens
     * @return whether a full set of exact matches exists between two names.
     */
    private boolean existsFullSetOfExactMatches(NameToken[] s, NameToken[] t) {
        // Do both names have the same number of tokens?
        if (s.length != t.length) {
            return false;
        }
        // Yes. Now do they contain the same tokens? Keep a track of the number of occurrences of each token.
        Map<String,Integer> counts = new HashMap<>();
        // Counts form a multiset: [a, b, a] against [a, a, b] is a full match, and [a, b, b]
        // against [a, a, b] is not.
        for (NameToken sTok : s) {
            counts.merge(sTok.data, 1, Integer::sum);
        }
        for (NameToken tTok : t) {
            Integer count = counts.get(tTok.data);
            if (count == null || count == 0) {
                return false;
            }
            counts.put(tTok.data, count - 1);
        }
        // The number of tokens is the same and every token of t was found in s,
        // so every token of s is in t as well.
        return true;
    }

    /**
     * Computes the final score from the selected tuples and applies the corrections and biases.
     *
     * @param s source tokens
     * @param t target tokens
     * @param allTuples all generated tuples
     * @param tuples the selected tuples
     * @param debugInfo debug output
     * @param explainInfo explain output
     * @param nameLengthDistance ratio of the shorter to the longer normalized name length
     * @param regionOfOriginMatches whether both names have the same region of origin
     * @return MatchResult
     */
    private MatchResult computeFinalScore(
            NameToken[] s, NameToken[] t,
            List<ScoreTuple> allTuples,
            List<ScoreTuple> tuples,
            StringBuilder debugInfo, NameJsonExplainInfo explainInfo, double nameLengthDistance,
            boolean regionOfOriginMatches) {

        int ilast = s.length - 1;
        int jlast = t.length - 1;
        List<MatchResultAnnotation> annotations = new ArrayList<>();
        boolean firstAlignedToLast = false;
        ScoreNumbers numbers = new ScoreNumbers();
        for (ScoreTuple tuple : tuples) {
            NameToken stk = tuple.stk;
            NameToken ttk = tuple.ttk;
            numbers.updateFromTuple(tuple);

            if (stk != null && ttk != null) {
                boolean hunEng = stk.name.getLanguage() == LanguageCode.HUNGARIAN
                        && ttk.name.getLanguage() == LanguageCode.ENGLISH
                        || stk.name.getLanguage() == LanguageCode.ENGLISH
                        && ttk.name.getLanguage() == LanguageCode.HUNGARIAN;
                // Note whether a first token is aligned to the last token of the other name,
                // except between Hungarian and English names.
                if (!hunEng && ilast != 0 && jlast != 0
                        && ((stk.index1 == 0 && ttk.index0 == jlast) || (stk.index0 == ilast && ttk.index1 == 0))) {
                    // A tuple counts when its source part ends at the first token and its target
                    // part starts at the last, or the reverse. Once set, the flag stays set.
                    firstAlignedToLast = true;
                }
            }

            writeDebugInfo(debugInfo, "%s", tuple);
            if (includeExplainInfo) {
                explainInfo.addTuple(tuple.oScore, tuple.tScore, tuple.stk != null ? tuple.stk.data : "", tuple.ttk != null ? tuple.ttk.data : "",
                        true, tuple.reason,
                        tuple.xmin, tuple.xmax, tuple.ymin, tuple.ymax);
            }
        }

        // The corrections apply in this order to the running score. Since they mix powers and
        // products, changing the order changes the result.
        double finalScore = originalScore(numbers, debugInfo, explainInfo, annotations);
        finalScore = considerReorderingCorrection(finalScore, s, t, tuples, debugInfo, explainInfo, annotations);
        finalScore = considerGenderCorrection(finalScore, s, t, tuples, firstAlignedToLast, debugInfo, explainInfo, annotations);
        if (params.nameLengthMismatchPenalty > 0.0) {
            finalScore = considerNameLengthMismatchCorrection(finalScore, nameLengthDistance, tuples, debugInfo, explainInfo, annotations);
        }
        // Only ISO15924.Hani is tested here, unlike isHaniScript, so Jpan, Hans and Hant names
        // skip this check.
        if (params.haniFourCornerCodeMismatchPenalty > 0.0 && s[0].name.getScript() == ISO15924.Hani && t[0].name.getScript() == ISO15924.Hani) {
            finalScore = considerHaniFourCornerCodeMismatchCorrection(finalScore, tuples, debugInfo, explainInfo, annotations);
        }
        if (regionOfOriginMatches) {
            double beforeRoo = finalScore;
            finalScore = params.applyRegionOfOriginBias(finalScore);
            if (finalScore != beforeRoo) {
                writeDebugInfo(debugInfo, "Region of Origin bias: %.4f -> %.4f", beforeRoo, finalScore);
                if (includeExplainInfo) {
                    explainInfo.addScoreAdjustment(beforeRoo, finalScore, "regionOfOriginBias");
                }
                annotations.add(new MatchResultAnnotation("Region of Origin bias", beforeRoo, finalScore));
            }
        }
        double beforeScore = finalScore;
        finalScore = params.applyFinalBias(finalScore);
        writeDebugInfo(debugInfo, "Final bias: %.4f -> %.4f", beforeScore, finalScore);
        if (includeExplainInfo) {
            explainInfo.addScoreAdjustment(beforeScore, finalScore, "finalBias");
        }
        annotations.add(new MatchResultAnnotation("Final bias", beforeScore, finalScore));

        String sName = s != null && s.length > 0 ? s[0].name.getData() : null;
        String tName = t != null && t.length > 0 ? t[0].name.getData() : null;
        // With explain info off, every result shares the one static EMPTY_EXPLAIN_INFO.
        return new ReorderingNameScorerResult(finalScore, tuples, allTuples, s, t, sName, tName,
                annotations, includeExplainInfo ? explainInfo : EMPTY_EXPLAIN_INFO);
    }

    private double originalScore(ScoreNumbers numbers, StringBuilder debugInfo, NameJsonExplainInfo explainInfo,
            List<MatchResultAnnotation> annotations) {
        // basicScore must be read before the adjustment, because the adjustment changes the
        // numbers in place. Only the adjusted score is capped at 1.0.
        double score = numbers.basicScore();
        boolean hasOneSidedDeletion = numbers.makeOneSidedDeletionAdjustment(params.adjustOneSidedDeletionScores);
        if (!hasOneSidedDeletion) {
            return score;
        }
        double newScore = Math.min(numbers.basicScore(), 1.0);
        writeDebugInfo(debugInfo, "One-sided deletion boost: %.4f -> %.4f", score, newScore);
        if (includeExplainInfo) {
            explainInfo.addScoreAdjustment(score, newScore, "adjustOneSidedDeletionScores");
        }
        annotations.add(new MatchResultAnnotation("One-sided deletion boost", score, newScore));
        return newScore;
    }

    private double considerReorderingCorrection(double score, NameToken[] s, NameToken[] t,
            List<ScoreTuple> tuples, StringBuilder debugInfo, NameJsonExplainInfo explainInfo,
            List<MatchResultAnnotation> annotations) {
        double correction = reorderingCorrection(s.length, t.length, tuples);
        if (correction > params.reorderCorrectionThreshold) {
            // The exponent is 1 - reorderCorrection * (correction - threshold). With
            // reorderCorrection 0.5, threshold 0.1 and correction 0.667, the exponent is 0.717, so
            // a score of 0.8 becomes about 0.852. A positive reorderCorrection gives an exponent
            // below 1, which raises a score below 1.
            double newScore = StrictMath.pow(score, 1.0 - (params.reorderCorrection
                    * (correction - params.reorderCorrectionThreshold)));
            writeDebugInfo(debugInfo, "Reordering correction (%.4f): %.4f -> %.4f", correction, score, newScore);
            if (includeExplainInfo) {
                explainInfo.addScoreAdjustment(score, newScore, "reorderCorrection");
            }
            annotations.add(new MatchResultAnnotation("Reordering correction", score, newScore, correction));
            return newScore;
        }
        return score;
    }

    private double considerGenderCorrection(double score, NameToken[] s, NameToken[] t,
            List<ScoreTuple> tuples, boolean firstAlignedToLast, StringBuilder debugInfo,
            NameJsonExplainInfo explainInfo,
            List<MatchResultAnnotation> annotations) {
        // A source token stays valid if at least one pairing with the other name has no override.
        // Target tokens with any override are collected separately.
        List<NameToken> sValid = new ArrayList<>(Collections.nCopies(s.length, null));
        List<NameToken> tValid = new ArrayList<>(Collections.nCopies(t.length, null));
        Set<NameToken> overridenTokens = new HashSet<>();
        for (int i = 0; i < s.length; i++) {
            for (int j = 0; j < t.length; j++) {
                // Tokens with an override are collected; the others take part in the gender check.
                boolean overrideFoundForCurrentToken = tokenExpander != null
                        && t[j].getOverride(tokenExpander, s[i], params.overrideSelector) != null;
                if (overrideFoundForCurrentToken) {
                    overridenTokens.add(t[j]);
                } else {
                    sValid.set(i, s[i]);
                    tValid.set(j, t[j]);
                }
            }
        }

        for (ScoreTuple tuple : tuples) {
            // Tokens matched by generalized string similarity are left out of the gender check.
            if (tuple.reason == SpanMatch.Reason.GENERALIZED_STRING_SIMILARITY) {
                // A tuple token that is not in the list gives -1 and leaves the list unchanged.
                int indexOfCurrentSName = sValid.indexOf(tuple.stk);
                if (indexOfCurrentSName >= 0) sValid.set(indexOfCurrentSName, null);
                int indexOfCurrentTName = tValid.indexOf(tuple.ttk);
                if (indexOfCurrentTName >= 0) tValid.set(indexOfCurrentTName, null);
            }
        }
        double penalty;
        String parameter;
        // Only the first token of each side is checked; all tokens of one array belong to the same
        // name.
        if (s[0].name.getLanguage() == t[0].name.getLanguage()) {
            penalty = params.genderConflictPenalty;
            parameter = "genderConflictPenalty";
        } else {
            penalty = params.crossLanguageGenderConflictPenalty;
            parameter = "crossLanguageGenderConflictPenalty";
        }

        GenderIdentifier.Similarity similarity = genderIdentifier.getSimilarityInfo(sValid.toArray(new NameToken[s.length]),
                tValid.toArray(new NameToken[t.length]), firstAlignedToLast, null);
        // If any token the similarity relied on has an override, no gender penalty is applied.
        boolean givenNameOverridesFound = similarity.getNameTokens().stream().anyMatch(overridenTokens::contains);
        if (similarity.getSimilarityScore() < 1.0 && !givenNameOverridesFound) {
            // For example, a similarity of 0.5 with a penalty of 2 multiplies the score by 0.25.
            double newScore = score * StrictMath.pow(similarity.getSimilarityScore(), penalty);
            writeDebugInfo(debugInfo, "Gender correction: %.4f -> %.4f", score, newScore);
            if (includeExplainInfo) {
                explainInfo.addScoreAdjustment(score, newScore, parameter);
            }
            annotations.add(new MatchResultAnnotation("Gender correction", score, newScore));
            return newScore;
        }
        return score;
    }

    private double considerNameLengthMismatchCorrection(double score, double nameLengthDistance,
            List<ScoreTuple> tuples, StringBuilder debugInfo, NameJsonExplainInfo explainInfo,
            List<MatchResultAnnotation> annotations) {
        if (nameLengthDistance >= 1.0) {
            return score;
        }
        // Any length-altering reason among the selected tuples disables this penalty.
        for (ScoreTuple st : tuples) {
            if (st.reason.isLengthAltering()) {
                // disable the length criterion when there were alterations.
                return score;
            }
        }
        if (nameLengthDistance < 1.0) {
            // For example, lengths 8 and 10 give 0.8. With a penalty of 2, the score is multiplied
            // by 0.64.
            double newScore = score * StrictMath.pow(nameLengthDistance,
                    params.nameLengthMismatchPenalty);
            writeDebugInfo(debugInfo, "Name length mismatch correction: %.4f -> %.4f", score, newScore);
            if (includeExplainInfo) {
                explainInfo.addScoreAdjustment(score, newScore, "nameLengthMismatchPenalty");
            }
            annotations.add(new MatchResultAnnotation("Name length mismatch correction", score, newScore));
            return newScore;
        }
        return score;
    }

    private double considerHaniFourCornerCodeMismatchCorrection(double score, List<ScoreTuple> tuples,
            StringBuilder debugInfo, NameJsonExplainInfo explainInfo, List<MatchResultAnnotation> annotations ) {
        double similarity = haniFourCornerCodeSimilarity(tuples);
        if (similarity < 1.0) {
            // For example, a similarity of 0.5 with a penalty of 1 halves the score.
            double newScore = score * StrictMath.pow(similarity, params.haniFourCornerCodeMismatchPenalty);
            writeDebugInfo(debugInfo, "Hani four corner code mismatch correction: %.4f -> %.4f", score, newScore);
            if (includeExplainInfo) {
                explainInfo.addScoreAdjustment(score, newScore, "haniFourCornerCodeMismatchPenalty");
            }
            annotations.add(new MatchResultAnnotation("Hani four corner code mismatch correction", score, newScore));
            return newScore;
        }
        return score;
    }

    /**
     * Generates the 1x1, NxM and unknown field score tuples.
     *
     * @param s source
     * @param t target
     * @return the tuples
     * @throws NameMatchingException 
     */
    private List<ScoreTuple> generateAllScoreTuples(NameToken[] s, NameToken[] t, StringBuilder debugInfo,
            NameJsonExplainInfo explainInfo) throws NameMatchingException {
        int ilast = s.length - 1;
        int jlast = t.length - 1;
        // maxDistance is the largest first-to-last distance between the names under either
        // coordinate set, so initCoords must already have run. Capping the penalty at 0.9999 /
        // maxDistance keeps the exponent in applyReorderPenalty below 1 for distances up to
        // maxDistance. The factor therefore stays above about 0.368. If both names are a single
        // token at coordinate 0, maxDistance is 0, the cap is infinite, and reorderPenalty is used
        // as is.
        double maxDistance = Math.max(Math.max(Math.abs(t[jlast].coord0 - s[0].coord0),
                Math.abs(s[ilast].coord0 - t[0].coord0)),
                Math.max(Math.abs(t[jlast].coord0IgnoreFields - s[0].coord0IgnoreFields),
                        Math.abs(s[ilast].coord0IgnoreFields - t[0].coord0IgnoreFields)));
        boolean useExactMatchReorderPenalty = params.enableReorderPenaltyForExactMatch && existsFullSetOfExactMatches(s, t);
        double reorderPenalty = useExactMatchReorderPenalty
                ? params.reorderPenaltyForExactMatch
                : params.reorderPenalty;
        // Keep the reorder penalty over the largest distance below 1.
        double localReorderPenalty = Math.min(reorderPenalty, 0.9999 / maxDistance); 
        AffixInfo[][] affixData = new AffixInfo[s.length][t.length];
        // generate1x1ScoreTuples fills affixData, which generateNxMScoreTuples reads, so this
        // order must stay.
        List<ScoreTuple> tuples = generate1x1ScoreTuples(s, t, localReorderPenalty, affixData, debugInfo, explainInfo);
        generateNxMScoreTuples(s, t, localReorderPenalty, affixData, tuples, debugInfo, explainInfo);
        generateUnknownScoreTuples(s, t, localReorderPenalty, tuples, debugInfo, explainInfo);
        return tuples;
    }
    
    private List<ScoreTuple> generate1x1ScoreTuples(NameToken[] s,
            NameToken[] t,
            double localReorderPenalty,
            AffixInfo[][] affixData,
            StringBuilder debugInfo,
            NameJsonExplainInfo explainInfo) throws NameMatchingException {
        // Let each scorer prepare for this pair of names.
        List<TokenScorer> preparedtokenscorers = new ArrayList<>();
        for (TokenScorer scorer : ts) {
            preparedtokenscorers.add(scorer.prepare(s, t, params.alwaysComputeSuffixes));
        }
        List<ScoreTuple> tuples = new ArrayList<>();
        BetaFlags betaFlags = new BetaFlags(s.length, t.length);

        // The loops run i-major and j-minor, and flags are only set at (i + 1, j), (i, j + 1) or
        // beyond. Every flag is therefore set before its pair is scored.
        for (int i = 0; i < s.length; i++) {
            if (!s[i].isUnknownField) {
                for (int j = 0; j < t.length; j++) {
                    if (!t[j].isUnknownField) {
                        // Track best score.
                        ScoredTokenData best = ScoredTokenData.NONE;
                        AffixInfo aInfo = null;
                        // Suffixes are computed for a pair when they are always requested, or when
                        // an earlier prefix match flagged the pair.
                        boolean computeSuffixes = params.alwaysComputeSuffixes || betaFlags.isSet(i, j);
                        for (TokenScorer scorer : preparedtokenscorers) {
                            ScoredTokenData scrData = scorer.score(s, t, i, j, computeSuffixes, best);
                            if (scrData.isBetterThan(best)) {
                                best = scrData;
                            }
                            // Affix info is combined from every scorer, not only the one with the
                            // best score.
                            aInfo = AffixInfo.combine(aInfo, scrData.affixInfo);
                        }

                        // Let the sub-scorers contribute affix info.
                        for (SubNameScorer scorer : sns) {
                            aInfo = AffixInfo.combine(aInfo, scorer.info(s, t, i, j, computeSuffixes, best));
                        }
                        // Where a prefix is possible, compute suffixes for the neighboring pairs.
                        if (AffixInfo.iPrefixPossible(aInfo)) {
                            betaFlags.setFlags(i + 1, j, params.joinedTokenLimit - 3);
                        }
                        if (AffixInfo.jPrefixPossible(aInfo)) {
                            betaFlags.setFlags(i, j + 1, params.joinedTokenLimit - 3);
                        }
                        affixData[i][j] = aInfo;

                        writeDebugInfo(debugInfo, " %s %s -> %.4f <%s>%s",
                                s[i], t[j], best.tokenScore,
                                aInfo, betaFlags.isSet(i, j) ? " (b)" : "");
                        // Make tuple or not, based on similarity.
                        if (best.tokenScore > params.conflictThreshold) {
                            // A pair becomes a tuple only above conflictThreshold, and only if the
                            // penalized score still beats estimatedConflictOrDeletionScore. This
                            // keeps every tile value positive.
                            double tScore = smallPenalties(best.tokenScore, s[i], t[j], localReorderPenalty);
                            double weight = doubleLmWeight(s[i], t[j]);
                            if (tScore > params.estimatedConflictOrDeletionScore) {
                                tuples.add(new ScoreTuple(s[i], t[j], best.tokenScore, tScore, weight, best.reason));
                            }
                        }
                        // A good match where one of the names has no gender skips the gender penalty.
                        if (best.tokenScore >= params.genderConflictPenaltyThreshold
                                && (!s[i].name.hasGender() || !t[j].name.hasGender())) {
                            // The gender skip is set whether or not a tuple was added for this
                            // pair.
                            s[i].skipGenderPenalty = true;
                            t[j].skipGenderPenalty = true;
                        }
                    }
                }
            }
        }
        return tuples;
    }
    
    private void generateNxMScoreTuples(NameToken[] s, 
            NameToken[] t, 
            double localReorderPenalty, 
            AffixInfo[][] affixData,
            List<ScoreTuple> tuples, 
            StringBuilder debugInfo, 
            NameJsonExplainInfo explainInfo) throws NameMatchingException { 
        int ilast = s.length - 1;
        int jlast = t.length - 1;
        for (int i0 = 0; i0 <= ilast; i0++) {
            // i1 - i0 + j1 - j0 never exceeds joinedTokenLimit - 2, so the two sides together hold
            // at most joinedTokenLimit tokens. With a limit of 4, the shapes run from 1x1 up to
            // 3x1, 2x2 and 1x3.
            int i1top = i0 + (params.joinedTokenLimit - 2);
            for (int j0 = 0; j0 <= jlast; j0++) {
                // Only try joins where the affix info suggests they may help.
                if (AffixInfo.worthTrying(affixData[i0][j0])) {
                    // The more tokens joined on one side, the fewer may be joined on the other.
                    for (int i1 = Math.min(ilast, i1top); i1 >= i0; i1--) {
                        // The more source tokens are joined, the fewer target tokens may be. Both
                        // i1 and j1 run down to the single-token start.
                        int delta = i1top - i1;
                        for (int j1 = Math.min(jlast, j0 + delta); j1 >= j0; j1--) {
                            if (AffixInfo.worthTrying(affixData[i0][j0], affixData[i1][j1], 
                                    i0, j0, i1, j1, params.affixGlueThreshold)) {
                                NameToken stk = (NameToken)Token.joinTokens(s, i0, i1);
                                NameToken ttk = (NameToken) Token.joinTokens(t, j0, j1);

                                ScoredTokenData best = ScoredTokenData.NONE;

                                // The token scorers are only run on joins of limited size.
                                if (i1 - i0 + (j1 - j0) < params.expensiveScorerJoinedTokenLimit - 1) {
                                    // The token scorers run only when the joined tokens number at
                                    // most expensiveScorerJoinedTokenLimit in total. With a limit
                                    // of 3, a 2x1 join is scored and a 2x2 join is not. The
                                    // sub-name scorers below always run.
                                    for (TokenScorer scorer : ts) {
                                        ScoredTokenData std = scorer.score(stk, ttk, false, best);
                                        if (std.isBetterThan(best)) {
                                            best = std;
                                       }
                                    }
                                }

                                for (SubNameScorer scorer : sns) {
                                    ScoredTokenData std = scorer.score(s, t, affixData, i0, j0, i1, j1, best);
                                    if (std.isBetterThan(best)) {
                                        best = std;
                                   }
                                }
                                writeDebugInfo(debugInfo, " %s %s => %.4f", stk, ttk, best.tokenScore);

                                if (best.tokenScore > params.conflictThreshold) {
                                    double tScore = largePenalties(best.tokenScore, stk, ttk, localReorderPenalty);
                                    double weight = doubleLmWeight(stk, ttk);
                                    if (tScore > params.estimatedConflictOrDeletionScore) {
                                        tuples.add(new ScoreTuple(stk, ttk, best.tokenScore, tScore, weight, best.reason));
                                    }
                               }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /*
     * Generates tuples for fields where either name has an unknown field.
     */
    private void generateUnknownScoreTuples(NameToken[] stoks, 
            NameToken[] ttoks, 
            double localReorderPenalty, 
            List<ScoreTuple> tuples, 
            StringBuilder debugInfo, 
            NameJsonExplainInfo explainInfo) { 
        // Only fields present in both names can pair, and the last token's field1 is the highest
        // field of each name. Both arrays are non-empty here.
        int maxField = Math.min(stoks[stoks.length - 1].field1, ttoks[ttoks.length - 1].field1);
        for (int field = 0; field <= maxField; ++field) {
            NameToken s0 = findFieldFirst(field, stoks);
            if (s0 != null) {
                NameToken t0 = findFieldFirst(field, ttoks);
                if (t0 != null) {
                    if (s0.isUnknownField || t0.isUnknownField) {
                        NameToken s1 = findFieldLast(field, stoks);
                        NameToken t1 = findFieldLast(field, ttoks);
                        assert s1 != null && t1 != null;
                        double tokScore;
                        double tScore;
                        // Two single tokens get the 1x1 penalties. Otherwise the whole field on
                        // each side is joined and gets the join penalties.
                        if (s0 == s1 && t0 == t1) {
                            if (s0.isUnknownField && t0.isUnknownField) {
                                tokScore = params.unknownVsUnknownScore;
                            } else {
                                tokScore = params.unknownVsKnownScore;
                            }
                            tScore = smallPenalties(tokScore, s0, t0, localReorderPenalty);
                        } else {
                            // An unknown-field side is expected to be a single token, and the
                            // known side's whole field is joined below.
                            assert !s0.isUnknownField || s0 == s1;
                            assert !t0.isUnknownField || t0 == t1;

                            // Join the tokens of the known field.
                            s0 = (NameToken) Token.joinTokens(stoks, s0.index0, s1.index1);
                            t0 = (NameToken) Token.joinTokens(ttoks, t0.index0, t1.index1);
                            tokScore = params.unknownVsKnownScore;
                            tScore = largePenalties(tokScore, s0, t0, localReorderPenalty);
                        }
                        writeDebugInfo(debugInfo, " %s %s => %.4f", s0, t0, tokScore);
                        tuples.add(new ScoreTuple(s0, t0, tokScore, tScore, doubleLmWeight(s0, t0),
                                SpanMatch.Reason.UNKNOWN_FIELD_MATCH));
                    }
                }
            }
        }
    }

    // pack the tuples
    private List<ScoreTuple> assignMatchesConflictsAndDeletions(NameToken[] s, NameToken[] t, List<ScoreTuple> allTuples,
            StringBuilder debugInfo, NameJsonExplainInfo explainInfo) {
        int ilast = s.length - 1;
        int jlast = t.length - 1;
        // Fields are numbered upward from 0, so a name is treated as fielded only if its last
        // token is in a field above 0. A single field counts as unfielded.
        boolean usingFields = s[ilast].field0 != 0 || t[jlast].field0 != 0;

        // Mark the tuples with a packing routine.
        markGoodScoreTuplePacking(allTuples, debugInfo, explainInfo);

        // Now mark everything that gets matched, recording the first and last token of each selected tuple.
        List<ScoreTuple> selectedTuples = new ArrayList<>();
        // Selected tuples are indexed by their first and by their last token on each side, so gaps
        // can be found from either end.
        ScoreTuple[] matchedS0 = new ScoreTuple[s.length];
        ScoreTuple[] matchedT0 = new ScoreTuple[t.length];
        ScoreTuple[] matchedS1 = new ScoreTuple[s.length];
        ScoreTuple[] matchedT1 = new ScoreTuple[t.length];
        for (ScoreTuple tuple : allTuples) {
            if (tuple.marked) {
                selectedTuples.add(tuple);
                int i0 = tuple.stk.index0;
                int i1 = tuple.stk.index1;
                int j0 = tuple.ttk.index0;
                int j1 = tuple.ttk.index1;
                setMarks(s, i0, i1);
                setMatched(s, i0, i1);
                setMarks(t, j0, j1);
                setMatched(t, j0, j1);
                matchedS0[i0] = tuple;
                matchedS1[i1] = tuple;
                matchedT0[j0] = tuple;
                matchedT1[j1] = tuple;
            }
        }

        // Order matters: gaps within fields are handled first, then cross-field gaps, and last
        // every token still unmarked becomes an out-of-order deletion. setMarks asserts a token is
        // never marked twice, so these passes must not overlap.
        findUnfieldedConflictsAndDeletions(s, t, selectedTuples, usingFields, matchedS1, matchedT1);

        if (usingFields) {
            findCrossFieldConflictsAndDeletions(s, t, 
                    selectedTuples, matchedS0, matchedT0, matchedS1, matchedT1);
        }

        // Both score arguments are the same, so initials get no different score here.
        scoreUnmatchedS(s, 0, ilast, 
                params.outOfOrderDeletionScore, SpanMatch.Reason.OUT_OF_ORDER_DELETION, 
                params.outOfOrderDeletionScore, SpanMatch.Reason.OUT_OF_ORDER_DELETION, 
                selectedTuples);
        scoreUnmatchedT(t, 0, jlast, 
                params.outOfOrderDeletionScore, SpanMatch.Reason.OUT_OF_ORDER_DELETION, 
                params.outOfOrderDeletionScore, SpanMatch.Reason.OUT_OF_ORDER_DELETION, 
                selectedTuples);
        return selectedTuples;
    }
    
    private void markGoodScoreTuplePacking(List<ScoreTuple> tuples, StringBuilder debugInfo, NameJsonExplainInfo explainInfo) {
        // Every tuple here has both tokens, since deletions and conflicts are added only after
        // packing. The explain call below relies on that.
        MatchTile.markGoodMatchTilePacking(tuples);
         writeDebugInfo(debugInfo, " -- All Tuples ------------");
        for (ScoreTuple tpl : tuples) {
             writeDebugInfo(debugInfo, "  %s", tpl);
            if (includeExplainInfo) {
                explainInfo.addTuple(tpl.oScore, tpl.tScore, tpl.stk.data, tpl.ttk.data, false, tpl.reason, tpl.xmin, tpl.xmax,
                        tpl.ymin, tpl.ymax);
            }
        }
         writeDebugInfo(debugInfo, " --------------------------");
    }

    /**
     * Finds conflicts and deletions in the gaps between consecutive matches within a field.
     *
     * @param s source
     * @param t target
     * @param tuples the selected tuples, added to
     * @param usingFields whether the names are fielded
     * @param matchedS1 selected tuples by their last source token
     * @param matchedT1 selected tuples by their last target token
     */
    private void findUnfieldedConflictsAndDeletions(NameToken[] s,
            NameToken[] t,
            List<ScoreTuple> tuples,
            boolean usingFields,
            ScoreTuple[] matchedS1,
            ScoreTuple[] matchedT1) {
        int ilast = s.length - 1;
        int jlast = t.length - 1;
        for (int i = 0; i < s.length; i++) {
            ScoreTuple tuple = matchedS1[i];
            if (tuple != null && tuple.stk.field1 == tuple.ttk.field1) {
                int field = tuple.stk.field1;
                int j = tuple.ttk.index1;
                // matchedS1[i] is non-null, so the search for the next match always ends, at worst
                // back at this tuple.
                ScoreTuple next = nextMatched(matchedS1, i);
                // The gap between this match and the next is taken modulo the lengths, so it may
                // wrap. With 5 source tokens, i = 1 and iNext = 4 give start 2 and count (4 - 1 +
                // 4) % 5 = 2, which is tokens 2 and 3. i = 3 with the next match at 0 gives start
                // 4 and count 1. With a single selected tuple on token 0 of 3, next is that same
                // tuple and the gap is tokens 1 and 2.
                int iNext = next.stk.index0;
                int jNext = next.ttk.index0;
                // The gap is handled only when the next match starts in this field on both sides
                // and the same tuple follows on both sides.
                if (field == next.stk.field0
                        && field == next.ttk.field0) {
                    // The next match must be the same on both sides.
                    if (next == nextMatched(matchedT1, j)) {
                        // In fielded mode, the gap must not wrap around.
                        if (!usingFields || (i < iNext && j < jNext)) {
                            // Deal with the gap (i+1, j+1) ... (iNext - 1, jNext - 1)
                            conflictOrDeletion(s, t,
                                    (i + 1) % s.length,
                                    (j + 1) % t.length,
                                    (iNext - i + ilast) % s.length,
                                    (jNext - j + jlast) % t.length,
                                    !usingFields,
                                    params.conflictScore, SpanMatch.Reason.CONFLICT,
                                    params.deletionScore, SpanMatch.Reason.DELETION,
                                    tuples);
                        }
                    }
                }
            }
        }
    }
    
    private void findCrossFieldConflictsAndDeletions(NameToken[] s, NameToken[] t,
            List<ScoreTuple> tuples,
            ScoreTuple[] matchedS0, ScoreTuple[] matchedT0, 
            ScoreTuple[] matchedS1, ScoreTuple[] matchedT1) {
        // Walk the fields of both names, adding conflicts and deletions for unmatched
        // tokens at the start and end of paired fields and for fields without matches.
        TokenType[] sFieldTypes = getFieldTypes(s);
        TokenType[] tFieldTypes = getFieldTypes(t);
        int i = 0;
        int inext;
        int j = 0;
        int jnext;
        while (i < s.length || j < t.length) {
            // The t side is handled when s is used up or the s field number is not below the t
            // field. Equal numbers mean the field is in both names.
            if (j < t.length && (i >= s.length || s[i].field0 >= t[j].field0)) {
                if (i < s.length && t[j].field0 >= s[i].field0) {
                    // Same field in both names.
                    inext = firstMatchOrNextField(s, i);
                    jnext = firstMatchOrNextField(t, j);
                    // firstMatchOrNextField stops at the first marked token. That token may be a
                    // conflict or deletion marked by the in-field pass, not only a match.
                    if (inext < s.length &&
                            s[inext].field0 == s[i].field0) {
                        // The s field has a match.
                        if (jnext < t.length &&
                                t[jnext].field0 == t[j].field0) {
                            // Both fields have a match. If the first matches are the same tuple,
                            // the tokens before them conflict or are deleted.
                            if (matchedS0[inext] == matchedT0[jnext] && matchedS0[inext] != null) {
                                // Tokens before the first match of a field conflict or are deleted
                                // only when both first matches are the same tuple.
                                conflictOrDeletion(s, t, i, j, inext - i, jnext - j,
                                        false,
                                        params.conflictScore, SpanMatch.Reason.CONFLICT,
                                        params.deletionScore, SpanMatch.Reason.DELETION, tuples);
                            }
                            inext = nextField(s, inext);
                            jnext = nextField(t, jnext);
                            // Back up to the last matched tokens
                            int itemp = lastMatched(s, inext);
                            // lastMatched needs a marked token before jnext, and this branch is
                            // reached only when the field has one.
                            int jtemp = lastMatched(t, jnext);
                            // If the last matches are the same tuple, the tokens after them conflict or are deleted.
                            if (matchedS1[itemp] == matchedT1[jtemp] && matchedS1[itemp] != null) {
                                conflictOrDeletion(s, t, itemp + 1, jtemp + 1, inext - itemp - 1, jnext - jtemp - 1,
                                        false,
                                        params.conflictScore, SpanMatch.Reason.CONFLICT,
                                        params.deletionScore, SpanMatch.Reason.DELETION, tuples);
                            }
                        } else {
                            // Only the s field has a match: the t field is blocked.
                            conflictOrDeletion(s, t, i, j,
                                    0, jnext - j,
                                    false,
                                    0.0, SpanMatch.Reason.NULL,
                                    params.fieldBlockedScore, SpanMatch.Reason.FIELD_BLOCKED, tuples);
                            // The unmatched t field became a field-blocked deletion, and the s
                            // field is skipped as a whole.
                            inext = nextField(s, inext);
                        }
                    } else if (jnext < t.length &&
                            t[jnext].field0 == t[j].field0) {
                        // Only the t field has a match: the s field is blocked.
                        conflictOrDeletion(s, t, i, j, inext - i, 0,
                                false,
                                0.0, SpanMatch.Reason.NULL,
                                params.fieldBlockedScore, SpanMatch.Reason.FIELD_BLOCKED, tuples);
                        jnext = nextField(t, jnext);
                    } else {
                        // Neither field has a match: field conflict.
                        conflictOrDeletion(s, t,
                                i, j, inext - i, jnext - j,
                                false,
                                params.fieldConflictScore, SpanMatch.Reason.FIELD_CONFLICT,
                                0.0, SpanMatch.Reason.NULL, tuples);
                    }
                    // Both walkers move past the current field, so each field is visited once.
                    i = inext;
                    j = jnext;
                } else { // t field without a corresponding s field
                    jnext = firstMatchOrNextField(t, j);
                    if (jnext < t.length && t[jnext].field0 == t[j].field0) {
                        jnext = nextField(t, jnext);
                    } else {
                        // The whole field is unmatched: delete it, scored by field type.
                        double penalty;
                        SpanMatch.Reason reason;
                        // Surname type is tested before given name.
                        if (tFieldTypes[t[j].field0].isSurname()) {
                            penalty = params.surnameFieldDeletionScore;
                            reason = SpanMatch.Reason.SURNAME_DELETION;
                        } else if (tFieldTypes[t[j].field0].isGiven()) {
                            penalty = params.givenFieldDeletionScore;
                            reason = SpanMatch.Reason.GIVEN_NAME_DELETION;
                        } else {
                            penalty = params.fieldDeletionScore;
                            reason = SpanMatch.Reason.FIELD_DELETION;
                        }
                        conflictOrDeletion(s, t, i, j, 0, jnext - j, 
                                false, 
                                0.0, SpanMatch.Reason.NULL, 
                                penalty, reason, 
                                tuples);
                    }
                    j = jnext;
                }
            } else { // s field without a corresponding t field
                inext = firstMatchOrNextField(s, i);
                if (inext < s.length &&
                        s[inext].field0 == s[i].field0) {
                    inext = nextField(s, inext);
                } else {
                    // The whole field is unmatched: delete it, scored by field type.
                    double penalty;
                    SpanMatch.Reason reason;
                    if (sFieldTypes[s[i].field0].isSurname()) {
                        penalty = params.surnameFieldDeletionScore;
                        reason = SpanMatch.Reason.SURNAME_DELETION;
                    } else if (sFieldTypes[s[i].field0].isGiven()) {
                        penalty = params.givenFieldDeletionScore;
                        reason = SpanMatch.Reason.GIVEN_NAME_DELETION;
                    } else {
                        penalty = params.fieldDeletionScore;
                        reason = SpanMatch.Reason.FIELD_DELETION;
                    }
                    conflictOrDeletion(s, t,
                            i, j, inext - i, 0,
                            false,
                            0.0, SpanMatch.Reason.NULL,
                            penalty, reason, tuples);
                }
                i = inext;
            }
        }
    }

    private TokenType[] getFieldTypes(NameToken[] s) {
        int curIndex = -1;
        for (NameToken t : s) {
            curIndex = Math.max(curIndex, t.field0);
        }
        TokenType[] types = new TokenType[curIndex + 1];
        Arrays.fill(types, TokenType.UNKNOWN);

        for (NameToken t : s) {
            // A field's type is its first token type other than UNKNOWN. A field with no such
            // token stays UNKNOWN.
            if (t.type != TokenType.UNKNOWN && types[t.field0] == TokenType.UNKNOWN) {
                types[t.field0] = t.type;
            }
        }
        return types;
    }

    /**
     * Adds a tuple for a deletion or conflict and marks its tokens.
     *
     * @param s source tokens
     * @param t target tokens
     * @param i0 First index of a possible deletion.
     * @param j0 First index of a possible deletion on other name.
     * @param n span size of a possible deletion
     * @param m span size of a possible deletion from other name
     * @param conflictsCanWrap whether a conflict may wrap around the end of the names
     * @param conflict is the conflict score
     * @param conflictReason is the conflict score reason
     * @param deletion is the deletion score
     * @param deletionReason is the deletion score reason
     * @param tuples the tuples, added to
     */
    private void conflictOrDeletion(NameToken[] s, NameToken[] t,
            int i0, int j0, int n, int m,
            boolean conflictsCanWrap,
            double conflict, SpanMatch.Reason conflictReason,
            double deletion, SpanMatch.Reason deletionReason,
            List<ScoreTuple> tuples) {
        // m <= 0 deletes source tokens, n <= 0 deletes target tokens, and both positive make a
        // conflict; with both at 0 nothing is added. The tokens are marked so they are not scored
        // again as out-of-order deletions.
        if (m <= 0) {
            if (n > 0) {
                int i1 = (i0 + n - 1) % s.length;
                // The end index wraps modulo the length, so i0 <= i1 rejects a deletion that would
                // wrap. For example, i0 = 3 and n = 3 over 4 tokens gives i1 = 1.
                if (i0 <= i1) {
                    // A trailing patronymic deletion gets its own score.
                    if (isPatronymicDeletion(s, i0, i1, n)) {
                        deletion = params.trailingPatronymicDeletionScore;
                        deletionReason = SpanMatch.Reason.TRAILING_PATRONYMIC_DELETION;
                    }
                    // Deleting a single initial gets an extra penalty.
                    if (i0 == i1 && s[i0].isInitial) {
                        // This runs after the patronymic check. A single initial that is a
                        // trailing patronymic deletion gets both the patronymic score and the
                        // initials penalty.
                        deletion *= params.initialsDeletionPenalty;
                    }
                    tuples.add(new ScoreTuple((NameToken)Token.joinTokens(s, i0, i1),
                            null, deletion, deletion, 0.0, deletionReason));
                    setMarks(s, i0, i1);
                }
            }
        } else if (n <= 0) {
            int j1 = (j0 + m - 1) % t.length;
            if (j0 <= j1) {
                // A trailing patronymic deletion gets its own score.
                if (isPatronymicDeletion(t, j0, j1, m)) {
                    deletion = params.trailingPatronymicDeletionScore;
                    deletionReason = SpanMatch.Reason.TRAILING_PATRONYMIC_DELETION;
                }
                // Deleting a single initial gets an extra penalty.
                if (j0 == j1 && t[j0].isInitial) {
                    deletion *= params.initialsDeletionPenalty;
                }
                tuples.add(new ScoreTuple(null, (NameToken)Token.joinTokens(t, j0, j1),
                        deletion, deletion, 0.0, deletionReason));
                setMarks(t, j0, j1);
            }
        } else {
            int i1 = (i0 + n - 1) % s.length;
            int j1 = (j0 + m - 1) % t.length;
            // Conflicts may wrap only when the caller allows it, which
            // findUnfieldedConflictsAndDeletions does for unfielded names.
            if (conflictsCanWrap || (i0 <= i1 && j0 <= j1)) {
                // A conflict between two single initials gets its own score.
                if (i0 == i1 && j0 == j1 && s[i0].isInitial && t[j0].isInitial) {
                    conflict = params.initialsConflictScore;
                }
                tuples.add(new ScoreTuple((NameToken)Token.joinTokens(s, i0, i1), 
                        (NameToken)Token.joinTokens(t, j0, j1),
                        conflict, conflict, 0.0, conflictReason));
                setMarks(s, i0, i1);
                setMarks(t, j0, j1);
            }
        }
    }

    private boolean isPatronymicDeletion(NameToken[] s, int i0, int i1, int n) {
        // A deletion of prefix or patronymic tokens, containing a patronymic, that follows a patronymic
        // and is not followed by another patronymic is a trailing patronymic deletion.
        if (i0 - 1 >= 0 && s[i0 - 1].type.isPatronymic()
                && (s[i0].type.isPrefix() || s[i0].type.isPatronymic())) {
            // The span must consist only of prefixes or patronymics, hold at least one patronymic,
            // and have no patronymic after it. i0 + n is the first index after the span, because
            // wrapping spans are rejected before this call.
            boolean containsPatronymic = false;
            boolean onlyPrefixOrPatronymic = true;
            boolean hasPrecedingPatronymic = false;
            boolean lastPatronymic = true;
            for (int i = i0; i <= i1; i++) {
                if (s[i].type.isPatronymic()) {
                    containsPatronymic = true;
                }
                if (!s[i].type.isPrefix() && !s[i].type.isPatronymic()) {
                    onlyPrefixOrPatronymic = false;
                }
            }
            for (int i = 0; i < i0; i++) {
                if (s[i].type.isPatronymic()) {
                    hasPrecedingPatronymic = true;
                }
            }
            for (int i = i0 + n; i < s.length; i++) {
                if (s[i].type.isPatronymic()) {
                    lastPatronymic = false;
                }
            }
            if (containsPatronymic && onlyPrefixOrPatronymic && lastPatronymic && hasPrecedingPatronymic) {
                return true;
            }
        }
        return false;
    }
    
    // Adds a deletion for each unmarked source token; initials get the initial score and reason.
    private void scoreUnmatchedS(NameToken[] s, int i, int i1,
    		double initialScore, SpanMatch.Reason initialReason,
    		double usualScore, SpanMatch.Reason usualReason,
           List<ScoreTuple> tuples) {
       for (; i <= i1; ++i) {
           if (!s[i].marked) {
        	   double score = usualScore;
        	   SpanMatch.Reason reason = usualReason;
        	   if (s[i].isInitial) {
        		   score = initialScore;
        		   reason = initialReason;
        	   }
             // oScore keeps usualScore while tScore carries the initial score. Within this class
             // both are passed equal.
             tuples.add(new ScoreTuple(s[i], null, usualScore, score, 0.0, reason));
             s[i].marked = true;
           }
       }
    }

    // Adds a deletion for each unmarked target token; initials get the initial score and reason.
    private void scoreUnmatchedT(NameToken[] t, int j, int j1,
    		double initialScore, SpanMatch.Reason initialReason,
    		double usualScore, SpanMatch.Reason usualReason,
           List<ScoreTuple> tuples) {
       for (; j <= j1; ++j) {
           if (!t[j].marked) {
        	   double score = usualScore;
        	   SpanMatch.Reason reason = usualReason;
        	   if (t[j].isInitial) {
        		   score = initialScore;
        		   reason = initialReason;
        	   }
             tuples.add(new ScoreTuple(null, t[j], usualScore, score, 0.0, reason));
             t[j].marked = true;
           }
       }
    }

    /**
     * Find the first marked token in the field of token i, or the start of the next field.
     *
     * @param i is the position to start.
     * @return first marked position, or the first position of the next field, or just past the end.
     */
    private static int firstMatchOrNextField(NameToken[] toks, int i) {
        // A marked token at i is returned at once.
        if (!toks[i].marked) {
            int field = toks[i++].field0;
            while (i < toks.length && toks[i].field0 == field && !toks[i].marked) {
                ++i;
            }
        }
        return i;
    }

    /**
     * Find the next field up.
     *
     * @param i is the position to start.
     * @return first position in the new field, or just past the end.
     */
    private static int nextField(NameToken[] toks, int i) {
        int field = toks[i++].field0;
        while (i < toks.length && toks[i].field0 == field) {
            ++i;
        }
        return i;
    }

    /**
     * Find the last marked position before i.
     *
     * @param i is the position to start.
     * @return last marked position before i.
     */
    private static int lastMatched(NameToken[] toks, int i) {
        // There must be a marked token before i, or the index runs below 0.
        do {
            --i;
        } while (!toks[i].marked);
        return i;
    }

    /**
     * Find the first instance of a token in a field.
     *
     * @param field is the field.
     * @return a Token or null.
     */
    private static NameToken findFieldFirst(int field, NameToken[] tokens) {
        for (NameToken tok : tokens) {
            if (tok.field0 == field) {
                return tok;
            }
        }
        return null;
    }

    /**
     * Find the last token of a field.
     *
     * @param field is the field.
     * @return a Token or null.
     */
    private static NameToken findFieldLast(int field, NameToken[] tokens) {
        for (int i = tokens.length - 1; i >= 0; --i) {
            NameToken tok = tokens[i];
            if (tok.field1 == field) {
                return tok;
            }
        }
        return null;
    }

    private static class BetaFlags {

        int rows;
        int jmax;
        boolean[] flags;

        BetaFlags(int rows, int cols) {
            this.rows = rows;
            this.jmax = cols - 1;
            this.flags = new boolean[rows * cols];
        }

        boolean isSet(int i, int j) {
            // Flags are stored column by column, at index i + j * rows.
            return flags[i + j * rows];
        }

        void setFlags(int i0, int j0, int distance) {
            // Flags a triangle: every (i, j) with i >= i0, j >= j0 and (i - i0) + (j - j0) <=
            // distance, clipped to the matrix. Distance 1 at (2, 3) flags (2, 3), (2, 4) and (3,
            // 3). A negative distance flags nothing.
            int maxsum = i0 + j0 + distance;
            for (int i = Math.min(rows - 1, i0 + distance); i >= i0; --i) {
                for (int j = Math.min(jmax, maxsum - i); j >= j0; --j) {
                    flags[i + j * rows] = true;
                }
            }
        }
    }

    /**
     *
     * @param score is original score
     * @param d is scaled distance
     * @param reorderPenalty is a weight
     * @return exp(-a*d) * score
     */

    private static double applyReorderPenalty(double score, double d, double reorderPenalty) {
        // For example, a penalty of 0.2 at distance 2 multiplies the score by exp(-0.4), about
        // 0.670.
        return score * StrictMath.exp(-reorderPenalty * d);
    }

    /**
     * Computes the penalties for a 1x1 tuple.
     *
     * @param tScore the token score
     * @param s is the source token
     * @param t is the target token
     * @param reorderPenalty is X value for reordering penalty function
     */
    private double smallPenalties(double tScore, NameToken s, NameToken t, double reorderPenalty) {
        // The cross-field and cross-surname penalties stack on the reorder penalty.
        double rv = applyReorderPenalty(tScore, s.coordDistanceSmall(t), reorderPenalty);

        if (s.field0 != t.field0) {
            // Tokens in different fields
            rv *= params.crossFieldMatchPenalty;
        }

        // Different kinds of surname.
        if (s.type != t.type && s.type.isSurname() && t.type.isSurname()) {
            rv *= params.crossSurnameMatchPenalty;
        }

        // Weights without the token type factor
        double sweight = s.lmWeight;
        // lmWeight is already normalized. With the type factor removed, the threshold compares
        // against the token's share of its name's weight.
        sweight /= params.tokenTypeWeightFactor(s.type);
        double tweight = t.lmWeight;
        tweight /= params.tokenTypeWeightFactor(t.type);

        // Penalize different familiar tokens that have an override.
        if (!s.data.equals(t.data)
                && sweight > params.familiarTokenThreshold && tweight > params.familiarTokenThreshold
                && null != tokenExpander && null != s.getOverride(tokenExpander, t, params.overrideSelector)) {
            // Only two different tokens whose weights both exceed familiarTokenThreshold, and that
            // have an override between them, get this penalty.
            rv *= params.familiarTokenMismatchPenalty;
        }
        return rv;
    }

    /**
     * Computes the penalties for a joined-token tuple.
     *
     * @param tScore the token score
     * @param s is the source token
     * @param t is the target token
     * @param reorderPenalty is X value for reordering penalty function
     */
    private double largePenalties(double tScore, NameToken s, NameToken t, double reorderPenalty) {
        double rv = applyReorderPenalty(tScore, s.coordDistanceLarge(t), reorderPenalty);

        // The join penalty is skipped when a two-token join with a prefix is matched against Arabic script.
        if ((!s.hasPrefix || s.index0 + 1 != s.index1 || t.name.getScript() != ISO15924.Arab) &&
            (!t.hasPrefix || t.index0 + 1 != t.index1 || s.name.getScript() != ISO15924.Arab)) {
            rv *= params.joinedTokenPenalty;
        }

        if (s.field0 != t.field0 || s.field1 != t.field1) {
            // The join crosses fields.
            rv *= params.crossFieldJoinPenalty;
            // The initial penalty stacks on the cross-field join penalty, and only when the join
            // crosses fields.
            if (s.isInitial || t.isInitial) {
                rv *= params.crossFieldJoinInitialPenalty;
            }
        }

        return rv;
    }

    /**
     * Find the next tuple that has been matched, wrapping around.
     *
     * @param matched is series of matches.
     * @param i is position to start from.
     * @return tuple.
     */
    private ScoreTuple nextMatched(ScoreTuple[] matched, int i) {
        ScoreTuple rv;
        do {
            // At least one entry must be non-null, or this loop never ends.
            i = (i + 1) % matched.length;
            rv = matched[i];
        } while (rv == null);
        return rv;
    }

    /**
     * Mark all tokens from start to end inclusive, wrapping around.
     *
     * @param toks is a set of tokens.
     * @param i is index of a token at the start. (Inclusive.)
     * @param i1 is index of a token at the end. (Inclusive.)
     */
    private static void setMarks(NameToken[] toks, int i, int i1) {
        // Spans may wrap: setMarks(toks, 4, 1) over 5 tokens marks 4, 0 and 1.
        for (;;) {
            assert !toks[i].marked;
            toks[i].marked = true;
            if (i == i1) {
                break;
            }
            i = (i + 1) % toks.length;
        }
    }

    /**
     * Set the matched flag of all tokens from start to end inclusive, wrapping around.
     *
     * @param toks is a set of tokens.
     * @param i is index of a token at the start. (Inclusive.)
     * @param i1 is index of a token at the end. (Inclusive.)
     */
    private static void setMatched(NameToken[] toks, int i, int i1) {
        for (;;) {
            assert !toks[i].matched;
            toks[i].matched = true;
            if (i == i1) {
                break;
            }
            i = (i + 1) % toks.length;
        }
    }

    /**
     *
     * @param s is a name token.
     * @param t is a name token.
     * @return s.lmWeight + t.lmWeight
     */

    private static double doubleLmWeight(NameToken s, NameToken t) {
        return s.lmWeight + t.lmWeight;
    }

    /**
     * Tries to split long tokens in two where a prefix or suffix resembles a token of the other name.
     *
     * @param data is string representing a name.
     * @param name is the name.
     * @param fieldNum is the field number, or -1.
     * @param numOfFields is the number of fields, or -1.
     * @param otherData is the latn data of the other name.
     * @return the tokenization and whether any token was split
     */
    private StringTokenization alternateTokenize(String data, Name name, int fieldNum, int numOfFields,
            String otherData) {
        int minLen = params.minimumAlternateTokenizationLength;
        String[] toks = NameStringNormalizer.tokenize(data);
        String[] otherToks = NameStringNormalizer.tokenize(otherData);
        List<String> rv = new ArrayList<>();
        boolean alternate = false;
        for (String tok : toks) {
            int tokLen = tok.length();
            // A token is split only if both parts can have at least minLen characters. With minLen
            // 3, a token needs 6 characters.
            int maxLen = tokLen - minLen;
            if (maxLen < minLen) {
                // Too short to split.
                rv.add(tok);
            } else {
                StringUtils.StringMatch bestMatch = new StringUtils.StringMatch(minLen - 1, 0);
                int position = 0;
                for (String otherTok : otherToks) {
                    int otherTokLen = otherTok.length();
                    // Other tokens shorter than the best match's length less its distance are
                    // skipped.
                    if (otherTokLen >= bestMatch.length - bestMatch.distance) {
                        StringUtils.StringMatch prefix = StringUtils.startsWithSomethingLike(tok, otherTok,
                                params.maximumAlternateTokenizationRelativeDistance);
                        // A prefix match places the split right after it. With minLen 3,
                        // "johnsmith" matched against "john" at length 4 splits into "john" and
                        // "smith".
                        if (prefix != null && minLen <= prefix.length && prefix.length <= maxLen
                                && StringUtils.betterStringMatch(prefix, bestMatch)) {
                            bestMatch = prefix;
                            position = prefix.length;
                            // The suffix test is skipped for this other token once it is shorter
                            // than the new best's length less its distance, as in the check above.
                            if (otherTokLen < bestMatch.length - bestMatch.distance) {
                                continue;
                            }
                        }
                        StringUtils.StringMatch suffix = StringUtils.endsWithSomethingLike(tok, otherTok,
                                params.maximumAlternateTokenizationRelativeDistance);
                        if (suffix != null && minLen <= suffix.length && suffix.length <= maxLen
                                && StringUtils.betterStringMatch(suffix, bestMatch)) {
                            bestMatch = suffix;
                            // A suffix match splits before the last suffix.length characters.
                            position = tokLen - suffix.length;
                        }
                    }
                }
                // Each token is split at most once, at the best position found over all other
                // tokens.
                if (0 < position) {
                    rv.add(tok.substring(0, position));
                    rv.add(tok.substring(position));
                    alternate = true;
                } else {
                    rv.add(tok);
                }
            }
        }
        if (alternate) {
            // Split data is renormalized. fieldNum is 1-based for fielded data and -1 otherwise.
            return new StringTokenization(true,
                    NameStringNormalizer.tokenNormalize(NameStringNormalizer.glueTokens(rv), name.getLanguage(),
                            name.getScript(), name.getEntityType(), fieldNum, numOfFields, true));
        }
        return new StringTokenization(false, data);
    }

    private static class StringTokenization {

        final boolean alternate;
        final String data;

        StringTokenization(boolean alternate, String data) {
            this.alternate = alternate;
            this.data = data;
        }
    }

    private static Span[] findAlternateSpans(StringTokenization tokenization, Name name) {
        return NameStringNormalizer.findAlternateTokenSpans(name, tokenization.data);
    }

    private static final class SourceAndTargetStrings {
        private final String[] source;
        private final String[] target;
        private final boolean isOrigShorter;

        private SourceAndTargetStrings(String[] source, String[] target, boolean isOrigShorter) {
            this.source = source;
            this.target = target;
            this.isOrigShorter = isOrigShorter;
        }

        private static SourceAndTargetStrings getSourceAndTarget(String[] orig, String[] latn) {
            // The shorter version becomes the source. Equal lengths never reach this, since
            // alignTokens calls it only when the lengths differ.
            boolean isOrigShorter = orig.length < latn.length;
            String[] source = isOrigShorter ? orig : latn;
            String[] target = isOrigShorter ? latn : orig;
            return new SourceAndTargetStrings(source, target, isOrigShorter);
        }
    }

    private static final class ScoreNumbers {

        private double sDeletedWeight = 0.0;
        private double sMatchedWeight = 0.0;
        private double sDeletedScore = 0.0;
        private double sMatchedScore = 0.0;
        private double tDeletedWeight = 0.0;
        private double tMatchedWeight = 0.0;
        private double tDeletedScore = 0.0;
        private double tMatchedScore = 0.0;
        private int sMatchedCount = 0;
        private int tMatchedCount = 0;

        private void updateFromTuple(ScoreTuple tuple) {
            NameToken stk = tuple.stk;
            NameToken ttk = tuple.ttk;

            // The assert requires a positive tScore, which keeps the divisions defined. lmWeights
            // are normalized per name, so each side's weights add to 1 when every token is in
            // exactly one selected tuple.
            double score = tuple.tScore;
            assert score > 0.0;
            // A conflict counts as deleted weight on both sides, so only non-conflict pairs add to
            // the matched counts.
            if (stk == null) {
                assert ttk != null;
                tDeletedWeight += ttk.lmWeight;
                tDeletedScore += ttk.lmWeight / score;
                return;
            }
            if (ttk == null) {
                sDeletedWeight += stk.lmWeight;
                sDeletedScore += stk.lmWeight / score;
                return;
            }

            if (tuple.reason.isConflict()) {
                // A conflict counts as a deletion on both sides.
                tDeletedWeight += ttk.lmWeight;
                tDeletedScore += ttk.lmWeight / score;
                sDeletedWeight += stk.lmWeight;
                sDeletedScore += stk.lmWeight / score;
            } else {
                tMatchedWeight += ttk.lmWeight;
                tMatchedScore += ttk.lmWeight / score;
                sMatchedWeight += stk.lmWeight;
                sMatchedScore += stk.lmWeight / score;
                sMatchedCount += stk.count;
                tMatchedCount += ttk.count;
            }
        }

        private boolean makeOneSidedDeletionAdjustment(double adjustment) {
            // The adjustment applies only when one side alone has deletions and that same side has
            // more than one matched token. Dividing by an adjustment above 1 raises the score.
            if (sDeletedWeight == 0.0 && tDeletedWeight > 0.0 && tMatchedCount > 1) {
                // Only one side has deletions: scale down their contribution.
                tDeletedScore /= adjustment;
                return true;
            }
            if (tDeletedWeight == 0.0 && sDeletedWeight > 0.0 && sMatchedCount > 1) {
                sDeletedScore /= adjustment;
                return true;
            }
            return false;
        }

        // Weighted harmonic mean of the tuple scores for each side, combined by the harmonic mean.
        private double basicScore() {
            // Each side's score is the weighted harmonic mean of its tuple scores, since the sums
            // add lmWeight / tScore. Take source weights of 0.6 matched at 0.9 and 0.4 deleted at
            // 0.5: sTotalScore = 1.0 / (0.667 + 0.8) = 0.682. If the target is fully matched at
            // 0.9, the result is 2 / (1 / 0.682 + 1 / 0.9) = 0.776.
            double sTotalScore = (sDeletedWeight + sMatchedWeight) / (sDeletedScore + sMatchedScore);
            double tTotalScore = (tDeletedWeight + tMatchedWeight) / (tDeletedScore + tMatchedScore);
            return harmonicMean(sTotalScore, tTotalScore);
        }

        private static double harmonicMean(double x, double y) {
            return 2 / (1 / x + 1 / y);
        }
    }

    public void setIncludeDebugInfo(boolean includeDebugInfo) {
        this.includeDebugInfo = includeDebugInfo;
    }

    public void setIncludeExplainInfo(boolean includeExplainInfo) {
        this.includeExplainInfo = includeExplainInfo;
    }

    double getLargeTuplePenalty() {
        return params.joinedTokenPenalty;
    }

    double getReorderPenalty() {
        return params.reorderPenalty;
    }

    public double getOutOfOrderDeletionScore() {
        return params.outOfOrderDeletionScore;
    }

    private void writeDebugInfo(StringBuilder debugInfo, String format, Object... args) {
        // Formatting is skipped entirely unless output is wanted. String.format here uses the
        // default locale, unlike ScoreTuple.toString, which uses Locale.ROOT.
        if (params.debugPrintTuples || includeDebugInfo) {
            String msg = String.format(format, args);
            debugInfo.append(msg).append(System.lineSeparator());
            if (params.debugPrintTuples) {
                LOG.debug(msg);
            }
        }
    }

    /**
     * Decides which data alternatives to keep, based on their translation origins.
     * @param name - A name, whose translation origins will be used to filter out a few data alternates.
     * @return an array of booleans (parallel to the translation origin alternatives) used to filter out the
     * associated alternatives, or null if all or none would be kept.
     */
    private boolean[] keepAlternatives(Name name) {
        LanguageCode[] langs = name.getTranslationOriginAlternatives();
        if (langs == null) {
            return null;
        }
        boolean[] rv = new boolean[langs.length];
        boolean allTrue = true;
        boolean allFalse = true;
        for (int i = 0; i < langs.length; i++) {
            // Alternatives whose translation origin is listed in ignoreTranslationOrigins are
            // dropped.
            boolean keep = !params.ignoreTranslationOrigins.contains(langs[i]);
            rv[i] = keep;
            allTrue = allTrue && keep;
            allFalse = allFalse && !keep;
        }
        // Returning null keeps every alternative, so this filtering never drops all of them.
        if (allTrue || allFalse) {
            return null;
        }
        return rv;
    }

    /**
     * Aligns the original and latn tokens of a field when their counts differ. Tokens of symbols and
     * digits may vanish in one version, and Arabic "al" may be joined to the following token.
     *
     * @param originalStrings is the original version of the tokens.
     * @param latnStrings is the Latin version of the tokens.
     * @param f is the field to realign
     * @param name is the name that is being scored.
     * @param shouldAccountForPrototokens is a boolean that decides if prototokens should be factored into tokenization
     */
    static void alignTokens(String[][] originalStrings, String[][] latnStrings, int f, Name name, boolean shouldAccountForPrototokens) {
        String[] orig = originalStrings[f];
        String[] latn = latnStrings[f];
        if (orig.length != latn.length) {
            // Realignment runs on a non-empty original when it is shorter, or whenever prototokens
            // count. Other mismatches go straight to the fallback below.
            if (0 < orig.length && (shouldAccountForPrototokens || orig.length < latn.length)) {
                SourceAndTargetStrings sourceAndTargetStrings = SourceAndTargetStrings.getSourceAndTarget(orig, latn);
                String[] source = sourceAndTargetStrings.source;
                String[] target = sourceAndTargetStrings.target;
                String[] restored = new String[target.length];
                // Fill the longer version's slots from the shorter one, keeping tokens likely to vanish.
                int i = source.length - 1;
                int j = target.length - 1;
                for (; 0 <= j; --j) {
                    // First pass, from the end: target tokens made only of digits and symbols are
                    // kept, and the other slots are filled in order from the source. An original
                    // ["john", "smith"] against latn ["john", "2", "smith"] becomes ["john", "2",
                    // "smith"] for the original.
                    if (likelyToVanish(target[j])) {
                        // keep it
                        restored[j] = target[j];
                    } else if (i < 0) {
                        break;
                    } else {
                        restored[j] = source[i--];
                    }
                }
                if (i < 0 && j < 0) {
                    if (sourceAndTargetStrings.isOrigShorter) {
                        originalStrings[f] = restored;
                    } else {
                        latnStrings[f] = restored;
                    }
                    return;
                } else {
                    // Otherwise try joining likely prefixes to the following token.
                    restored = new String[source.length];
                    i = source.length - 1;
                    j = target.length - 1;
                    // Second pass: the restored array has the source's length and starts with the
                    // target's last token.
                    restored[i--] = target[j--];
                }

                for (; 0 <= j; --j) {
                    // A likely prefix is glued onto the token restored after it. Latn ["al",
                    // "hassan", "ali"] against a two-token original becomes ["alhassan", "ali"].
                    // likelyPrefix is true only in Arabic script, so this pass can only succeed
                    // there.
                    if (likelyPrefix(target[j], name)) {
                        restored[i + 1] = target[j] + restored[i + 1];
                    } else if (i < 0) {
                        break;
                    } else {
                        restored[i--] = target[j];
                    }
                }
                // On success latn takes the glued tokens, with the source's count, whichever
                // version was shorter.
                if (i < 0 && j < 0) {
                    latnStrings[f] = restored;
                    return;
                }
            }
            // Give up: for Arabic use the original tokens for latn, else the other way round.
            if (ISO15924.Arab == name.getScript()) {
                // Fallback: one version replaces the other so both end with the same token count.
                latnStrings[f] = orig;
            } else {
                originalStrings[f] = latn;
            }
        }
    }

    /**
     * Tokens made only of symbols and digits may vanish in one version of the name.
     *
     * @param tok is a token.
     * @return whether the token consists only of digits and symbols.
     */
    private static boolean likelyToVanish(String tok) {
        // An empty token counts as likely to vanish. Character.isDigit accepts any Unicode digit,
        // not only ASCII digits.
        for (char c : tok.toCharArray()) {
            if (!Character.isDigit(c) && SYMBOLS.indexOf(c) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Detects whether a string contains symbols or digits.
     * 
     * @param data is a String.
     * @return boolean
     */
    private static boolean doesStringContainSymbolsOrDigits(String data) {
        for (char c : data.toCharArray()) {
            if (Character.isDigit(c) || SYMBOLS.indexOf(c) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param tok is token.
     * @return whether token is likely a prefix.
     */
    private static boolean likelyPrefix(String tok, Name name) {
        // Focus on the one known case.
        return ISO15924.Arab == name.getScript() && "al".equals(tok);
    }

    /**
     * Returns whether prototokens (symbols or digits between token spans) should be accounted for.
     * @param name the name to check
     *
     */
    private boolean shouldAccountForPrototokens(Name name) {
        // All five conditions must hold for this name. The pair version below is true if either
        // name qualifies.
        return params.useGeneralizedEditDistanceTokenScorer 
                && !name.getData().equalsIgnoreCase(name.getLatnData())
                && doesStringContainSymbolsOrDigits(name.getData())
                && areThereGapsBetweenTokenSpans(name)
                && name.getScript() == ISO15924.Latn;
    }

    private boolean shouldAccountForPrototokens(Name sourceName, Name targetName) {
        return shouldAccountForPrototokens(sourceName) || shouldAccountForPrototokens(targetName);
    }

    /**
     * Checks whether the first token span alternative leaves gaps in the name data: at the start,
     * at the end, or more than one character between tokens.
     * 
     * @param name is the name to extract token spans from
     * @return boolean
     */
    private static boolean areThereGapsBetweenTokenSpans(Name name) {
        if (name.getTokenSpanAlternatives() == null || name.getTokenSpanAlternatives().length == 0) {
            return false;
        }
        Span[] spans = name.getTokenSpanAlternatives()[0];
        if (spans.length == 0) {
            // With no spans, any non-empty data counts as a gap.
            return name.getData().length() > 0;
        }
        if (spans[0].getStart() != 0) {
            return true;
        }
        if (spans[spans.length - 1].getEnd() < name.getData().length()) {
            return true;
        }
        for (int i = 0; i < spans.length; i++) {
            // One separator character between tokens is allowed; a larger distance from one span's
            // end to the next span's start is a gap. Only the first span alternative is checked.
            if (i < spans.length - 1 && spans[i + 1].getStart() - spans[i].getEnd() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * alternate is true when the alternate pass split at least one token.
     */
    static class Tokenization {

        final boolean alternate;
        final NameToken[] tokens;

        Tokenization(boolean alternate, NameToken[] tokens) {
            this.alternate = alternate;
            this.tokens = tokens;
        }
    }
}
