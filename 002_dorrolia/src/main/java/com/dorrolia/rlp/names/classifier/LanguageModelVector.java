/*
 * Counts character n-grams per class from a tab-separated file and writes a simple conditional
 * probability table for each class. train reads the name and class columns. For each name, count
 * pads it and adds its n-grams of every length up to order to the class's list of count maps.
 * train then derives an alphabet size from the first class's unigram map and writes, for each
 * class, the top-order grams, one backoff line per shorter gram and a catch-all line. main does
 * not use this class; it runs LMCLI with trigram order.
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
 *
 * Trains per-class character n-gram counts and writes the resulting probabilities to one file per class.
 *
 */
public class LanguageModelVector {
    /**
     * Maps each class label to a list of count maps; list index n holds counts of (n+1)-character
     * grams.
     */
    Map<String, List<Map<String, Integer>>> models;
    int order;

    public LanguageModelVector(int order) {
        models = new HashMap<String, List<Map<String, Integer>>>();
        this.order = order;
    }

    public void train(String inputFile, String outBase) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile),
                StandardCharsets.UTF_8))) {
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

        // alphabet size taken from the unigram table of the first class
        int alph = ((Map<?, ?>) models.values().toArray(new List[0])[0].get(0)).keySet().size() - 1;

        for (Map.Entry<String, List<Map<String, Integer>>> modelEntry : models.entrySet()) {
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outBase
                    + modelEntry.getKey() + "Model"), StandardCharsets.UTF_8))) {
                // Each top-order gram's count is divided by its (order-1)-character prefix count
                // plus alph - 1. With order 3, a gram count of 3, a prefix count of 5 and alph 10,
                // this writes 3/14, 0.214286. order must be at least 2 for the prefix table to
                // exist.
                for (Map.Entry<String, Integer> entry : modelEntry.getValue().get(order - 1).entrySet()) {
                    out.write(entry.getKey()
                            + String.format("\t%f\n",
                                    entry.getValue() * 1.0
                                            / (modelEntry.getValue().get(order - 2).get(
                                                    entry.getKey().substring(0, order - 1)) + alph - 1)));
                }
                for (Map.Entry<String, Integer> entry : modelEntry.getValue().get(order - 2).entrySet()) {
                    // Each (order-1)-gram also gets a line with "?" appended, valued 1 / (count +
                    // alph).
                    out.write(entry.getKey() + String.format("?\t%f\n", 1.0 / (entry.getValue() + alph)));
                }
                out.write(String.format("???\t%f\n", 1.0 / alph));
            }
        }
    }

    private void count(String name, String clas) {
        if (!models.containsKey(clas)) {
            List<Map<String, Integer>> list = new ArrayList<Map<String, Integer>>();
            for (int n = 0; n < order; n++) {
                list.add(new HashMap<String, Integer>());
            }
            models.put(clas, list);
        }
        // The two-caret padding means grams taken at the start of the name span the padding
        // characters.
        name = "^^" + name; // front padding
        for (int n = 0; n < order; n++) {
            Map<String, Integer> count = models.get(clas).get(n);
            // Counts grams ending at every position except the last character; for order 3 and
            // "ab", the padded "^^ab" yields unigrams ^, ^, a, bigrams ^^, ^a and trigram ^^a.
            for (int i = n; i < name.length() - 1; i++) {
                String gram = name.substring(i - n, i + 1);
                if (count.containsKey(gram)) {
                    count.put(gram, count.get(gram) + 1);
                } else {
                    // A new gram starts at 2, not 1, so in the example above ^ ends at 3 and every
                    // other gram at 2.
                    count.put(gram, 2);
                }
            }
            // Only the top order also counts the gram that ends at the last character, here ^ab.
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
        // Delegates to LMCLI with order 3 and an empty output base, so output goes to _conf and
        // _<class>_model in the working directory.
        LMCLI lm = new LMCLI(3);
        lm.estimate(args[0], "");
    }
}
