/*
 * Checks the word class bigram feature's hash seed. It also checks the hash of two adjacent
 * hypotheses when the second word is missing from a gzip class file named by the wordClass system
 * property.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordClassBigramFeatureTest {

    @Test
    void hashesFromItsOwnCode() {
        WordClassBigramFeature feature = new WordClassBigramFeature();
        assertEquals("wcbg".hashCode(), feature.baseHashSeed());
    }

    @Test
    void aWordMissingFromTheClassFileHashesAsClassZero(@TempDir Path dir) throws Exception {
        Path classes = dir.resolve("classes.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(classes))) {
            out.write("ab\n".getBytes(StandardCharsets.UTF_8));
        }
        // The property is read when the feature is constructed, so it is set just before
        // construction and cleared in finally, letting other tests build the feature without it.
        System.setProperty("wordClass", classes.toString());
        WordClassBigramFeature feature;
        try {
            feature = new WordClassBigramFeature();
        } finally {
            System.clearProperty("wordClass");
        }
        char[] text = "abcd".toCharArray();
        // The outer hyp covers "cd" (2 to 4) and links back to the one for "ab" (0 to 2). The hash
        // starts from the seed, folds in class 1 for ab, then class 0 for cd: (31·seed + 1)·31 +
        // 0.
        Hyp hyp = new Hyp(text, 2, 4, 4, new Hyp(text, 0, 2, 4, null));
        // "ab" is class 1 and "cd" is not listed.
        assertEquals((31 * "wcbg".hashCode() + 1) * 31, feature.hash(0, 31, hyp));
    }
}
