/*
 * Scores sub-name spans by exact text equality after joining each span's tokens. It also reports
 * prefix and suffix relations between single tokens of different lengths.
 */
package com.dorrolia.rni.match.internal;

/**
 * Subname scorer that rewards exact token matches in sub-name spans.
 */
public class ExactMatchSubNameScorer implements SubNameScorer {
    @Override
    public <T extends Token> AffixInfo info(T[] source, T[] target, int sourceIndex, int targetIndex, boolean calcBeta,
                    ScoredTokenData bestSoFar) {
        String sourceData = source[sourceIndex].data;
        String targetData = target[targetIndex].data;
        // An AffixInfo is built only when one token is strictly shorter and longer than one
        // character; "jo" against "john" gives prefix true and suffix false, while equal lengths
        // or a one-character shorter token give null.
        if (sourceData.length() < targetData.length() && sourceData.length() > 1) {
            return AffixInfo.create(targetData.startsWith(sourceData),
                                    targetData.endsWith(sourceData));
        } else if (targetData.length() < sourceData.length() && targetData.length() > 1) {
            return AffixInfo.create(sourceData.startsWith(targetData),
                                    sourceData.endsWith(targetData));
        }
        return null;
    }

    @Override
    public <T extends Token> ScoredTokenData score(T[] source, T[] target, AffixInfo[][] affixData, int sourceStart, int targetStart,
            int sourceEnd, int targetEnd, ScoredTokenData bestSoFar) {
        // The joined span texts must match exactly; affixData and bestSoFar are not consulted.
        Token stk = Token.joinTokens(source, sourceStart, sourceEnd);
        Token ttk = Token.joinTokens(target, targetStart, targetEnd);

        if (stk.data.equals(ttk.data)) {
            return ScoredTokenData.SUB_EXACT_MATCH;
        }

        return ScoredTokenData.NONE;
    }
}
