/*
 * Wraps a string value; convertToMatchable returns it unchanged, including null.
 */
package com.dorrolia.rni.match.recordsimilarity;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class StringField implements RecordSimilarityField {
    private final String data;

    @Override
    public String convertToMatchable() {
        return data;
    }
}
