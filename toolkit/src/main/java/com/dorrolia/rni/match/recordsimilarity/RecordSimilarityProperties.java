/*
 * Carries request-wide settings: threshold, boost bias, explain flag, parameter universe and
 * string parameters. Values come from the builder or a constructor and have no setters, so they
 * are fixed once built.
 */
package com.dorrolia.rni.match.recordsimilarity;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class RecordSimilarityProperties {
    private Double threshold;
    private Double matchingFieldsBoostBias;
    private Boolean includeExplainInfo;
    private String parameterUniverse;
    private Map<String,String> parameters;

    /**
     * For callers with no boost bias, this leaves matchingFieldsBoostBias null, so readers of it
     * must allow null. The parameters map is stored by reference.
     */
    public RecordSimilarityProperties(Double threshold,
                                      Boolean includeExplainInfo,
                                      String parameterUniverse,
                                      Map<String,String> parameters) {
        this.threshold = threshold;
        this.matchingFieldsBoostBias = null;
        this.includeExplainInfo = includeExplainInfo;
        this.parameterUniverse = parameterUniverse;
        this.parameters = parameters;
    }
}
