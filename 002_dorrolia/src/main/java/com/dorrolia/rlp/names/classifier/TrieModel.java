/*
 * Builds, stores and scores character n-gram language models as a trie of code points, and maps a
 * raw score onto bins. Training goes through add, which pads each name and feeds every window of
 * order code points into TrieNode chains while summing a total count; addOneTransform and calcProb
 * then turn those counts into per-node probabilities. loadFromFile instead reads probabilities
 * that are already computed. evaluate multiplies the probabilities of a name's windows, and
 * evaluateBin places that product against thresholds read from a file. lookupInstance keeps one
 * loaded model per model file, shared by all callers.
 */
package com.dorrolia.rlp.names.classifier;

import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.rni.match.Name;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Language model implemented as a trie. Stores language models in a trie, each path from root to a leaf represents a
 * ngram stored in the model.  Also stores relevant information for bin threshold prediction
 *
 */
public class TrieModel implements CharacterNgramLM {

    /**
     * Shared cache keyed by model file; lookupInstance fills it so each file is parsed once, and
     * every caller gets the same instance, including any thresholds later set on it.
     */
    private static final Map<File, TrieModel> INSTANCES = new ConcurrentHashMap<>();
    /**
     * Total weight added through the private add, one increment per n-gram; addOneTransform and
     * calcProb use it as the denominator for first-level probabilities.
     */
    private double count;
    private int order;
    /**
     * Maps the first symbol of each n-gram to its node; deeper symbols live in the nodes' own
     * child maps.
     */
    private Map<Integer, TrieNode> trie = new HashMap<>();
    /**
     * evaluateBin returns the index of the first bound at or above a score, so the bins are only
     * meaningful when these values ascend.
     */
    private double[] binThresholds;
    /**
     * File the thresholds were read from and are written back to; uploadThresholds sets it.
     */
    private String thresholdPath;

    public TrieModel(int order) {
        this.count = 0;
        this.order = order;
    }

    public TrieModel(String ngram, int order) {
        this.count = 0;
        this.order = order;
        this.add(ngram);
    }

    @Override
    public void add(String name) {
        this.add(name, 1);
    }

    /**
     * Pads both ends with order-1 markers so that the first and last characters fill complete
     * windows, then adds each window. For order 3 and "ab" the list becomes [1,1,a,b,2,2], and
     * four trigrams are added: [1,1,a], [1,a,b], [a,b,2], [b,2,2].
     */
    @Override
    public void add(String name, double count) {
        List<Integer> cps = toCodepoints(name);
        for (int n = 1; n < order; n++) {
            cps.add(0, 1);
            cps.add(2);
        }

        for (int n = order; n <= cps.size(); n++) {
            // A copy is needed because the private add consumes the list by removing its head.
            List<Integer> ngram = new ArrayList<>(cps.subList(n - order, n));
            add(ngram, count);
        }
    }

    /**
     * Adds count to the model total once per n-gram, then passes the remaining symbols to the node
     * for the first symbol, creating that node at depth 1 when it is new.
     */
    private void add(List<Integer> ngram, double count) {
        this.count += count;
        if (!ngram.isEmpty()) {
            int ch = ngram.remove(0);
            if (trie.containsKey(ch)) {
                trie.get(ch).add(ngram, count, this.count);
            } else {
                TrieNode nextTrie = new TrieNode(1, ch);
                nextTrie.add(ngram, count, this.count);
                trie.put(ch, nextTrie);
            }
        }
    }

    /**
     * Add-one transform for n-grams of given order
     * @param order size of n-grams to transform
     * @param alphSize size of the alphabet for the transform.
     */
    @Override
    public void addOneTransform(int order, int alphSize) {
        // Each first-level node adds one to the total before smoothing its own subtree.
        for (TrieNode node : trie.values()) {
            count++;
            node.addOneTransform(order, alphSize);
        }

        //add unk
        List<Integer> unk = new ArrayList<>();
        // Adds an all-zero n-gram of full order as the unknown path that lookupUnk later reads.
        for (int i = 0; i < order; i++) {
            unk.add(0);
        }
        add(unk, 1);

        // For order 1 the total becomes alphSize - 1. Otherwise the node at depth order-1 on the
        // zero path gets the total plus alphSize^order as its count: with total 50, alphSize 10
        // and order 2 that is 150, so its zero child, with count 1, ends with probability 1/150.
        if (order == 1) {
            count = alphSize - 1;
        } else {
            TrieNode cur = null;
            cur = trie.get(0);
            for (int i = 0; i < order - 2; i++) {
                cur = cur.getRest().get(0);
            }
            if (cur != null) {
                cur.setCount(count + StrictMath.pow(alphSize, order));
            }
        }

        // Counts changed after add set its provisional probabilities, so every probability is
        // recomputed here from the totals.
        calcProb();
    }

    /**
     * Counts the distinct first symbols, which include the padding and zero symbols when present.
     */
    @Override
    public int getAlphSize() {
        return trie.size();
    }

    /**
     * Writes only the nodes at depth order, and as a side effect rewrites the threshold file.
     */
    @Override
    public void printLM(int order, BufferedWriter out) throws IOException {
        for (TrieNode node : trie.values()) {
            node.printLM("", order, out);
        }
        writeThresholdFile();
    }

    /**
     * Writes every node at every depth.
     */
    @Override
    public void printLM(BufferedWriter out) throws IOException {
        for (TrieNode node : trie.values()) {
            node.printLM("", -1, out);
        }
        writeThresholdFile();
    }

    /**
     * Writes a file containing bin thresholds accompanying the NE model.
     */
    public void writeThresholdFile() throws IOException {
        // Overwrites the file with one value per line, the layout uploadThresholds reads; does
        // nothing without a path or without thresholds.
        if (this.thresholdPath == null || this.thresholdPath.isEmpty()) {
            return; //threshold file may not exist
        }
        if (binThresholds != null) {
            try (BufferedWriter thresholdFile =
                         new BufferedWriter(new OutputStreamWriter(
                                 new FileOutputStream(this.thresholdPath, false), StandardCharsets.UTF_8))) {
                for (double threshold : binThresholds) {
                    thresholdFile.write(threshold + "\n");
                }
            }
        }
    }

    @Override
    public double evaluate(String name) {
        // Uses the same padding as add and returns the product of the window probabilities; with
        // order 1 an empty name has no windows and scores 1.
        List<Integer> cps = toCodepoints(name);
        for (int n = 1; n < order; n++) {
            cps.add(0, 1);
            cps.add(2);
        }

        double prob = 1;
        for (int n = order; n <= cps.size(); n++) {
            List<Integer> ngram = new ArrayList<>(cps.subList(n - order, n));
            prob *= lookup(ngram);
        }
        return prob;
    }

    /**
     * Classify the probability score from {@link #evaluate(String)} against bin threshold data.
     */
    public double evaluateBin(String name) {
        // Thresholds are loaded lazily from thresholdPath on first use.
        if (binThresholds == null) {
            if (this.thresholdPath == null) {
                throw new IllegalStateException("No bin threshold data configured for this model");
            }
            try {
                uploadThresholds(new File(this.thresholdPath), false);
            } catch (IOException e) {
                throw new RuntimeException("Problem uploading bin threshold data " + this.thresholdPath + ", " +
                        e.getMessage(), e);
            }
        }

        double score = evaluate(name);
        // A score at or below the first bound maps to log10(bound)/log10(score), a fraction up to
        // 1 when both are below 1: bound 1e-4 and score 1e-8 give -4/-8 = 0.5. A zero score
        // returns 0 directly.
        if (score <= binThresholds[0]) {
            if (score == 0) {
                return 0;
            }
            return Math.log10(binThresholds[0]) / Math.log10(score);
        }

        // Otherwise the result is the index of the first bound at or above the score, or the
        // number of bounds when the score is above all of them: bounds [1e-4, 1e-3, 1e-2] give 1
        // for 5e-4 and 3 for 0.5.
        for (int i = 1; i < binThresholds.length; i++) {
            if (score <= binThresholds[i]) {
                return i;
            }
        }
        return binThresholds.length;
    }

    /**
     * Walks the n-gram from the root; a missing first symbol or a zero result from below falls
     * back to the probability of the all-zero n-gram.
     */
    private double lookup(List<Integer> ngram) {
        if (ngram.isEmpty()) {
            return 1.0;
        }

        int ch = ngram.remove(0);
        TrieNode next = trie.get(ch);
        if (next == null) {
            return lookupUnk();
        } else {
            double result = next.lookup(ngram);
            if (result == 0) {
                return lookupUnk();
            } else {
                return result;
            }
        }
    }

    /**
     * Reads the all-zero n-gram of full order, returning 0 when no such path was added or loaded.
     */
    private double lookupUnk() {
        List<Integer> unkNgram = new ArrayList<>(this.order);
        for (int i = 0; i < this.order; i++) {
            unkNgram.add(0);
        }

        int ch = unkNgram.remove(0);
        TrieNode next = trie.get(ch);
        if (next == null) {
            return 0.0;
        } else {
            return next.lookup(unkNgram);
        }
    }

    @Override
    public TrieModel loadFromFile(String file, int order) throws IOException {
        // Each line holds comma-separated decimal code points, a tab and a probability, the layout
        // printLM writes. Each probability is stored on the last node of its path; node counts and
        // the model total stay untouched, and lines accumulate into any existing trie. Returns
        // this for chaining.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            while (line != null) {
                String[] split = line.split("\t");
                String[] cps = split[0].split(",");
                List<Integer> ngram = new ArrayList<>();
                for (String cp : cps) {
                    ngram.add(Integer.parseInt(cp));
                }

                double prob = Double.parseDouble(split[1]);

                if (ngram.isEmpty()) {
                    line = in.readLine();
                    continue;
                }

                int ch = ngram.remove(0);
                TrieNode next;
                if (trie.containsKey(ch)) {
                    next = trie.get(ch);
                } else {
                    next = new TrieNode(1, ch);
                    trie.put(ch, next);
                }
                next.parse(ngram, prob);

                line = in.readLine();
            }
        }
        return this;
    }

    @Override
    public void calcProb() {
        for (TrieNode node : trie.values()) {
            node.calcProb(count);
        }
    }

    private List<Integer> toCodepoints(String str) {
        List<Integer> cps = new ArrayList<>();
        // Steps by Character.charCount so that a surrogate pair yields one code point rather than
        // two chars.
        for (int offset = 0, codepoint; offset < str.length(); offset += Character.charCount(codepoint)) {
            codepoint = str.codePointAt(offset);
            cps.add(codepoint);
        }
        return cps;
    }

    /**
     * Lookup a data instance based on the data file configuration and name
     * @param name name for which you'd like to return model and bin threshold files
     */
    public static TrieModel lookupInstance(Name name, String dataFileConfigPathForModels,
                                           String dataFileConfigPathForThresholds, int order) throws IOException {
        // Thresholds are fetched only for a model that has none yet; because the model is shared,
        // the first thresholds set stay for every later caller of the same model file.
        TrieModel model = lookupInstance(name, dataFileConfigPathForModels, order);
        if (model == null) {
            // null means the configuration has no model for this language and entity type.
            return null;
        }
        if (model.binThresholds != null) {
            return model;
        } else {
            model.lookupBinThresholds(name, dataFileConfigPathForThresholds);
            return model;
        }
    }

    private void lookupBinThresholds(Name name, String dataFileConfigPathForThresholds) throws IOException {
        DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(
                    (new Pathnames()).getBTRootDirectory(), dataFileConfigPathForThresholds);
        // The key joins the language's ISO639_3 code and the entity type's string form with an
        // underscore, the same key used for the model file.
        String mapKey = String.format("%s_%s", name.getLanguage().ISO639_3(), NEConstants.toString(name.getEntityType()));
        File thresholdFile;
        thresholdFile = cfg.lookup(mapKey);
        // A null lookup result leaves the thresholds unchanged.
        uploadThresholds(thresholdFile, false);
    }

    void uploadThresholds(File thresholdFile, boolean normalize) throws IOException {
        if (thresholdFile != null) {
            // The path is recorded before reading, so it stays set even if reading fails. Each
            // line must hold one number. A missing file becomes a RuntimeException, while other
            // read errors propagate as IOException.
            setThresholdPath(thresholdFile.getAbsolutePath());
            double[] uploadedThresholds;
            try {
                try (BufferedReader thresholdIn = new BufferedReader(new InputStreamReader(
                        new FileInputStream(thresholdFile), StandardCharsets.UTF_8))) {

                    List<Double> thresholds = new ArrayList<>();
                    String thresh = thresholdIn.readLine();
                    while (thresh != null) {
                        double score = Double.parseDouble(thresh);
                        thresholds.add(score);
                        thresh = thresholdIn.readLine();
                    }
                    uploadedThresholds = new double[thresholds.size()];
                    int i = 0;
                    for (Double threshold : thresholds) {
                        uploadedThresholds[i] = threshold;
                        i++;
                    }
                }
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Cannot find bin threshold file ", e);
            }
            // The thresholds are replaced only after the whole file has parsed.
            this.binThresholds = uploadedThresholds;
        }
    }

    private static TrieModel lookupInstance(Name name, String dataFileConfigPath, int order)
            throws IOException {
        DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(
                (new Pathnames()).getBTRootDirectory(), dataFileConfigPath);
        String lookupKey = String.format("%s_%s", name.getLanguage().ISO639_3(), NEConstants.toString(name.getEntityType()));
        File modelPath = cfg.lookup(lookupKey);
        // No file configured for the key yields null.
        if (modelPath == null) {
            return null;
        }
        // Fast path without locking; the synchronized block checks again, so two threads that miss
        // at the same time load the file only once.
        TrieModel model = INSTANCES.get(modelPath);
        if (model != null) {
            return model;
        }

        synchronized (INSTANCES) {
            model = INSTANCES.get(modelPath);
            if (model != null) {
                return model;
            }

            model = new TrieModel(order);
            // order goes only to the constructor; loadFromFile does not check line lengths against
            // it.
            model.loadFromFile(modelPath.getAbsolutePath(), order);
            INSTANCES.put(modelPath, model);

            return model;
        }
    }

    public void setBinThresholds(double[] binThresholds) {
        this.binThresholds = binThresholds;
    }

    public double[] getBinThresholds() {
        return binThresholds;
    }

    // Arguments: in_path out_path
    public static void main(String[] args) throws Exception {
        // Loads a trigram model from args[0], prints the score of "cbc", and writes the trigrams
        // to args[1].
        TrieModel model = new TrieModel(3);
        model.loadFromFile(args[0], 3);
        System.out.println(model.evaluate("cbc"));
        try (BufferedWriter out = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(args[1]), StandardCharsets.UTF_8))) {
            model.printLM(3, out);
        }
    }

    public void setThresholdPath(String thresholdPath) {
        this.thresholdPath = thresholdPath;
    }
}
