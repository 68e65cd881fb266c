package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.shaded.com.google.common.util.concurrent.UncheckedExecutionException;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.EqualsAndHashCode;

/**
 * Constructor for Embedding instances. Instances will be cached.
 */
public class EmbeddingFactory {
    /**
     * One Embedding is built per distinct directory, language and options triple; the cache has no
     * size limit or expiry, so entries stay until invalidateCache is called.
     */
    private final LoadingCache<CacheKey, Embedding> loadingCache =
            CacheBuilder.newBuilder().build(new CacheLoader<CacheKey, Embedding>() {
                @Override
                public Embedding load(CacheKey key) {
                    // A language passes if either its own code or its normalized form is present,
                    // so a regional Korean code can still load; the Embedding itself is built with
                    // the unnormalized code.
                    if (!key.embeddingsDir.contains(key.langCode) &&
                            !key.embeddingsDir.contains(MiscUtils.normalizeNonStandardExtended(key.langCode))) {
                        String errmsg = "Embeddings did not contain language: " + key.langCode.toString();

                        // The message names the first missing file, checking vectors before
                        // vocabulary; if both exist the generic message is kept.
                        final Path binaryPath = key.embeddingsDir.binaryPath(key.langCode);
                        final Path vocabPath = key.embeddingsDir.vocabularyPath(key.langCode);
                        if (!Files.exists(binaryPath)) {
                            errmsg = String.format("File not found: %s", binaryPath);
                        } else if (!Files.exists(vocabPath)) {
                            errmsg = String.format("File not found: %s", vocabPath);
                        }

                        // Throwing from load stores nothing in the cache, so a later call retries
                        // the file checks.
                        throw new RosetteUnsupportedLanguageException(key.langCode, errmsg);
                    }
                    return new Embedding(key.embeddingsDir, key.langCode, key.options);
                }
            });
    private final EmbeddingDirectory embeddingsDir;

    /**
     * Create a factory for embeddings that have access to vocabulary, vector, and metadata files.
     *
     * @param embeddingsDir Directory containing the embeddings' data.
     *                      Within this directory, files are expected to use the naming
     *                      convention {@code <ISO-639-3>-file.suffix}
     */
    public EmbeddingFactory(Path embeddingsDir) {
        this.embeddingsDir = new StandardEmbeddingDirectory(embeddingsDir);
    }

    /**
     * Create a factory for embeddings that have access to vocabulary, vector, and metadata files.
     *
     * @param embeddingsDir File paths of the embeddings' data.
     */
    public EmbeddingFactory(EmbeddingDirectory embeddingsDir) {
        this.embeddingsDir = embeddingsDir;
    }

    /**
     * Create an {@link Embedding} for this language.
     *
     * @param langCode The language whose embeddings to use.
     * @return A newly constructed or cached {@link Embedding}
     */
    public Embedding create(LanguageCode langCode) {
        return create(langCode, false);
    }

    /**
     * Create an {@link Embedding} for this language with the given behavior.
     *
     * @param langCode The language whose embeddings to use.
     * @param forceExact Requires exact matches for all spans.
     * @return A newly constructed or cached {@link Embedding}
     */
    @Deprecated
    public Embedding create(LanguageCode langCode, boolean forceExact) {
        return create(langCode, EmbeddingOptions.builder().forceExact(forceExact).build());
    }

    /**
     * Create an {@link Embedding} for this language with the given behavior.
     *
     *
     * @param langCode The language whose embeddings to use.
     * @param options Options for the stateful aspects of the embedding while processing.
     * @return A newly constructed or cached {@link Embedding}
     */
    public Embedding create(LanguageCode langCode, EmbeddingOptions options) {
        try {
            // getUnchecked wraps loader failures in UncheckedExecutionException; the cause is
            // rethrown so callers see RosetteUnsupportedLanguageException directly.
            return loadingCache.getUnchecked(new CacheKey(embeddingsDir, langCode, options));
        } catch (UncheckedExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException)e.getCause();
            }
            // A non-runtime cause cannot be rethrown unchecked, so the wrapper itself is
            // propagated.
            throw e;
        }
    }

    /**
     * Clears the cache of Embeddings.
     */
    public void invalidateCache() {
        loadingCache.invalidateAll();
    }

    /**
     * Clears a particular Embedding from the cache.
     */
    public void invalidateCache(LanguageCode languageCode, EmbeddingOptions options) {
        // The key must equal the one used in create, including options; EmbeddingOptions compares
        // field by field, so a null field and an explicit default count as different keys.
        loadingCache.invalidate(new CacheKey(embeddingsDir, languageCode, options));
    }

    /**
     * Equality covers all three fields, so two factories sharing a directory object would still
     * produce distinct keys only through the directory's own equals.
     */
    @EqualsAndHashCode
    private class CacheKey {
        private final EmbeddingDirectory embeddingsDir;
        private final LanguageCode langCode;
        private final EmbeddingOptions options;

        CacheKey(EmbeddingDirectory embeddingsDir, LanguageCode langCode, EmbeddingOptions options) {
            this.embeddingsDir = embeddingsDir;
            this.langCode = langCode;
            this.options = options;
        }
    }
}
