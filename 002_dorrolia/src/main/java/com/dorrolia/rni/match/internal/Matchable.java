package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.NameMatchingException;

/**
 * Objects which implement this can be successfully scored against other instances of the same type
 * using a {@code MatchScorer}
 *
 * @param <T> concrete type
 */

public interface Matchable<T> {
    /**
     * Create a scorer for the object instance.
     * @param matchScorer of which the scorer is a delegate
     * @param includeDebugInfo if {@code true}, track additional information that can be used for debugging
     * @return a Scorer instance
     * @throws NameMatchingException
     */
    MatchScorer.Scorer<T> getScorer(MatchScorer matchScorer, boolean includeDebugInfo) throws NameMatchingException;

    /**
     * Score the target with a scorer created for this instance, closing the scorer afterwards.
     *
     * @param scorer scorer handle to use
     * @param target object to score
     * @param includeDebugInfo if {@code true}, track additional information used for debugging
     * @return score result
     * @throws NameMatchingException
     */
    default MatchScorer.Result<T> getResult(
            MatchScorer scorer,
            T target, boolean includeDebugInfo
            ) throws NameMatchingException {
        // try-with-resources closes the scorer even when getResult throws.
        try (MatchScorer.Scorer<T> cs = getScorer(scorer, includeDebugInfo)) {
            return cs.getResult(target);
        }
    }

    /**
     * Straight-up score accessor.
     *
     * @see #getResult(MatchScorer, Object, boolean)
     *
     * @param scorer scorer handle to use
     * @param target object to score
     * @return match result
     * @throws NameMatchingException
     */
    default double match(MatchScorer scorer, T target) throws NameMatchingException {
        // Debug info is not needed here, since only the score is read.
        return getResult(scorer, target, false).getScore();
    }

    /**
     * A String representation of a uniquely-identifying ID which may be
     * used to verify uniqueness of instances being matched.
     *
     * @return a string unique identifier for the object
     */
    String getUID();

    String dataToString();

    byte[] serialize();
}
