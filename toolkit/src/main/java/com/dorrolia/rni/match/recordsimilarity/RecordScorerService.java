/*
 * Builds record scorers that all hold the one match scorer created with this service, so closing
 * the service closes the scorer each of them uses for names and dates.
 */
package com.dorrolia.rni.match.recordsimilarity;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.match.MatchScorer;

import java.util.Map;

/**
 * A service creating record scorers that share a single {@link MatchScorer}.
 */
public class RecordScorerService implements CloseableThrowsNothing {
    private final MatchScorer ms = new MatchScorer();

    public RecordScorer newRecordScorer(
                    Map<String, RecordSimilarityFieldInfo> fields,
                    RecordSimilarityProperties properties) {
        // The constructor validates the mapping and properties, so invalid input throws here.
        return new RecordScorer(fields, properties, ms);
    }

    @Override
    public void close() {
        ms.close();
    }
}
