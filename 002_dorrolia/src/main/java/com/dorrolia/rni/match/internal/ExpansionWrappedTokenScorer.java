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
 * Wraps other token scorers to compute candidate substitutions for names in a token.
 *
 */
public class ExpansionWrappedTokenScorer implements TokenScorer {
    private static final Comparator<OverrideTable.Result<String>> OTR_COMPARATOR =
            new Comparator<OverrideTable.Result<String>>() {
                @Override
                public int compare(OverrideTable.Result<String> otr1, OverrideTable.Result<String> otr2) {
                    // Non-wild results sort before wild ones, then by descending score, then by data.
                    if (otr1.isWild()) {
                        if (!otr2.isWild()) {
                            return 1;
                        }
                    } else {
                        if (otr2.isWild()) {
                            return -1;
                        }
                    }
                    int rv = Double.compare(otr2.getScore(), otr1.getScore());
                    if (rv != 0) {
                        return rv;
                    }
                    return otr1.getData().compareTo(otr2.getData());
                }
            };

    private final ExpansionWrappedTokenScorer.Params param;
    private final TokenScoreOverride tokenExpander;
    private final TokenScorer wrappedScorer;
    private final SpanMatch.Reason reason;
    private final boolean expandSource;
    private final boolean expandTarget;
    private final int sourceExpansionLimit;
    private final int targetExpansionLimit;

    /**
     * Expansion wrapped token scorer parameters.
     */
    public static class Params extends ParameterSet {

        double expansionScoreThreshold;
        Set<LanguageCode> expandedLanguages;
        int expansionLimit;

        @Override
        protected void setUp() {
            expansionScoreThreshold = getDouble("expansionScoreThreshold", 0.0, 1.0);
            expandedLanguages = getLanguageSet("expandedLanguages");
            // Both sides share the one limit value.
            expansionLimit = getInt("expansionLimit", 0);
        }
    }



    /**
     * Constructor.
     *
     * @param pf            the parameter profile to use when running
     * @param sourceLang    source language
     * @param targetLang    target language
     * @param wrappedScorer scorer to use
     * @param reason        the reason this scored token data is being generated
     */
    public ExpansionWrappedTokenScorer(ParameterProfile pf,
                                       LanguageCode sourceLang,
                                       LanguageCode targetLang,
                                       TokenScorer wrappedScorer,
                                       SpanMatch.Reason reason) {
        this.param = pf.getParameterSet(ExpansionWrappedTokenScorer.Params.class);
        this.tokenExpander = TokenScoreOverride.get(null);
        this.wrappedScorer = wrappedScorer;
        this.reason = reason;

        this.expandSource = param.expandedLanguages.contains(sourceLang);
        this.expandTarget = param.expandedLanguages.contains(targetLang);
        this.sourceExpansionLimit = param.expansionLimit;
        this.targetExpansionLimit = param.expansionLimit;
    }

    /**
     * Tells whether expansion is enabled for either the source or the target language.
     *
     * @return true if the source or target language is expanded
     */
    public boolean mightDoSomething() {
        return expandSource || expandTarget;
    }

    @Override
    public ScoredTokenData score(Token source, Token target,
                                 boolean computeSuffixes, ScoredTokenData bestSoFar) throws NameMatchingException {
        double score = 0.0;
        if (expandSource) {
            score = scoreOneWay(source,
                                sourceExpansionLimit,
                                target.data,
                                false,
                                bestSoFar);
        }
        // The target side is expanded only when the source side has not already reached the
        // threshold; the higher of the two is kept.
        if (expandTarget && score < param.expansionScoreThreshold) {
            score = Math.max(score, scoreOneWay(target,
                                                targetExpansionLimit,
                                                source.data,
                                                true,
                                                bestSoFar));
        }
        return new ScoredTokenData(score, reason);
    }

    private double scoreOneWay(Token source, int limit, String target, boolean swapped, ScoredTokenData bestSoFar)
                    throws NameMatchingException {
        List<OverrideTable.Result<String>> expansions =
                source.getExpansions(tokenExpander, source.getContext().getLanguage(), OTR_COMPARATOR);

        // If the entire expansion set has been sorted such that all of the named results should be taken in
        // favor of wildcards, maybe there is a direct match.  Search for that first
        for (OverrideTable.Result<String> otr : expansions) {
            // A direct hit counts only if its own expansion score meets the threshold, and then
            // returns that score without calling the wrapped scorer.
            if (target.equals(otr.getData()) && otr.getScore() >= param.expansionScoreThreshold) {
                return otr.getScore();
            }
        }

        // The above didn't do it.  That means that all of the named bets aren't winners.  Check the rest
        double score = 0.0;
        for (OverrideTable.Result<String> otr : expansions) {
            String expandedSource = otr.getData();
            double expandedScore = otr.getScore();

            ScoredTokenData std;
            if (swapped) {
                // When swapped, the original source string goes first so the wrapped scorer always
                // sees source then target order.
                std = wrappedScorer.scoreStrings(target, expandedSource, false, bestSoFar);
            } else {
                std = wrappedScorer.scoreStrings(expandedSource, target, false, bestSoFar);
            }

            // Each candidate is scaled by its expansion score, so a weak expansion cannot outscore
            // its own confidence.
            score = Math.max(score, expandedScore * std.tokenScore);

            if (score >= param.expansionScoreThreshold) {
                return score;
            }

            // The limit counts candidates passed to the wrapped scorer; a limit of 0 or 1 stops
            // after the first one.
            if (--limit <= 0) {
                break;
            }
        }

        return score;
    }
}
