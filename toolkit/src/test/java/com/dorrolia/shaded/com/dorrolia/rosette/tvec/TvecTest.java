package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal.TextFileVocabulary;
import com.dorrolia.util.LanguageCode;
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
        buf.position(1);
        assertEquals(Vector.of(1f, 2f), Vector.of(buf));
        assertEquals(Vector.of(1f, 2f), Vector.of(buf, 2));

        Set<Vector> set = new HashSet<>();
        set.add(Vector.of(0f, 1f));
        assertTrue(set.contains(Vector.of(-0f, 1f)));
    }

    @Test
    void repeatedWordKeepsItsFirstOrdinal(@TempDir Path dir) throws Exception {
        Path vocab = Files.write(dir.resolve("vocab.txt"), "cat\ndog\ncat\n".getBytes(StandardCharsets.UTF_8));
        TextFileVocabulary vocabulary = new TextFileVocabulary(vocab, EmbeddingMetadata.fromPath(null), LanguageCode.ENGLISH);
        assertEquals(0, vocabulary.lookupWord("cat"));
        assertEquals(3, vocabulary.size());
    }
}
