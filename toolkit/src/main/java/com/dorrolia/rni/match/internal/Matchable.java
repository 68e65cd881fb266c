package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.NameMatchingException;

/**
 * An object is Matchable if there is a way to score it against another object.
 */

public interface Matchable<T> {
    /**
     * A Scorer that can be matched against a name.
     * The scorer here can be used for numerous scores.
     * @param matchScorer the custom match scorer
     * @param generateMatchTuples whether or not to generate match tuples
     * @return Scorer object
     * @throws NameMatchingException If fatal
     */
    MatchScorer.Scorer<T> getScorer(MatchScorer matchScorer, boolean generateMatchTuples)
        throws NameMatchingException;

    /**
     * A Scorer that can be matched against a name.
     * The scorer here can be used for numerous scores.
     * @param matchScorer the custom match scorer
     * @param generateMatchTuples whether or not to generate match tuples
     * @param generateExplainInfo whether or not to generate explain info
     * @return the scorer
     * @throws NameMatchingException if it cannot be constructed
     */
    MatchScorer.Scorer<T> getScorer(MatchScorer matchScorer, boolean generateMatchTuples, boolean generateExplainInfo)
        throws NameMatchingException;

    /**
     * Match against another object using a specific MatchScorer.
     * @param matchScorer The match scorer to use
     * @param other the object to match with
     * @param matchTuples create and output additional info about the match
     * @return the MatchResult
     * @throws NameMatchingException If fatal
     */
    default MatchScorer.Result<T> getResult(MatchScorer matchScorer, T other, boolean matchTuples) throws NameMatchingException {
        // The scorer is closed once this single result is returned. Explain info is off.
        try (MatchScorer.Scorer<T> s = getScorer(matchScorer, matchTuples, false)) {
            return s.getResult(other);
        }
    }

    /**
     * Match against another object using a specific MatchScorer.
     * @param matchScorer The match scorer to use
     * @param other the object to match with
     * @param matchTuples create and output additional info about the match
     * @param explain create and output explain traces
     * @return the MatchResult
     * @throws NameMatchingException If fatal
     */
    default MatchScorer.Result<T> getResult(MatchScorer matchScorer, T other, boolean matchTuples, boolean explain) throws NameMatchingException {
        // A new scorer is built for each call and closed once the result is returned.
        try (MatchScorer.Scorer<T> s = getScorer(matchScorer, matchTuples, explain)) {
            return s.getResult(other);
        }
    }

    /**
     * Match against another object using a specific MatchScorer.
     * @param matchScorer The match scorer to use
     * @param other the object to match with
     * @return the score
     * @throws NameMatchingException If fatal
     */
    default double match(MatchScorer matchScorer, T other) throws NameMatchingException {
        // Builds neither tuples nor explain info; only the score is kept.
        return getResult(matchScorer, other, false, false).getScore();
    }

    /**
     * Get an id for this object.
     */
    String getUID();

    String dataToString();

    /**
     * Return this object in some serialized form.
     * @return the serialized representation
     */
    byte[] serialize();
}
