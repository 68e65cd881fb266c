package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal.RawEmbedding;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal.Take5Vocabulary;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal.TextFileVocabulary;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal.VectorLookupStrategy;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.nn.AnnoyNearestNeighborStrategy;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.nn.LinearNearestNeighborStrategy;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.nn.NearestNeighborStrategy;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.resolvers.SmartAveragingLookupStrategy;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.internal.util.MappedPathCache;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Embedding {
    private static final Logger LOG = LoggerFactory.getLogger(Embedding.class);
    private static final int DEFAULT_RETURN_VALUE = -1;
    private final EmbeddingDirectory embeddingDirectory;
    private final LanguageCode languageCode;
    /**
     * Matrix of embeddings. Each FloatBuffer is a multiple of the size needed to hold a single vector.
     * It is a "2d" matrix, and we can iterate through it in a 1d-fashion by computing its position in that 1-d
     * representation.
     */
    private final FloatBuffer[] embeddings;
    private final Vocabulary vocabulary;
    private final int dimensions;
    private final int numVectorsPerBuffer;
    private final long vocabSize;
    private final Vector outOfVocabVector;
    private final EmbeddingMetadata metadata;
    private final NearestNeighborStrategy nearestNeighborStrategy;
    private final EmbeddingOptions options;
    /**
     * A closest-neighbour result. Natural ordering puts the highest similarity first, because it
     * compares distance = 1 - similarity.
     */
    public static final class ClosestData implements Comparable<ClosestData> {
        private final double similarity;
        private final String word;

        ClosestData(String word, double similarity) {
            this.similarity = similarity;
            this.word = word;
        }

        @Override
        public int compareTo(ClosestData other) {
            // earlier in the list means better.
            return Double.compare(this.getDistance(), other.getDistance());
        }

        @Override
        public String toString() {
            return this.word + ' ' + this.similarity;
        }

        public String getWord() {
            return word;
        }

        public double getSimilarity() {
            return similarity;
        }

        private double getDistance() {
            return 1.0 - this.similarity;
        }

        @Override
        @SuppressWarnings( {
                "checkstyle:JavaNCSS", "checkstyle:NPathComplexity", "checkstyle:CyclomaticComplexity"})
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ClosestData)) {
                return false;
            }
            final ClosestData other = (ClosestData)o;
            if (Double.compare(this.getSimilarity(), other.getSimilarity()) != 0) {
                return false;
            }
            final Object thisWord = this.getWord();
            final Object otherWord = other.getWord();
            if (thisWord == null) {
                if (otherWord != null) {
                    return false;
                }
            } else if (!thisWord.equals(otherWord)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long similarityBits = Double.doubleToLongBits(this.getSimilarity());
            result = result * PRIME + (int)(similarityBits >>> 32 ^ similarityBits);
            final Object wordValue = this.getWord();
            result = result * PRIME + (wordValue == null ? 43 : wordValue.hashCode());
            return result;
        }
    }

    /**
     * The pluggable class that we allow users to set to
     * change lookupWords' view of the embedding.
     */
    private VectorLookupStrategy lookupStrategy;

    /**
     * The embedding as a RawEmedding view.
     */
    private final RawEmbedding rawEmbeddingView = new RawEmbedding() {
        @Override
        public FloatBuffer lookupRaw(String word) {
            final int ordinal = getOrdinal(word);
            if (ordinal != DEFAULT_RETURN_VALUE) {
                return lookupRawOrdinal(ordinal);
            } else {
                return null; // CHECKSTYLE:OFF
            }
        }

        @Override
        public boolean containsWord(String word) {
            return Embedding.this.containsWord(word);
        }

        @Override
        public int getDimensions() {
            return Embedding.this.getDimensions();
        }

        @Override
        public EmbeddingMetadata getMetadata() {
            return Embedding.this.getMetadata();
        }
    };

    Embedding(EmbeddingDirectory directory, LanguageCode languageCode,
              VectorLookupStrategy lookupStrategy, EmbeddingOptions options) {
        this.languageCode = normalizeToSupported(directory, languageCode);
        this.embeddingDirectory = directory;
        this.lookupStrategy = lookupStrategy;
        this.options = options;

        Path vocabPath = embeddingDirectory.vocabularyPath(this.languageCode);
        Path binaryPath = embeddingDirectory.binaryPath(this.languageCode);
        Path avgPath = embeddingDirectory.cachedOutOfVocabularyPath(this.languageCode); //null means the OOV vector is not cached.
        Path metadataPath = embeddingDirectory.metadataPath(this.languageCode);

        this.metadata = EmbeddingMetadata.fromPath(metadataPath);
        if (this.metadata.getBooleanValue(EmbeddingMetadata.StandardMetadataKey.CONTAINS_PHRASES).orDefault(false)) {
            LOG.warn("The loaded embedding contains phrase vectors, but they are currently unsupported.");
        }


        final boolean binaryVocab = vocabPath.getFileName().toString().endsWith("bin");

        if (binaryVocab) {
            this.vocabulary = new Take5Vocabulary(vocabPath, metadata, this.languageCode);
        } else {
            this.vocabulary = new TextFileVocabulary(vocabPath, metadata, this.languageCode);
        }

        final long numWords = this.vocabulary.size();
        long binSize;
        try {
            binSize = Files.size(binaryPath);
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
        if (binSize == 0) {
            throw new EmptyEmbeddingException(String.format("Binary file was empty: %s", binaryPath));
        }
        // Vector width is derived from the file size, assuming the binary holds exactly numWords
        // vectors of 4-byte floats. Example: 400,000 words and 480,000,000 bytes give 120,000,000
        // floats, so 300 dimensions. Any trailing partial vector is dropped by integer division.
        this.dimensions = (int) (binSize / Float.BYTES / numWords);
        this.vocabSize = numWords;

        LOG.info(String.format("Loading %d %d-dimensional vectors", numWords, dimensions));
        //2^29-1 to ensure that we don't get fenceposted with MAX_INT.
        this.numVectorsPerBuffer = ((1 << 29) - 1) / this.dimensions;
        final int numFloatsPerBuffer = this.numVectorsPerBuffer * this.dimensions;

        final long totalFloats = binSize / Float.BYTES;


        // The buffer count is the ceiling of totalFloats / numFloatsPerBuffer, so the last buffer
        // may be shorter than the others.
        this.embeddings = new FloatBuffer[(int)((totalFloats + numFloatsPerBuffer - 1) / numFloatsPerBuffer)];

        long remainingFloats = totalFloats;
        int j = 0;
        while (remainingFloats > 0) {
            // The offset is computed in long so that j * bytes-per-buffer cannot overflow int past
            // the first few buffers. The length is capped by the floats that remain, which sizes
            // the last mapping to the file's tail.
            final ByteBuffer buf = MappedPathCache.get(binaryPath,
                    ((long)j) * Float.BYTES * numFloatsPerBuffer,
                    Math.min(numFloatsPerBuffer * Float.BYTES, remainingFloats * Float.BYTES));
            // The vector file is read as little-endian floats, whatever the platform's native
            // order.
            this.embeddings[j] = buf.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            // This can drive remainingFloats negative on the last pass, which ends the loop.
            remainingFloats -= numFloatsPerBuffer;
            j++;
        }
        if (this.vocabulary.size() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(String.format("Vocabulary had size %d. Vocabularies longer than MAX_INT not yet supported", this.vocabulary.size()));
        }

        // The strategy is initialized with the code as it was requested, not the normalized one.
        // The index path is tried the same way and falls back to the normalized code when it
        // returns null.
        this.lookupStrategy.initialize(embeddingDirectory, languageCode);

        Path indexFile = embeddingDirectory.indexPath(languageCode);

        if (indexFile == null) {
            indexFile = embeddingDirectory.indexPath(this.languageCode);
        }
        final String disableAnnoyProp = System.getProperty("bt.tvec.disableAnnoy");
        final NearestNeighborStrategy exactStrategy = new LinearNearestNeighborStrategy(this, this.vocabulary);
        // The Annoy index is used only when an index path exists, exact search is not forced, and
        // the system property bt.tvec.disableAnnoy is not "true". The linear strategy is passed in
        // as well as being the default.
        if (indexFile != null && !options.getForceExact() && !Boolean.parseBoolean(disableAnnoyProp)) {
            LOG.info("Loading annoy index");
            this.nearestNeighborStrategy = new AnnoyNearestNeighborStrategy(this.dimensions, indexFile, exactStrategy);
        } else {
            this.nearestNeighborStrategy = exactStrategy;
        }

        // Normalization happens again here, so a vector read from the cache file or taken from the
        // unknown entry is also unit length.
        this.outOfVocabVector = loadOrInferOutOfVocabVector(avgPath, binaryPath).normalize();
    }

    /**
     * Constructor with default options.
     *
     * @param directory    Path to the directory that contains embeddings
     * @param languageCode code to load. If no files are found for it, a normalized code is tried.
     * @param strategy     The strategy used to resolve lists of words into vectors.
     */
    Embedding(Path directory, LanguageCode languageCode, VectorLookupStrategy strategy) {
        this(new StandardEmbeddingDirectory(directory),
                languageCode,
                strategy,
                EmbeddingOptions.builder().build());
    }

    /**
     * Constructors with less than everything specified.
     *
     * @param embeddingDirectory embedding configuration object
     * @param languageCode       code to load
     * @param options embedding options
     */
    Embedding(EmbeddingDirectory embeddingDirectory,
              LanguageCode languageCode,
              EmbeddingOptions options) {
        this(embeddingDirectory,
                languageCode,
                new SmartAveragingLookupStrategy(),
                options);
    }

    /**
     * Constructor pass-through.
     *
     * @param embeddingDirectory Embedding configuration object
     * @param languageCode       The ISO code to load. If no files are found for it, a normalized code is tried.
     */
    Embedding(EmbeddingDirectory embeddingDirectory,
              LanguageCode languageCode) {
        this(embeddingDirectory,
                languageCode,
                new SmartAveragingLookupStrategy(),
                EmbeddingOptions.builder().build());
    }


    /**
     * Constructor pass-through.
     *
     * @param embeddingDirectory Embedding configuration object
     * @param languageCode       The ISO code to load. If no files are found for it, a normalized code is tried.
     */
    Embedding(Path embeddingDirectory,
              LanguageCode languageCode) {
        this(new StandardEmbeddingDirectory(embeddingDirectory), languageCode);
    }

    private Vector loadOrInferOutOfVocabVector(Path avgPath, Path binaryPath) {
        final boolean oovWritesEnabled = avgPath != null && options.getAllowWriteOOV();
        final long unknownOrdinal = this.vocabulary.getUnknownOrdinal();
        // If the vocabulary has its own unknown entry, that vector is used as is and no average is
        // computed or cached.
        if (unknownOrdinal >= 0) {
            return lookupOrdinal((int)unknownOrdinal);
        } else if (this.metadata.contains(EmbeddingMetadata.StandardMetadataKey.UNKNOWN_VOCAB_ENTRY)) {
            final String unknownWord = this.metadata.get(EmbeddingMetadata.StandardMetadataKey.UNKNOWN_VOCAB_ENTRY);
            LOG.warn(
                    String.format(
                            "'%s' designated as OOV word, but it is not in vocabulary. Falling back onto average",
                            unknownWord));
        }

        try {

            final boolean forceOOVReads = options.getForceReadOOV();
            //Weak check for whether the OOV file is stale
            if (avgPath == null
                    || !Files.exists(avgPath)
                    || !Files.isRegularFile(avgPath)
                    || !Files.isReadable(avgPath)
                    || (Files.getLastModifiedTime(avgPath).compareTo(Files.getLastModifiedTime(binaryPath)) < 0)
                    && !forceOOVReads) {
                LOG.info("Generating OOV vector for {} embeddings...", languageCode.ISO639_3());
                final float[] avg = new float[this.dimensions];
                long vecIdx = 0;
                // Only the first vocabSize vectors are averaged, so any extra floats in the last
                // buffer do not count.
                for (int buffer = 0; buffer < embeddings.length && vecIdx < vocabSize; buffer++) {
                    for (int bufIdx = 0; bufIdx < this.numVectorsPerBuffer
                            && vecIdx < vocabSize; bufIdx++, vecIdx++) {
                        for (int i = dimensions * bufIdx, j = 0; j < dimensions; i++, j++) {
                            avg[j] += embeddings[buffer].get(i);
                        }
                    }
                }
                for (int i = 0; i < dimensions; i++) {
                    // The sum is divided by the vocabulary size to give the mean.
                    avg[i] /= vocabSize;
                }

                // The mean is normalized here before it is cached, so the cache file holds the
                // unit vector.
                final Vector ret = Vector.of(avg).normalize();
                LOG.info("Finished generating {} OOV vector.", languageCode.ISO639_3());
                if (!oovWritesEnabled) {
                    LOG.debug("Skipping writing of OOV vector to cache file (disabled)");

                    return ret;
                }
                LOG.info("Caching OOV vector for {} embeddings to disk...", languageCode.ISO639_3());
                // The file is opened with WRITE and CREATE but without TRUNCATE, so it is written
                // from the start. A failed write is logged and the computed vector is still
                // returned.
                try (SeekableByteChannel fileChannel = Files.newByteChannel(avgPath, StandardOpenOption.WRITE,
                        StandardOpenOption.CREATE)) {
                    final ByteBuffer buf = ByteBuffer.allocate(Float.BYTES * this.dimensions)
                            .order(ByteOrder.LITTLE_ENDIAN);
                    buf.asFloatBuffer().put(ret.toArray());
                    fileChannel.write(buf);
                } catch (IOException e) {
                    LOG.warn("Failed to write OOV vector cache: " + e.getMessage());
                    LOG.warn("Exception: ", e);
                }
                return ret;
            } else {
                // Read the cached vector and copy it into an array.
                final ByteBuffer buf = MappedPathCache.get(avgPath, 0, Float.BYTES * this.dimensions);
                final float[] outArray = new float[this.dimensions];
                // The floats are copied into a heap array, so the returned vector does not depend
                // on the mapping.
                buf.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(outArray);
                final FloatBuffer ret = FloatBuffer.wrap(outArray);
                return Vector.of(ret, this.dimensions);
            }
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Gets the vector to be used when an unknown word is encountered.
     * This is the vocabulary's unknown entry if it has one, and otherwise
     * the mean of all the vectors in the embedding, which may be cached on disk.
     * @return Vector to use to unknown words.
     */
    public Vector getOutOfVocabVector() {
        return outOfVocabVector;
    }

    /**
     * Override an embedding's strategy to use for resolving multi-word phrases
     * into vectors. See {@link VectorLookupStrategy}.
     * The embedding will be initialized with the new strategy.
     * @param strategy The strategy to set.
     */
    public void setLookupStrategy(VectorLookupStrategy strategy) {
        // The new strategy is initialized before it is installed, so a failure leaves the old one
        // in place.
        strategy.initialize(embeddingDirectory, languageCode);
        this.lookupStrategy = strategy;
    }

    /**
     * @return the languageCode that this embedding holds.
     */
    public LanguageCode getLanguageCode() {
        return this.languageCode;
    }

    /**
     * Normalizes a string using the embedding's vocabulary.
     *
     * @param word input word
     * @return normalized string.
     */
    public String normalizeString(String word) {
        return vocabulary.normalizeString(word);
    }

    private FloatBuffer lookupRawOrdinal(int ordinal) {
        // The ordinal is split into a buffer index and a vector index within that buffer. Example:
        // with 1,789,569 vectors per buffer and 300 dimensions, ordinal 2,000,000 maps to buffer
        // 1, starting at float 210,431 * 300 = 63,129,300. A duplicate is used so the shared
        // buffer's position and limit never change.
        FloatBuffer vec = this.embeddings[ordinal / this.numVectorsPerBuffer].duplicate();
        final int vecStart = ordinal % this.numVectorsPerBuffer * this.dimensions;
        vec.position(vecStart);
        vec.limit(vecStart + this.dimensions);
        // The slice is a view of exactly one vector into the mapped file, not a copy.
        return vec.slice();
    }
    public boolean containsWord(String word) {
        return this.vocabulary.containsWord(word);
    }

    /**
     * Ordinal -1 is the vocabulary's not-found value and maps to the OOV vector. Any other
     * negative ordinal, or one at or above vocabSize, throws.
     */
    public Vector lookupOrdinal(int ordinal) {
        if (ordinal == -1) {
            return getOutOfVocabVector();
        } else if (ordinal >= 0 && ordinal < this.vocabSize) {
            return Vector.of(lookupRawOrdinal(ordinal), this.dimensions);
        }
        throw new IllegalArgumentException(
                String.format("Ordinal '%d' is out of acceptable range: [0, %d)", ordinal, this.vocabSize));
    }

    public int getDimensions() {
        return this.dimensions;
    }

    /**
     * Looks up a single word's embedding vector.
     * Returns null if the word is not found.
     * @param word The word to lookup.
     * @return The vector associated with the word, or null if it does not exist.
     */
    public Vector lookupWord(String word) {
        // An unknown word returns null rather than the OOV vector.
        final int ordinal = getOrdinal(word);
        if (ordinal != DEFAULT_RETURN_VALUE) {
            return lookupOrdinal(ordinal);
        } else {
            return null; // CHECKSTYLE:OFF
        }
    }

    /**
     * Looks up a single word's embedding vector.
     * Returns the default if the word is not found.
     * @param word The word to lookup.
     * @param def The default to use.
     * @return The normalized vector associated with the word, or the normalized default if it does not exist.
     */
    public Vector lookupWord(String word, Vector def) {
        Vector ret = lookupWord(word);
        if (ret == null) {
            ret = def;
        }
        // When the word is missing, def must be non-null or this throws.
        return ret.normalize();
    }

    /**
     * Looks up a single word's embedding vector.
     * Returns <code>null</code> if the word is not found.
     * @param word The word to lookup.
     * @return The destination with the data in it if it is found, and <code>null</code> otherwise.
     * @param dest The destination into which to write the data.
     */
    @SuppressWarnings("SameParameterValue")
    public float[] rawLookupWord(String word, float[] dest) {
        final int ordinal = getOrdinal(word);
        if (ordinal != DEFAULT_RETURN_VALUE) {
            // dest must have room for dimensions floats, or the bulk get throws.
            lookupRawOrdinal(ordinal).get(dest);
            return dest;
        } else {
            return null; // CHECKSTYLE:OFF
        }
    }

    /**
     * Looks up a single word's raw vector in a java.nio buffer.
     * Returns <code>null</code> if the word is not found.
     * @param word The word to lookup.
     * @param dest The destination into which to write the data.
     * @return The destination with the data in it if it is found, and <code>null</code> otherwise.
     */
    public FloatBuffer rawLookupWord(String word, FloatBuffer dest) {
        final int ordinal = getOrdinal(word);
        if (ordinal != DEFAULT_RETURN_VALUE) {
            // dest's position advances by dimensions, and it must have at least that much
            // remaining.
            dest.put(lookupRawOrdinal(ordinal));
            return dest;
        } else {
            return null; // CHECKSTYLE:OFF
        }
    }

    /**
     * Looks up a single word's raw vector in a java.nio buffer.
     * @param word The word to lookup.
     * @return A {@link FloatBuffer} with a view into the array with the data in it if it is found, and <code>null</code> otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public FloatBuffer rawLookupWord(String word) {
        final int ordinal = getOrdinal(word);
        if (ordinal != DEFAULT_RETURN_VALUE) {
            return lookupRawOrdinal(ordinal);
        } else {
            return null; // CHECKSTYLE:OFF
        }
    }

    /**
     * Returns the array index for a given word. This can be used to look up values in other
     * matrices.
     * <p>Returns <code>-1</code> if the word is OOV.</p>
     * @param word The word to search for.
     * @return The index int the word vector table of the word.
     */
    public int getWordOrdinal(String word) {
        return getOrdinal(word);
    }

    public double similarity(String w1, String w2) {
        Vector v1 = lookupWord(w1, outOfVocabVector);
        Vector v2 = lookupWord(w2, outOfVocabVector);

        return v1.cosineSimilarity(v2);
    }

    public double similarity(List<String> doc1, String w2) {
        return lookup(doc1).cosineSimilarity(lookupWord(w2, outOfVocabVector));
    }

    public double similarity(String w1, List<String> doc2) {
        return lookup(doc2).cosineSimilarity(lookupWord(w1, outOfVocabVector));
    }

    public double similarity(List<String> doc1, List<String> doc2) {
        return lookup(doc1).cosineSimilarity(lookup(doc2));
    }

    public ClosestData[] closest(String word, Vector wvec, int numClosest) {
        return closest(wvec, numClosest);
    }

    @SuppressWarnings("checkstyle:unused")
    public ClosestData[] closest(Vector wvec1, int numClosest) {
        final List<Integer> indices = nearestNeighborStrategy.nearest(wvec1, numClosest);

        final ClosestData[] ret = new ClosestData[indices.size()];

        int ridx = 0;
        for (int idx : indices) {
            final String word = this.vocabulary.lookupIndex(idx);
            ret[ridx++] = new ClosestData(word, wvec1.cosineSimilarity(this.lookupOrdinal(idx)));
        }
        // Natural order puts the highest similarity first. The threshold overload below
        // stops at the first entry under minSimilarity, so the order of this sort matters to it.
        Arrays.sort(ret, Comparator.naturalOrder());
        return ret;
    }

    public ClosestData[] closest(String word, Vector wvec, int numClosest, double minSimilarity) {
        return closest(wvec, numClosest, minSimilarity);
    }

    public ClosestData[] closest(Vector wvec1, int numClosest, double minSimilarity) {
        final ClosestData[] all = closest(wvec1, numClosest);
        int newArrSize = 0;
        for (ClosestData cd : all) {
            // The negated >= also ends the scan when a similarity is NaN.
            if (!(cd.similarity >= minSimilarity)) {
                break;
            }
            newArrSize++;
        }

        final ClosestData[] ret = new ClosestData[newArrSize];
        System.arraycopy(all, 0, ret, 0, newArrSize);
        return ret;
    }

    String closestWord(String s) {
        return closest(s, lookup(Lists.newArrayList(s)), 1)[0].word;
    }

    @Deprecated
    List<ClosestData> closestWithin(String word, double range) {
        return closestWithin(word, lookup(Lists.newArrayList(word)), range);
    }

    List<ClosestData> closestWithin(String word, Vector wvec, double range) {
        List<ClosestData> result = Lists.newArrayList();
        final Iterator<String> words = vocabulary.words();
        while (words.hasNext()) {
            final String other = words.next();
            closestWithinCheck(word, other, wvec, range, result);
        }
        Collections.sort(result);
        return result;
    }

    private void closestWithinCheck(String word, String other, Vector wvec, double range, List<ClosestData> result) {
        // The query word is left out of its own neighbourhood. A word is kept when its cosine
        // distance, 1 - sim, is at most range.
        if (!word.equals(other)) {
            final double sim = wvec.cosineSimilarity(lookupWord(other));
            if (1.0 - sim <= range) {
                result.add(new ClosestData(other, sim));
            }
        }
    }

    public Vector lookup(List<String> words) {
        // Normalization is applied lazily through a view. A null result from the strategy means
        // nothing resolved, and the OOV vector is returned.
        words = Lists.transform(words, vocabulary::normalizeString);
        Vector result = lookupStrategy.resolve(words, rawEmbeddingView);
        if (result == null) {
            return this.outOfVocabVector;
        }
        result = result.normalize();
        return result;
    }



    public EmbeddingMetadata getMetadata() {
        return metadata;
    }

    /**
     * Get the vocabulary size of the embedding.
     * @return the vocabulary size.
     */
    public long size() {
        return vocabSize;
    }

    /**
     * The code as given is tried first, then its normalized form. The exception names the
     * normalized code.
     */
    private static LanguageCode normalizeToSupported(EmbeddingDirectory directory, LanguageCode languageCode) {
        if (languageSupported(directory, languageCode)) {
            return languageCode;
        } else {
            languageCode = MiscUtils.normalizeNonStandardExtended(languageCode);
            if (languageSupported(directory, languageCode)) {
                return languageCode;
            } else {
                throw new RosetteUnsupportedLanguageException(languageCode,
                                "Embedding does not contain files for language");
            }
        }
    }

    /**
     * A language counts as supported only if both the binary and vocabulary files exist. A
     * directory that rejects the code with an exception also counts as unsupported.
     */
    private static boolean languageSupported(EmbeddingDirectory directory, LanguageCode languageCode) {
        try {
            if (!Files.exists(directory.binaryPath(languageCode))) {
                return false;
            }
            if (!Files.exists(directory.vocabularyPath(languageCode))) {
                return false;
            }
            return true;
        } catch (RosetteUnsupportedLanguageException e) {
            return false;
        }
    }

    private int getOrdinal(String word) {
        return (int)this.vocabulary.lookupWord(word);
    }
}
