package com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingMetadata;

import java.nio.FloatBuffer;

/**
 * Provides access to raw word embeddings and embedding metadata.
 */
public interface RawEmbedding {
    /**
     * Looks up the given string and returns the embedding
     * vector as a {@link FloatBuffer}.
     * <p>
     * The words passed to this method are presumed to have been normalized.
     *
     * @param word the word to look up in the embedding matrix.
     * @return the embedding as a {@link FloatBuffer}.
     */
    FloatBuffer lookupRaw(String word);

    /**
     * Checks if the given word is included in the vocabulary.
     * <p>
     * Note that {@code containsWord} returning {@code true} does not
     * imply that {@link #lookupRaw(String)} will return a meaningful
     * embedding vector (rather than an UNK vector).  The contract,
     * rather, is that {@link #lookupRaw(String)} will always return <i>some</i>
     * vector for any string (with the one exception being an embedding file with
     * no UNK vector, in which case an {@link IllegalArgumentException} is thrown),
     * while {@code containsWord} checks whether the returned vector has special
     * meaning.
     *
     * @param word the word to check.
     * @return {@code true} if the word is present, {@code false} otherwise.
     */
    boolean containsWord(String word);

    /**
     * Returns the width of the embedding vectors produced by this embedding.
     * Another way to think of this is as the number of floats in each row of
     * the embedding.
     *
     * @return the width of the embedding vectors produced by this embedding.
     */
    int getDimensions();

    /**
     * Returns the {@link EmbeddingMetadata} associated with this embedding.
     *
     * @return the {@link EmbeddingMetadata} associated with this embedding.
     */
    EmbeddingMetadata getMetadata();
}
