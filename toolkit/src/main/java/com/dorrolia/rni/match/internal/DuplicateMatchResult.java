/*
 * Wraps another MatchResult so that it reports type DUPLICATE, while every other query is
 * forwarded to the wrapped instance. The three methods that produce a new result (rescore, flip
 * and updateDebugInfo) delegate to the wrapped object and wrap what it returns, so the DUPLICATE
 * type lasts through any chain of such calls. Getters hand back exactly what the wrapped result
 * returns.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.internal.explain.name.NameJsonExplainInfo;

import java.util.List;

/**
 * Reports type DUPLICATE; every other value comes from the wrapped result.
 */
public class DuplicateMatchResult implements MatchResult {
    /**
     * The only state, fixed at construction; a new wrapper is built whenever the underlying result
     * changes.
     */
    private final MatchResult originalResult;

    /**
     * originalResult must not be null, since every method dereferences it.
     */
    public DuplicateMatchResult(MatchResult originalResult) {
        // No null check is done here, so a null argument fails only later, on the first delegated
        // call.
        this.originalResult = originalResult;
    }

    @Override
    public Type getType() {
        // The wrapped result's own type is ignored, so a wrapped result of any type is reported as
        // DUPLICATE.
        return Type.DUPLICATE;
    }

    @Override
    public double getScore() {
        // Wrapping leaves the score unchanged; only rescore produces a different score.
        return originalResult.getScore();
    }

    @Override
    public MatchResult rescore(double score) {
        // Rewraps the transformed result so the DUPLICATE type survives rescoring.
        return new DuplicateMatchResult(originalResult.rescore(score));
    }

    @Override
    public MatchResult flip() {
        // Rewraps after flipping so the DUPLICATE type is kept.
        return new DuplicateMatchResult(originalResult.flip());
    }

    @Override
    public List<SpanMatch> getSpanMatches() {
        return originalResult.getSpanMatches();
    }

    @Override
    public List<MatchResultToken> getLeftTokens() {
        return originalResult.getLeftTokens();
    }

    @Override
    public List<MatchResultToken> getRightTokens() {
        return originalResult.getRightTokens();
    }

    @Override
    public String getLeftName() {
        return originalResult.getLeftName();
    }

    @Override
    public String getRightName() {
        return originalResult.getRightName();
    }

    @Override
    public List<MatchResultTuple> getFinalTuples() {
        return originalResult.getFinalTuples();
    }

    @Override
    public List<MatchResultTuple> getOtherTuples() {
        return originalResult.getOtherTuples();
    }

    @Override
    public MatchResult updateDebugInfo(String matcherResultInfo, MatchResultAnnotation annotation) {
        // Rewraps so debug updates do not drop the DUPLICATE type.
        return new DuplicateMatchResult(originalResult.updateDebugInfo(matcherResultInfo, annotation));
    }

    @Override
    public String getDebugInfo() {
        return originalResult.getDebugInfo();
    }

    @Override
    public NameJsonExplainInfo getExplainInfo() {
        return originalResult.getExplainInfo();
    }

    @Override
    public List<MatchResultAnnotation> getAnnotations() {
        return originalResult.getAnnotations();
    }

    /**
     * Left and right values are passed through as they are, so whatever side handling flip does
     * happens inside the wrapped result.
     */
    @Override
    public double getAvgMatchedTokenLMBinRight() {
        return originalResult.getAvgMatchedTokenLMBinRight();
    }

    @Override
    public double getAvgMatchedTokenLMBinLeft() {
        return originalResult.getAvgMatchedTokenLMBinLeft();
    }
}
