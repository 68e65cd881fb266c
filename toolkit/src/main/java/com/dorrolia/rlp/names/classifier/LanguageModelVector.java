/*
 * Builds per-class character n-gram counts and writes a plain-text probability file per class.
 * train reads name-class lines, hands each to count, and takes the alphabet size from the first
 * class's unigram keys. It then writes to outBase + class + "Model" the top-order grams, then "?"
 * back-off lines for the (order-1)-grams, then one "???" line. main does not use this class and
 * instead runs LMCLI with order 3 and an empty output prefix.
 */
package com.dorrolia.rlp.names.classifier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts character n-grams per class and writes conditional probabilities with fixed "?" back-off
 * lines. order must be at least 2, since train reads index order - 2.
 */
public class LanguageModelVector {
    // class, order, gram, count
    // index n of each list holds the counts of the (n + 1)-grams
    Map<String, List<Map<String, Integer>>> models = new HashMap<>();
    int order;

    public LanguageModelVector(int order) {
        this.order = order;
    }

    /**
     * Lines with fewer than two tab-separated fields are skipped and any third field is ignored,
     * so every name counts once.
     */
    @SuppressWarnings("unchecked")
    public void train(String inputFile, String outBase) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), StandardCharsets.UTF_8))) {
            String line;
            while (null != (line = in.readLine())) {
                String[] toks = line.split("\t");
                if (toks.length < 2) {
                    continue;
                }
                String name = toks[0];
                String clas = toks[1];
                count(name, clas);
            }
        }
        // One less than the number of distinct unigram keys in one class, which always include the
        // padding ^; keys ^, a, b, c give 3. An empty input leaves no class, and this indexing
        // throws.
        int alph = ((List<Map<String, Integer>>) models.values().toArray()[0]).get(0).keySet().size() - 1;
        for (Map.Entry<String, List<Map<String, Integer>>> modelEntry : models.entrySet()) {
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outBase + modelEntry.getKey() + "Model"), StandardCharsets.UTF_8))) {
                for (Map.Entry<String, Integer> entry : modelEntry.getValue().get(order - 1).entrySet()) {
                    // Each top-order gram is divided by the count of its (order-1)-character
                    // prefix plus alph - 1: with "^ab" at 2, "^a" at 2 and alph 3, 2 / (2 + 2)
                    // prints 0.500000.
                    out.write(entry.getKey() + String.format("\t%f\n", (1.0d * entry.getValue()) / (modelEntry.getValue().get(order - 2).get(entry.getKey().substring(0, order - 1)) + alph - 1)));
                }
                for (Map.Entry<String, Integer> entry : modelEntry.getValue().get(order - 2).entrySet()) {
                    // Each back-off line gets 1 / (prefix count + alph).
                    out.write(entry.getKey() + String.format("?\t%f\n", (1.0d /  ((entry.getValue()) + alph))));
                }
                // The catch-all line gets 1 / alph, e.g. 0.333333 for alph 3.
                out.write(String.format("???\t%f\n", 1.0d / alph));
            }
        }
    }

    private void count(String name, String clas) {
        if (!models.containsKey(clas)) {
            List<Map<String, Integer>> list = new ArrayList<>();
            for (int n = 0; n < order; n++) {
                list.add(new HashMap<String, Integer>());
            }
            models.put(clas, list);
        }
        // Two ^ characters pad the start so the first letters form full-length grams.
        name = "^^" + name;

        for (int n = 0; n < order; n++) {

            Map<String, Integer> count = models.get(clas).get(n);
            // New grams start at 2, and i stops before the last character, so the final character
            // enters only the top-order gram added below. With order 3, "ab" becomes "^^ab" and
            // gives unigrams ^, ^, a, bigrams ^^, ^a and trigrams ^^a, ^ab.
            for (int i = n; i < name.length() - 1; i++) {
                String gram = name.substring(i - n, i + 1);
                if (count.containsKey(gram)) {
                    count.put(gram, count.get(gram) + 1);
                } else {
                    count.put(gram, 2);
                }
            }
            if (n == order - 1) {
                String gram = name.substring(name.length() - order, name.length());
                if (count.containsKey(gram)) {
                    count.put(gram, count.get(gram) + 1);
                } else {
                    count.put(gram, 2);
                }
            }
            models.get(clas).add(count);
        }
    }

    public static void main(String[] args) throws Exception {
        LMCLI lm = new LMCLI(3);
        lm.estimate(args[0], "");
    }
}
