package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.NameMatchingException;

/**
 * Scores equality of two non-null Boolean values.
 */
public class BooleanScorer {
    /**
     * Scores exact matches of Boolean fields.  If <code>bool1</code> and
     * <code>bool2</code> are both <code>true</code>, a score of 1.0 is returned.
     * Similarly, if both are <code>false</code>, 1.0 is also returned.
     * If <code>bool1</code> is <code>true</code> and <code>bool2</code>
     * is <code>false</code> (or vice versa), a score of 0.0 is returned.
     * @param bool1 - first value for boolean equality comparison
     * @param bool2 - second value for boolean equality comparison
     * @return 1.0 if both arguments are <code>true</code> or <code>false</code>.
     *  0.0 otherwise.
     * @throws NameMatchingException if either <code>bool1</code>
     *   or <code>bool2</code> is <code>null</code>.
     */
    public double score(Boolean bool1, Boolean bool2)
            throws NameMatchingException {
        // Same outcome as getResult, reduced to its score.
        return getResult(bool1, bool2).getScore();
    }

    /**
     * Equal values score 1.0 and differing values 0.0. A null on either side throws rather than
     * producing a score.
     */
    public GenericMatchResult.BooleanMatchResult getResult(Boolean bool1, Boolean bool2) throws NameMatchingException {
        if (bool1 != null && bool2 != null) {
            return new GenericMatchResult.BooleanMatchResult(bool1.equals(bool2) ? 1.0D : 0.0D);
        } else {
            throw new NameMatchingException("Cannot compute boolean similarity on null value(s)");
        }
    }
}
