/*
 * Loads a word-embedding model for one language and answers vector, similarity and
 * nearest-neighbour queries over it. The constructor settles on a supported language code, picks a
 * vocabulary reader, memory-maps the little-endian float file in chunks that each stay under 2 GB,
 * then builds the neighbour search and the out-of-vocabulary vector. Words map to ordinals through
 * the vocabulary, and ordinals map to float slices of the mapped chunks; an ordinal of -1 marks an
 * unknown word. Document lookups send normalized words to a pluggable VectorLookupStrategy, which
 * reads vectors through a raw view of this object.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import com.dorrolia.rosette.RosetteIllegalArgumentException;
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
import java.util.Iterator;
import java.util.List;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Embedding {
    private static final Logger LOG = LoggerFactory.getLogger(Embedding.class);
    /**
     * Ordinal meaning the word is not in the vocabulary; lookupOrdinal maps it to the
     * out-of-vocabulary vector, and the word lookups return null for it.
     */
    private static final int DEFAULT_RETURN_VALUE = -1;

    private final EmbeddingDirectory embeddingDirectory;
    private final LanguageCode languageCode;
    /**
     * Mapped chunks of the float file; chunk k holds vectors starting at k*numVectorsPerBuffer,
     * each stored as dimensions consecutive floats.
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
    private VectorLookupStrategy lookupStrategy;
    /**
     * Adapter handed to lookup strategies: it exposes raw, unnormalized slices of the mapped data
     * and returns null for unknown words instead of the out-of-vocabulary vector.
     */
    private final RawEmbedding rawEmbeddingView = new RawEmbedding() {
        @Override
        public FloatBuffer lookupRaw(String word) {
            int ordinal = getOrdinal(word);
            if (ordinal != DEFAULT_RETURN_VALUE) {
                return lookupRawOrdinal(ordinal);
            }
            return null;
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
        // Resolved first, because every file path below is derived from the supported code.
        this.languageCode = normalizeToSupported(directory, languageCode);
        this.embeddingDirectory = directory;
        this.lookupStrategy = lookupStrategy;
        this.options = options;
        final Path vocabPath = embeddingDirectory.vocabularyPath(this.languageCode);
        final Path binaryPath = embeddingDirectory.binaryPath(this.languageCode);
        final Path avgPath = embeddingDirectory.cachedOutOfVocabularyPath(this.languageCode);
        final Path metadataPath = embeddingDirectory.metadataPath(this.languageCode);
        this.metadata = EmbeddingMetadata.fromPath(metadataPath);
        if (metadata.getBooleanValue(EmbeddingMetadata.StandardMetadataKey.CONTAINS_PHRASES).orDefault(false)) {
            LOG.warn("The loaded embedding contains phrase vectors, but they are currently unsupported.");
        }

        // A vocabulary file whose name ends in "bin" is read as a binary vocabulary; anything else
        // is read as text.
        boolean binaryVocab = vocabPath.getFileName().toString().endsWith("bin");
        if (binaryVocab) {
            vocabulary = new Take5Vocabulary(vocabPath, metadata, this.languageCode);
        } else {
            vocabulary = new TextFileVocabulary(vocabPath, metadata, this.languageCode);
        }

        long numWords = vocabulary.size();
        final long binSize;
        try {
            binSize = Files.size(binaryPath);
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }

        if (binSize == 0) {
            throw new EmptyEmbeddingException(String.format("Binary file was empty: %s", binaryPath));
        }

        // The file holds numWords vectors of 4-byte floats, so 1,200,000,000 bytes over 1,000,000
        // words gives 300 dimensions; integer division drops any leftover bytes.
        this.dimensions = (int) (binSize / 4 / numWords);
        this.vocabSize = numWords;
        LOG.info("Loading {} {}-dimensional vectors", numWords, dimensions);
        // Chunks hold whole vectors and keep their byte size within Integer.MAX_VALUE: with 300
        // dimensions this is 2147483647/4/300 = 1,789,569 vectors, or 536,870,700 floats per
        // chunk.
        this.numVectorsPerBuffer = Integer.MAX_VALUE / 4 / dimensions;
        int numFloatsPerBuffer = this.numVectorsPerBuffer * dimensions;
        long totalFloats = binSize / 4;
        // Ceiling division: 900,000,000 floats (3,000,000 words at 300 dimensions) need 2 chunks.
        this.embeddings = new FloatBuffer[(int) ((totalFloats + numFloatsPerBuffer - 1) / numFloatsPerBuffer)];
        long remainingFloats = totalFloats;
        for (int j = 0;remainingFloats > 0;j++) {
            // Each pass maps the next chunk at byte offset j*4*numFloatsPerBuffer. The last chunk
            // covers only the bytes left, so its buffer can be shorter than the others.
            ByteBuffer buf = MappedPathCache.get(binaryPath, j * 4L * numFloatsPerBuffer,
                Math.min(numFloatsPerBuffer * 4L, remainingFloats * 4L));
            this.embeddings[j] = buf.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            remainingFloats -= numFloatsPerBuffer;
        }

        if (vocabulary.size() > (long) Integer.MAX_VALUE) {
            throw new IllegalArgumentException(String.format(
                    "Vocabulary had size %d. Vocabularies longer than MAX_INT not yet supported",
                    vocabulary.size()));
        }

        this.lookupStrategy.initialize(embeddingDirectory, languageCode);

        // The index path is tried first with the language code as passed in, and then with the
        // normalized code.
        Path indexFile = embeddingDirectory.indexPath(languageCode);
        if (indexFile == null) {
            indexFile = embeddingDirectory.indexPath(this.languageCode);
        }

        String disableAnnoyProp = System.getProperty("bt.tvec.disableAnnoy");
        NearestNeighborStrategy exactStrategy = new LinearNearestNeighborStrategy(this, vocabulary);
        // Exact linear search is used when there is no index file, when the options force it, or
        // when the system property bt.tvec.disableAnnoy is "true"; otherwise the Annoy index is
        // loaded and given the exact strategy too.
        if (indexFile == null || options.getForceExact() || Boolean.parseBoolean(disableAnnoyProp)) {
            this.nearestNeighborStrategy = exactStrategy;
        } else {
            LOG.info("Loading annoy index");
            this.nearestNeighborStrategy = new AnnoyNearestNeighborStrategy(this.dimensions, indexFile, exactStrategy);
        }

        // Built last because the averaging path reads the mapped chunks; it is normalized here
        // whichever source produced it.
        this.outOfVocabVector = this.loadOrInferOutOfVocabVector(avgPath, binaryPath).normalize();
    }

    Embedding(EmbeddingDirectory embeddingDirectory, LanguageCode languageCode, EmbeddingOptions options) {
        this(embeddingDirectory, languageCode, new SmartAveragingLookupStrategy(), options);
    }

    /**
     * Takes the vector of the vocabulary's own unknown entry if there is one. Otherwise it reads
     * the cached file when that is fresh or reading is forced, or it averages all vectors and may
     * write the result to the cache.
     */
    private Vector loadOrInferOutOfVocabVector(Path avgPath, Path binaryPath) {
        // Writing needs both a cache path and the allow-write option; either one missing leaves
        // the average in memory only.
        boolean oovWritesEnabled = avgPath != null && options.getAllowWriteOOV();

        long unknownOrdinal = vocabulary.getUnknownOrdinal();
        if (unknownOrdinal >= 0) {
            return this.lookupOrdinal((int) unknownOrdinal);
        }

        try {
            boolean forceOOVReads = options.getForceReadOOV();
            // Read the cached OOV vector if all the following are true:
            // - There is a file containing a cached OOV vector
            // -  That file is readable
            // -  The OOV file is newer than the binary file (so it potentially reflects the contents of the binary file)
            //    *OR* reading OOV vectors was forced.
            if (avgPath != null
                    && Files.exists(avgPath) && Files.isRegularFile(avgPath)  && Files.isReadable(avgPath)
                    && (Files.getLastModifiedTime(avgPath).compareTo(Files.getLastModifiedTime(binaryPath)) >= 0
                        || forceOOVReads)) {
               // Only the first 4*dimensions bytes are read. They are copied into a heap array, so
               // the vector does not share the mapped cache buffer.
               ByteBuffer buf = MappedPathCache.get(avgPath, 0, 4 * dimensions);
               float[] outArray = new float[dimensions];
               buf
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asFloatBuffer()
                    .get(outArray);
               FloatBuffer ret = FloatBuffer.wrap(outArray);
               return Vector.of(ret, dimensions);
            } else { // generate OOV vector
                LOG.info("Generating OOV vector for {} embeddings...", languageCode.ISO639_3());
                float[] avg = new float[dimensions];
                long vecIdx = 0;
                // Walks the chunks in order and stops after vocabSize vectors, so the short last
                // chunk is never read past its end. Vector number v sits in chunk
                // v/numVectorsPerBuffer at float offset (v%numVectorsPerBuffer)*dimensions.
                loop:
                for (int buffer = 0; buffer < embeddings.length; buffer++) {
                    for (int bufIdx = 0; bufIdx < numVectorsPerBuffer; bufIdx++) {
                        if (vecIdx >= vocabSize) {
                            break loop;
                        }
                        int i = dimensions * bufIdx;
                        for (int j = 0; j < dimensions; j++) {
                            avg[j] += embeddings[buffer].get(i);
                            i++;
                        }
                        vecIdx++;
                    }
                }
                // Turns the per-dimension sums into means, e.g. a sum of 50.0 over 100 words gives
                // 0.5.
                for (int i = 0; i < dimensions; i++) {
                    avg[i] /= vocabSize;
                }

                Vector ret = Vector.of(avg).normalize();
                LOG.info("Finished generating {} OOV vector.", languageCode.ISO639_3());

                if (!oovWritesEnabled) {
                    LOG.debug("Skipping writing of OOV vector to cache file (disabled)");
                    return ret;
                }

                LOG.info("Caching OOV vector for {} embeddings to disk...", languageCode.ISO639_3());
                // Written in the same little-endian float layout that the read branch maps, so a
                // later load can pick it up. A failed write is only logged, and the computed
                // vector is still returned.
                try (SeekableByteChannel fileChannel = Files.newByteChannel(avgPath, StandardOpenOption.WRITE,
                        StandardOpenOption.CREATE)) {
                    ByteBuffer buf = ByteBuffer.allocate(4 * dimensions).order(ByteOrder.LITTLE_ENDIAN);
                    buf.asFloatBuffer().put(ret.toArray());
                    fileChannel.write(buf);
                } catch (IOException e) {
                    LOG.warn("Failed to write OOV vector cache: {}", e.getMessage());
                    LOG.warn("Exception: ", e);
                }
                return ret;
            }
        } catch (IOException e) {
            // I/O failures while checking or reading the cache file surface as runtime exceptions.
            throw new RosetteRuntimeException(e);
        }
    }

    public final Vector getOutOfVocabVector() {
        return outOfVocabVector;
    }

    public void setLookupStrategy(VectorLookupStrategy strategy) {
        // Initialized before it is swapped in, so if initialization throws, the previous strategy
        // stays in place.
        strategy.initialize(embeddingDirectory, languageCode);
        lookupStrategy = strategy;
    }

    public Vocabulary getVocabulary() {
        return vocabulary;
    }

    public LanguageCode getLanguageCode() {
        return languageCode;
    }

    public String normalizeString(String word) {
        return vocabulary.normalizeString(word);
    }

    /**
     * Raw lookup of the word with the given ordinal.
     * @param ordinal is the index of the word in the loaded vocabulary.
     * @return a buffer view of the word's vector.
     */
    private FloatBuffer lookupRawOrdinal(int ordinal) {
        // Example with 1,789,569 vectors per chunk: ordinal 2,000,000 is in chunk 1 at vector
        // 210,431, starting at float 63,129,300. The duplicate keeps the shared chunk's position
        // and limit untouched.
        FloatBuffer vec = embeddings[ordinal / numVectorsPerBuffer].duplicate();
        int vecStart = ordinal % numVectorsPerBuffer * dimensions;
        vec.position(vecStart);
        vec.limit(vecStart + dimensions);
        // The slice is a zero-based view of exactly one vector, and it shares storage with the
        // mapped file.
        return vec.slice();
    }

    /**
     * Check if the given word exists in the vocabulary.
     */
    public boolean containsWord(String word) {
        return vocabulary.containsWord(word);
    }

    /**
     * Lookup the word using its ordinal.
     */
    public final Vector lookupOrdinal(int ordinal) {
        if (ordinal == DEFAULT_RETURN_VALUE) {
            return this.getOutOfVocabVector();
        }

        // Any negative ordinal other than -1, or one at or past vocabSize, is rejected.
        if (ordinal < 0 || ordinal >= vocabSize) {
            throw new RosetteIllegalArgumentException(String.format(
                "Ordinal '%d' is out of acceptable range: [0, %d)", ordinal, vocabSize));
        }

        // No normalization is applied here, unlike in lookupWord(word, def) and lookup(List).
        return Vector.of(lookupRawOrdinal(ordinal), dimensions);
    }

    /**
     * number of dimensions in one of the vectors.
     */
    public int getDimensions() {
        return dimensions;
    }

    public Vector lookupWord(String word) {
        int ordinal = getOrdinal(word);
        if (ordinal != DEFAULT_RETURN_VALUE) {
            return this.lookupOrdinal(ordinal);
        }
        return null;
    }

    /**
     * An unknown word falls back to def; the result is normalized in both cases.
     */
    public Vector lookupWord(String word, Vector def) {
        Vector ret = lookupWord(word);
        if (ret == null) {
            ret = def;
        }
        return ret.normalize();
    }

    /**
     * Fills dest.length floats from the vector, so an array longer than dimensions throws
     * BufferUnderflowException. For an unknown word, dest is left unchanged and null is returned.
     */
    public float[] rawLookupWord(String word, float[] dest) {
        int ordinal = getOrdinal(word);
        if (ordinal != DEFAULT_RETURN_VALUE) {
            lookupRawOrdinal(ordinal).get(dest);
            return dest;
        }
        return null;
    }

    /**
     * Writes dimensions floats and advances dest's position by that many; dest must have that much
     * room left.
     */
    public FloatBuffer rawLookupWord(String word, FloatBuffer dest) {
        int ordinal = getOrdinal(word);
        if (ordinal != DEFAULT_RETURN_VALUE) {
            dest.put(lookupRawOrdinal(ordinal));
            return dest;
        }
        return null;
    }

    public FloatBuffer rawLookupWord(String word) {
        int ordinal = getOrdinal(word);
        if (ordinal != DEFAULT_RETURN_VALUE) {
            return lookupRawOrdinal(ordinal);
        }
        return null;
    }

    public int getWordOrdinal(String word) {
        return getOrdinal(word);
    }

    /**
     * looks up word vectors for words1 and word2 and returns their cosine similarity.
     * @param w1 word 1
     * @param w2 word 2
     * @return the cosine similarity
     */
    public double similarity(String w1, String w2) {
        // Unknown words are compared through the out-of-vocabulary vector, as in lookup(List).
        Vector v1 = lookupWord(w1, outOfVocabVector);
        Vector v2 = lookupWord(w2, outOfVocabVector);
        return v1.cosineSimilarity(v2);
    }

    /**
     * The score is symmetric, so both argument orders give the same value.
     */
    public double similarity(List<String> doc1, String w2) {
        return lookup(doc1).cosineSimilarity(lookupWord(w2, outOfVocabVector));
    }

    public double similarity(String w1, List<String> doc2) {
        return lookup(doc2).cosineSimilarity(lookupWord(w1, outOfVocabVector));
    }

    public double similarity(List<String> doc1, List<String> doc2) {
        return lookup(doc1).cosineSimilarity(lookup(doc2));
    }

    public ClosestData[] closest(List<String> words, int numClosest) {
        return closest(lookup(words), numClosest);
    }

    public ClosestData[] closest(String word, int numClosest) {
        return closest(lookupWord(word), numClosest);
    }

    /**
     * The neighbour strategy supplies candidate ordinals. Each is rescored with exact cosine
     * similarity and sorted by ascending distance, which puts the most similar first.
     */
    public ClosestData[] closest(Vector wvec1, int numClosest) {
        List<Integer> indices = nearestNeighborStrategy.nearest(wvec1, numClosest);

        ClosestData[] ret = new ClosestData[indices.size()];
        int ridx = 0;
        for (int idx : indices) {
            String word = vocabulary.lookupIndex(idx);
            ret[ridx++] = new ClosestData(word, wvec1.cosineSimilarity(lookupOrdinal(idx)));
        }

        Arrays.sort(ret);
        return ret;
    }

    public ClosestData[] closest(String word, Vector wvec, int numClosest, double minSimilarity) {
        return closest(wvec, numClosest, minSimilarity);
    }

    public ClosestData[] closest(Vector wvec1, int numClosest, double minSimilarity) {
        // Because the list is sorted most-similar-first, the matches form a prefix: similarities
        // 0.9, 0.7, 0.4 with a minimum of 0.5 keep the first two.
        ClosestData[] all = closest(wvec1, numClosest);
        int newArrSize = 0;
        for (ClosestData cd:all) {
            if (cd.similarity >= minSimilarity) {
                newArrSize++;
            } else {
                break;
            }
        }
        ClosestData[] ret = new ClosestData[newArrSize];
        System.arraycopy(all, 0, ret, 0, newArrSize);
        return ret;
    }

    /**
     * Scans every vocabulary word linearly. A non-null blacklistWord is left out of the results,
     * so a query word does not match itself.
     */
    private ClosestData[] closestWithin(Vector wvec, double range, String blacklistWord) {
        List<ClosestData> result = Lists.newArrayList();
        Iterator<String> vocabWords = vocabulary.words();
        while (vocabWords.hasNext()) {
            String other = vocabWords.next();
            closestWithinCheck(blacklistWord, other, wvec, range, result);
        }
        Collections.sort(result);
        return result.toArray(new ClosestData[0]);
    }

    public ClosestData[] closestWithin(Vector vec, double range) {
        return closestWithin(vec, range, null);
    }

    public ClosestData[] closestWithin(List<String> words, double range) {
        Vector wvec = lookup(words);
        return closestWithin(wvec, range, null);
    }

    public ClosestData[] closestWithin(String word, double range) {
        Vector wvec = lookupWord(word);
        return closestWithin(wvec, range, word);
    }

    private void closestWithinCheck(String blacklistWord, String other, Vector wvec, double range, List<ClosestData> result) {
        if (blacklistWord == null || !blacklistWord.equals(other)) {
            double sim = wvec.cosineSimilarity(lookupWord(other));
            // Keeps words within the given cosine distance; for example, a range of 0.2 keeps
            // similarities of 0.8 and above.
            if (1 - sim <= range) {
                result.add(new ClosestData(other, sim));
            }
        }
    }

    /**
     * Lookup the normalized vector the lookup strategy resolves for the words in the document.
     * If no words are found in the vocabulary, it uses the out-of-vocabulary vector instead.
     * @param words words to consider in the document.
     * @return embedding represents the document.
     */
    public Vector lookup(List<String> words) {
        // Guava's transform is a lazy view, so each word is normalized whenever the strategy reads
        // it.
        words = Lists.transform(words, vocabulary::normalizeString);
        Vector result = lookupStrategy.resolve(words, rawEmbeddingView);

        if (result == null) {
            // Returned as is, since it was already normalized in the constructor.
            return outOfVocabVector;
        }
        result = result.normalize();
        return result;
    }

    public EmbeddingMetadata getMetadata() {
        return this.metadata;
    }

    public long size() {
        return this.vocabSize;
    }

    /**
     * Accepts the code as given if its files exist. Otherwise it retries with
     * MiscUtils.normalizeNonStandardExtended's result, and if that fails too it throws for the
     * retried code.
     */
    private static LanguageCode normalizeToSupported(EmbeddingDirectory directory, LanguageCode languageCode) {
        if (languageSupported(directory, languageCode)) {
            return languageCode;
        }

        languageCode = MiscUtils.normalizeNonStandardExtended(languageCode);

        if (languageSupported(directory, languageCode)) {
            return languageCode;
        }

        throw new RosetteUnsupportedLanguageException(languageCode, "Embedding does not contain files for language");
    }

    /**
     * A language counts as supported only if both the binary and the vocabulary files exist. An
     * unsupported-language exception from the path lookup also counts as unsupported.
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
        // The narrowing cast keeps ordinals in int range, because the constructor rejects
        // vocabularies larger than Integer.MAX_VALUE.
        return (int) vocabulary.lookupWord(word);
    }

    @Data
    public static final class ClosestData implements Comparable<ClosestData> {
        private final double similarity;
        private final String word;

        ClosestData(String word, double similarity) {
            this.similarity = similarity;
            this.word = word;
        }

        @Override
        public int compareTo(ClosestData other) {
            return Double.compare(this.getDistance(), other.getDistance());
        }

        @Override
        public String toString() {
            return word + " " + similarity;
        }

        public String getWord() {
            return word;
        }

        public double getSimilarity() {
            return similarity;
        }

        private double getDistance() {
            return 1 - similarity;
        }
    }
}
