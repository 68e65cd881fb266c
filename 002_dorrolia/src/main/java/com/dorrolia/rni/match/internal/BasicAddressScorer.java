package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.address.AddressSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a simplistic address matching implementation.
 */
public class BasicAddressScorer implements AddressScorer {
    private static final Logger LOG = LoggerFactory.getLogger(BasicAddressScorer.class);
    private static final List<TokenScorer> PCP_SCORERS =
            Collections.singletonList(new PostCodePathScorer());
    private final BasicAddressScorerParameters params;
    private final List<TokenScorer> textScorers;
    private final List<TokenScorer> alphanumericScorers;
    private final boolean includeDebugInfo;
    
    public BasicAddressScorer(ParameterProfile pf, List<TokenScorer> textScorers,
            List<TokenScorer> alphanumericScorers, boolean includeDebugInfo) {
        this.params = pf.getParameterSet(BasicAddressScorerParameters.class);
        this.textScorers = textScorers;
        this.alphanumericScorers = alphanumericScorers;
        this.includeDebugInfo = includeDebugInfo;
    }
    
    @Override
    public AddressMatchResult score(AddressSpec as1, AddressSpec as2)
            throws NameMatchingException {
        return score(as1.obtainCompletedAddress(), as2.obtainCompletedAddress());
    }
    
    private AddressMatchResult score(CompleteAddressSpec as1, CompleteAddressSpec as2)
            throws NameMatchingException {
        // Make tokens for each field present in the spec
        Map<AddressField, AddressToken[]> fieldTokens1 = makeTokens(as1);
        Map<AddressField, AddressToken[]> fieldTokens2 = makeTokens(as2);
        // On this pass, score matching fields and store their antiscores
        // Also accumulate the list of field pair results
        Map<AddressField, Double> antiScores1 = new EnumMap<>(AddressField.class);
        List<AddressFieldPairResult> addressFieldPairResults = new ArrayList<>();
        // A field on side 1 with no counterpart on side 2 keeps addressUnpairedFieldScore.
        // Antiscores are stored as 1 - score so that the cross-field pass can multiply them.
        for (Map.Entry<AddressField, AddressToken[]> e1 : fieldTokens1.entrySet()) {
            AddressField field = e1.getKey();
            AddressToken[] tokens1 = e1.getValue();
            AddressToken[] tokens2 = fieldTokens2.get(field);
            double score = params.addressUnpairedFieldScore;
            if (tokens2 != null) {
                AddressField.Type type = field.getType();
                score = scoreFields(getScorers(type, type), field, field, tokens1, tokens2,
                        addressFieldPairResults);
            }
            antiScores1.put(field, 1 - score);
        }
        // add unpaired field scores to the list of antiscores
        for (AddressField field : fieldTokens2.keySet()) {
            if (!fieldTokens1.containsKey(field)) {
                antiScores1.put(field, 1 - params.addressUnpairedFieldScore);
            }
        }
        // Then, cross-match all pairs of different fields. Antiscores-2 are initially equal to
        // antiscores-1. A cross-field score above the threshold is penalized according to whether
        // the fields share a group, and then enters as a multiplier into both antiscores.
        Map<AddressField, Double> antiScores2 = new EnumMap<>(antiScores1);
        for (Map.Entry<AddressField, AddressToken[]> e1 : fieldTokens1.entrySet()) {
            AddressField field1 = e1.getKey();
            AddressToken[] tokens1 = e1.getValue();
            AddressField.Group group1 = field1.getGroup();
            AddressField.Type type1 = group1.getType();
            for (Map.Entry<AddressField, AddressToken[]> e2 : fieldTokens2.entrySet()) {
                AddressField field2 = e2.getKey();
                // A field is never cross-matched with itself, because that pair has already been
                // scored in the first pass.
                if (field1 == field2) {
                    continue;
                }
                double score = scoreFields(getScorers(type1, field2.getType()),
                        field1, field2, tokens1, e2.getValue(), addressFieldPairResults);
                if (score > params.crossFieldScoreThreshold) {
                    if (group1 == field2.getGroup()) {
                        score *= params.sameGroupPenalty;
                    } else {
                        score *= params.differentGroupPenalty;
                    }
                    double antiScore = 1 - score;
                    // Each cross match multiplies the antiscore by (1 - penalized score), so
                    // several weak cross matches add up. For example, antiscores of 0.5 and 0.8
                    // combine to 0.4, which gives a score of 0.6.
                    antiScores1.put(field1, antiScore * antiScores1.get(field1));
                    antiScores2.put(field2, antiScore * antiScores2.get(field2));
                }
            }
        }
        // Finally, accumulate an overall score.
        double totalScore = 0;
        double totalWeight = 0;
        for (Map.Entry<AddressField, Double> e1 : antiScores1.entrySet()) {
            AddressField field = e1.getKey();
            // Each score1 ranges from 0 (for no match) to 1 for perfect match.
            
            double score1 = 1 - e1.getValue();
            double score2 = 1 - antiScores2.get(field);
            // This unboxes the weight, so every AddressField needs a weight in the map.
            // BasicAddressScorerParameters.setUp fills one for each enum value.
            double weight = params.addressFieldWeights.get(field);
            totalScore += weight * (score1 + score2);
            totalWeight += 2 * weight;

        }
        // If no fields exist, or all weights are zero, the score stays 0 instead of dividing by
        // zero.
        double score = 0.0;
        if (totalWeight > 0.0) {
            score = totalScore / totalWeight;
        }
        // There's a small chance numerical error could lead to a score that doesn't conform to
        // the 0 <= score <= 1 constraint... enforce it manually.
        if (score > 1.0) {
            score = 1.0;
        } else if (score < 0.0) {
            score = 0.0;
        }
        
        // Apply the final bias to the score.
        double finalBias = params.addressFinalBias;
        // This maps [0,1] onto [0,1] and keeps both endpoints. A bias above 1 raises the middle
        // scores. For example, a bias of 3 takes a score of 0.5 to 1.5/2 = 0.75, and a bias of 1
        // leaves the score unchanged.
        double finalScore = finalBias * score / (1 + score * (finalBias - 1));

        return new AddressMatchResult(finalScore, as1, as2, addressFieldPairResults,
                Collections.singletonList(new MatchResultAnnotation("Final bias", score,
                        finalScore)));
    }
    
    /**
     * Each normalized string becomes one token, indexed by its position in the list. All tokens in
     * a field share one AddressSpecField context.
     */
    private static Map<AddressField, AddressToken[]> makeTokens(CompleteAddressSpec addr) {
        Map<AddressField, AddressToken[]> rv = new EnumMap<>(AddressField.class);
        for (Map.Entry<AddressField, List<String>> entry : addr.normalizedFields().entrySet()) {
            AddressField field = entry.getKey();
            List<String> strings = entry.getValue();
            AddressToken[] toks = new AddressToken[strings.size()];
            AddressSpecField context = new AddressSpecField(addr, field);
            int index = 0;
            for (String data : strings) {
                toks[index] = new AddressToken(context, data, data, index,
                        null, 1.0, 1.0, TokenType.UNKNOWN,
                        false, //isDigit
                        false, //isGarbage
                        false, //isIgnorable
                        false); //initialZeroIgnorable
                index++;
            }
            rv.put(field, toks);
        }
        return rv;
    }
    
    /**
     * Post-code-path fields are scored only against other post-code-path fields. Any other
     * mixed-type pair falls back to the alphanumeric scorers.
     */
    private List<TokenScorer> getScorers(AddressField.Type type1, AddressField.Type type2) {
        if (type1 == type2) {
            switch (type1) {
                case TEXT:
                    return textScorers;
                case POST_CODE_PATH:
                    return PCP_SCORERS;
                default:
                    return alphanumericScorers;
            }
        } else {
            if (type1 == AddressField.Type.POST_CODE_PATH
                    || type2 == AddressField.Type.POST_CODE_PATH) {
                // An empty list makes scoreFields return 0.0 without recording any pair result.
                return Collections.emptyList();
            } else {
                return alphanumericScorers;
            }
        }
    }
    
    /**
     * The fields of interest for {@link AddressMatchTile}, besides the m, n, and q already
     * being in the base class implementation.
     */
    static final class AddressMatchTile extends MatchTile {
        final SpanMatch.Reason reason;
        final double weightedInverseScore;
        final double originalScore;
        final double adjustedScore;
        
        /**
         * Create a tile. The caller will check that the q score is positive.
         */
        AddressMatchTile(double weight, double origScore, double adjustedScore, double qScore,
                SpanMatch.Reason reason, int xmin, int xmax, int ymin, int ymax) {
            super(qScore, xmin, xmax, ymin, ymax);
            this.reason = reason;
            // The weighted inverse scores of the marked tiles are summed to get the field score.
            this.weightedInverseScore = weight / adjustedScore;
            this.originalScore = origScore;
            this.adjustedScore = adjustedScore;
        }

        @Override
        public String toString() {
            return String.format("<%s %d..%d %d..%d s=%.4f->%.4f w/s=%.4f q=%.4f%s>",
                    reason,
                    xmin, xmax, ymin, ymax,
                    originalScore, adjustedScore, weightedInverseScore, qScore,
                    marked ? " marked" : "");
        }
    }

    /**
     * Adds one deletion tile per token on each side, so that a full covering always exists. The
     * score is then a weighted harmonic mean of the marked tiles: 2 / sum(weight/score). The 2 is
     * there because each side's weights sum to 1.
     */
    private double getBestScore(List<AddressMatchTile> tiles, int m, int n) {
        // Add deletion matches. The idea is that no other single type of match is
        // likely to be SO bad that we'd prefer a string of contiguous deletions somewhere.
        double weight = 1.0 / m;
        for (int i = 0; i < m; ++i) {
            tiles.add(new AddressMatchTile(weight,
                            params.addressDeletionScore,
                            params.addressDeletionScore,
                            weight,  // a deletion tile's qScore is exactly its weight
                            SpanMatch.Reason.DELETION, i, i, -1, -2));
        }
        weight = 1.0 / n;
        for (int j = 0; j < n; ++j) {
            tiles.add(new AddressMatchTile(weight,
                            params.addressDeletionScore,
                            params.addressDeletionScore,
                            weight,  // a deletion tile's qScore is exactly its weight
                            SpanMatch.Reason.DELETION, -1, -2, j, j));
        }
        MatchTile.markGoodMatchTilePacking(tiles);
        double total = 0.0;
        for (AddressMatchTile t : tiles) {
            if (t.marked) {
                total += t.weightedInverseScore;
            }
        }
        // This is nonzero whenever m or n is positive, because deletion tiles are always available
        // to the packing.
        assert total != 0.0;
        return 2.0 / total;
    }

    private double scoreFields(List<TokenScorer> scorers,
            AddressField field1, AddressField field2,
            AddressToken[] toks1, AddressToken[] toks2,
            List<AddressFieldPairResult> addressFieldPairResults) throws NameMatchingException {
        // With no scorers there is nothing to align. The pair is scored 0 and left out of
        // addressFieldPairResults.
        if (scorers.isEmpty()) {
            return 0.0;
        }
        
        List<AddressMatchTile> tiles = new ArrayList<>();
        double qScoreConstant = params.qScoreConstant;
        
        final int m = toks1.length;
        final int n = toks2.length;
        // Both token arrays are assumed to be non-empty. If m were 0, the tok1Weight and deletion
        // weights below would become infinite.
        final int ilast = m - 1;
        final int jlast = n - 1;
        final double tok1Weight = 1.0 / m;
        final double tok2Weight = 1.0 / n;

        final AffixInfo[][] affixData = new AffixInfo[m][n];

        TokenScorer.Collector collector =
                (origScore, reason, forceOverride, i0, i1, j0, j1) -> {
            double adjustedScore = applyReorderPenalty(origScore,
                    getReorderPenaltyDistance(i0, i1, j0, j1, m, n));
            // A span's weight is its share of tokens on each side. For example, 2 of 4 tokens
            // against 1 of 2 gives 0.5 + 0.5 = 1.0.
            final double weight = (1 + i1 - i0) * tok1Weight + (1 + j1 - j0) * tok2Weight;
            final double qScore = weight * (qScoreConstant - 1 / adjustedScore);
            // Only tiles that beat a deletion per unit weight are kept. Since qScoreConstant = 1 +
            // 1/deletionScore, a tile needs adjustedScore > deletionScore.
            if (qScore > 0.0) {
                tiles.add(new AddressMatchTile(weight, origScore, adjustedScore, qScore, reason,
                    i0, i1, j0, j1));
            }
        };
            
        final boolean[][] computeSuffixesFlags = new boolean[m][n];
        // Consider each token... in pairs. This is the only place we can make affixInfo.
        for (int i = 0; i < m; ++i) {
            AddressToken s1tok = toks1[i];
            for (int j = 0; j < n; ++j) {
                AddressToken s2tok = toks2[j];
                // Try the scorers
                ScoredTokenData best = ScoredTokenData.NONE;
                AffixInfo aInfo = null;
                // This flag is set by earlier (i, j) pairs that flagged a possible prefix, which
                // is why the loops must run in ascending i and j.
                boolean computeSuffixes = computeSuffixesFlags[i][j];
                for (TokenScorer scorer : scorers) {
                    ScoredTokenData scrData = scorer.score(
                            s1tok, s2tok, computeSuffixes, best);
                    if (scrData.isBetterThan(best)) {
                        best = scrData;
                    }
                    // Affix info is combined from every scorer, not only the best one, so that
                    // later span joins see all possible prefixes.
                    aInfo = AffixInfo.combine(aInfo, scrData.affixInfo);
                }
                collector.collect(best.tokenScore, best.reason, best.forceOverride, i, i, j, j);
                affixData[i][j] = aInfo;
                if (AffixInfo.iPrefixPossible(aInfo)) {
                    setFlags(computeSuffixesFlags, i + 1, j, m, n);
                }
                if (AffixInfo.jPrefixPossible(aInfo)) {
                    setFlags(computeSuffixesFlags, i, j + 1, m, n);
                }
            }
        }

        // Now score joined token spans, using the affix info computed above
        // to cut the number of pairings that must be considered.

        for (int i0 = 0; i0 <= ilast; ++i0) {
            // This bounds the total extra tokens across both spans: (i1 - i0) + (j1 - j0) <=
            // joinedTokenLimit - 2.
            int i1top = i0 + (this.params.joinedTokenLimit - 2);
            for (int j0 = 0; j0 <= jlast; ++j0) {
                // This helps cut things down a bit.
                if (!AffixInfo.worthTrying(affixData[i0][j0])) {
                    continue;
                }
                for (int i1 = Math.min(ilast, i1top); i1 >= i0; --i1) {
                    int delta = i1top - i1;
                    for (int j1 = Math.min(jlast, j0 + delta); j1 >= j0; --j1) {
                        // Skip span pairs whose end affix info makes a join unlikely.
                        if (!AffixInfo.worthTrying(affixData[i0][j0], affixData[i1][j1],
                                i0, j0, i1, j1, params.affixGlueThreshold)) {
                            continue;
                        }
        
                        // The cast assumes that Token.joinTokens keeps the AddressToken type of
                        // its input tokens.
                        AddressToken stk = (AddressToken) Token.joinTokens(toks1, i0, i1);
                        AddressToken ttk = (AddressToken) Token.joinTokens(toks2, j0, j1);
                        ScoredTokenData best = ScoredTokenData.NONE;
                        for (TokenScorer scorer : scorers) {
                            ScoredTokenData std = scorer.score(stk, ttk, false, best);
                            if (std.isBetterThan(best)) {
                                best = std;
                            }
                        }
                        collector.collect(best.tokenScore, best.reason, best.forceOverride, i0, i1, j0, j1);
                    }
                }
            }
        }
        // Scorers can also add their own tiles through the collector, after the pairwise passes.
        for (TokenScorer scorer : scorers) {
            scorer.generate(collector, toks1, toks2);
        }
        double score = getBestScore(tiles, m, n);
        List<MatchResultAnnotation> annotations = new ArrayList<>();
        // These are always passed empty, whatever includeDebugInfo is set to.
        String debugInfo = "";
        addressFieldPairResults.add(
                new AddressFieldPairResult(
                        field1, field2, score, tiles, toks1, toks2, annotations, debugInfo));
        return score;
    }

    @Override
    public void close() {
        // Dump the statistics of any HMM scorers.
        for (TokenScorer t : textScorers) {
            if (t instanceof HMMTokenScorer) {
                ((HMMTokenScorer) t).dumpStats();
            }
        }
        for (TokenScorer t: alphanumericScorers) {
            if (t instanceof HMMTokenScorer) {
                ((HMMTokenScorer) t).dumpStats();
            }
        }
    }

    /**
     * Positions are scaled to [0,1] on each side. The distance is how far the span lies off the
     * diagonal. For example, with m=3 and n=5, i0=2 gives 1.0 and j1=2 gives 0.5, so the distance
     * is 0.5.
     */
    private static double getReorderPenaltyDistance(int i0, int i1, int j0, int j1, int m, int n) {
        // An alignment can't score all the way along diagonal when the lengths of
        // the token lists are different.
        // Compute a "diagonalness" measure based on position of token i0 in list 1 vs.
        // position of token j1 in list2, and vice-versa.
        double iDelta = (m == 1) ? 1 : (1.0 / (m - 1));
        double jDelta = (n == 1) ? 1 : (1.0 / (n - 1));
        double iCoord = i0 * iDelta;
        double jCoord = j1 * jDelta;
        if (iCoord > jCoord) {
            return iCoord - jCoord;
        }
        iCoord = i1 * iDelta;
        jCoord = j0 * jDelta;
        if (jCoord > iCoord) {
            return jCoord - iCoord;
        }
        return 0.0;
    }

    /**
     * Marks every (i, j) from (i0, j0) up to the join limit, so those pairs compute suffix info
     * when they are reached.
     */
    private void setFlags(boolean[][] flags, int i0, int j0, int m, int n) {
        // This is the 'maximum' suffix idea.
        // The sum of (i1 - i0) + (j1 - j0) <= params.joinedTokenLimit - 2.
        // (one less than that is the maximum 'main' token for a suffix case.)
        int distance = params.joinedTokenLimit - 3;
        int maxsum = i0 + j0 + distance;
        int imax = m - 1;
        int jmax = n - 1;
        for (int i = Math.min(imax, i0 + distance); i >= i0; --i) {
            for (int j = Math.min(jmax, maxsum - i); j >= j0; --j) {
                flags[i][j] = true;
            }
        }
    }

    /*
     * Join a sequence of tokens.
     * @param toks a list containing the tokens as strings.
     * @param i first token to join (in toks).
     * @param j last token to join (in toks).
     * @return the concatenated string.
     */
    private static String joinTokens(List<String> toks, int i, int j) {
        assert i <= j;
        String rv = toks.get(i);
        while (i < j) {
            ++i;
            rv = rv + toks.get(i);
        }
        return rv;
    }
    
    private double applyReorderPenalty(double score, double distance) {
        // The penalty is multiplicative and shrinks exponentially with distance. A distance of 0
        // leaves the score unchanged.
        return score * StrictMath.exp(-params.addressReorderPenalty * distance);
    }
}
