package com.dorrolia.rlp.names.classifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LanguageModelVector writes per-class conditional trigram probabilities with "?" back-off lines.
 */
class LanguageModelVectorTest {

    @Test
    void writesConditionalProbabilitiesPerClass(@TempDir Path dir) throws Exception {
        Path input = Files.writeString(dir.resolve("names.tsv"), "ab\tx\nac\tx\n");

        new LanguageModelVector(3).train(input.toString(), dir.resolve("m").toString());

        // Grams of "^^ab" and "^^ac" are counted from 2: "^a" 3, "^ab" 2, unigrams "^" and "a"
        // (alphabet 1). P(b|^a) = 2 / (3 + 1 - 1); the "^a?" back-off is 1 / (3 + 1).
        List<String> lines = Files.readAllLines(dir.resolve("mxModel"));
        assertTrue(lines.contains("^ab\t0.666667"), lines.toString());
        assertTrue(lines.contains("^a?\t0.250000"), lines.toString());
        assertEquals("???\t1.000000", lines.get(lines.size() - 1));
    }

    @Test
    void higherOrderTakesAlphabetFromUnigramsAndSkipsBlankLines(@TempDir Path dir) throws Exception {
        Path input = Files.writeString(dir.resolve("names.tsv"), "abab\tx\n\n");

        new LanguageModelVector(4).train(input.toString(), dir.resolve("m").toString());

        // Unigrams of "^^abab" are "^", "a", "b" (alphabet 2); its bigrams are four.
        List<String> lines = Files.readAllLines(dir.resolve("mxModel"));
        assertEquals("???\t0.500000", lines.get(lines.size() - 1));
    }
}
