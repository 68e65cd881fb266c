package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import com.dorrolia.util.LanguageCode;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An {@link EmbeddingDirectory} implementation where all languages share a common location.
 * The distinguishing characteristic of this implementation is that the vector model file
 * extension (vectors.bin) and vocabulary file extension (vocab.txt) are language independent.
 * So, for example, the vector model for English will reside in a file named "eng-vectors.bin", and
 * its vocabulary will reside in a file named "eng-vocab.txt".
 * See the {@link EmbeddingDirectory EmbeddingDirectory} interface documentation
 * for other details. Note, in particular that since the vocabulary file is named eng-vocab.txt here,
 * the binary vocabulary file version for english would be named eng-vocab.bin.
 */
public class StandardEmbeddingDirectory implements EmbeddingDirectory {

    /**
     * The mode only decides how the vocabulary file is chosen. The vector model is always the .bin
     * file.
     */
    public enum BinaryMode {
        DISABLE_BINARY, ALLOW_BINARY, FORCE_BINARY
    }

    private static final String TXT_SUFFIX = "txt";
    private static final String BIN_SUFFIX = "bin";

    private final Path embeddingDirectory;
    private final Path parentDirectory;
    private final BinaryMode binaryMode;

    /**
     * Creates an {@link EmbeddingDirectory} from a directory and a binary file flag
     * @param embeddingDirectory a Path to the vector directory
     * @param binaryMode a BinaryMode instance to specify whether binary mode is allowed
     */
    public StandardEmbeddingDirectory(Path embeddingDirectory, BinaryMode binaryMode) {
        this.embeddingDirectory = embeddingDirectory;
        // getParent() returns null for a path with no parent, such as a bare relative name. In
        // that case the stopwords and document frequency paths are null.
        this.parentDirectory = embeddingDirectory.getParent();
        this.binaryMode = binaryMode;
    }

    /**
     * Creates an {@link EmbeddingDirectory} from a directory, allowing binary files and trying binary
     * files first if there is a choice.
     * @param embeddingDirectory a Path to the vector directory
     */
    public StandardEmbeddingDirectory(Path embeddingDirectory) {
        this(embeddingDirectory, BinaryMode.ALLOW_BINARY);
    }


    /**
     * Returns true if this embedding directory contains all required information for a language.
     * The required components are: vocabulary, and binary vector model.
     * @param languageCode a LanguageCode to check
     * @return true if this embedding directory contains all required information; false otherwise
     */
    @Override
    public boolean contains(LanguageCode languageCode) {
        // The result depends on binaryMode through vocabularyPath. Under DISABLE_BINARY, a
        // directory holding only eng-vocab.bin does not contain English.
        return Files.exists(vocabularyPath(languageCode)) && Files.exists(binaryPath(languageCode));
    }

    /**
     * Compute a {@link Path} for the vocabulary file for a language.
     * @param languageCode a LanguageCode for which the vocabulary file is desired
     * @return a Path for the languageCode's vocabulary file
     */
    @Override
    public Path vocabularyPath(LanguageCode languageCode) {
        // For English, the prefix is "eng-vocab.", giving eng-vocab.txt or eng-vocab.bin.
        final String prefix = languageCode.ISO639_3() + "-vocab.";
        switch(binaryMode) {
            case DISABLE_BINARY:
                return embeddingDirectory.resolve(prefix + TXT_SUFFIX);
            // When both files exist, the .bin file wins. The default label only lets every path
            // through the switch return.
            case ALLOW_BINARY:
            default:
                if (Files.exists(embeddingDirectory.resolve(prefix + BIN_SUFFIX))) {
                    return embeddingDirectory.resolve(prefix + BIN_SUFFIX);
                } else {
                    return embeddingDirectory.resolve(prefix + TXT_SUFFIX);
                }
            // The .bin path is returned even if it does not exist, in which case contains() is
            // false.
            case FORCE_BINARY:
                return embeddingDirectory.resolve(prefix + BIN_SUFFIX);
        }
    }

    /**
     * Compute a {@link Path} for the binary vector model for a language.
     * @param languageCode a LanguageCode for which the binary vector model is desired
     * @return a Path for the languageCode's binary vector model
     */
    @Override
    public Path binaryPath(LanguageCode languageCode) {
        return embeddingDirectory.resolve(languageCode.ISO639_3() + "-vectors." + BIN_SUFFIX);
    }


    /**
     * Compute a {@link Path} for the cached out of vocabulary vectors.
     * @param languageCode a LanguageCode for which to retrieve the OOV path
     * @return a Path for the languageCode's OOV vector file
     */
    @Override
    public Path cachedOutOfVocabularyPath(LanguageCode languageCode) {
        return embeddingDirectory.resolve(languageCode.ISO639_3() + "-vectors.oov");
    }


    /**
     * Compute a {@link Path} for the metadata file.
     * @param languageCode a LanguageCode for which the metadata file is desired
     * @return a Path for the languageCode's metadata file
     */
    @Override
    public Path metadataPath(LanguageCode languageCode) {
        return embeddingDirectory.resolve(languageCode.ISO639_3() + "-metadata.json");
    }


    /**
     * Compute a {@link Path} for a stopwords file
     * @param languageCode a LanguageCode for which the stopwords file is desired
     * @return a Path for the languageCode's stopwords file
     */
    @Override
    public Path stopwordsPath(LanguageCode languageCode) {
        // Stopwords live in the parent directory and are named by the ISO 639-1 code of the
        // normalized language, e.g. stopwords_en.txt for English.
        return (parentDirectory == null) ? null :
            parentDirectory.resolve("stopwords_" + MiscUtils.normalizeNonStandardExtended(languageCode).ISO639_1() + ".txt");
    }


    /**
     * Compute a {@link Path} for a document frequency file
     * @param languageCode a LanguageCode for which the document frequency file is desired
     * @return a Path for the languageCode's document frequency file
     */
    @Override
    public Path documentFrequencyPath(LanguageCode languageCode) {
        // Unlike the vector files, this name uses the normalized language, and the file sits in
        // the parent directory.
        return (parentDirectory == null) ? null :
            parentDirectory.resolve(MiscUtils.normalizeNonStandardExtended(languageCode).ISO639_3() + "-doc-freq.bin");
    }

    /**
     * Compute a {@link Path} for an annoy index file
     * @param languageCode a LanguageCode for which the annoy index file is desired
     * @return a Path for the languageCode's annoy index file,
     *          or null if an index doesn't exist for this language
     */
    @Override
    public Path indexPath(LanguageCode languageCode) {
        Path ret = embeddingDirectory.resolve(languageCode.ISO639_3() + "-annoy.idx");
        // The index is optional. Unlike the other paths, this one is null when the file is absent
        // rather than pointing to a missing file.
        return Files.exists(ret) ? ret : null;
    }

}
