/*
 * Checks the embedding code. Vectors are read from a float buffer's current position, and equal
 * vectors hash alike even when a zero differs in sign. A vocabulary file gives a repeated word its
 * first position. An embedding built from a vocabulary and a little-endian vector file compares an
 * unknown word through an averaged vector.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal.TextFileVocabulary;
import com.dorrolia.util.LanguageCode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TvecTest {

    @Test
    void vectorsReadFromTheBufferPositionAndEqualVectorsHashAlike() {
        FloatBuffer buf = FloatBuffer.wrap(new float[] {9f, 1f, 2f});
        // Position 1 skips the 9, so both reads, with and without a length, see 1 and 2.
        buf.position(1);
        assertEquals(Vector.of(1f, 2f), Vector.of(buf));
        assertEquals(Vector.of(1f, 2f), Vector.of(buf, 2));

        Set<Vector> set = new HashSet<>();
        set.add(Vector.of(0f, 1f));
        // In Java, Float.valueOf(0f) and Float.valueOf(-0f) are not equal. Finding (-0, 1)
        // therefore needs the vector's equals and hashCode to treat the two zeros alike.
        assertTrue(set.contains(Vector.of(-0f, 1f)));
    }

    @Test
    void repeatedWordKeepsItsFirstOrdinal(@TempDir Path dir) throws Exception {
        Path vocab = Files.write(dir.resolve("vocab.txt"), "cat\ndog\ncat\n".getBytes(StandardCharsets.UTF_8));
        TextFileVocabulary vocabulary = new TextFileVocabulary(vocab, EmbeddingMetadata.fromPath(null), LanguageCode.ENGLISH);
        // cat appears at positions 0 and 2. Lookup returns 0, while size still counts all three
        // lines.
        assertEquals(0, vocabulary.lookupWord("cat"));
        assertEquals(3, vocabulary.size());
    }

    @Test
    void unknownWordIsComparedThroughTheOutOfVocabularyVector(@TempDir Path dir) throws Exception {
        // cat is (1, 0) and dog (0, 1), so the out-of-vocabulary average points at 45 degrees.
        Files.write(dir.resolve("eng-vocab.txt"), "cat\ndog\n".getBytes(StandardCharsets.UTF_8));
        // The file holds two 2-dimensional vectors as 16 bytes of little-endian floats, one row
        // per vocabulary word, in vocabulary order.
        ByteBuffer vectors = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        vectors.asFloatBuffer().put(new float[] {1f, 0f, 0f, 1f});
        Files.write(dir.resolve("eng-vectors.bin"), vectors.array());
        Embedding embedding = new Embedding(new StandardEmbeddingDirectory(dir), LanguageCode.ENGLISH,
                EmbeddingOptions.builder().build());
        // zebra is not in the vocabulary, so it takes the average vector (0.5, 0.5). Its cosine
        // with cat's (1, 0) is 0.5 / sqrt(0.5), which equals sqrt(0.5).
        assertEquals(Math.sqrt(0.5), embedding.similarity("cat", "zebra"), 1e-6);
    }
}
