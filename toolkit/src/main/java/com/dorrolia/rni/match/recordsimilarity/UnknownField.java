/*
 * Keeps an arbitrary value, but convertToMatchable always returns null, so this field offers
 * nothing to match.
 */
package com.dorrolia.rni.match.recordsimilarity;

import lombok.Getter;

@Getter
public class UnknownField implements RecordSimilarityField{
    private final Object data;

    public UnknownField(Object data){
        this.data = data;
    }

    @Override
    public Object convertToMatchable() {
        return null;
    }

}
