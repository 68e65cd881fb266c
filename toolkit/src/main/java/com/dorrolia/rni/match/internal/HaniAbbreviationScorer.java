/*
 * Scores a span of source tokens against a span of target tokens as a Chinese-style abbreviation.
 * The longer concatenated text must be at least the threshold times the length of the shorter,
 * must not contain the shorter verbatim, and must supply the shorter's characters in order across
 * its tokens. info gives a cheap plausibility test per token pair based on first and last
 * characters. score rewards abbreviations that draw on more of the full name's tokens. Both
 * thresholds come from the profile's Params.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.SpanMatch;

/**
 * Handles modeling of Chinese abbreviations
 */
public class HaniAbbreviationScorer implements SubNameScorer {

    /** Parameters for changing scoring behavior */
    public static class Params extends ParameterSet {
        double haniAbbreviationThreshold;
        double haniAbbreviationScore;

        @Override
        protected void setUp() {
            haniAbbreviationThreshold = getDouble("haniAbbreviationThreshold", 0.0, 100.0);
            haniAbbreviationScore = getDouble("haniAbbreviationScore", 0.0, 1.0);
        }
    }

    private final Params param;

    public HaniAbbreviationScorer()  {
        this(ParameterProfile.defaultProfile());
    }

    public HaniAbbreviationScorer(ParameterProfile pf) {
        this.param = pf.getParameterSet(Params.class);
    }

    @Override
    public <T extends Token> AffixInfo info(T[] source, T[] target, int i0, int j0, boolean calcBeta, ScoredTokenData bestSoFar) {
        // plausible if either token contains the other's first (or last) character
        boolean plausibleStart = source[i0].originalData.indexOf(target[j0].originalData.charAt(0)) != -1
                || target[j0].originalData.indexOf(source[i0].originalData.charAt(0)) != -1;
        // Same test on last characters: source "AB" and target "XB" share the last character B, so
        // plausibleEnd is true.
        boolean plausibleEnd = source[i0].originalData.indexOf(target[j0].originalData.charAt(
                target[j0].originalData.length() - 1)) != -1
                || target[j0].originalData.indexOf(source[i0].originalData.charAt(
                source[i0].originalData.length() - 1)) != -1;
        return AffixInfo.create(plausibleStart, plausibleEnd);
    }

    @Override
    public <T extends Token> ScoredTokenData score(T[] source, T[] target,
                                                  AffixInfo[][] affixData,
                                                  int i0, int j0, int i1, int j1,
                                                  ScoredTokenData bestSoFar) {
        String s = "";
        String t = "";
        for (int i = i0; i <= i1; i++) {
            s += source[i].originalData;
        }
        for (int j = j0; j <= j1; j++) {
            t += target[j].originalData;
        }

        T[] original;
        String originalString;
        String abbrev;

        // The longer side is taken as the full name when it is at least the threshold times longer
        if ((double) t.length() / s.length() >= param.haniAbbreviationThreshold) {
            original = target;
            originalString = t;
            abbrev = s;
            i0 = j0;
            i1 = j1;
        } else if ((double) s.length() / t.length() >= param.haniAbbreviationThreshold) {
            original = source;
            originalString = s;
            abbrev = t;
        } else {
            return ScoredTokenData.NONE;
        }

        // The abbreviation appears verbatim in the full name; not scored here
        if (originalString.contains(abbrev)) {
            return ScoredTokenData.NONE;
        }

        // Walk the full-name tokens, matching the abbreviation's characters in order
        int numTokensInAbbrev = 0;
        int abbrevIdx = 0;
        for (int i = i0; i <= i1; i++) {
            boolean tokenInAbbrev = false;
            // Characters are consumed greedily in order, and a token counts once however many
            // characters it supplies.
            for (int j = 0; j < original[i].originalData.length(); j++) {
                if (abbrev.charAt(abbrevIdx) == original[i].originalData.charAt(j)) {
                    tokenInAbbrev = true;
                    abbrevIdx++;
                    if (abbrevIdx == abbrev.length()) {
                        break;
                    }
                }
            }
            if (tokenInAbbrev) {
                numTokensInAbbrev++;
            }
            if (abbrevIdx == abbrev.length()) {
                break;
            }
        }

        // Some abbreviation character had no match after the previous one, so no in-order match
        // exists.
        if (abbrevIdx != abbrev.length()) {
            return ScoredTokenData.NONE;
        }

        // The score is the fraction of full-name tokens used, times haniAbbreviationScore. Abbrev
        // "AC" against tokens "AB","CD" uses both tokens, giving 2/2 times the score. If a third
        // token "EF" followed, the walk would stop after "CD" and the score would be 2/3 of it.
        return new ScoredTokenData(numTokensInAbbrev / ((double) i1 - i0 + 1) * param.haniAbbreviationScore, SpanMatch.Reason.HANI_ABBREVIATION);
    }
}
