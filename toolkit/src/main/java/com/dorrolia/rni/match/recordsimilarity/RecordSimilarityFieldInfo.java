/*
 * Holds the settings for one record field: a type name, a scoring method, a weight and an optional
 * score to use when a value is null. Instances have value equality and setters.
 */
package com.dorrolia.rni.match.recordsimilarity;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class RecordSimilarityFieldInfo {
    private String type;
    private RecordSimilarityFieldScoringMethod scoringMethod;
    private Double weight;
    private Double scoreIfNull;

    /**
     * Picks STANDARD scoring and leaves scoreIfNull null.
     */
    public RecordSimilarityFieldInfo(String type, Double weight) {
        this (type, RecordSimilarityFieldScoringMethod.STANDARD, weight, null);
    }

    /**
     * Same as above, but scoreIfNull is given explicitly.
     */
    public RecordSimilarityFieldInfo(String type, Double weight, Double scoreIfNull) {
        this (type, RecordSimilarityFieldScoringMethod.STANDARD, weight, scoreIfNull);
    }
}
