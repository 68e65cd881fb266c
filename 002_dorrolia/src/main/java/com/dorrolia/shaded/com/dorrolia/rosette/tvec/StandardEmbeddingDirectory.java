/*
 * Maps a language code to the paths of its embedding files. Files inside the embedding directory
 * are named by the ISO 639-3 code, while stopword and document-frequency files sit in its parent
 * directory. The binary mode decides which vocabulary file is chosen, and that choice also affects
 * what `contains` accepts.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import com.dorrolia.util.LanguageCode;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 *  Contains access to all of the appropriate embedding files, provides documented
 *  methods to access files.
 */
public class StandardEmbeddingDirectory implements EmbeddingDirectory {
    private static final String TXT_SUFFIX = "txt";
    private static final String BIN_SUFFIX = "bin";

    private final Path embeddingDirectory;
    /**
     * Null when the embedding directory path has no parent, such as a bare relative name;
     * stopwordsPath and documentFrequencyPath then return null.
     */
    private final Path parentDirectory;
    private final BinaryMode binaryMode;

    /**
     * Controls reading of binary files.
     */
    public enum BinaryMode {
        /**
         * Never use binary versions of vocabulary files.
         */
        DISABLE_BINARY,
        /**
         * If a binary version of the vocabulary file is present, use it; if not use a text version.
         */
        ALLOW_BINARY,
        /**
         * Always use the binary version of the vocabulary file.
         */
        FORCE_BINARY
    }

    public StandardEmbeddingDirectory(Path embeddingDirectory, BinaryMode binaryMode) {
        this.embeddingDirectory = embeddingDirectory;
        this.parentDirectory = embeddingDirectory.getParent();
        this.binaryMode = binaryMode;
    }

    public StandardEmbeddingDirectory(Path embeddingDirectory) {
        this(embeddingDirectory, BinaryMode.ALLOW_BINARY);
    }

    @Override
    public boolean contains(LanguageCode languageCode) {
        // Both files must exist, and the vocabulary file checked is the one the binary mode
        // selects, so under FORCE_BINARY a text vocabulary alone does not count.
        return Files.exists(vocabularyPath(languageCode)) && Files.exists(binaryPath(languageCode));
    }

    @Override
    public Path vocabularyPath(LanguageCode languageCode) {
        // For code "eng" this gives "eng-vocab.", and the suffix chosen below yields
        // "eng-vocab.bin" or "eng-vocab.txt".
        String prefix = languageCode.ISO639_3() + "-vocab.";

        switch (binaryMode) {
            case FORCE_BINARY:
                return embeddingDirectory.resolve(prefix + BIN_SUFFIX);
            case DISABLE_BINARY:
                return embeddingDirectory.resolve(prefix + TXT_SUFFIX);
            default:
                // ALLOW_BINARY prefers an existing binary file; otherwise the text path is
                // returned even if that file does not exist either.
                if (Files.exists(embeddingDirectory.resolve(prefix + BIN_SUFFIX))) {
                    return embeddingDirectory.resolve(prefix + BIN_SUFFIX);
                } else {
                    return embeddingDirectory.resolve(prefix + TXT_SUFFIX);
                }
        }
    }

    @Override
    public Path binaryPath(LanguageCode languageCode) {
        return embeddingDirectory.resolve(languageCode.ISO639_3() + "-vectors.bin");
    }

    @Override
    public Path cachedOutOfVocabularyPath(LanguageCode languageCode) {
        return embeddingDirectory.resolve(languageCode.ISO639_3() + "-vectors.oov");
    }

    @Override
    public Path metadataPath(LanguageCode languageCode) {
        return embeddingDirectory.resolve(languageCode.ISO639_3() + "-metadata.json");
    }

    @Override
    public Path stopwordsPath(LanguageCode languageCode) {
        if (parentDirectory == null) {
            return null;
        }
        // Unlike the other paths, this normalizes the code first, merging the Korean variants into
        // Korean, and uses the two-letter ISO 639-1 code.
        return parentDirectory.resolve("stopwords_"
                + MiscUtils.normalizeNonStandardExtended(languageCode).ISO639_1() + ".txt");
    }

    @Override
    public Path documentFrequencyPath(LanguageCode languageCode) {
        if (parentDirectory == null) {
            return null;
        }
        return parentDirectory.resolve(
                MiscUtils.normalizeNonStandardExtended(languageCode).ISO639_3() + "-doc-freq.bin");
    }

    @Override
    public Path indexPath(LanguageCode languageCode) {
        Path ret = embeddingDirectory.resolve(languageCode.ISO639_3() + "-annoy.idx");
        // An absent index yields null rather than a path, while the other in-directory paths are
        // returned whether or not they exist.
        if(!Files.exists(ret)) {
            return null;
        }
        return ret;
    }
}
