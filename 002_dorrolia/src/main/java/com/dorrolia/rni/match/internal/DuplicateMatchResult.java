/*
 * Wraps another MatchResult so that it reports type DUPLICATE, while every other getter passes
 * straight through to the wrapped result. The methods that derive a new result (rescore, flip and
 * updateDebugInfo) apply the change to the wrapped result and then wrap the outcome again. That
 * way the DUPLICATE type is kept through those transformations.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.SpanMatch;

import java.util.List;

/**
 * A <code>MatchResult</code> of type <code>DUPLICATE</code> that otherwise
 * delegates to the wrapped original result.
 */
public class DuplicateMatchResult implements MatchResult {
    /**
     * Set once in the constructor and never replaced; derived results get a new wrapper instead of
     * changing this one.
     */
    private final MatchResult originalResult;

    /**
     * Constructs a <code>DuplicateMatchResult</code>
     * @param originalResult The <code>MatchResult</code> to wrap
     */
    public DuplicateMatchResult(MatchResult originalResult) {
        this.originalResult = originalResult;
    }

    /**
     * @return <code>MatchResult.Type.DUPLICATE</code>
     */
    @Override
    public Type getType() {
        return Type.DUPLICATE;
    }

    /**
     * @return The score of the original result
     */
    @Override
    public double getScore() {
        // No score is stored in the wrapper, so this always reflects the wrapped result, including
        // after a rescore.
        return originalResult.getScore();
    }

    @Override
    public MatchResult rescore(double score) {
        return new DuplicateMatchResult(originalResult.rescore(score));
    }

    @Override
    public MatchResult flip()
    {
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
    public String getLeftName()
    {
        return originalResult.getLeftName();
    }


    @Override
    public String getRightName()
    {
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

    /**
     * {@inheritDoc}
     */
    @Override
    public MatchResult updateDebugInfo(String debugInfo, MatchResultAnnotation annotation) {
        // The debug text and annotation go to the wrapped result. The wrapper keeps no debug state
        // of its own, so getDebugInfo and getAnnotations read them back from there.
        return new DuplicateMatchResult(originalResult.updateDebugInfo(debugInfo, annotation));
    }

    @Override
    public String getDebugInfo() {
        return originalResult.getDebugInfo();
    }

    @Override
    public List<MatchResultAnnotation> getAnnotations() {
        return originalResult.getAnnotations();
    }

	@Override
	public double getAvgMatchedTokenLMBinRight() {
		return originalResult.getAvgMatchedTokenLMBinRight();
	}

	@Override
	public double getAvgMatchedTokenLMBinLeft() {
		return originalResult.getAvgMatchedTokenLMBinLeft();
	}
}
