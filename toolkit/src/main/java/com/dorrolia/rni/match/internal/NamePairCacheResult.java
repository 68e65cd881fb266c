/*
 * A MatchResult that carries only a score. Its token, span, tuple and annotation lists are empty;
 * its type, names, debug and explain info are null; and both token LM averages are 0.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.internal.explain.name.NameJsonExplainInfo;

import java.util.Collections;
import java.util.List;

public class NamePairCacheResult implements MatchResult {

    private final double score;

    public NamePairCacheResult(double score) {
        this.score = score;
    }

    @Override
    public Type getType() {
        return null;
    }

    /**
     * score is final, so rescoring returns a new object instead of changing this one.
     */
    @Override
    public MatchResult rescore(double newScore) {
        return new NamePairCacheResult(newScore);
    }

    /**
     * A bare score has no left or right side to swap, so the same object is returned.
     */
    @Override
    public MatchResult flip() {
        return this;
    }

    @Override
    public List<SpanMatch> getSpanMatches() {
        return Collections.emptyList();
    }

    @Override
    public List<MatchResultToken> getLeftTokens() {
        return Collections.emptyList();
    }

    @Override
    public List<MatchResultToken> getRightTokens() {
        return Collections.emptyList();
    }

    @Override
    public String getLeftName() {
        return null;
    }

    @Override
    public String getRightName() {
        return null;
    }

    @Override
    public List<MatchResultTuple> getFinalTuples() {
        return Collections.emptyList();
    }

    @Override
    public List<MatchResultTuple> getOtherTuples() {
        return Collections.emptyList();
    }

    /**
     * Returns null rather than a result, so a caller that chains on the return value gets null.
     */
    @Override
    public MatchResult updateDebugInfo(String newDebugInfo, MatchResultAnnotation newAnnotation) {
        return null;
    }

    @Override
    public String getDebugInfo() {
        return null;
    }

    @Override
    public NameJsonExplainInfo getExplainInfo() {
        return null;
    }

    @Override
    public List<MatchResultAnnotation> getAnnotations() {
        return Collections.emptyList();
    }

    @Override
    public double getAvgMatchedTokenLMBinLeft() {
        return 0;
    }

    @Override
    public double getAvgMatchedTokenLMBinRight() {
        return 0;
    }

    @Override
    public double getScore() {
        return score;
    }
}
