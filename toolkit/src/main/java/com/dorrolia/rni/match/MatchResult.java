package com.dorrolia.rni.match;

import com.dorrolia.rni.match.internal.MatchResultAnnotation;
import com.dorrolia.rni.match.internal.MatchResultToken;
import com.dorrolia.rni.match.internal.MatchResultTuple;
import com.dorrolia.rni.match.internal.explain.name.NameJsonExplainInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents the result of a name match.
 */
public interface MatchResult extends MatchScorer.Result<Name> {

	/**
	 * Sets the JAXB schema type name to "MatchType" in place of the nested enum's own name.
	 */
	@XmlType(name = "MatchType")
	public enum Type {
		/**
		 * Reordering or renaming constants changes their ordinal and name values as seen by JAXB
		 * and callers.
		 */
		EXACT, OVERRIDE, REAL_WORLD_ID, TOKEN_BY_TOKEN, LANGUAGE_SPECIFIC, DUPLICATE, OTHER
	}

    /**
     * @return information about what type of matcher found the hit.
     */
    Type getType();

    /**
     * Overwrite the match score.
     * @param score the new score
     * @return a copy of the original with a new score
     */
    MatchResult rescore(double score);

    /**
     * Return a result that has the sense of both names reversed.
     * This may have an effect on the debug output and on annotations.
     * @return a match with the sense reversed.
     */
    MatchResult flip();

	List<SpanMatch> getSpanMatches();

	List<MatchResultToken> getLeftTokens();

	List<MatchResultToken> getRightTokens();

	/**
	 * Get left name
	 * 
	 * @return left name
	 */
	String getLeftName();

	/**
	 * Get right name
	 * 
	 * @return right name
	 */
	String getRightName();

	List<MatchResultTuple> getFinalTuples();

	List<MatchResultTuple> getOtherTuples();

	/**
	 * Add more debugging info and refine annotation. This method should copy the
	 * original object and anything not known to the scorer. Do not alter this.
	 *
	 * @param newDebugInfo debug info
	 * @param annotation additional annotations
	 * @return A copy of **this** with the additional information added
	 */
	MatchResult updateDebugInfo(String newDebugInfo, MatchResultAnnotation annotation);

	/**
	 * Get debug info
	 * 
	 * @return Debugging information
	 */
	String getDebugInfo();

	/**
	 * Detailed match information
	 *
	 * @return info
	 */
	NameJsonExplainInfo getExplainInfo();

	List<MatchResultAnnotation> getAnnotations();
	
	double getAvgMatchedTokenLMBinLeft();
	double getAvgMatchedTokenLMBinRight();
}
