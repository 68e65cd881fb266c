package com.dorrolia.rni.match.recordsimilarity;

import com.dorrolia.util.InvalidNamedEntityTypeNameException;

/**
 * RecordScorer casts the returned object to the type its mapping declares. A mismatch becomes a
 * per-pair error.
 */
public interface RecordSimilarityField {
    /**
     * Converts JSON-facing fields to their respective field types.
     * StringField -> String
     * NumberField -> Number
     * BooleanField -> Boolean
     * DateField -> DateSpec
     * NameField -> Name
     *
     * @return Convertible object.
     */
    Object convertToMatchable() throws InvalidNamedEntityTypeNameException;
}
