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
 * Caching factory for Embedding instances, so that multiple
 * processors with the same vector models can share Embedding instances.
 *
 * @see Embedding
 */
public class EmbeddingFactory {

    /**
     * Keys are equal when directory, language and options are all equal, so each distinct
     * combination gets its own cached Embedding.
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

    /**
     * There is no size limit or expiry, so entries stay until invalidated. Guava loads each key
     * only once, even under concurrent requests.
     */
    private final LoadingCache<CacheKey, Embedding> loadingCache = CacheBuilder.newBuilder().build(
            new CacheLoader<CacheKey, Embedding>() {
                public Embedding load(CacheKey key) {
                    // A language is accepted if the directory holds either the given code or its
                    // normalized form. Only when both are missing does loading fail.
                    if (!key.embeddingsDir.contains(key.langCode) && !key.embeddingsDir.contains(MiscUtils.normalizeNonStandardExtended(key.langCode))) {
                        String errmsg = "Embeddings did not contain language: " + key.langCode.toString();
                        // The binary file is checked before the vocabulary file, so the message
                        // names the first missing file. If both files exist, the generic message
                        // stays.
                        Path binaryPath = key.embeddingsDir.binaryPath(key.langCode);
                        Path vocabPath = key.embeddingsDir.vocabularyPath(key.langCode);
                        if (!Files.exists(binaryPath)) {
                            errmsg = String.format("File not found: %s", binaryPath);
                        } else if (!Files.exists(vocabPath)) {
                            errmsg = String.format("File not found: %s", vocabPath);
                        }
                        throw new RosetteUnsupportedLanguageException(key.langCode, errmsg);
                    }
                    // The Embedding is built with the caller's code, even when only the normalized
                    // code matched.
                    return new Embedding(key.embeddingsDir, key.langCode, key.options);
                }
            }
    );

    private final EmbeddingDirectory embeddingsDir;

    /**
     * Construct an EmbeddingFactory object associated to a particular directory containing vector
     * models, which will produce Embedding objects corresponding to those vector models.
     * This constructor is intended as a convenience constructor to accomodate the standard case
     * where all vector models reside in the same directory.
     * @param embeddingsDir the directory containing the vector models
     * @see Embedding
     */
    public EmbeddingFactory(Path embeddingsDir) {
        this.embeddingsDir = new StandardEmbeddingDirectory(embeddingsDir);
    }


    /**
     * Construct an EmbeddingFactory object associated to a particular directory containing vector
     * models, which will produce Embedding objects corresponding to those vector models.
     * The data model specification here should be sufficiently comprehensive to allow for any sort of
     * directory structure, for example one in which vector model files, stopwords files, etc., are all
     * in discrete locations. Refer to the documentation for the {@link EmbeddingDirectory} class for details.
     * @param embeddingsDir the directory containing the vector models
     * @see EmbeddingDirectory
     * @see Embedding
     */
    public EmbeddingFactory(EmbeddingDirectory embeddingsDir) {
        this.embeddingsDir = embeddingsDir;
    }


    /**
     * Get an Embedding object for a specific language.  Construction of Embedding objects for a
     * particular language is expensive the first time it's done in a process.
     * This call provides a mechanism enabling subsequent calls to get a cached version rather than
     * constructing the Embedding object from scratch.
     *
     * @param langCode the LanguageCode
     * @return The Embedding object
     * @see Embedding
     */
    public Embedding create(LanguageCode langCode) {
        return create(langCode, false);
    }

    /**
     * @deprecated Use instead {@link #create(LanguageCode, EmbeddingOptions)}.
     *
     * Get an Embedding object for a specific language.  Construction of Embedding objects for a
     * particular language is expensive the first time it's done in a process.
     * This call provides a mechanism enabling subsequent calls to get a cached version rather than
     * constructing the Embedding object from scratch.
     *
     * @param langCode the LanguageCode
     * @param forceExact whether exact matching is forced
     * @return The Embedding object
     * @see Embedding
     */
    @Deprecated
    public Embedding create(LanguageCode langCode, boolean forceExact) {
        // EmbeddingOptions equality compares the boxed fields. This key therefore differs from one
        // built with EmbeddingOptions.builder().build(), even though their getters agree.
        return create(langCode, EmbeddingOptions.builder().forceExact(forceExact).build());
    }

    /**
     * Get an Embedding object for a specific language with a specific set of embedding options overrides.
     * For the naming scheme to construct a language-specific file's pathname, refer to the
     * documentation for the {@link EmbeddingDirectory} class.
     * @param langCode the LanguageCode
     * @param options embedding options
     * @return The Embedding object
     * @see EmbeddingOptions
     * @see Embedding
     */
    public Embedding create(LanguageCode langCode, EmbeddingOptions options) {
        try {
            // Guava does not cache failed loads, so a later call for the same key retries the
            // load.
            return loadingCache.getUnchecked(new CacheKey(embeddingsDir, langCode, options));
        } catch (UncheckedExecutionException e) {
            // Loader exceptions arrive wrapped. Unwrapping lets callers catch
            // RosetteUnsupportedLanguageException and other runtime exceptions exactly as the
            // loader threw them.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            } else {
                // A cause that is not a RuntimeException propagates still wrapped.
                throw e;
            }
        }
    }

    /**
     * Invalidate any cached Embedding objects (forcing re-loading on the next create operation)
     */
    public void invalidateCache() {
        loadingCache.invalidateAll();
    }

    /**
     * This only removes an entry if the options are equal to those used at creation, including
     * which fields were left null.
     */
    public void invalidateCache(LanguageCode languageCode, EmbeddingOptions options) {
        loadingCache.invalidate(new CacheKey(embeddingsDir, languageCode, options));
    }
}
