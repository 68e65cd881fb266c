/*
 * Hashes the word classes of the previous and current hypothesis text as a pair. The class table
 * is loaded at construction from the gzip file named by the wordClass system property. Without
 * that property the table stays null, the feature reports no activations and hash returns 0.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Bigram over the word-classes. The word-classes have to be loaded from a data file specified
 * as a system property.
 */
public class WordClassBigramFeature extends BigramFeatureTemplate {
    private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s+");
    private Object2IntOpenHashMap<String> wordToClass;

    public WordClassBigramFeature() {
        super(FeatureEnum.WordClassBigram);
        String wordClassData = System.getProperty("wordClass");
        if (wordClassData != null) {
            try {
                readWordClasses(wordClassData);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    protected final void finalize() {
        // intentionally empty.
    }

    /**
     * Reads UTF-8 lines. Each line is one class, numbered from 1 in file order, and every
     * whitespace-separated token on it maps to that number. For the lines "a b" and "c", a and b
     * map to 1 and c maps to 2; a token repeated on a later line takes the later number.
     */
    private void readWordClasses(String path) throws IOException {
        wordToClass = new Object2IntOpenHashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new GZIPInputStream(new FileInputStream(path)),
                        StandardCharsets.UTF_8))) {
            String line;
            int classIndex = 1;
            while ((line = reader.readLine()) != null) {

                // Map all the words in this cluster to the current clusterId.
                String[] words = WHITE_SPACE_PATTERN.split(line);
                for (String word : words) {
                    wordToClass.put(word, classIndex);
                }
                classIndex++;
            }
        }
    }

    @Override
    public int getActivationCount() {
        if (wordToClass != null) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        if (wordToClass == null) {
            return 0;
        }
        Hyp prevHypothesis = hypothesis.getBacktrace();
        // The backtrace is dereferenced here, so it must be present.
        String prev = new String(prevHypothesis.getData(), prevHypothesis.getStartOffset(), prevHypothesis.getEndOffset() -
                prevHypothesis.getStartOffset());
        String cur = new String(hypothesis.getData(), hypothesis.getStartOffset(), hypothesis.getEndOffset() -
                hypothesis.getStartOffset());
        // A word missing from the table yields the map's default return value, 0 unless changed,
        // which no class uses since numbering starts at 1.
        int prevClass = wordToClass.getInt(prev);
        int curClass = wordToClass.getInt(cur);
        int hash = baseHashSeed();
        hash = hashSeed * hash + prevClass;
        hash = hashSeed * hash + curClass;
        return hash;
    }
}
