/*
 * Scores the similarity of two names whose tokens may differ in order, fielding or joining. score
 * pairs the Latn alternatives of both names, keeps the pairs with the highest bigram estimates,
 * and scores each pair through tokenizeAlignAndScore; only the best result is returned. For one
 * pair, getTokens and makeTokens build NameTokens whose weights come from unigram bins, position
 * and field balance, and sum to 1 per name. alignAndScore then assigns coordinates, generates 1x1,
 * joined and unknown-field ScoreTuples, and picks a packing through MatchTile. It fills the
 * remaining gaps with conflict and deletion tuples and turns them into a harmonic-mean score that
 * corrections then scale. The steps write mutable token state (weights, coordinates, marked and
 * matched flags), so they must run in the order alignAndScore calls them.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.internal.TokenScoreOverride;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.SpanMatch.Reason;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A name scorer that can handle matching name tokens appearing in different orders.
 */
public class ReorderingNameScorer implements NameScorer {

    private static final Logger LOG = LoggerFactory.getLogger(ReorderingNameScorer.class);

    private static final int BACKOFF_COUNT = 1;

    /** Sorts candidate pairs by descending estimated similarity, for limiting work. */
    private static final Comparator<CandidatePair> CANDIDATE_COMP = new Comparator<CandidatePair>() {
        /** Compare with arguments reversed for descending sort. */
        @Override
        public int compare(CandidatePair a, CandidatePair b) {
            return Double.compare(b.estimate, a.estimate);
        }
    };

    private final List<TokenScorer> ts;
    private final UnigramService nameUnigramService;
    private final List<SubNameScorer> sns;
    /**
     * Null when the constructor was asked not to use token expansion; every use checks for null,
     * so overrides then play no part in the gender or familiar-token penalties.
     */
    private final TokenScoreOverride tokenExpander;
    private final ReorderingNameScorerParameters params;
    /**
     * Mutable through setIncludeDebugInfo; together with params.debugPrintTuples it decides
     * whether writeDebugInfo records anything and whether score adds the fielded-versus-unfielded
     * annotation.
     */
    private boolean includeDebugInfo;
    private GenderIdentifier genderIdentifier;



    /**
 * Construct the name scorer.
 *
 * @param pf An instance of ParameterProfile.
 */
    public ReorderingNameScorer(ParameterProfile pf, List<TokenScorer> ts,
                                List<SubNameScorer> sns, boolean useTokenExpander,
                                boolean includeDebugInfo) {

        // Every tuning value used in scoring is read from this parameter set; the unigram service
        // and gender identifier below are built from the same profile.
        params = pf.getParameterSet(ReorderingNameScorerParameters.class);
        nameUnigramService = new UnigramService(pf);
        this.ts = ts;
        this.sns = sns;
        // Without the expander, tokenExpander stays null and the override tests in
        // considerGenderCorrection and smallPenalties are skipped.
        if (useTokenExpander) {
            tokenExpander = TokenScoreOverride.get(null);
        } else {
            tokenExpander = null;
        }
        this.includeDebugInfo = includeDebugInfo;
        genderIdentifier = new GenderIdentifier(pf);
    }

    @Override
    public void close() {

        // Closes each TokenScorer in the list the caller passed to the constructor; the list is
        // held by reference, so these are the caller's scorer objects.
        for (TokenScorer t: ts) {
            t.close();
        }
    }

    /**
     * Main method for scoring two candidate (normalized) names.
     *
     * @param sName The first name
     * @param tName The second name
     * @return The best match result found over the alternatives of the two names.
     */
    @Override
    public MatchResult score(Name sName, Name tName) throws NameMatchingException {
        // One buffer collects the debug text for every pair tried, and it is attached to whichever
        // result wins at the end.
        StringBuffer debugInfo = new StringBuffer();
        // Each name must have normalized data, or both completed and Latn data; otherwise a
        // NameMatchingException ends scoring before any alternative is tried.
        writeDebugInfo(debugInfo, "Begin %s %s", sName.toString(), tName.toString());

        //verify input:
        if ((!sName.haveNormalizedData() && (!sName.haveCompletedData() || !sName.haveLatnData()))
                || (!tName.haveNormalizedData() && (!tName.haveCompletedData() || !tName.haveLatnData()))) {
            //reject names that are missing the data needed for scoring
            throw new NameMatchingException("Cannot score name with null LatnData or CompletedData.");
        }

        // Fielded matching is used only when both names carry fielded data; if only one does, both
        // are tokenized as whole names, and the mismatch is noted in the annotation below.
        final boolean doFieldedMatch = sName.getFieldedData() != null && tName.getFieldedData() != null;

        // ratio of lengths (as lenS / lenT or lenT / lenS, whichever is <= 1)
        final double sNameLength = sName.getNormalizedData().length();
        final double tNameLength = tName.getNormalizedData().length();
        // The ratio is at most 1. Example: lengths 8 and 10 give 0.8, and equal lengths give 1.0,
        // which later turns off the length-mismatch correction. A zero length against a non-zero
        // length gives 0, and two zero lengths give NaN.
        final double nameLengthDistance = sNameLength < tNameLength ? sNameLength / tNameLength : tNameLength / sNameLength;

        // If both are in Latn, we can try an alternate tokenization by splitting after prefixes.
        final boolean tryAlternateTokenization = params.tryAlternateTokenization
                && sName.getScript() == ISO15924.Latn && tName.getScript() == ISO15924.Latn;

        // Select alternatives for s and t, filtered by translation origin.
        Name[] sNames = selectAlternatives(sName, tName);
        // Each side's alternatives are normalized against the other name's language, so the
        // argument order of the two calls matters.
        Name[] tNames = selectAlternatives(tName, sName);

        // Pick the alternative pairs that seem most likely to produce a good score. We want to do
        // this without computing more scores than can be managed.
        List<CandidatePair> candidates = new ArrayList<>();
        // Every s alternative is paired with every t alternative. Each CandidatePair computes its
        // bigram estimate when it is constructed, so even pairs that are cut off below pay for the
        // estimate.
        for (int i = 0; i < sNames.length; ++i) {
            for (int j = 0; j < tNames.length; ++j) {
                candidates.add(new CandidatePair(sNames[i], tNames[j]));
            }
        }
        // Sorting happens only when there are more pairs than allowed; otherwise all pairs are
        // scored in their original order. Example: 3 by 4 alternatives give 12 pairs, and with a
        // limit of 5 the five highest estimates remain. The subList is a view that is only read
        // below.
        if (candidates.size() > params.alternativePairsToCheck) {
            candidates.sort(CANDIDATE_COMP);
            candidates = candidates.subList(0, params.alternativePairsToCheck);
        }

        // Score each pair of alternatives and keep the best-scoring pair.
        MatchResult bestResult = new SimpleMatchResult(0.0);
        for (CandidatePair candidate : candidates) {

            Name s = candidate.sName;
            Name t = candidate.tName;
            MatchResult result = tokenizeAlignAndScore(doFieldedMatch, false, s, t, debugInfo, nameLengthDistance);
            writeDebugInfo(debugInfo, "Score = %.4f: %s %s", result.getScore(), s, t);
            if (result.getScore() > bestResult.getScore()) {
                bestResult = result;
            }
            // The alternate tokenization is a second attempt on the same pair. When neither name
            // was split, tokenizeAlignAndScore returns 0.0, which cannot replace a kept result
            // because only strictly higher scores are taken.
            if (tryAlternateTokenization) {
                result = tokenizeAlignAndScore(doFieldedMatch, true, s, t, debugInfo, nameLengthDistance);
                writeDebugInfo(debugInfo, "Score[alt] = %.4f: %s %s", result.getScore(), s, t);
                if (result.getScore() > bestResult.getScore()) {
                    bestResult = result;
                }
            }
        }
        writeDebugInfo(debugInfo, "End %.4f", bestResult.getScore());
        MatchResultAnnotation annotation = null;
        // The annotation flags only the case where exactly one name is fielded, and only when
        // debug info is requested; it records the winning score.
        if (includeDebugInfo && (sName.getFieldedData() == null) != (tName.getFieldedData() == null)) {
            annotation = new MatchResultAnnotation("Fielded vs. Unfielded", bestResult.getScore());
        }
        // The object returned by updateDebugInfo replaces bestResult and is what the caller
        // receives.
        bestResult = bestResult.updateDebugInfo(debugInfo.toString(), annotation);

        return bestResult;
    }

    // Construct a set of normalized alternatives for a name
    private Name[] selectAlternatives(Name name, Name otherName) {
        // Produces one Name for each kept Latn alternative, up to
        // params.latinDataAlternativesToCheck. The completed-data, span and keep arrays are
        // indexed in parallel with the Latn alternatives, so comps must have at least as many
        // entries as are read. A null keep array keeps every alternative.
        final LanguageCode otherLang = otherName.getLanguage();
        final boolean[] keep = keepAlternatives(name);
        final String[] latns = name.readLatnDataAlternatives();
        final String[] comps = name.readCompletedDataAlternatives();
        final Span[][] spans = name.getTokenSpanAlternatives();
        final int len = Math.min(latns.length, params.latinDataAlternativesToCheck);
        List<Name> rv = new ArrayList<>();
        for (int i = 0; i < len; ++i) {
            if (keep == null || keep[i]) {
                Name tempName = new Name(name);
                tempName.setLatnData(latns[i]);
                tempName.setCompletedData(comps[i]);
                // Each copy gets only the span list at its own index, which getTokens later reads
                // as element 0. When spans are absent or too short, nothing is set here.
                if (spans != null && i < spans.length) {
                    tempName.setTokenSpanAlternatives(new Span[][] {spans[i]});
                }
                // Normalization runs after this alternative's data is put in place, so the result
                // reflects this alternative and the other name's language.
                rv.add(NameStringNormalizer.normalizeNameForMatch(tempName, otherLang));
            }
        }
        return rv.toArray(new Name[rv.size()]);
    }

    /**
     * A prefiltering optimization: trying all possible name pair choices is often not practical,
     * since names may have many variants. So this computes a heuristic estimate based on the Jaccard
     * bigram similarity of the Latn data, and the higher-scoring candidates are picked first.
     */
    private static final class CandidatePair {
        final Name sName;
        final Name tName;
        double estimate;

        CandidatePair(Name sName, Name tName) {
            this.sName = sName;
            this.tName = tName;
            // The estimate compares only the Latn data of the two alternatives. It decides which
            // pairs get scored, not the score itself.
            estimate = StringUtils.jaccardBigramSimilarity(sName.getLatnData(), tName.getLatnData());
        }
    }

    private MatchResult tokenizeAlignAndScore(boolean doFieldedMatch, boolean useAlternateTokenization, Name s,
            Name t, StringBuffer debugInfo, double nameLengthDistance)
                    throws NameMatchingException {
        writeDebugInfo(debugInfo, " -- Token data ------------");
        // Both names are tokenized with the same flags. Each call also receives the other name,
        // which alternateTokenize uses to find split points and makeTokens uses for the
        // common-data flag.
        Tokenization sToks = getTokens(doFieldedMatch, useAlternateTokenization, s, t, debugInfo);
        Tokenization tToks = getTokens(doFieldedMatch, useAlternateTokenization, t, s, debugInfo);
        writeDebugInfo(debugInfo, " --------------------------");
        // If the alternate mode was requested but split nothing on either side, the pass is
        // abandoned with 0.0, which score never keeps over an earlier result.
        if (useAlternateTokenization && !sToks.alternate && !tToks.alternate) {
            // this idea produces no results, don't bother continuing
            return new SimpleMatchResult(0.0);
        }
        return alignAndScore(sToks.tokens, tToks.tokens, debugInfo, nameLengthDistance);
    }

    /** Tokens of a name, plus whether {@link #alternateTokenize} produced different tokens. */
    static class Tokenization {
        /**
         * True when alternateTokenize split at least one token of this name.
         */
        final boolean alternate;
        final NameToken[] tokens;

        Tokenization(boolean alternate, NameToken[] tokens) {
            this.alternate = alternate;
            this.tokens = tokens;
        }
    }

    /**
     * Returns an array of {@link NameToken} objects, with tokens marked as prefixes and initials
     * appropriately, and with frequency-based or constant weight.
     */
    Tokenization getTokens(boolean doFieldedMatch, boolean useAlternateTokenization, Name name,
            Name otherName, StringBuffer debugInfo) throws NameMatchingException {
        // strings holds the Latn tokens and originalStrings the completed-data tokens, with one
        // row per field, or a single row when unfielded. alignTokens leaves the two rows of each
        // field the same length, so makeTokens can pair them by index.
        String[][] strings;
        String[][] originalStrings;
        String[] fields = name.getFieldedLatnData();
        int len = 0;
        boolean alternate = false;

        // Only the first span alternative is used; selectAlternatives leaves each copy with a
        // single one.
        Span[] spans = name.getTokenSpanAlternatives() == null ? null : name.getTokenSpanAlternatives()[0];

        // Fielded tokenization needs both this name's fielded Latn data and the doFieldedMatch
        // flag, so a fielded name scored against an unfielded one is tokenized as a whole.
        if (fields != null && doFieldedMatch) {
            String[] originalFields = name.getFieldedCompletedData();
            assert originalFields != null;
            assert originalFields.length == fields.length;

            strings = new String[fields.length][];
            originalStrings = new String[fields.length][];

            for (int f = 0; f < fields.length; ++f) {
                // A field holding only the unknown marker becomes the marker tokenization on both
                // rows; makeTokens and tokenLMBin recognize it by the same string.
                if ("*?*".equals(fields[f])) {
                    strings[f] = Name.UNKNOWN_FIELD_MARKER_TOKENIZATION;
                    originalStrings[f] = Name.UNKNOWN_FIELD_MARKER_TOKENIZATION;
                } else if (useAlternateTokenization) {
                    // Field numbers are passed 1-based, together with the field count; the
                    // unfielded call below passes -1 for both.
                    StringTokenization tokenization = alternateTokenize(fields[f], name, f + 1, fields.length,
                            otherName.getLatnData());
                    alternate = alternate || tokenization.alternate;
                    strings[f] = NameStringNormalizer.tokenizeNoEmpties(tokenization.data);
                    assert name.getScript() == ISO15924.Latn; // not with originalData != data
                    // Both rows get the same split tokens. The assert requires a Latn-script name,
                    // which score already checks before requesting alternate tokenization.
                    originalStrings[f] = strings[f];
                } else if (params.splitTokens) {
                    strings[f] = NameStringNormalizer.tokenizeNoEmpties(fields[f]);
                    originalStrings[f] = NameStringNormalizer.tokenizeNoEmpties(originalFields[f]);
                } else {
                    // With splitting turned off, each field is one token, so the whole field is
                    // weighted and scored as a unit.
                    strings[f] = new String[] {fields[f]};
                    originalStrings[f] = new String[] {originalFields[f]};
                }

                // Alignment runs for each field right after both of its rows are built, so a
                // token-count mismatch in one field cannot shift the tokens of another.
                alignTokens(originalStrings, strings, f, name);

                // len adds up the token counts after alignment, because alignTokens may replace a
                // row with one of a different length.
                len += strings[f].length;
            }

            // Spans describe the unsplit tokens, so a split in any field discards them and
            // makeTokens builds tokens without spans.
            if (alternate) {
                spans = null;
            }
        } else {
            if (useAlternateTokenization) {
                StringTokenization tokenization = alternateTokenize(name.getLatnData(), name, -1, -1,
                        otherName.getLatnData());
                alternate = tokenization.alternate;
                strings = new String[][] {NameStringNormalizer.tokenizeNoEmpties(tokenization.data)};
                assert name.getScript() == ISO15924.Latn; // not with originalData != data
                originalStrings = strings;

                if (alternate) {
                    // In the unfielded case, new spans are derived for the split data instead of
                    // dropping them.
                    spans = findAlternateSpans(tokenization, name);
                }
            } else if (params.splitTokens) {
                strings = new String[][] {NameStringNormalizer.tokenizeNoEmpties(name.getLatnData())};
                originalStrings = new String[][] {NameStringNormalizer.tokenizeNoEmpties(name.getCompletedData())};
            } else {
                // With splitting off, the whole name is a single token whose original is the
                // completed data.
                strings = new String[][] {{name.getLatnData()}};
                originalStrings = new String[][] {{name.getCompletedData()}};
            }
            
            // Field index 0 is used because the unfielded arrays hold exactly one row.
            alignTokens(originalStrings, strings, 0, name);
            
            len = strings[0].length;
        }

        return new Tokenization(alternate, makeTokens(name, otherName, len, spans, strings, originalStrings, debugInfo));
    }

    // Use data to create the tokens and assign frequency weights
    private NameToken[] makeTokens(Name name, Name otherName, int len, Span[] spans,
            String[][] strings, String[][] originalStrings, StringBuffer debugInfo) {
        // The field numbers stored in the tokens are these row indexes; the field-balancing step
        // below uses them to index fieldWeights, which has fieldCount entries.
        final int fieldCount = strings.length;
        // Spans are used only when there is exactly one per token; any count mismatch drops them
        // all.
        if (spans != null && spans.length != len) {
            spans = null;
        }
        NameToken[] rv = new NameToken[len];
        int nameIndex = 0;
        for (int field = 0; field < fieldCount; ++field) {
            // The field type is looked up by row index in the name's field types when those are
            // present, and stays UNKNOWN otherwise.
            TokenType fieldTokenType = TokenType.UNKNOWN;
            if (name.getFieldTypes() != null) {
                fieldTokenType = TokenType.lookupByFieldType(name.getFieldTypes()[field]);
            }
            for (int fieldIndex = 0; fieldIndex < strings[field].length; ++fieldIndex) {
                String data = strings[field][fieldIndex];
                String originalData = originalStrings[field][fieldIndex];
                // weight = 1 / bin^frequencyRankBias. Example: bin 4 with bias 0.5 gives biasedBin
                // 2 and weight 0.5, while bin 1 always gives weight 1.
                final double bin = tokenLMBin(originalData, data, name, debugInfo);
                double biasedBin = StrictMath.pow(bin, params.frequencyRankBias);
                if ("*?*".equals(originalData)) {
                    writeDebugInfo(debugInfo, " (unknown) bin=%.1f (w/bias = %.4f)", bin, biasedBin);
                } else {
                    writeDebugInfo(debugInfo, " %s (%s) bin=%.1f (w/bias = %.4f)", originalData, data, bin, biasedBin);
                }

                double weight = 1.0 / biasedBin;
                // The surname multiplier is applied after the frequency weight; smallPenalties
                // divides it back out for its familiar-token test.
                if (fieldTokenType == TokenType.SURNAME) {
                    weight *= params.surnameTokenTypeWeight;
                }

                // nameIndex runs across all fields, so position is taken over the whole name, not
                // within one field.
                weight *= positionalWeightAdjustment(nameIndex, len);
                
                Span span = null;
                if (spans != null) {
                    span = spans[nameIndex];
                }

                boolean isInitial = false;
                boolean isLowWeightToken = false;
                boolean isPrefix = false;
                // Unknown-marker tokens skip the initial, prefix and low-weight tests, so all
                // three flags stay false for them.
                if (!"*?*".equals(originalData)) {
                    isInitial = UnigramService.isInitial(originalData, name);
                    isPrefix = UnigramService.isPrefix(originalData, name);
                    isLowWeightToken = nameUnigramService.isLowWeightToken(originalData, name);
                }
                rv[nameIndex] = new NameToken(name, data, originalData, nameIndex, field, span, weight, bin,
                        fieldTokenType, isInitial, isLowWeightToken, isPrefix,
                        name.normalizedDataIsCommon(otherName));
                ++nameIndex;
            }
        }

        // Every slot of rv must be filled, which holds when len is the sum of the row lengths.
        assert nameIndex == len;

        /*
         * For each pair of adjacent tokens, compare the weight of the joined pair with the sum of
         * their weights:
         *   beta = w(joined) / (w(i-1) + w(i))
         *   if beta < 1/2, scale both weights by beta (or by 4 * beta - 1 when beta > 1/3).
         * Then scale fields as necessary to make sure none is negligible.
         */
        for (int i = 1; i < len; ++i) {
            // The loop uses the current weights, so a token already scaled as the right member of
            // the previous pair is scaled again against its right neighbor. Example: weights 0.5
            // and 0.5 with a joined weight of 0.4 give beta 0.4, which becomes 4 * 0.4 - 1 = 0.6
            // and leaves 0.3 and 0.3. A joined weight of 0.2 gives beta 0.2, which is used as is.
            NameToken t0 = rv[i - 1];
            NameToken t1 = rv[i];
            if (!t0.isUnknownField && !t1.isUnknownField) {
                // The pair is looked up as the two strings concatenated without a separator, and
                // its weight gets no surname or positional factor.
                final double weight = 1.0 / StrictMath.pow(tokenLMBin(t0.originalData + t1.originalData,
                        t0.data + t1.data, name, debugInfo), params.frequencyRankBias);
                double beta = weight / (t0.lmWeight + t1.lmWeight);
                if (beta < 0.5) {
                    // 4 * beta - 1 equals 1/3 at beta = 1/3 and 1 at beta = 1/2, so the scaling is
                    // continuous at both boundaries and fades out as beta nears 1/2.
                    if (beta > 1.0 / 3) {
                        beta = 4 * beta - 1;
                    }
                    t0.lmWeight *= beta;
                    t1.lmWeight *= beta;
                }
            }
        }
        {
            // Make sure no field is too unrepresented
            final double minFieldFraction = params.minFieldWeightFactor / fieldCount;
            // Each field should hold at least minFieldWeightFactor / fieldCount of the total
            // weight. With one field and a factor below 1, delta below equals minus the total, so
            // nothing changes.
            double totalWeight = 0.0;
            final double[] fieldWeights = new double[fieldCount];
            for (NameToken t : rv) {
                totalWeight += t.lmWeight;
                fieldWeights[t.field0] += t.lmWeight;
            }
            double smallestFieldWeight = fieldWeights[0];
            for (int i = 1; i < fieldCount; ++i) {
                if (fieldWeights[i] < smallestFieldWeight) {
                    smallestFieldWeight = fieldWeights[i];
                }
            }
            
            // delta is the amount added to each field's weight that makes the smallest field
            // exactly that fraction: solving m + delta = f (T + k delta) gives this formula, where
            // f is the fraction, m the smallest field weight, T the total and k the field count.
            // Example: two fields with factor 0.5 give f = 0.25; weights 0.9 and 0.1 give delta =
            // 0.15 / 0.5 = 0.3, so the fields become 1.2 and 0.4, and 0.4 is 0.25 of 1.6.
            double delta = (minFieldFraction * totalWeight - smallestFieldWeight) / (1.0 - minFieldFraction * fieldCount);
            if (delta > 0.0) {
                final double[] adjustments = new double[fieldCount];
                for (int i = 0; i < fieldCount; ++i) {
                    // Tokens are scaled by their field's ratio rather than shifted, so each
                    // field's sum grows by delta while the proportions inside the field are kept.
                    adjustments[i] = (fieldWeights[i] + delta) / fieldWeights[i];
                }
                
                totalWeight = 0.0;
                for (NameToken t : rv) {
                    t.lmWeight *= adjustments[t.field0];
                    totalWeight += t.lmWeight;
                }
            }
            
            // Dividing by the total makes this name's token weights sum to 1; the assert allows a
            // zero total only for an empty array.
            assert totalWeight != 0.0 || rv.length == 0;
            for (NameToken t : rv) {
                t.lmWeight /= totalWeight;
            }
        }
        
        return rv;
    }

    /**
     * Maps the token position to x in [-1, 1] and returns 1 + a x^2 + b x, where a =
     * boostWeightAtBothEnds and b = boostWeightAtRightEnd. Example: with three tokens x is -1, 0
     * and 1, giving 1 + a - b, 1 and 1 + a + b, so a raises both ends and b tilts weight toward
     * the last token. Names with fewer than two tokens get 1.
     */
    private double positionalWeightAdjustment(int i, int len) {
        if (len < 2) {
            return 1.0;
        }
        final int imax = len - 1;
        final double x = (2 * i - imax) / (double) imax;
        return 1 + (params.boostWeightAtBothEnds * x + params.boostWeightAtRightEnd) * x;
    }
    
    /**
     * Estimates the frequency rank bin of the token.
     */
    private double tokenLMBin(String original, String latn, Name name, StringBuffer debugInfo) {
        // When the language model is off, every bin is 1, so every token starts at weight 1 before
        // the positional and field adjustments.
        if (!params.useLM) {
            return 1.0;
        }

        // Unknown-field tokens use a fixed bin from the parameters instead of a lookup.
        if ("*?*".equals(original)) {
            return params.unknownFieldFrequencyRank;
        }

        // The listed characters are removed from the original token before the lookup, so tokens
        // that differ only in those characters get the same bin.
        final double bin = nameUnigramService.get(
                // Need the weight of the non-vocalized version
                original.replace("\u064b", "").replace("\u064c", "").replace("\u064d", "").
                replace("\u064e", "").replace("\u064f", "").replace("\u0650", "").
                replace("\u0651", "").replace("\u0652", "").replace("\u0670", ""), name);

        // A zero from the service is treated as bin 1, which keeps 1 / bin^bias finite in
        // makeTokens.
        return bin != 0.0 ? bin : 1.0;
    }

    /**
     * A scored pairing of (possibly joined) tokens from the two names; a null token on one side
     * means a deletion.
     */
    final class ScoreTuple extends MatchTile {
        final NameToken stk;
        final NameToken ttk;
        // raw token score, kept for debugging output
        final double oScore;
        /**
         * The score after reorder and other penalties; computeFinalScore uses this value, not
         * oScore.
         */
        final double tScore;

        /**
         * For a tuple with both sides present, the reason decides how computeFinalScore counts it:
         * conflicts are counted as deletions on both sides.
         */
        final Reason reason;

        ScoreTuple(NameToken stk, NameToken ttk, double oScore, double tScore, double weight, Reason reason) {
            // The tile value is weight * (1 / estimatedConflictOrDeletionScore - 1 / tScore). It
            // is positive when the tuple beats the expected conflict or deletion score, and it
            // grows with token weight, matching the weight / score sums in basicScore. Example:
            // weight 0.5, estimate 0.5 and tScore 0.8 give 0.5 * (2 - 1.25) = 0.375. Conflict and
            // deletion tuples pass weight 0, so their value is 0. A missing side gets index -1.
            super(weight * (1.0 / params.estimatedConflictOrDeletionScore - 1.0 / tScore),
                    stk == null ? -1 : stk.index0, stk == null ? -1 : stk.index1,
                    ttk == null ? -1 : ttk.index0, ttk == null ? -1 : ttk.index1);
            this.stk = stk;
            this.ttk = ttk;
            this.oScore = oScore;
            this.tScore = tScore;
            this.reason = reason;

        }

        @Override
        public String toString() {
            // Tuples chosen by the packing print with "!"; size and qScore come from MatchTile.
            return String.format("%s == %s\t\tt=%.4f %s%s (s=%d q=%.4f o=%.4f)",
                    stk == null ? "<DEL>" : stk, ttk == null ? "<DEL>" : ttk, tScore, marked ? "! " : "",
                    reason, size, qScore, oScore);
        }
    }

    /**
     * Initialize coordinates for tokens in each field.
     * Goal is roughly to equalize coordinates across fields.
     */
    private static void initCoords(NameToken[] s, NameToken[] t) {
        // Two pointers walk s and t in token order. Tokens in a field present on only one side get
        // consecutive whole-number coordinates, while a shared field is stretched so both sides
        // start and end at the same coordinate.
        int i = 0;
        int j = 0;
        double coord = 0.0;

        while (i < s.length && j < t.length) {
            int sField = s[i].field0;
            int tField = t[j].field0;
            // A field that appears in only one name at this point is laid out one token per step,
            // with the coordinate advancing by 1 each time.
            if (sField < tField) {
                s[i++].coord0 = coord++;
            } else if (tField < sField) {
                t[j++].coord0 = coord++;
            } else {
                int iNext = i + 1;
                int jNext = j + 1;
                while (iNext < s.length && s[iNext].field0 == sField) {
                    ++iNext;
                }
                while (jNext < t.length && t[jNext].field0 == tField) {
                    ++jNext;
                }

                // iSpan and jSpan are token counts minus one, and the steps make both sides cover
                // the width 2 * iSpan * jSpan / (iSpan + jSpan). Example: three s tokens and two t
                // tokens give iDelta 2/3 and jDelta 4/3, so s gets c, c + 2/3, c + 4/3 and t gets
                // c, c + 4/3. If one side has a single token, the other side's step is 0 and all
                // of its tokens share coordinate c.
                final int iSpan = iNext - 1 - i;
                final int jSpan = jNext - 1 - j;
                final int denominator = iSpan + jSpan;
                final double iDelta = (denominator == 0) ? 1.0 : ((2 * jSpan) / (double) denominator);
                final double jDelta = (denominator == 0) ? 1.0 : ((2 * iSpan) / (double) denominator);

                for (int ix = 0; ix <= iSpan; ++ix) {
                    s[i + ix].coord0 = coord + ix * iDelta;
                }
                for (int jx = 0; jx <= jSpan; ++jx) {
                    t[j + jx].coord0 = coord + jx * jDelta;
                }

                // Advance past this field on both sides
                coord += 1 + iSpan * iDelta;

                // The coordinate has moved past the field by the shared width plus 1, so the next
                // field starts one unit after this one ends; in the example above it becomes c +
                // 7/3.
                i = iNext;
                j = jNext;
            }
        }

        // Tokens left on one side after the other side is used up continue with unit steps.
        while (i < s.length) {
            s[i++].coord0 = coord++;
        }
        while (j < t.length) {
            t[j++].coord0 = coord++;
        }

        // Initialize full name coordinates that ignore fields
        final int ilast = s.length - 1;
        // The field-free coordinates stretch the whole names the same way, so the first tokens sit
        // at 0 and the last tokens share a value. Example: three s tokens and two t tokens give 0,
        // 2/3, 4/3 and 0, 4/3; two single-token names both get 0.
        final int jlast = t.length - 1;
        final int denominatorX = ilast + jlast;
        final double iDeltaX = (denominatorX == 0) ? 1.0 : ((2 * jlast) / (double) denominatorX);
        final double jDeltaX = (denominatorX == 0) ? 1.0 : ((2 * ilast) / (double) denominatorX);

        for (i = 0; i <= ilast; ++i) {
            s[i].coord0IgnoreFields = i * iDeltaX;
        }
        for (j = 0; j <= jlast; ++j) {
            t[j].coord0IgnoreFields = j * jDeltaX;
        }

        // No joins here
        for (NameToken sTok : s) {
            // Each token from makeTokens covers one position, so its end coordinates equal its
            // start coordinates.
            sTok.coord1 = sTok.coord0;
            sTok.coord1IgnoreFields = sTok.coord0IgnoreFields;
        }
        for (NameToken tTok : t) {
            tTok.coord1 = tTok.coord0;
            tTok.coord1IgnoreFields = tTok.coord0IgnoreFields;
        }
    }

    /**
     * Compute a linearity measure from where the matched (non-conflict) token pairs fall relative to
     * lines of slope (slength-1)/(tlength-1), taken modulo 1. Returns 0 when there are too few
     * tokens or matched pairs.
     */
    private static double reorderingCorrection(int slength, int tlength, List<ScoreTuple> tuples) {
        // Names with fewer than three tokens on either side get no correction, and neither do
        // alignments with fewer than three matched, non-conflicting pairs.
        if (slength < 3 || tlength < 3) {
            return 0.0;
        }

        // i and j below are sums of a token's first and last index, so they are twice its
        // midpoint, and i * iCoef is the midpoint divided by slength; jCoef applies the same scale
        // to t, stretched by the slope. For equal lengths the slope is 1.
        final double slope = (slength - 1) / (double) (tlength - 1);
        final double iCoef = 0.5 / slength;
        final double jCoef = iCoef * slope;
        double max = -2.0;
        double min = 2.0;

        int count = 0;
        for (ScoreTuple tuple : tuples) {
            NameToken x = tuple.stk;
            NameToken y = tuple.ttk;
            if (x != null && y != null && !tuple.reason.isConflict()) {
                int i = x.index0 + x.index1;
                int j = y.index0 + y.index1;

                // mod length -- an unknown match may wrap
                if (x.index1 < x.index0) {
                    // A joined token whose last index is below its first wraps past the end, so
                    // the name length is added to keep i on the unwrapped order.
                    i = i + slength;
                }
                if (y.index1 < y.index0) {
                    j = j + tlength;
                }

                // compute where on the line it should be
                final double proj = (5 + i * iCoef - j * jCoef) % 1.0;
                // Adding 5 keeps the dividend positive, so % 1.0 gives a value in [0, 1). Example
                // with three tokens each: pairs (0,0), (1,1), (2,2) all project to 0, while the
                // rotation (0,1), (1,2), (2,0) puts all three at 2/3.
                min = Math.min(min, proj);
                max = Math.max(max, proj);
                count++;
            }
        }

        if (count < 3) {
            return 0.0;
        }

        assert 0.0 <= min && min <= max && max <= 1.0;

        // The result is 2 * min(min, 1 - max) * (1 - (max - min)). It grows when every projection
        // sits in one narrow band away from 0 and shrinks as the band widens or touches 0. In the
        // rotated example min = max = 2/3, giving 2 * 1/3 * 1 = 2/3, while in-order pairs give 0.
        final double top = 1.0 - max;
        return 2 * Math.min(min, top) * (top + min);
    }

    /**
     * Aligns the two token sequences and scores them.
     *
     * @param s The first token sequence.
     * @param t The second token sequence.
     * @return a score for how similar the sequences are
     */
    private MatchResult alignAndScore(NameToken[] s, NameToken[] t, StringBuffer debugInfo,
            double nameLengthDistance) throws NameMatchingException {
        // An empty token list on either side ends scoring with 0.0 before any coordinates are
        // assigned; the later steps read the first and last tokens and need both lists non-empty.
        if (s.length == 0 || t.length == 0) {
            return new SimpleMatchResult(0.0);
        }
        // Order matters. Coordinates feed the reorder penalties during tuple generation, tuple
        // generation fills affix data and skipGenderPenalty flags, assignment marks tokens, and
        // the final score reads the chosen tuples.
        initCoords(s, t);
        List<ScoreTuple> allTuples = generateAllScoreTuples(s, t, debugInfo);
        List<ScoreTuple> tuples = assignMatchesConflictsAndDeletions(s, t, allTuples, debugInfo);
        return computeFinalScore(s, t, allTuples, tuples, debugInfo, nameLengthDistance);
    }

    /*
     * This is the last step of the scoring process.
     */
    private MatchResult computeFinalScore(NameToken[] s, NameToken[] t, List<ScoreTuple> allTuples,
            List<ScoreTuple> tuples, StringBuffer debugInfo, double nameLengthDistance) {
        // Measure how well things match.
        final int ilast = s.length - 1;
        final int jlast = t.length - 1;

        List<MatchResultAnnotation> annotations = new ArrayList<>();

        boolean firstAlignedToLast = false;
        double sMatchedWeight = 0.0;
        double sMatchedScore = 0.0;
        double tMatchedWeight = 0.0;
        double tMatchedScore = 0.0;
        double sDeletedWeight = 0.0;
        double sDeletedScore = 0.0;
        double tDeletedWeight = 0.0;
        double tDeletedScore = 0.0;
        int sMatchedCount = 0;
        int tMatchedCount = 0;

        // Each selected tuple adds weight and weight / tScore to the sides it touches. A deletion
        // adds to one side, a conflict adds to both sides as if each were deleted, and a match
        // adds to the matched sums and counts.
        for (ScoreTuple tuple : tuples) {
            NameToken stk = tuple.stk;
            NameToken ttk = tuple.ttk;
            final double score = tuple.tScore;
            assert score > 0.0;
            if (stk == null) {
                assert ttk != null;
                tDeletedWeight += ttk.lmWeight;
                tDeletedScore += ttk.lmWeight / score;
            } else if (ttk == null) {
                sDeletedWeight += stk.lmWeight;
                sDeletedScore += stk.lmWeight / score;
            } else {
                if (tuple.reason.isConflict()) {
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

                // First-to-last alignment between Hungarian and English names is not flagged
                boolean hunEng = stk.name.getLanguage() == LanguageCode.HUNGARIAN && ttk.name.getLanguage() == LanguageCode.ENGLISH ||
                        stk.name.getLanguage() == LanguageCode.ENGLISH && ttk.name.getLanguage() == LanguageCode.HUNGARIAN;
                // firstAlignedToLast is set by any tuple with both sides present, conflicts
                // included, that links the first token of one name to the last of the other.
                // Hungarian-English pairs and single-token names are excluded. The flag later
                // suppresses the gender correction.
                if (!hunEng && ilast != 0 && jlast != 0) {
                    // The s side must end at index 0 or start at ilast, while the t side must
                    // start at jlast or end at index 0, so a joined token that covers the boundary
                    // position counts.
                    if ((stk.index1 == 0 && ttk.index0 == jlast) || (stk.index0 == ilast && ttk.index1 == 0)) {
                        firstAlignedToLast = true;
                    }
                }
            }
            writeDebugInfo(debugInfo, "%s", tuple);
        }

        // The corrections are applied in sequence to the score from originalScore: reordering,
        // gender, then name length (only when its penalty is positive), and finally the parameter
        // set's bias. Each one that changes the score records an annotation.
        double finalScore = originalScore(sDeletedWeight, sMatchedWeight, sDeletedScore, sMatchedScore,
                tDeletedWeight, tMatchedWeight, tDeletedScore, tMatchedScore,
                sMatchedCount, tMatchedCount, debugInfo, annotations);

        finalScore = considerReorderingCorrection(finalScore, s, t, tuples, debugInfo, annotations);
        finalScore = considerGenderCorrection(finalScore, s, t, firstAlignedToLast, debugInfo, annotations);

        if (params.nameLengthMismatchPenalty > 0.0) {
            finalScore = considerNameLengthMismatchCorrection(finalScore, nameLengthDistance, tuples, debugInfo, annotations);
        }

        final double beforeScore = finalScore;
        finalScore = params.applyFinalBias(finalScore);
        writeDebugInfo(debugInfo, "Final bias: %.4f -> %.4f", beforeScore, finalScore);
        annotations.add(new MatchResultAnnotation("Final bias", beforeScore, finalScore));

        // The name strings for the result come from the first token's Name, which is the
        // alternative that was scored rather than the caller's original.
        String sName = s != null && s.length > 0 ? s[0].name.getData() : null;
        String tName = t != null && t.length > 0 ? t[0].name.getData() : null;
        return new ReorderingNameScorerResult(finalScore, tuples, allTuples,
                s, t, sName, tName, annotations);
    }

    // Compute the basic score, boosted when only one side has deletions
    private double originalScore(double sDeletedWeight, double sMatchedWeight, double sDeletedScore,
            double sMatchedScore, double tDeletedWeight, double tMatchedWeight, double tDeletedScore,
            double tMatchedScore, int sMatchedCount, int tMatchedCount, StringBuffer debugInfo,
            List<MatchResultAnnotation> annotations) {
        // The one-sided boost below applies only when exactly one side has deleted weight and that
        // side's matched count is above 1; otherwise the basic score is returned unchanged.
        double score = basicScore(sDeletedWeight, sMatchedWeight, sDeletedScore, sMatchedScore,
                tDeletedWeight, tMatchedWeight, tDeletedScore, tMatchedScore);

        // Dividing the deleted side's weight / score sum raises that side's total when
        // adjustOneSidedDeletionScores is above 1. Example: matched 0.6 at score 0.9 and deleted
        // 0.4 at score 0.5 give 1 / (0.667 + 0.8) = 0.68; with the parameter at 2 this becomes 1 /
        // (0.667 + 0.4) = 0.94.
        if (sDeletedWeight == 0.0 && tDeletedWeight > 0.0 && tMatchedCount > 1) {
            tDeletedScore /= params.adjustOneSidedDeletionScores;
        } else if (tDeletedWeight == 0.0 && sDeletedWeight > 0.0 && sMatchedCount > 1) {
            sDeletedScore /= params.adjustOneSidedDeletionScores;
        } else {
            return score;
        }

        final double newScore = basicScore(sDeletedWeight, sMatchedWeight, sDeletedScore, sMatchedScore,
                tDeletedWeight, tMatchedWeight, tDeletedScore, tMatchedScore);
        writeDebugInfo(debugInfo, "One-sided deletion boost: %.4f -> %.4f", score, newScore);
        annotations.add(new MatchResultAnnotation("One-sided deletion boost", score, newScore));
        return newScore;
    }

    private double basicScore(double sDeletedWeight, double sMatchedWeight, double sDeletedScore,
            double sMatchedScore, double tDeletedWeight, double tMatchedWeight, double tDeletedScore,
            double tMatchedScore) {

        // Each side's score is its total weight over its sum of weight / score, which is a
        // weighted harmonic mean of its tuple scores. The two sides are combined by an unweighted
        // harmonic mean, so a weak side pulls the result down more than an arithmetic mean would.
        final double sTotalScore = (sDeletedWeight + sMatchedWeight) / (sDeletedScore + sMatchedScore);
        final double tTotalScore = (tDeletedWeight + tMatchedWeight) / (tDeletedScore + tMatchedScore);
        return harmonicMean(sTotalScore, tTotalScore);
    }

    private double considerReorderingCorrection(double score, NameToken[] s, NameToken[] t, List<ScoreTuple> tuples,
            StringBuffer debugInfo, List<MatchResultAnnotation> annotations) {
        double correction = reorderingCorrection(s.length, t.length, tuples);

        // Only the excess above the threshold counts, giving the exponent 1 - reorderCorrection *
        // (correction - threshold); for a score between 0 and 1, an exponent below 1 raises it.
        // Example: score 0.64, reorderCorrection 1, threshold 0.1 and correction 0.6 give exponent
        // 0.5 and a score of 0.8.
        if (correction > params.reorderCorrectionThreshold) {
            final double newScore = StrictMath.pow(score,
                    1.0 - (params.reorderCorrection * (correction - params.reorderCorrectionThreshold)));
            writeDebugInfo(debugInfo, "Reordering correction (%.4f): %.4f -> %.4f", correction, score, newScore);

            annotations.add(new MatchResultAnnotation("Reordering correction", score, newScore, correction));
            return newScore;
        }

        return score;
    }

    /**
     * The override test looks only at the first tokens, so s and t must be non-empty, which
     * alignAndScore ensures.
     */
    private double considerGenderCorrection(double score, NameToken[] s, NameToken[] t, boolean firstAlignedToLast,
            StringBuffer debugInfo, List<MatchResultAnnotation> annotations) {

        // unless the first tokens have an override or the first and last tokens are aligned,
        // discount the score by gender dissimilarity.
        if ((tokenExpander == null || null == t[0].getOverride(tokenExpander, s[0])) && !firstAlignedToLast) {
            final double penalty;
            // Names in the same language use genderConflictPenalty, and all others use the
            // cross-language value; each language is read from the first token's Name.
            if (s[0].name.getLanguage() == t[0].name.getLanguage()) {
                penalty = params.genderConflictPenalty;
            } else {
                penalty = params.crossLanguageGenderConflictPenalty;
            }

            // multiply score by a power of the gender similarity
            final double similarity = genderIdentifier.similarity(s, t);
            // A similarity of 1 or more leaves the score unchanged; otherwise the score is
            // multiplied by similarity^penalty. Example: similarity 0.5 with penalty 2 multiplies
            // it by 0.25.
            if (similarity < 1.0) {
                final double newScore = score * StrictMath.pow(similarity, penalty);
                writeDebugInfo(debugInfo, "Gender correction: %.4f -> %.4f", score, newScore);
                annotations.add(new MatchResultAnnotation("Gender correction", score, newScore));
                return newScore;
            }
        }
        return score;
    }
    
    private double considerNameLengthMismatchCorrection(double score, double nameLengthDistance,
            List<ScoreTuple> tuples, StringBuffer debugInfo, List<MatchResultAnnotation> annotations) {
        // Equal lengths give a ratio of 1 and no change, and so does the presence of any tuple
        // whose reason alters length.
        if (nameLengthDistance >= 1.0) {
            return score;
        }
        for (ScoreTuple st : tuples) {
            if (st.reason.isLengthAltering()) {
                return score;
            }
        }
        // Example: a ratio of 0.8 with penalty 2 multiplies the score by 0.64.
        final double newScore = score * StrictMath.pow(nameLengthDistance, params.nameLengthMismatchPenalty);
        writeDebugInfo(debugInfo, "Name length mismatch correction: %.4f -> %.4f", score, newScore);
        annotations.add(new MatchResultAnnotation("Name length mismatch correction", score, newScore));
        return newScore;
    }
    
    private List<ScoreTuple> generateAllScoreTuples(NameToken[] s, NameToken[] t, StringBuffer debugInfo)
            throws NameMatchingException {

        final int ilast = s.length - 1;
        final int jlast = t.length - 1;
        // maxDistance is the largest first-to-last coordinate gap between the names, taken over
        // both coordinate systems.
        final double maxDistance = Math.max(
                Math.max(Math.abs(t[jlast].coord0 - s[0].coord0), Math.abs(s[ilast].coord0 - t[0].coord0)),
                Math.max(Math.abs(t[jlast].coord0IgnoreFields - s[0].coord0IgnoreFields),
                        Math.abs(s[ilast].coord0IgnoreFields - t[0].coord0IgnoreFields)));
        // Cap the penalty so that penalty * distance stays below 1 for all coordinate pairs.
        final double localReorderPenalty = Math.min(params.reorderPenalty, 0.9999 / maxDistance);

        // Affix data from the 1x1 scoring guides which joined tuples are tried.
        final AffixInfo[][] affixData = new AffixInfo[s.length][t.length];
        // For two single-token names in the same field, maxDistance is 0 and 0.9999 / 0 is
        // infinite, so the plain reorderPenalty is used. The affix table starts all null; the 1x1
        // step fills it for non-unknown pairs before the joined step reads it, and unknown-field
        // tuples are added last.
        List<ScoreTuple> tuples = generate1x1ScoreTuples(s, t, localReorderPenalty, affixData, debugInfo);
        generateNxMScoreTuples(s, t, localReorderPenalty, affixData, tuples, debugInfo);
        generateUnknownScoreTuples(s, t, localReorderPenalty, tuples, debugInfo);
        return tuples;
    }

    /**
     * Step 1: compute 1x1 scored tuples.
     */
    private List<ScoreTuple> generate1x1ScoreTuples(NameToken[] s, NameToken[] t, double localReorderPenalty,
            AffixInfo[][] affixData, StringBuffer debugInfo) throws NameMatchingException {

        // The scorers are prepared once per pair of token arrays, and the prepared scorers
        // returned here serve the 1x1 loop; generateNxMScoreTuples uses the list as passed to the
        // constructor.
        List<TokenScorer> preparedtokenscorers = new ArrayList<>();
        for (TokenScorer scorer : ts) {
           preparedtokenscorers.add(scorer.prepare(s, t, params.alwaysComputeSuffixes));
        }
        
        List<ScoreTuple> tuples = new ArrayList<>();
        // BetaFlags marks the pairs whose suffixes are computed. Because i and j only increase, a
        // flag set at (i+1, j) or (i, j+1) is in place before that pair is visited.
        BetaFlags betaFlags = new BetaFlags(s.length, t.length);
        for (int i = 0; i < s.length; ++i) {
            // Unknown-field tokens are skipped here, and their affixData entries stay null;
            // generateUnknownScoreTuples gives them their tuples.
            if (s[i].isUnknownField) {
                continue;
            }
            for (int j = 0; j < t.length; ++j) {
                if (t[j].isUnknownField) {
                    continue;
                }

                ScoredTokenData best = ScoredTokenData.NONE;
                AffixInfo aInfo = null;
                boolean computeSuffixes = params.alwaysComputeSuffixes || betaFlags.isSet(i,j);
                
                // Every scorer runs, each one receiving the best result so far, and affix info is
                // merged from all scorers, not only the winner.
                for (TokenScorer scorer : preparedtokenscorers) {
                    ScoredTokenData scrData = scorer.score(s, t, i, j, computeSuffixes, best);
                    if (scrData.isBetterThan(best)) {
                        best = scrData;
                    }
                    aInfo = AffixInfo.combine(aInfo, scrData.affixInfo);
                }

                for (SubNameScorer scorer : sns) {
                    aInfo = AffixInfo.combine(aInfo, scorer.info(s, t, i, j, computeSuffixes, best));
                }

                // A possible prefix flags a triangular region starting at the next token on that
                // side, reaching joinedTokenLimit - 3 steps in total. A negative distance, or a
                // start beyond the last token, flags nothing.
                if (AffixInfo.iPrefixPossible(aInfo)) {
                    betaFlags.setFlags(i+1, j, params.joinedTokenLimit - 3);
                }
                if (AffixInfo.jPrefixPossible(aInfo)) {
                    betaFlags.setFlags(i, j+1, params.joinedTokenLimit - 3);
                }

                affixData[i][j] = aInfo;

                writeDebugInfo(debugInfo, " %s %s -> %.4f <%s>%s", s[i], t[j], best.tokenScore, aInfo,
                        betaFlags.isSet(i, j) ? " (b)" : "");
                
                // A tuple needs a raw score above conflictThreshold and a penalized score above
                // estimatedConflictOrDeletionScore, so its tile value is positive whenever its
                // weight is.
                if (best.tokenScore > params.conflictThreshold) {
                    final double tScore = smallPenalties(best.tokenScore, s[i], t[j], localReorderPenalty);
                    final double weight = doubleLmWeight(s[i], t[j]);
                    if (tScore > params.estimatedConflictOrDeletionScore) {
                        tuples.add(new ScoreTuple(s[i], t[j], best.tokenScore, tScore, weight, best.reason));
                    }
                }

                // The gender flags depend only on the raw score, whether or not a tuple was kept.
                if (best.tokenScore >= params.genderConflictPenaltyThreshold) {
                    s[i].skipGenderPenalty = true;
                    t[j].skipGenderPenalty = true;
                }
            }
        }

        return tuples;
    }

    /**
     * Step 2: compute scored tuples for joined token sequences.
     */
    private void generateNxMScoreTuples(NameToken[] s, NameToken[] t, double localReorderPenalty,
            AffixInfo[][] affixData, List<ScoreTuple> tuples, StringBuffer debugInfo)
            throws NameMatchingException {
        ScoredTokenData std;
        final int ilast = s.length - 1;
        final int jlast = t.length - 1;
        for (int i0 = 0; i0 <= ilast; ++i0) {
            // i1 counts down from i1top, and j1 may extend by whatever is left, so (i1 - i0) + (j1
            // - j0) never exceeds joinedTokenLimit - 2. Example: a limit of 4 allows s spans of 3,
            // 2 or 1 tokens with t spans of at most 1, 2 or 3 tokens.
            final int i1top = i0 + (params.joinedTokenLimit - 2);
            for (int j0 = 0; j0 <= jlast; ++j0) {
                // Only start pairs whose 1x1 affix data look worth trying are expanded; the inner
                // test also compares the start and end affix data against affixGlueThreshold.
                if (AffixInfo.worthTrying(affixData[i0][j0])) {
                    for (int i1 = Math.min(ilast, i1top); i1 >= i0; --i1) {
                        // Limit the total number of tokens joined on both sides.
                        final int delta = i1top - i1;
                        for (int j1 = Math.min(jlast, j0 + delta); j1 >= j0; --j1) {
                            if (AffixInfo.worthTrying(affixData[i0][j0], affixData[i1][j1],
                                    i0, j0, i1, j1, params.affixGlueThreshold)) {

                                NameToken stk = (NameToken) Token.joinTokens(s, i0, i1);
                                NameToken ttk = (NameToken) Token.joinTokens(t, j0, j1);

                                ScoredTokenData best = ScoredTokenData.NONE;
                                // The TokenScorer list is skipped for joins with too many tokens,
                                // while the SubNameScorers run on every tried join and receive the
                                // whole affix table.
                                if (i1 - i0 + (j1 - j0) < params.expensiveScorerJoinedTokenLimit - 1) {
                                    for (TokenScorer scorer : ts) {
                                        std = scorer.score(stk, ttk, false, best);
                                        if (std.isBetterThan(best)) {
                                            best = std;
                                        }
                                    }
                                }

                                for (SubNameScorer scorer : sns) {
                                    std = scorer.score(s, t, affixData, i0, j0, i1, j1, best);
                                    if (std.isBetterThan(best)) {
                                        best = std;
                                    }
                                }

                                writeDebugInfo(debugInfo, " %s %s => %.4f", stk, ttk, best.tokenScore);

                                // Joined tuples use largePenalties but the same two thresholds as
                                // 1x1 tuples.
                                if (best.tokenScore > params.conflictThreshold) {
                                    final double tScore
                                            = largePenalties(best.tokenScore, stk, ttk, localReorderPenalty);
                                    final double weight = doubleLmWeight(stk, ttk);
                                    if (tScore > params.estimatedConflictOrDeletionScore) {
                                        tuples.add(new ScoreTuple(stk, ttk,
                                                best.tokenScore, tScore, weight, best.reason));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For fields where at least one side is "unknown", score with generic "unknown" token scores.
     */
    private void generateUnknownScoreTuples(NameToken[] stoks, NameToken[] ttoks, double localReorderPenalty,
            List<ScoreTuple> tuples, StringBuffer debugInfo) {

        // Fields are checked only up to the last field that both names reach, taken from field1 of
        // each name's last token.
        int maxField = Math.min(stoks[stoks.length - 1].field1, ttoks[ttoks.length - 1].field1);

        for (int field = 0; field <= maxField; ++field) {
            NameToken s0 = findFieldFirst(field, stoks);
            if (s0 == null) {
                // not a candidate
                continue;
            }

            NameToken t0 = findFieldFirst(field, ttoks);
            if (t0 == null) {
                // not a candidate
                continue;
            }

            // Fields known on both sides are left to the 1x1 and joined tuples.
            if (!s0.isUnknownField && !t0.isUnknownField) {
                // no good -- both fields were recognized
                continue;
            }

            // so at this point there is at least one unknown field
            final NameToken s1 = findFieldLast(field, stoks);
            final NameToken t1 = findFieldLast(field, ttoks);
            assert s1 != null && t1 != null;

            final double tokScore;
            final double tScore;

            // Single tokens on both sides score unknownVsUnknownScore when both are unknown and
            // unknownVsKnownScore otherwise, with smallPenalties. In other cases each side's whole
            // field is joined and scored unknownVsKnownScore with largePenalties; the asserts
            // expect an unknown field to be a single token.
            if (s0 == s1 && t0 == t1) {
                // single token unknown match
                if (s0.isUnknownField && t0.isUnknownField) {
                    tokScore = params.unknownVsUnknownScore;
                } else {
                    tokScore = params.unknownVsKnownScore;
                }
                tScore = smallPenalties(tokScore, s0, t0, localReorderPenalty);
            } else {
                assert !s0.isUnknownField || s0 == s1;
                assert !t0.isUnknownField || t0 == t1;

                s0 = (NameToken) Token.joinTokens(stoks, s0.index0, s1.index1);
                t0 = (NameToken) Token.joinTokens(ttoks, t0.index0, t1.index1);

                tokScore = params.unknownVsKnownScore;

                tScore = largePenalties(tokScore, s0, t0, localReorderPenalty);
            }

            writeDebugInfo(debugInfo, " %s %s => %.4f", s0, t0, tokScore);
            // These tuples are added without the thresholds the other generators apply, so their
            // tile value is zero or negative when the penalized score does not exceed
            // estimatedConflictOrDeletionScore.
            tuples.add(new ScoreTuple(s0, t0, tokScore, tScore,
                    doubleLmWeight(s0, t0), Reason.UNKNOWN_FIELD_MATCH));
        }
    }

    /**
     * Step 3. Pick a good packing of the scored tuples and mark it, then add conflicts and
     * deletions for the remaining tokens.
     */
    private List<ScoreTuple> assignMatchesConflictsAndDeletions(NameToken[] s, NameToken[] t,
            List<ScoreTuple> allTuples, StringBuffer debugInfo) {

        final int ilast = s.length - 1;
        final int jlast = t.length - 1;
        // True when either name's last token is beyond field 0, meaning either name has more than
        // one field.
        final boolean usingFields = s[ilast].field0 != 0 || t[jlast].field0 != 0;

        // The packing marks the chosen tuples inside allTuples, and only those are copied below.
        markGoodScoreTuplePacking(allTuples, debugInfo);

        List<ScoreTuple> selectedTuples = new ArrayList<>();

        // keep track of the matches by their first and last indexes
        final ScoreTuple[] matchedS0 = new ScoreTuple[s.length];
        final ScoreTuple[] matchedT0 = new ScoreTuple[t.length];
        final ScoreTuple[] matchedS1 = new ScoreTuple[s.length];
        final ScoreTuple[] matchedT1 = new ScoreTuple[t.length];

        // setMarks and setMatched assert that no token is marked twice, so the chosen tuples must
        // not overlap. The four arrays index each chosen tuple by its first and last token on each
        // side.
        for (ScoreTuple tuple : allTuples) {
            if (!tuple.marked) {
                continue;
            }

            selectedTuples.add(tuple);
            // Every tuple in allTuples comes from the three generators, and each of them sets
            // tokens on both sides, so these reads do not meet null.
            final int i0 = tuple.stk.index0;
            final int i1 = tuple.stk.index1;
            final int j0 = tuple.ttk.index0;
            final int j1 = tuple.ttk.index1;
            setMarks(s, i0, i1);
            setMatched(s, i0, i1);
            setMarks(t, j0, j1);
            setMatched(t, j0, j1);
            matchedS0[i0] = tuple;
            matchedS1[i1] = tuple;
            matchedT0[j0] = tuple;
            matchedT1[j1] = tuple;
        }

        // Identify substitutions, reordered substitutions and sequences of 
        // substitutions interrupted by simple deletions.
        findUnfieldedConflictsAndDeletions(s, t, selectedTuples, usingFields, matchedS1, matchedT1);
        // Gaps between consecutive matches are filled first. For fielded names the cross-field
        // pass then handles leading gaps, trailing gaps and unmatched fields. Both passes mark the
        // tokens they cover, and the field walk and the final sweep rely on those marks.
        if (usingFields) {
            findCrossFieldConflictsAndDeletions(s, t, selectedTuples, matchedS0, matchedT0, matchedS1, matchedT1);
        }

        // Score the remaining unmatched tokens as out-of-order deletions.
        scoreUnmatchedS(s, 0, ilast, params.outOfOrderDeletionScore, Reason.OUT_OF_ORDER_DELETION,
                params.outOfOrderDeletionScore, Reason.OUT_OF_ORDER_DELETION, selectedTuples);
        // The final sweep makes every token still unmarked its own out-of-order deletion; initials
        // get the same score, because both score arguments are equal.
        scoreUnmatchedT(t, 0, jlast, params.outOfOrderDeletionScore, Reason.OUT_OF_ORDER_DELETION,
                params.outOfOrderDeletionScore, Reason.OUT_OF_ORDER_DELETION, selectedTuples);

        return selectedTuples;
    }

    private void markGoodScoreTuplePacking(List<ScoreTuple> tuples, StringBuffer debugInfo) {
        // The packing sets the marked flag on the chosen tiles, and the debug listing below shows
        // them with "!".
        MatchTile.markGoodMatchTilePacking(tuples);

        // Print out everything.
        writeDebugInfo(debugInfo, " -- All Tuples ------------");
        for (ScoreTuple tpl : tuples) {
            writeDebugInfo(debugInfo, "  %s", tpl);
        }
        writeDebugInfo(debugInfo, " --------------------------");
    }

    /**
     * For sequences in one sequence bounded by matches (or ends) in the same field (in fielded
     * contexts) and sequences bounded by matches (or ends) in the other, if the matches are all
     * at the same indexes, then we have a sequence of conflicts (or just a deletion or insertion).
     */
    private void findUnfieldedConflictsAndDeletions(NameToken[] s, NameToken[] t,
            List<ScoreTuple> tuples, boolean usingFields, ScoreTuple[] matchedS1, ScoreTuple[] matchedT1) {

        final int ilast = s.length - 1;
        final int jlast = t.length - 1;
        for (int i = 0; i < s.length; ++i) {
            // Each match is visited once, at its last s index; matches whose two sides end in
            // different fields are skipped.
            final ScoreTuple tuple = matchedS1[i];
            if (tuple == null || tuple.stk.field1 != tuple.ttk.field1) {
                continue;
            }
            final int field = tuple.stk.field1;
            final int j = tuple.ttk.index1;
            // next is the following match by end index, scanning circularly. It must also be the
            // following match on the t side, so the same two matches bound the gap in both names.
            final ScoreTuple next = nextMatched(matchedS1, i);
            final int iNext = next.stk.index0;
            final int jNext = next.ttk.index0;
            if (field != next.stk.field0 || field != next.ttk.field0 || next != nextMatched(matchedT1, j)) {
                // cross-field match - ignore
                continue;
            }

            // With fields, the next match must lie strictly after this one on both sides, so
            // wrapping gaps and the single-match case are skipped.
            if (usingFields && !(i < iNext && j < jNext)) {
                // crossing or possible conflict -- suppress
                continue;
            }

            // The gap starts one after each match's end and holds (next start - end - 1) mod
            // length tokens. Example: five s tokens with a match ending at 1 and the next starting
            // at 3 leave one token, at 2. With a single one-token match at 1 the gap is 2, 3, 4,
            // 0: a conflict may wrap there only without fields, and a one-sided deletion that
            // wraps is dropped.
            conflictOrDeletion(s, t, (i + 1) % s.length, (j + 1) % t.length, (iNext - i + ilast) % s.length,
                    (jNext - j + jlast) % t.length, !usingFields, params.conflictScore,
                    Reason.CONFLICT, params.deletionScore, Reason.DELETION, tuples);
        }
    }

    /**
     * Walks the fields of both sequences in order. Fields present on both sides get conflicts or
     * deletions for their leading and trailing unmatched tokens, or field-blocked or field-conflict
     * tuples when a side has no matches in the field. Fields present on only one side get field
     * deletions unless they contain a match.
     */
    private void findCrossFieldConflictsAndDeletions(NameToken[] s, NameToken[] t,
            List<ScoreTuple> tuples, ScoreTuple[] matchedS0, ScoreTuple[] matchedT0,
            ScoreTuple[] matchedS1, ScoreTuple[] matchedT1) {

        // make token type arrays for s and t
        final TokenType[] sFieldTypes = getFieldTypes(s);
        final TokenType[] tFieldTypes = getFieldTypes(t);

        // i and j always point at the first token of a field still to be handled, or past the end,
        // and each branch moves at least one of them to a later field start.
        int i = 0;    // index of next token of interest in s
        int j = 0;    // index of next token of interest in t
        while (i < s.length || j < t.length) {
            // Fields are compared by number: equal numbers are handled as a shared field, and the
            // side with the lower field number is handled alone.
            if (j < t.length && (i >= s.length || s[i].field0 >= t[j].field0)) {
                if (i < s.length && t[j].field0 >= s[i].field0) {
                    // both sides are in the same field: check the alignment within the field
                    int inext = firstMatchOrNextField(s, i);
                    int jnext = firstMatchOrNextField(t, j);
                    // inext and jnext are the first marked token in the field, or the next field's
                    // start when the field has none. If neither field has a marked token, both
                    // whole fields become one field conflict.
                    if (inext < s.length && s[inext].field0 == s[i].field0) {
                        if (jnext < t.length && t[jnext].field0 == t[j].field0) {
                            // leading tokens before the first matches in both fields
                            if (matchedS0[inext] == matchedT0[jnext] && matchedS0[inext] != null) {
                                // Leading tokens become a conflict or deletion only when the first
                                // marked tokens on both sides begin the same tuple.
                                conflictOrDeletion(s, t, i, j, inext - i, jnext - j, false,
                                        params.conflictScore, Reason.CONFLICT,
                                        params.deletionScore, Reason.DELETION, tuples);
                            }
                            inext = nextField(s, inext);
                            jnext = nextField(t, jnext);
                            // lastMatched finds the last marked token before the next field start;
                            // the branch guarantees there is one. Trailing tokens are filled when
                            // the last marked tokens on both sides end the same tuple.
                            int itemp = lastMatched(s, inext);
                            int jtemp = lastMatched(t, jnext);
                            if (matchedS1[itemp] == matchedT1[jtemp] && matchedS1[itemp] != null) {
                                // trailing tokens after the last matches in both fields
                                conflictOrDeletion(s, t, itemp + 1, jtemp + 1,
                                        inext - itemp - 1, jnext - jtemp - 1, false,
                                        params.conflictScore, Reason.CONFLICT, params.deletionScore, Reason.DELETION, tuples);
                            }
                        } else {
                            // t field was completely blocked
                            conflictOrDeletion(s, t, i, j, 0, jnext - j, false,
                                    0.0, Reason.NULL, params.fieldBlockedScore, Reason.FIELD_BLOCKED, tuples);
                            // s has a marked token in the field but t has none, so the whole t
                            // field is one field-blocked deletion and s moves to its next field.
                            inext = nextField(s, inext);
                        }
                    } else if (jnext < t.length && t[jnext].field0 == t[j].field0) {
                        // field alignments in s were completely blocked
                        conflictOrDeletion(s, t, i, j, inext - i, 0, false,
                                0.0, Reason.NULL, params.fieldBlockedScore, Reason.FIELD_BLOCKED, tuples);
                        // The mirror case: the whole s field becomes a field-blocked deletion and
                        // t moves on.
                        jnext = nextField(t, jnext);
                    } else {
                        // neither field is internally blocked so simple conflict
                        conflictOrDeletion(s, t, i, j, inext - i, jnext - j, false, 
                                params.fieldConflictScore, Reason.FIELD_CONFLICT, 0.0, Reason.NULL, tuples);
                    }
                    // Both pointers move to their next field starts together, which keeps the walk
                    // in step across shared fields.
                    i = inext;
                    j = jnext;
                } else {
                    // field in t with no counterpart in s
                    int jnext = firstMatchOrNextField(t, j);
                    if (jnext < t.length && t[jnext].field0 == t[j].field0) {
                        // match before end of field - move on
                        jnext = nextField(t, jnext);
                    } else {
                        final double penalty;
                        final Reason reason;
                        // The deletion score depends on the field's type from getFieldTypes:
                        // surname, given name, or any other field.
                        if (tFieldTypes[t[j].field0] == TokenType.SURNAME) {
                            penalty = params.surnameFieldDeletionScore;
                            reason = Reason.SURNAME_DELETION;
                        } else if (tFieldTypes[t[j].field0] == TokenType.GIVEN) {
                            penalty = params.givenFieldDeletionScore;
                            reason = Reason.GIVEN_NAME_DELETION;
                        } else {
                            penalty = params.fieldDeletionScore;
                            reason = Reason.FIELD_DELETION;
                        }
                        conflictOrDeletion(s, t,
                                i, j, 0, jnext - j, false, 0.0, Reason.NULL,
                                penalty, reason, tuples);
                    }
                    j = jnext;
                }
            } else {
                // field in s with no counterpart in t
                int inext = firstMatchOrNextField(s, i);
                // An s field with no counterpart in t is skipped without a deletion if it holds
                // any marked token, just as for t.
                if (inext < s.length && s[inext].field0 == s[i].field0) {
                    // match before end of field - move on
                    inext = nextField(s, inext);
                } else {
                    final double penalty;
                    final Reason reason;
                    if (sFieldTypes[s[i].field0] == TokenType.SURNAME) {
                        penalty = params.surnameFieldDeletionScore;
                        reason = Reason.SURNAME_DELETION;
                    } else if (sFieldTypes[s[i].field0] == TokenType.GIVEN) {
                        penalty = params.givenFieldDeletionScore;
                        reason = Reason.GIVEN_NAME_DELETION;
                    } else {
                        penalty = params.fieldDeletionScore;
                        reason = Reason.FIELD_DELETION;
                    }
                    conflictOrDeletion(s, t,
                            i, j, inext - i, 0, false, 0.0, Reason.NULL,
                            penalty, reason, tuples);
                }
                i = inext;
            }
        }
    }

    /**
     * Return the token types by field number (e.g., x[field0]), assigning a token type from the set of
     * tokens in the field whose type is not {@link TokenType#UNKNOWN} if possible.
     */
    private TokenType[] getFieldTypes(NameToken[] s) {
        // The array length is the highest field number plus 1, and fields without a typed token
        // stay UNKNOWN.
        int curIndex = -1;
        for (NameToken t : s) {
            curIndex = Math.max(curIndex, t.field0);
        }

        TokenType[] types = new TokenType[curIndex+1];
        Arrays.fill(types, TokenType.UNKNOWN);
        for (NameToken t : s) {
            // the first known type in each field wins
            if (t.type != TokenType.UNKNOWN && types[t.field0] == TokenType.UNKNOWN) {
                types[t.field0] = t.type;
            }
        }

        return types;
    }

    /**
     * Generate tuples representing conflicts and/or deletions.
     */
    private void conflictOrDeletion(NameToken[] s, NameToken[] t,
            int i0, int j0, int n, int m, boolean conflictsCanWrap,
            double conflict, Reason conflictReason,
            double deletion, Reason deletionReason, List<ScoreTuple> tuples) {

        // n and m are token counts starting at i0 and j0, and zero on both sides adds nothing. A
        // one-sided range that wraps past the end is dropped, and a conflict may wrap only when
        // conflictsCanWrap is set.
        if (m <= 0) {
            if (n > 0) {
                final int i1 = (i0 + n - 1) % s.length;
                if (i0 > i1) {
                    return; // range wraps around
                }
                // A lone initial deleted from either side has its deletion score multiplied by
                // initialsDeletionPenalty.
                if (i0 == i1 && s[i0].isInitial) {
                    deletion *= params.initialsDeletionPenalty;
                }
                // Deletion and conflict tuples pass the same value as raw and final score, with
                // weight 0, so they carry no tile value; computeFinalScore uses only tScore and
                // the token weights.
                tuples.add(new ScoreTuple((NameToken) Token.joinTokens(s, i0, i1), null, deletion, deletion, 0.0,
                        deletionReason));
                setMarks(s, i0, i1);
            }
        } else if (n <= 0) {
            final int j1 = (j0 + m - 1) % t.length;
            if (j0 > j1) {
                return; // range wraps around
            }
            if (j0 == j1 && t[j0].isInitial) {
                deletion *= params.initialsDeletionPenalty;
            }

            tuples.add(new ScoreTuple(null, (NameToken) Token.joinTokens(t, j0, j1), deletion, deletion, 0.0,
                    deletionReason));
            setMarks(t, j0, j1);
        } else {
            // tokens on both sides: a conflict
            final int i1 = (i0 + n - 1) % s.length;
            final int j1 = (j0 + m - 1) % t.length;
            if (conflictsCanWrap || (i0 <= i1 && j0 <= j1)) {
                // Two lone initials in conflict take initialsConflictScore in place of the given
                // conflict score.
                if (i0 == i1 && j0 == j1 && s[i0].isInitial && t[j0].isInitial) {
                    // Special penalties for initial matches.
                    conflict = params.initialsConflictScore;
                }
                tuples.add(new ScoreTuple((NameToken) Token.joinTokens(s, i0, i1),
                        (NameToken) Token.joinTokens(t, j0, j1), conflict, conflict, 0.0, conflictReason));
                setMarks(s, i0, i1);
                setMarks(t, j0, j1);
            }
        }
    }

    /**
     * Add deletion tuples for the unmarked tokens of s in [i, i1].
     */
    private void scoreUnmatchedS(NameToken[] s, int i, final int i1, final double initialScore,
            Reason initialReason, final double usualScore, Reason usualReason, List<ScoreTuple> tuples) {
        // Each unmarked token becomes its own deletion and is then marked. Initials use
        // initialScore and initialReason, while the raw score recorded is always usualScore.
        for (; i <= i1; ++i) {
            if (!s[i].marked) {
                double score = usualScore;
                Reason reason = usualReason;
                if (s[i].isInitial) {
                    score = initialScore;
                    reason = initialReason;
                }
                tuples.add(new ScoreTuple(s[i], null, usualScore, score, 0.0, reason));
                s[i].marked = true;
            }
        }
    }

    /**
     * Add deletion tuples for the unmarked tokens of t in [j, j1].
     */
    private void scoreUnmatchedT(NameToken[] t, int j, final int j1, final double initialScore,
            Reason initialReason, final double usualScore, Reason usualReason, List<ScoreTuple> tuples) {
        // Same as scoreUnmatchedS, for the t side.
        for (; j <= j1; ++j) {
            if (!t[j].marked) {
                double score = usualScore;
                Reason reason = usualReason;
                if (t[j].isInitial) {
                    score = initialScore;
                    reason = initialReason;
                }
                tuples.add(new ScoreTuple(null, t[j], usualScore, score, 0.0, reason));
                t[j].marked = true;
            }
        }
    }

    private static boolean anyUnmatched(NameToken[] toks, int i, final int i1) {
        while (i <= i1) {
            if (!toks[i++].marked) {
                return true;
            }
        }
        return false;
    }

    private static int firstMatchOrNextField(NameToken[] toks, int i) {
        // Returns i itself when that token is already marked; otherwise it scans forward over
        // unmarked tokens of the same field. Example: with fields [0, 0, 0, 1] and only token 2
        // marked, a call from 0 returns 2; with none marked it returns 3.
        if (!toks[i].marked) {
            final int field = toks[i++].field0;
            while (i < toks.length && toks[i].field0 == field && !toks[i].marked) {
                ++i;
            }
        }
        return i;
    }

    private static int nextField(NameToken[] toks, int i) {
        // Returns the index of the first later token whose field differs from that of toks[i], or
        // the array length.
        final int field = toks[i++].field0;
        while (i < toks.length && toks[i].field0 == field) {
            ++i;
        }
        return i;
    }

    private static int lastMatched(NameToken[] toks, int i) {
        // assumes there is a marked token before index i
        do {
            // Scans backward from i - 1. With no marked token before i it runs below index 0 and
            // throws ArrayIndexOutOfBoundsException.
            i--;
        } while (!toks[i].marked);
        return i;
    }

    /**
     * Find the first token in the given field (in order), or null if not found.
     */
    private static NameToken findFieldFirst(int field, NameToken[] tokens) {
        // Matches on field0, the field in which a token starts.
        for (NameToken tok : tokens) {
            if (tok.field0 == field) {
                return tok;
            }
        }

        return null;
    }

    /**
     * Find the last token in the given field (in order), or null if not found.
     */
    private static NameToken findFieldLast(int field, NameToken[] tokens) {
        for (int i = tokens.length - 1; i >= 0; --i) {
            final NameToken tok = tokens[i];
            // Matches on field1, the field in which a token ends.
            if (tok.field1 == field) {
                return tok;
            }
        }

        return null;
    }

    @SuppressWarnings("unused")
    private static double arithmeticMean(double x, double y) {
        return (x + y) / 2;
    }

    @SuppressWarnings("unused")
    private static double geometricMean(double x, double y) {
        return StrictMath.pow(x * y, 0.5);
    }

    private static double harmonicMean(double x, double y) {
        // Example: 0.9 and 0.6 give 2 / (1.111 + 1.667) = 0.72. A zero argument gives an infinite
        // reciprocal and a result of 0.
        return 2 / (1 / x + 1 / y);
    }

    /**
     * Flags over the s-by-t token grid marking pairs for which suffixes should be computed.
     */
    private static class BetaFlags {
        final int rows;
        final int jmax;
        final boolean[] flags;

        BetaFlags(int rows, int cols) {
            this.rows = rows;
            this.jmax = cols - 1;
            this.flags = new boolean[rows * cols];
        }

        /**
         * Flags are stored column by column, with pair (i, j) at i + j * rows. Example: with 3
         * rows, (1, 2) is entry 7.
         */
        boolean isSet(int i, int j) {
            return flags[i + j * rows];
        }

        void setFlags(final int i0, final int j0, final int distance) {

            // Flags every pair with i0 <= i <= i0 + distance, j >= j0 and i + j <= i0 + j0 +
            // distance, clipped to the grid. Example: from (1, 0) with distance 1 it flags (1, 0),
            // (1, 1) and (2, 0).
            final int maxsum = i0 + j0 + distance;
            for (int i = Math.min(rows - 1, i0 + distance); i >= i0; --i) {
                for (int j = Math.min(jmax, maxsum - i); j >= j0; --j) {
                    flags[i + j * rows] = true;
                }
            }
        }
    }

    /**
     * Utility method to apply the reordering penalty to an existing score.
     */
    private static double applyReorderPenalty(double score, double d, double reorderPenalty) {
        // Multiplies by e^(-penalty * distance). Example: penalty 0.1 and distance 2 give a factor
        // of about 0.819, and distance 0 leaves the score unchanged.
        return score * StrictMath.exp(-reorderPenalty * d);
    }

    /**
     * Apply positional and other penalties to a matched pair of tokens.
     *
     * @param tScore The token score.
     * @param s      A NameToken.
     * @param t      Another one.
     * @param reorderPenalty The reordering penalty.
     * @return Adjusted score
     */
    private double smallPenalties(double tScore, NameToken s, NameToken t, double reorderPenalty) {
        // Uses the small coordinate distance between the tokens, and a pair that starts in
        // different fields is also multiplied by crossFieldMatchPenalty.
        double rv = applyReorderPenalty(tScore, s.coordDistanceSmall(t), reorderPenalty);
        if (s.field0 != t.field0) {
            rv *= params.crossFieldMatchPenalty;
        }

        // Surname weights are divided by surnameTokenTypeWeight, undoing the multiplier from
        // makeTokens, so that multiplier does not decide the familiar-token test.
        double sweight = s.lmWeight;
        if (s.type == TokenType.SURNAME) {
            sweight /= params.surnameTokenTypeWeight;
        }

        double tweight = t.lmWeight;
        if (t.type == TokenType.SURNAME) {
            tweight /= params.surnameTokenTypeWeight;
        }

        // Mismatched tokens which are high-weight in both names and have an override get a penalty.
        if (!s.data.equals(t.data) && sweight > params.familiarTokenThreshold && tweight > params.familiarTokenThreshold &&
                null != tokenExpander && null != s.getOverride(tokenExpander, t)) {
            // The familiar-token penalty applies only when the data differ, both weights exceed
            // familiarTokenThreshold, and the expander is present and returns an override for the
            // pair.
            rv *= params.familiarTokenMismatchPenalty;
        }
        return rv;
    }

    /**
     * Apply penalties to a matched pair that wasn't one token + one token.
     */
    private double largePenalties(double tScore, NameToken s, NameToken t, double reorderPenalty) {
        double rv = applyReorderPenalty(tScore, s.coordDistanceLarge(t), reorderPenalty);
        // joinedTokenPenalty is skipped only for a two-token join with a prefix on one side when
        // the other name is in Arabic script; index0 + 1 == index1 means exactly two tokens.
        if (!((s.hasPrefix && s.index0 + 1 == s.index1 && t.name.getScript() == ISO15924.Arab) ||
                (t.hasPrefix && t.index0 + 1 == t.index1 && s.name.getScript() == ISO15924.Arab))) {
            rv *= params.joinedTokenPenalty;
        }
        // A join whose start or end field differs between the sides takes crossFieldJoinPenalty,
        // and a further penalty if either side is an initial.
        if (s.field0 != t.field0 || s.field1 != t.field1) {
            rv *= params.crossFieldJoinPenalty;
            if (s.isInitial || t.isInitial) {
                rv *= params.crossFieldJoinInitialPenalty;
            }
        }
        return rv;
    }

    private ScoreTuple nextMatched(ScoreTuple[] matched, int i) {
        // assumes at least one entry is non-null
        ScoreTuple rv;
        do {
            // Scans circularly from the entry after i, wrapping to 0. Callers pass arrays whose
            // entry at i holds the match being visited, so the loop ends; with only that one entry
            // it returns the same tuple after a full circle.
            i = (i + 1) % matched.length;
            rv = matched[i];
        } while (rv == null);
        return rv;
    }

    // Marks tokens i through i1, wrapping around the end of the array.
    private static void setMarks(NameToken[] toks, int i, final int i1) {
        // Marks from i up to and including i1, wrapping to 0 after the last token. The loop stops
        // only at i1, so i1 must be a valid index. Example: with five tokens, i = 3 and i1 = 0
        // mark 3, 4 and 0.
        for (;; i = (i + 1) % toks.length) {
            assert !toks[i].marked;
            toks[i].marked = true;
            if (i == i1) {
                break;
            }
         }
    }

    // Sets the matched flag on tokens i through i1, wrapping around the end of the array.
    private static void setMatched(NameToken[] toks, int i, final int i1) {
        // Same walk as setMarks, but for the matched flag, which is set only for tokens of the
        // chosen tuples and not for conflicts or deletions.
        for (;; i = (i + 1) % toks.length) {
            assert !toks[i].matched;
            toks[i].matched = true;
            if (i == i1) {
                break;
            }
        }
    }

    /**
     * A tuple's weight is the sum of both tokens' weights, so its tile value counts weight from
     * both names.
     */
    private static double doubleLmWeight(NameToken s, NameToken t) {
        return s.lmWeight + t.lmWeight;
    }

    @SuppressWarnings("unused")
    private static String tokenArrayToString(NameToken[] ts) {
        StringBuilder toReturn = new StringBuilder();
        for (NameToken t: ts) {
            toReturn.append(t.toString());
        }
        return toReturn.toString();
    }

    private static class StringTokenization {
        /**
         * When alternate is true, data is the re-glued and normalized text; otherwise it is the
         * input unchanged.
         */
        final boolean alternate;
        final String data;

        StringTokenization(boolean alternate, String data) {
            this.alternate = alternate;
            this.data = data;
        }
    }

    private static Span[] findAlternateSpans(StringTokenization tokenization, Name name)
    {
        return NameStringNormalizer.findAlternateTokenSpans(name, tokenization.data);
    }

    /**
     * Build a tokenization where tokens that start or end with something like a token of the other
     * name are split in two at that point. The goal is to get names with embedded affixes
     * (Abu_Hassan with Abuhassan) to tokenize the same way cheaply.
     */
    private StringTokenization alternateTokenize(String data, Name name, int fieldNum, int numOfFields,
            String otherData) {
        // A token is split only when both parts would be at least minLen long, so tokens shorter
        // than 2 * minLen are kept whole.
        final int minLen = params.minimumAlternateTokenizationLength;
        final String[] toks = NameStringNormalizer.tokenizeNoEmpties(data);
        final String[] otherToks = NameStringNormalizer.tokenizeNoEmpties(otherData);
        List<String> rv = new ArrayList<>();
        boolean alternate = false;
        for (String tok : toks) {
            final int tokLen = tok.length();
            final int maxLen = tokLen - minLen;
            if (maxLen < minLen) {
                // no possible position
                rv.add(tok);
            } else {
                // The starting best match has length minLen - 1 and distance 0, one below the
                // shortest accepted split, and a position of 0 means no split was found.
                StringUtils.StringMatch bestMatch = new StringUtils.StringMatch(minLen - 1, 0);
                int position = 0;
                for (String otherTok : otherToks) {
                    final int otherTokLen = otherTok.length();
                    // Other tokens shorter than the current best length minus its distance are
                    // skipped without testing.
                    if (otherTokLen >= bestMatch.length - bestMatch.distance) {
                        StringUtils.StringMatch prefix = StringUtils.startsWithSomethingLike(tok, otherTok,
                                params.maximumAlternateTokenizationRelativeDistance);
                        if (prefix != null && minLen <= prefix.length && prefix.length <= maxLen
                                && StringUtils.betterStringMatch(prefix, bestMatch)) {
                            bestMatch = prefix;
                            position = prefix.length;
                            // After a better prefix is found, the suffix test is skipped for an
                            // other token that is now too short to improve on it.
                            if (otherTokLen < bestMatch.length - bestMatch.distance) {
                                // no further improvement possible from this shorter token
                                continue;
                            }
                        }
                        StringUtils.StringMatch suffix = StringUtils.endsWithSomethingLike(tok, otherTok,
                                params.maximumAlternateTokenizationRelativeDistance);
                        if (suffix != null && minLen <= suffix.length && suffix.length <= maxLen
                                && StringUtils.betterStringMatch(suffix, bestMatch)) {
                            bestMatch = suffix;
                            // A suffix match splits before the suffix, so the suffix becomes the
                            // second part. Example: an 8-character token with minLen 3 can split
                            // only after 3 to 5 characters, so a 3-character prefix match gives
                            // parts of 3 and 5.
                            position = tokLen - suffix.length;
                        }
                    }
                }

                // Each token is split at most once, at the single best position found across all
                // the other name's tokens.
                if (0 < position) {
                    rv.add(tok.substring(0, position));
                    rv.add(tok.substring(position));
                    alternate = true;
                } else {
                    rv.add(tok);
                }
            }
        }

        // Only split data is re-glued and normalized, using the name's language, script, entity
        // type and field position; otherwise the original text is returned with alternate false.
        if (alternate) {
            return new StringTokenization(true, NameStringNormalizer.tokenNormalize(
                    NameStringNormalizer.glueTokens(rv), name.getLanguage(), name.getScript(), name.getEntityType(),
                    fieldNum, numOfFields, true));
        }

        return new StringTokenization(false, data);
    }

    /**
     * Affects later calls to score; each call creates its own buffer, so no text carries over
     * between calls.
     */
    public void setIncludeDebugInfo(boolean includeDebugInfo) {
        this.includeDebugInfo = includeDebugInfo;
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

    boolean getUseLM() {
        return params.useLM;
    }

    private void writeDebugInfo(StringBuffer debugInfo, String format, Object... args) {
        // Nothing is formatted unless tuple printing or debug info is on. Lines end with the
        // platform line separator, and debug-level logging happens only for tuple printing.
        if (params.debugPrintTuples || includeDebugInfo) {
            String msg = String.format(format, args);
            debugInfo.append(msg);
            debugInfo.append(System.getProperty("line.separator"));
            if (params.debugPrintTuples) {
                LOG.debug(msg);
            }
        }
    }

    private boolean[] keepAlternatives(Name name) {
        // Alternatives whose translation origin is in params.ignoreTranslationOrigins are dropped.
        // If all would be kept or all dropped, null is returned, which selectAlternatives treats
        // as keeping everything, so this filter never removes every alternative. Example: origins
        // [A, B] with only B ignored give [true, false].
        final LanguageCode[] langs = name.getTranslationOriginAlternatives();
        if (langs == null) {
            return null;
        }
        boolean[] rv = new boolean[langs.length];
        boolean allTrue = true;
        boolean allFalse = true;
        for (int i = 0; i < langs.length; i++) {
            boolean keep = !params.ignoreTranslationOrigins.contains(langs[i]);
            rv[i] = keep;
            allTrue &= keep;
            allFalse &= !keep;
        }
        if (allTrue | allFalse) {
            return null;
        }
        return rv;
    }
    
    private static void alignTokens(String[][] originalStrings, String[][] latnStrings, int f, Name name) {
        // The two tokenizations may have different numbers of tokens, so try to align them.
        // If that fails, use the original tokens for Arabic script and the Latin tokens otherwise.
        String[] orig = originalStrings[f];
        String[] latn = latnStrings[f];
        if (orig.length != latn.length) {
            // The first attempt runs only when there is at least one original token and fewer
            // original tokens than Latn tokens.
            if (0 < orig.length && orig.length < latn.length) {
                String[] restored = new String[latn.length];
                int i = orig.length - 1;
                int j;
                // Assign original tokens from the right, keeping Latin tokens likely to vanish.
                for (j = latn.length - 1; j >= 0; --j) {
                    // Walking from the right, all-digit Latn tokens keep their own text in the
                    // original row, and other positions take original tokens in order. Example:
                    // original [A, B] and Latn [a, 12, b] give [A, 12, B].
                    if (likelyToVanish(latn[j], name)) {
                        restored[j] = latn[j];
                    } else if (i < 0) {
                        break;
                    } else {
                        restored[j] = orig[i--];
                    }
                }
                // Success needs both lists to be used up exactly; a leftover on either side falls
                // through to the second attempt.
                if (0 <= i || 0 <= j) {
                    // Otherwise glue likely prefixes in the Latin tokens onto the following token.
                    restored = new String[orig.length];
                    i = orig.length - 1;
                    j = latn.length - 1;
                    // The second attempt builds a Latn row of the original length. The last Latn
                    // token fills the last slot, and an "al" token in an Arabic-script name is
                    // glued to the front of the slot on its right. Example: Latn [al, x, y]
                    // against two original tokens gives [alx, y].
                    restored[i--] = latn[j--];
                    for (; j >= 0; --j) {
                        if (likelyPrefix(latn[j], name)) {
                            restored[i + 1] = latn[j] + restored[i + 1];
                        } else if (i < 0) {
                            break;
                        } else {
                            restored[i--] = latn[j];
                        }
                    }
                    // When neither attempt fits, Arabic-script names use the original tokens for
                    // both rows, and all other names use the Latn tokens for both.
                    if (0 <= i || 0 <= j) {
                        if (ISO15924.Arab == name.getScript()) {
                            latnStrings[f] = orig;
                        } else {
                            originalStrings[f] = latn;
                        }
                    } else {
                        latnStrings[f] = restored;
                    }
                } else {
                    originalStrings[f] = restored;
                }
            } else {
                // More original tokens than Latn tokens, or no original tokens at all, go straight
                // to the same fallback.
                if (ISO15924.Arab == name.getScript()) {
                    latnStrings[f] = orig;
                } else {
                    originalStrings[f] = latn;
                }
            }
        }
    }
    
    // All-digit tokens
    static private boolean likelyToVanish(String tok, Name name) {
        // An empty token also counts, since the loop finds no non-digit character.
        for (char c : tok.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    // The Arabic article "al"
    static private boolean likelyPrefix(String tok, Name name) {
        // Only a token exactly equal to "al", and only in an Arabic-script name, counts.
        return ISO15924.Arab == name.getScript() && "al".equals(tok);
    }

}
