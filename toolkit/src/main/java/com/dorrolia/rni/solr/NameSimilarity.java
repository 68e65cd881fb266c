package com.dorrolia.rni.solr;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.similarities.DefaultSimilarity;

/**
 * Similarity whose length norm is the reciprocal of the number of terms.
 *
 */

public class NameSimilarity extends DefaultSimilarity {
    /**
     * Computes the norm as one over the number of terms.
     * @param state the state
     * @return the norm
     */
    @Override
    public float lengthNorm(FieldInvertState state) {
        // With overlap discounting, tokens at the same position count once.
        final int numTerms;
        if (discountOverlaps) {
            numTerms = state.getLength() - state.getNumOverlap();
        } else {
            numTerms = state.getLength();
        }
        // A field of 4 terms gets norm 0.25; a field with no terms gives positive infinity rather
        // than failing.
        return 1.0F / numTerms;
    }
}
