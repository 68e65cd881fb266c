/*
 * The outcome of a similarity request, in one of two forms: results with info messages, or an
 * error message alone. Each constructor sets the other form's fields to null.
 */
package com.dorrolia.rni.match.recordsimilarity;

import com.dorrolia.rni.match.internal.StringUtils;

import java.util.List;

import lombok.Getter;

@Getter
public class RecordSimilarityResponse {
    private final List<RecordSimilarityResult> results;
    private final List<String> info;
    private final String errorMessage;

    public RecordSimilarityResponse(String errorMessage){
        this.results = null;
        this.info = null;
        this.errorMessage = errorMessage;
    }

    public RecordSimilarityResponse(List<RecordSimilarityResult> results,
                                    List<String> info){
        this.results = results;
        this.info = info;
        this.errorMessage = null;
    }

    /**
     * True only when StringUtils.isStringNullOrEmpty rejects errorMessage, so results-form
     * responses report false.
     */
    public boolean hasError(){
        return !StringUtils.isStringNullOrEmpty(errorMessage);
    }

    /**
     * Checks for null first, because the error-form constructor leaves info null.
     */
    public boolean hasInfo(){
        return info != null && !info.isEmpty();
    }
}
