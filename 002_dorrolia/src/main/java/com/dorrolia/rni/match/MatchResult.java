package com.dorrolia.rni.match;

import com.dorrolia.rni.match.internal.MatchResultAnnotation;
import com.dorrolia.rni.match.internal.MatchResultToken;
import com.dorrolia.rni.match.internal.MatchResultTuple;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * Encapsulates the output of a match rescore operation.
 *
 *
 * @see MatchScorer
 */
public interface MatchResult
        extends MatchScorer.Result<Name> {

    /**
     * Match type.
     */
    @XmlType(name = "MatchType")
    enum Type {
        /**
         * exact match.
         */
        EXACT,
        /**
         * match resulting from a manual override.
         */
        OVERRIDE,
        /**
         * match resulting from a RealWorldID entity determination.
         */
        REAL_WORLD_ID,
        /**
         * match resulting from a token-by-token scoring operation.
         */
        TOKEN_BY_TOKEN,
        /**
         * match resulting from a name transliteration.
         */
        LANGUAGE_SPECIFIC,
        /**
         * Match to self.
         */
        DUPLICATE,
        /**
         * Match for other cases, such as an annotated match result.
         */
        OTHER
    }

    /**
     * Gets the type of match result.
     * @return the match type
     */
    Type getType();

    /**
     * Create a new result by replacing the score.
     *
     * @param score the score to set
     * @return the new result
     */
    MatchResult rescore(double score);

    /**
     * Return a new instance that is flipped compared to this instance.
     *
     * The left and right elements are interchanged.
     *
     * @return the flipped result
     */
    MatchResult flip();

    /**
     * Gets the span match list.
     * @return the span match list
     */
    List<SpanMatch> getSpanMatches();

    /**
     * Get the left tokens.
     * @return the left tokens
     */
    List<MatchResultToken> getLeftTokens();

    /**
     * Get the right tokens.
     * @return the right tokens
     */
    List<MatchResultToken> getRightTokens();

    /**
     * Get the left name.
     * @return the left name
     */
    String getLeftName();

    /**
     * Get the right name.
     * @return the right name
     */
    String getRightName();

    /**
     * Get the final match result tuple(s).
     * @return the tuple(s)
     */
    List<MatchResultTuple> getFinalTuples();

    /**
     * Get the other details match result tuple(s).
     * @return the tuple(s)
     */
    List<MatchResultTuple> getOtherTuples();

    /**
     * Update debug information.
     * @param variableName variable name
     * @param value value
     * @return the match result
     */
    MatchResult updateDebugInfo(String variableName, MatchResultAnnotation value);

    /**
     * Get the debug information.
     * @return the debug information
     */
    String getDebugInfo();

    /**
     * Get annotations.
     * @return annotation(s)
     */
    List<MatchResultAnnotation> getAnnotations();

    /**
     * Get the LM bin average score (left side) for all words involved in the match.
     *
     * @return the LM bin average score (left side)
     */
    double getAvgMatchedTokenLMBinLeft();

    /**
     * Get the LM bin average score (right side) for all words involved in the match.
     *
     * @return the LM bin average score (right side)
     */
    double getAvgMatchedTokenLMBinRight();

}
