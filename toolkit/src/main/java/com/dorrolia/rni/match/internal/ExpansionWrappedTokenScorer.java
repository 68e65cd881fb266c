/*
 * Scores a pair of tokens by expanding one side through the override table and scoring each
 * expansion against the other side's text with a wrapped scorer, weighted by the expansion's own
 * score. The constructor decides, from the languages listed in the parameters, whether the source
 * side, the target side or both get expanded. score tries the source side first and tries the
 * target side only while the result is below the threshold. scoreOneWay first looks for an exact
 * expansion match, then runs the wrapped scorer over the sorted expansions until the threshold or
 * the limit is reached.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.index.internal.OverrideTable;
import com.dorrolia.rni.index.internal.TokenScoreOverride;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.util.LanguageCode;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * A scorer that expands name tokens through the token override table and scores the
 * expansions with a wrapped scorer.
 */
public class ExpansionWrappedTokenScorer implements TokenScorer {
    /**
     * Comparator for sorting expansions: non-wild first, then by descending score, then by data.
     */
    private static final Comparator<OverrideTable.Result<String>> OTR_COMPARATOR = new Comparator<OverrideTable.Result<String>>() {
        @Override
        public int compare(OverrideTable.Result<String> otr1, OverrideTable.Result<String> otr2) {
            // Wild results sort after non-wild ones; two results of the same wildness fall through
            // to the score comparison.
            if (otr1.isWild()) {
                if (!otr2.isWild()) {
                    return 1;
                }
            } else if (otr2.isWild()) {
                return -1;
            }

            // Arguments are reversed so that higher scores come first, e.g. 0.9 sorts before 0.6.
            int rv = Double.compare(otr2.getScore(), otr1.getScore());
            if (rv != 0) {
                return rv;
            }

            // Equal scores are ordered by the expansion string's lexicographic order.
            return otr1.getData().compareTo(otr2.getData());
        }

    };
    private final Params param;
    private final TokenScoreOverride tokenExpander;
    private final TokenScorer wrappedScorer;
    private final SpanMatch.Reason reason;
    private final boolean expandSource;
    private final boolean expandTarget;
    private final int sourceExpansionLimit;
    private final int targetExpansionLimit;

    public static class Params extends ParameterSet {
        double expansionScoreThreshold;
        Set<LanguageCode> expandedLanguages;
        int expansionLimit;
        String overrideSelector;

        @Override
        protected void setUp() {
            expansionScoreThreshold = getDouble("expansionScoreThreshold", 0.0d, 1.0d);
            expandedLanguages = getLanguageSet("expandedLanguages");
            expansionLimit = getInt("expansionLimit", 0);
            overrideSelector = getString("overrideSelector");
        }
    }

    /**
     * Construct a new expansion-aware TokenScorer.
     * @param pf the parameter profile
     * @param sourceLang the source language
     * @param targetLang the target language
     * @param wrappedScorer the wrapped Scorer
     * @param reason the reason reported with the scores
     */
    public ExpansionWrappedTokenScorer(ParameterProfile pf, LanguageCode sourceLang, LanguageCode targetLang, TokenScorer wrappedScorer, SpanMatch.Reason reason) {
        this.param = pf.getParameterSet(Params.class);
        this.tokenExpander = TokenScoreOverride.get(null);
        this.wrappedScorer = wrappedScorer;
        this.reason = reason;
        this.expandSource = param.expandedLanguages.contains(sourceLang);
        this.expandTarget = param.expandedLanguages.contains(targetLang);
        // Both sides share the single expansionLimit parameter.
        this.sourceExpansionLimit = param.expansionLimit;
        this.targetExpansionLimit = param.expansionLimit;
    }

    public TokenScorer getWrappedScorer() {
        return this.wrappedScorer;
    }

    @Override
    public boolean mightDoSomething() {
        // When neither language is in expandedLanguages, score can only return 0.0.
        return expandSource || expandTarget;
    }

    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar) throws NameMatchingException {
        double score = 0.0d;

        if (expandSource) {
            score = scoreOneWay(source, sourceExpansionLimit, target.data, false, bestSoFar);
        }

        // The target side is tried only if the source side stayed below the threshold; Math.max
        // keeps the better result, e.g. source 0.4 and target 0.7 gives 0.7.
        if (expandTarget && score < param.expansionScoreThreshold) {
            score = Math.max(score, scoreOneWay(target, targetExpansionLimit, source.data, true, bestSoFar));
        }

        return new ScoredTokenData(score, this.reason);
    }

    private double scoreOneWay(Token source, int limit, String target, boolean swapped, ScoredTokenData bestSoFar) throws NameMatchingException {
        // Expansions come back ordered by OTR_COMPARATOR, so non-wild, higher-scoring entries are
        // tried first.
        List<OverrideTable.Result<String>> expansions = source.getExpansions(tokenExpander, source.getContext().getLanguage(),
                                                                             OTR_COMPARATOR, param.overrideSelector);
        // First pass: an expansion equal to the other side's text, with a score at or above the
        // threshold, returns its table score without calling the wrapped scorer; this pass ignores
        // the limit.
        for (OverrideTable.Result<String> otr : expansions) {
            if (target.equals(otr.getData()) && otr.getScore() >= param.expansionScoreThreshold) {
                return otr.getScore();
            }
        }

        double score = 0.0d;
        ScoredTokenData scored;
        for (OverrideTable.Result<String> otr : expansions) {
            String expandedSource = otr.getData();
            double expandedScore = otr.getScore();

            // When the target is expanded, the other token's text is passed first so the wrapped
            // scorer still sees source and target in their original order.
            if (swapped) {
                scored = wrappedScorer.scoreStrings(target, expandedSource, false, bestSoFar);
            } else {
                scored = wrappedScorer.scoreStrings(expandedSource, target, false, bestSoFar);
            }
            // Each candidate is its table score times the wrapped score, e.g. 0.8 × 0.9 = 0.72,
            // and only the best candidate is kept.
            score = Math.max(score, expandedScore * scored.tokenScore);

            if (score >= param.expansionScoreThreshold) {
                return score;
            }

            // The limit counts scored expansions: with limit 2 at most two are scored, and a limit
            // of 0 or less still scores the first one before breaking.
            if (--limit <= 0) {
                break;
            }
        }

        return score;
    }
}
