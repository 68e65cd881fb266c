/*
 * Builds, scores and saves a character n-gram model over code points, held as a map from each
 * n-gram's first code point to a TrieNode holding the rest. Names are padded with order-1 BEG_CHAR
 * and END_CHAR markers on each side and cut into overlapping n-grams, which add counts and
 * evaluate scores as a product of per-n-gram probabilities. An n-gram that is not found falls back
 * to the all-UNK_CHAR n-gram. Stored models are read by loadFromFile and cached per model file in
 * a shared static map by lookupInstance. evaluateBin turns a score into a bin number using
 * thresholds read lazily from a threshold file.
 */
package com.dorrolia.rlp.names.classifier;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.rni.match.Name;
import com.dorrolia.util.NEConstants;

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
 * Character n-gram model over code points, stored as a trie keyed on each n-gram's first code
 * point. UNK_CHAR marks the unknown n-gram, and BEG_CHAR and END_CHAR pad the start and end of a
 * name.
 */
public class TrieModel implements CharacterNgramLM {

    /**
     * Shared by all threads, keyed by the model file that the configuration resolves. Filled only
     * by the private lookupInstance, so each file is parsed once per process.
     */
    private static final Map<File, TrieModel> INSTANCES = new ConcurrentHashMap<>();

    private Map<Integer, TrieNode> trie;
    private int order;
    /**
     * Running total of every count added, with one added per n-gram of a name, padded ones
     * included. calcProb passes it to each root node.
     */
    private double count;
    /**
     * Bin boundaries read one per line from thresholdPath. The field is null until
     * uploadThresholds or setBinThresholds runs.
     */
    private double[] binThresholds;
    private String thresholdPath;

    public TrieModel(int order) {
        this.trie = new HashMap<>();
        this.count = 0;
        this.order = order;
    }

    public TrieModel(String ngram, int order) {
        this.trie = new HashMap<>();
        this.count = 0;
        this.order = order;

        add(ngram);
    }

    @Override
    public void add(String name) {
        add(name, 1.0);
    }

    @Override
    public void add(String name, double count) {
        // Example with order 3: "ab" becomes [B,B,a,b,E,E], and n runs from 3 to 6, giving four
        // trigrams: BBa, Bab, abE and bEE.
        List<Integer> cps = toCodepoints(name);
        for (int n = 1; n < this.order; n++) {
            cps.add(0, BEG_CHAR);
            cps.add(END_CHAR);
        }
        for (int n = this.order; n <= cps.size( ); n++) {
            // The subList view is copied because the private add removes the first element, and
            // removing it through the view would shrink cps.
            List<Integer> ngram = new ArrayList<>(cps.subList(n-this.order, n));
            add(ngram, count);
        }
    }

    private void add(List<Integer> ngram, double count) {
        // The total is raised before the descent so the node receives the updated figure.
        this.count += count;
        if (!ngram.isEmpty()) {
            int ch = ngram.remove(0);
            if (this.trie.containsKey(ch)) {
                this.trie.get(ch).add(ngram, count, this.count);
            } else {
                TrieNode nextTrie = new TrieNode(1, ch);
                nextTrie.add(ngram, count, this.count);
                this.trie.put(ch, nextTrie);
            }
        }
    }

    @Override
    public void addOneTransform(int order, int alphSize){

        // Each existing root node adds one to the total before smoothing its own subtree.
        for (TrieNode node : this.trie.values()){
            this.count += 1;
            node.addOneTransform(order, alphSize);
        }

        List<Integer> unk = new ArrayList<>();
        for (int i=0;i<order;i++){
            unk.add(UNK_CHAR);
        }
        // Adds the all-UNK_CHAR n-gram that lookupUnk falls back on.
        add(unk, 1.0);


        // For a unigram model the running total is replaced outright by alphSize - 1.
        if (order == 1){
            this.count = alphSize - 1;
        } else {

            // The UNK path exists now because of the add above. Walking order-2 steps reaches the
            // node at depth order-1. Example: order 3 and alphSize 30 take one step and set that
            // node's count to the total plus 27000.
            TrieNode cur = this.trie.get(UNK_CHAR);
            // walk down the unknown-symbol path
            for (int i=0;i<order-2;i++) {
                cur = cur.getRest().get(UNK_CHAR);
            }
            // for higher orders, just current + the size of the alphabet exponentiated by the order
            if (cur != null) {
                cur.setCount(this.count + StrictMath.pow(alphSize, order));
            }
        }

        // Probabilities are recomputed from the adjusted counts, so callers need not call calcProb
        // again.
        calcProb();

    }

    @Override
    public int getAlphSize() {
        // Counts distinct first code points, so the padding markers and, after smoothing, UNK_CHAR
        // are included.
        return this.trie.size();
    }

    @Override
    public void printLM(int order, BufferedWriter out) throws IOException {
        for (TrieNode node : this.trie.values()) {
            // Each root starts with an empty prefix. Both overloads also rewrite the threshold
            // file.
            node.printLM("", order, out);
        }
        writeThresholdFile();
    }

    @Override
    public void printLM(BufferedWriter out) throws IOException {
        for (TrieNode node : this.trie.values()) {
            node.printLM("", -1, out);
        }
        writeThresholdFile();
    }

    public void writeThresholdFile() throws IOException {
        // Writes only when a non-empty path and thresholds are both present. The file is
        // overwritten with one Double.toString value per line, the format uploadThresholds parses
        // back.
        if (thresholdPath != null && !thresholdPath.equals("") && binThresholds != null) {
            try (BufferedWriter thresholdFile = new BufferedWriter(new OutputStreamWriter
                    (new FileOutputStream(thresholdPath, false), StandardCharsets.UTF_8));) {
                for (double threshold : binThresholds) {
                    thresholdFile.write(threshold + "\n");
                }
            }
        }
    }

    @Override
    public double evaluate(String name) {
        // The padding must match add so the n-grams looked up line up with those counted.
        List<Integer> cps = toCodepoints(name);
        for (int n = 1; n < this.order; n++) {
            cps.add(0, BEG_CHAR);
            cps.add(END_CHAR);
        }
        double prob = 1.0;
        for (int n = this.order; n <= cps.size( ); n++) {
            List<Integer> ngram = new ArrayList<>(cps.subList(n-this.order, n));
            prob *= lookup(ngram);
        }
        return prob;
    }

    public double evaluateBin(String name) {
        // Thresholds are loaded on first use from thresholdPath. Without a path, binning cannot
        // proceed.
        if (binThresholds == null) {
            if (this.thresholdPath == null) {
                throw new IllegalStateException("No bin threshold data configured for this model");
            }
            try {
                uploadThresholds(new File(this.thresholdPath), false);
            } catch (IOException e) {
                throw new RuntimeException("Problem uploading bin threshold data " + this.thresholdPath + ", " + e.getMessage(), e);
            }
        }

        double score = this.evaluate(name);

        // A score at or below the first threshold gives a fraction. Example: with a threshold of
        // 1e-6 and a score of 1e-12, the result is -6 / -12 = 0.5, and a score equal to the
        // threshold gives 1.
        if (score <= this.binThresholds[0]) {
            // below the first threshold: a fractional bin value
            if (score == 0) {
                return 0;
            }
            return Math.log10(this.binThresholds[0])/Math.log10(score);
        }

        // Returns the index of the first threshold at or above the score. Example: with thresholds
        // [1e-6, 1e-4, 1e-2], a score of 1e-3 gives 2, and a score above every threshold gives 3.
        for (int i=1;i<this.binThresholds.length;i++) {
            if (score <= this.binThresholds[i]) {
                return i;
            }
        }

        return this.binThresholds.length;

    }


    /**
     * The first code point selects the root node. A missing root or a zero probability from the
     * node falls back to the UNK probability, so unseen n-grams score as unknown rather than zero,
     * unless the model has no UNK path.
     */
    private double lookup(List<Integer> ngram) {
        if (ngram.isEmpty()) {
            return 1.0;
        }

        // This mutates the caller's list, which is why evaluate passes a fresh copy.
        int ch = ngram.remove(0);
        TrieNode next = this.trie.get(ch);
        if (next == null) {
            return lookupUnk();
        } else {
            double result = next.lookup(ngram);
            if (result == 0.0) {
                return lookupUnk();
            } else {
                return result;
            }
        }
    }

    /**
     * Builds an n-gram of order UNK_CHAR values. It returns 0.0 when there is no UNK root, for
     * example when the loaded file has no UNK rows.
     */
    private double lookupUnk() {
        List<Integer> unkNgram = new ArrayList<>(this.order);
        for (int i=0;i<this.order;i++){
            unkNgram.add(UNK_CHAR);
        }
        int ch = unkNgram.remove(0);
        TrieNode next = this.trie.get(ch);
        if (next == null) {
            return 0.0;
        } else {
            return next.lookup(unkNgram);
        }
    }

    @Override
    public TrieModel loadFromFile(String file, int order) throws IOException {
        // Each line holds comma-separated decimal code points, a tab, then a probability. Rows
        // merge into any existing roots. Parsed probabilities are handed straight to the nodes
        // without touching count or calling calcProb.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8));) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] split = line.split("\t");
                String[] cps = split[0].split(",");
                List<Integer> ngram = new ArrayList<>();
                for (String cp : cps) {
                    ngram.add(Integer.parseInt(cp));
                }
                double prob = Double.parseDouble(split[1]);
                if (ngram.isEmpty()) {
                    continue;
                }
                int ch = ngram.remove(0);
                TrieNode next;
                if (this.trie.containsKey(ch)) {
                    next = this.trie.get(ch);
                } else {
                    next = new TrieNode(1, ch);
                    this.trie.put(ch, next);
                }

                next.parse(ngram, prob);
            }
        }
        return this;
    }

    @Override
    public void calcProb() {
        for (TrieNode node : this.trie.values()) {
            node.calcProb(this.count);
        }

    }

    private List<Integer> toCodepoints(String str) {
        List<Integer> cps = new ArrayList<>();
        int codepoint;
        // Stepping by charCount keeps a surrogate pair as one code point, so "a" followed by an
        // emoji yields two entries, not three.
        for (int offset = 0; offset < str.length(); offset += Character.charCount(codepoint)) {
            codepoint = str.codePointAt(offset);
            cps.add(codepoint);
        }
        return cps;
    }

    public static TrieModel lookupInstance(Name name,
                                           String dataFileConfigPathForModels,
                                           String dataFileConfigPathForThresholds, int order) throws IOException {
        // looks up a trie model, and then expands on demand to lookup bin data separately
        TrieModel model;
        model = lookupInstance(name, dataFileConfigPathForModels, order);

        // Returns null when the model configuration has no entry for this language and entity
        // type.
        if (model == null) return null;

        // The cached model is shared, so thresholds loaded by the first caller are reused even
        // when a later caller passes a different threshold configuration.
        if (model.binThresholds != null) {
            return model;
        }

        model.lookupBinThresholds(name, dataFileConfigPathForThresholds);
        return model;
    }

    private void lookupBinThresholds(Name name,
                                     String dataFileConfigPathForThresholds) throws IOException {
        DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(), dataFileConfigPathForThresholds);
        // Uses the same "<ISO 639-3 code>_<entity type>" key format as the model lookup.
        String mapKey = String.format("%s_%s", name.getLanguage().ISO639_3(), NEConstants.toString(name.getEntityType()));
        File thresholdFile = cfg.lookup(mapKey);
        // A null lookup result leaves the thresholds unset, because uploadThresholds ignores null.
        uploadThresholds(thresholdFile, false);
    }

    void uploadThresholds(File thresholdFile, boolean normalize) throws IOException {
        if(thresholdFile != null) {
            //set path from configuration file
            this.setThresholdPath(thresholdFile.getAbsolutePath());

            double[] uploadedThresholds;
            try (BufferedReader thresholdIn = new BufferedReader(new InputStreamReader(new FileInputStream(thresholdFile),
                    StandardCharsets.UTF_8));) {
                List<Double> thresholds = new ArrayList<>();
                for (String thresholdLine = thresholdIn.readLine(); thresholdLine != null;
                     thresholdLine = thresholdIn.readLine()) {
                    // Every line must parse as a double, and a blank line throws
                    // NumberFormatException.
                    double score = Double.parseDouble(thresholdLine);
                    thresholds.add(score);
                }
                uploadedThresholds = new double[thresholds.size()];
                int i=0;
                for (Double threshold : thresholds) {
                    uploadedThresholds[i] = threshold;
                    i++;
                }
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Cannot find bin threshold file ", e);
            }

            this.binThresholds = uploadedThresholds;
        }
    }

    private static TrieModel lookupInstance(Name name,  String dataFileConfigPath, int order) throws IOException {
        DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(), dataFileConfigPath);
        String lookupKey = String.format("%s_%s", name.getLanguage().ISO639_3(), NEConstants.toString(name.getEntityType()));
        File modelPath = cfg.lookup(lookupKey);
        if (modelPath == null) return null;

        // Double-checked lookup: a lock-free read first, then a re-check under the lock so only
        // one thread loads a given file. The order argument matters only when a new model is
        // built.
        TrieModel rv = INSTANCES.get(modelPath);
        if (rv != null) {
            return rv;
        }
        synchronized (INSTANCES) {
            rv = INSTANCES.get(modelPath);
            if (rv != null) {
                return rv;
            }
            rv = new TrieModel(order);
            rv.loadFromFile(modelPath.getAbsolutePath(), order);
            INSTANCES.put(modelPath, rv);
            return rv;
        }
    }

    public void setBinThresholds(double[] binThresholds) {
        this.binThresholds = binThresholds;
    }

    public double[] getBinThresholds() { return this.binThresholds; }

    public static void main(String[] args) throws Exception {
        // Loads a trigram model from the first argument, prints the score of a sample string, and
        // writes the model to the second argument.
        TrieModel model = new TrieModel(3);
        model.loadFromFile(args[0], 3);
        System.out.println(model.evaluate("cbc"));
        try (BufferedWriter out = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(args[1]), StandardCharsets.UTF_8));) {
            model.printLM(3, out);
        }
    }

    public void setThresholdPath(String thresholdPath) {
        this.thresholdPath = thresholdPath;
    }
}
