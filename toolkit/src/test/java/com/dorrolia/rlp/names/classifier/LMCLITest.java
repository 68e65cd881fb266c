package com.dorrolia.rlp.names.classifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LMCLI trains one character trigram model per class from a "name TAB class" file.
 */
class LMCLITest {

    @Test
    void trainsOneModelPerClass(@TempDir Path dir) throws Exception {
        Path input = Files.writeString(dir.resolve("names.tsv"),
                "anna\tf\nmaria\tf\nhanna\tf\njohn\tm\npeter\tm\njohan\tm\n");
        String base = dir.resolve("lm").toString();

        LMCLI.main(new String[] {"-input", input.toString(), "-outdir", base});

        // One model per class, each with its share of the lines and the order.
        List<String> conf = Files.readAllLines(dir.resolve("lm_conf"));
        assertEquals(2, conf.size());
        assertTrue(conf.contains("lm_f_model\t0.50000\t3"), conf.toString());
        assertTrue(conf.contains("lm_m_model\t0.50000\t3"), conf.toString());
        TrieModel female = new TrieModel(3).loadFromFile(base + "_f_model", 3);
        TrieModel male = new TrieModel(3).loadFromFile(base + "_m_model", 3);
        assertTrue(female.evaluate("anna") > male.evaluate("anna"));
        assertTrue(male.evaluate("john") > female.evaluate("john"));
    }

    @Test
    void skipsBlankLines(@TempDir Path dir) throws Exception {
        Path input = Files.writeString(dir.resolve("names.tsv"), "anna\tf\n\njohn\tm\n\n");
        String base = dir.resolve("lm").toString();

        LMCLI.main(new String[] {"-input", input.toString(), "-outdir", base});

        // Blank lines are neither a class nor part of the priors.
        List<String> conf = Files.readAllLines(dir.resolve("lm_conf"));
        assertEquals(2, conf.size());
        assertTrue(conf.contains("lm_f_model\t0.50000\t3"), conf.toString());
    }
}
