package com.dorrolia.rlp.names.classifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * TrieModel.main re-reads a model trained by LMCLI and writes it out again unchanged.
 */
class TrieModelTest {

    @Test
    void rereadsTrainedModel(@TempDir Path dir) throws Exception {
        Path input = Files.writeString(dir.resolve("names.tsv"), "abc\tx\ncab\tx\n");
        String base = dir.resolve("lm").toString();
        new LMCLI(3).estimate(input.toString(), base);
        Path model = dir.resolve("lm_x_model");
        Path copy = dir.resolve("copy");

        TrieModel.main(new String[] {model.toString(), copy.toString()});

        assertEquals(new HashSet<>(Files.readAllLines(model)), new HashSet<>(Files.readAllLines(copy)));
    }

    @Test
    void fractionalWeightsAddUpInTheTotal() {
        // Unigrams "a" and "b" each weigh 0.5, so each has probability 0.5.
        TrieModel model = new TrieModel(1);
        model.add("ab", 0.5);
        model.calcProb();
        assertEquals(0.5, model.evaluate("a"), 1e-9);
    }
}
