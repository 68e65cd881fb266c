package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;

/**
 * Interface for languageCode aware storage of embeddings.
 */
public interface EmbeddingDirectory {
    /**
     * @param code ISO 639-3 code.
     * @return true if embeddings fore languageCode exists in the directory.
     */
    boolean contains(LanguageCode code);

    /**
     * @param code ISO 639-3 code to open.
     * @return Path to the vocabulary for an embedding for a given language.
     *        The path may not exist on the filesystem. Embeddings may not contain a vocabulary file.
     * @throws com.dorrolia.rosette.RosetteUnsupportedLanguageException if embedding for languageCode does not exist
     */
    Path vocabularyPath(LanguageCode code);

    /**
     * @param code ISO 639-3 code to open.
     * @return Path to the vectors of an embedding for a given language.
     *        The path may not exist on the filesystem.
     * @throws com.dorrolia.rosette.RosetteUnsupportedLanguageException if embedding for languageCode does not exist
     */
    Path binaryPath(LanguageCode code);

    /**
     * @param code ISO 639-3 code to open.
     * @return Path to a cached vector for Out of Vocabulary entries, for a given language.
     *      This may commonly be the unknown token, or the mean of all values.
     *      Varies from implementation to implementation, and may not correspond to actual files.
     *      <code>null</code> is permitted behavior for this method.
     * @throws com.dorrolia.rosette.RosetteUnsupportedLanguageException if embedding for languageCode does not exist
     */
    Path cachedOutOfVocabularyPath(LanguageCode code);

    /**
     * @param code ISO 639-3 code to open.
     * @return Metadata file for a given language.
     * Not all implementations include a metadata file.
     * @throws com.dorrolia.rosette.RosetteUnsupportedLanguageException if embedding for languageCode does not exist
     */
    Path metadataPath(LanguageCode code);

    /**
     * @param code ISO 639-3 code to open.
     * @return Stopwords file for a given language.
     * Not all implementations include a stopwords file.
     * @throws com.dorrolia.rosette.RosetteUnsupportedLanguageException if embedding for languageCode does not exist
     */
    Path stopwordsPath(LanguageCode code);

    /**
     * @param code ISO 639-3 code to open.
     * @return Document frequency file for a given language.
     * Not all implementations include a document frequency.
     * @throws com.dorrolia.rosette.RosetteUnsupportedLanguageException if embedding for languageCode does not exist
     */
    Path documentFrequencyPath(LanguageCode code);

    /**
     * @param code ISO 639-3 code to open.
     * @return Annoy index of an embedding for a given language,
     *     or null if there is no index.
     * @throws com.dorrolia.rosette.RosetteUnsupportedLanguageException if embedding for languageCode does not exist
     */
    Path indexPath(LanguageCode code);

}
