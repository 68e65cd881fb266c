package com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingDirectory;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;
import com.dorrolia.util.LanguageCode;

import java.util.List;

/**
 * An interface that defines algorithms for computing text vectors based on their textual values.
 */
public interface VectorLookupStrategy {

    void initialize(EmbeddingDirectory directory, LanguageCode languageCode);

    /**
     * Produces one Vector for the given list of words from the supplied raw embedding.
     */
    Vector resolve(List<String> words, RawEmbedding embedding);
}
