/*
 * An immutable request that pairs a field mapping and properties with left and right record lists.
 * Each record maps a field name to its value.
 */
package com.dorrolia.rni.match.recordsimilarity;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@AllArgsConstructor
public final class RecordSimilarityRequest {
    private final Map<String,RecordSimilarityFieldInfo> mapping;
    private final RecordSimilarityProperties properties;
    private final List<Map<String, RecordSimilarityField>> left;
    private final List<Map<String, RecordSimilarityField>> right;
}
