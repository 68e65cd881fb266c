package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.NameMatchingException;

/**
 * Simple string scorer.
 */
public class StringScorer {
    /**
     * Computes string similarity score (Levenshtein-based) for given strings.
     *
     * @param name1 string to compute similarity on
     * @param name2 string to compute similarity on
     * @return matching score
     * @throws NameMatchingException if arguments are null
     */
    public double score(final String name1, final String name2) throws NameMatchingException {
        return getResult(name1, name2).getScore();
    }

    /**
     * Computes string similarity (Levenshtein-based) for given strings and returns it as a match result.
     *
     * @param name1 string to compute similarity on
     * @param name2 string to compute similarity on
     * @return match result holding the similarity score
     * @throws NameMatchingException if arguments are null
     */
    public GenericMatchResult.StringMatchResult getResult(final String name1, final String name2) throws NameMatchingException {
        // The null check comes first, so levenshteinSimilarity only ever receives non-null
        // strings.
        if (name1 == null || name2 == null) {
            throw new NameMatchingException("Cannot compute string similarity on null value(s)");
        }
        // The score is the Levenshtein-based similarity of the two strings, wrapped in a
        // StringMatchResult. score() returns the same value.
        return new GenericMatchResult.StringMatchResult(StringUtils.levenshteinSimilarity(name1, name2));
    }
}
