/*
 * Trains one character n-gram model per class from a tab-separated file, then writes each model
 * and a configuration file of class priors. main echoes its arguments, parseArgs fills an
 * LMCLIParams, and estimate reads every line into a TrieModel keyed by class while counting lines
 * per class. After reading, estimate fixes the alphabet size. Then, for each class, it computes
 * probabilities, writes the prior and order to outBase_conf, optionally applies add-one smoothing
 * and prints the model. The params object is shared state: estimate both reads and updates
 * alphSize in it, and setBinThresholdFile changes it for later calls.
 */
package com.dorrolia.rlp.names.classifier;

import com.dorrolia.util.InvalidNamedEntityTypeNameException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Command Line Interface for training a character n-gram based class model.
 *
 */
public class LMCLI {
    /**
     * Models keyed by class label, created the first time estimate meets a class and exposed
     * through getModels.
     */
    private Map<String, CharacterNgramLM> models;
    private LMCLIParams params;
    /**
     * Only isAddOne reads this field, and it is set by setAddOne; it is separate from
     * params.addOne, which main copies in.
     */
    private boolean addOne;

    public LMCLI(LMCLIParams params) {
        models = new HashMap<String, CharacterNgramLM>();
        this.params = params;
    }

    /**
     * Uses default params apart from the order, so there is no threshold file and no given
     * alphabet size.
     */
    public LMCLI(int order) {
        models = new HashMap<String, CharacterNgramLM>();
        params = new LMCLIParams();
        params.order = order;
    }

    public void estimate(String inputFile, String outBase) throws IOException {
        // Defaults to multi-class input without lower-casing.
        estimate(inputFile, outBase, true, false);
    }

    public void estimate(String inputFile, String outBase, boolean multipleClass, boolean normalize)
            throws IOException {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        int total = 0;
        // Each line is name, class and optional count when multipleClass, else name and optional
        // count; in multi-class mode a line without a tab is skipped.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile),
                StandardCharsets.UTF_8))) {
            String line;
            while (null != (line = in.readLine())) {
                String[] toks = line.split("\t");
                if (multipleClass && toks.length < 2) {
                    continue;
                }
                // total counts every kept line, so each class prior is lines of that class over all
                // lines, ignoring the count column; e.g. 30 of 120 lines gives 0.25000.
                total++;
                String name;
                String clas;
                // A missing count column means weight 1; a non-numeric count throws
                // NumberFormatException out of estimate.
                double count = 1;
                if (multipleClass) {
                    name = toks[0];
                    clas = toks[1];
                    if (toks.length > 2) {
                        count = Double.parseDouble(toks[2]);
                    }
                } else {
                    // Single-class mode puts every line under the fixed label "language", so only
                    // one model is built.
                    clas = "language";
                    name = toks[0];
                    if (toks.length > 1) {
                        count = Double.parseDouble(toks[1]);
                    }
                }

                // Lower-casing is applied before the name is added; the same flag is also passed
                // to uploadThresholds.
                if (normalize) {
                    name = name.toLowerCase();
                }

                if (!models.containsKey(clas)) {
                    // Each new class gets its own TrieModel of the configured order, and when a
                    // threshold file is set it is loaded into each such model separately.
                    CharacterNgramLM model = new TrieModel(params.order);
                    if (params.binThresholdFile != null) {
                        ((TrieModel) model).uploadThresholds(new File(params.binThresholdFile), normalize);
                    }
                    models.put(clas, model);
                    counts.put(clas, 0);
                }
                // Counts lines, not the weight in the count column; that weight goes only into the
                // model.
                counts.put(clas, counts.get(clas) + 1);
                models.get(clas).add(name, count);
            }
        }

        // At least one line must have been kept, because the size is read from the first model in
        // the map's value array. When -alphSize was given, the stored value is raised by one
        // instead, so -alphSize 26 reaches addOneTransform as 27.
        if (!params.givenAlphSize) {
            params.alphSize = models.values().toArray(new CharacterNgramLM[0])[0].getAlphSize();
        } else {
            params.alphSize++;
        }

        try (BufferedWriter conf = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(outBase + "_conf"), StandardCharsets.UTF_8))) {
            for (Map.Entry<String, CharacterNgramLM> modelEntry : models.entrySet()) {
                File outFile;
                if (multipleClass) {
                    // Multi-class output goes to outBase_<class>_model, and single-class output
                    // uses outBase itself; in both modes the conf file is outBase_conf.
                    outFile = new File(outBase + "_" + modelEntry.getKey() + "_model");
                } else {
                    outFile = new File(outBase);
                }
                try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile),
                        StandardCharsets.UTF_8))) {
                    // Probabilities are computed first; when add-one smoothing is enabled, it is
                    // applied to them before printLM writes the model.
                    modelEntry.getValue().calcProb();
                    int c1 = counts.get(modelEntry.getKey());
                    double c2 = total * 1.0;
                    double prior = c1 / c2;
                    // Each conf line holds the model file's base name, the prior to five decimals
                    // and the order, separated by tabs.
                    conf.write(String.format("%s\t%.5f\t%d\n", outFile.getName(), prior, params.order));

                    if (isAddOne()) {
                        modelEntry.getValue().addOneTransform(params.order, params.alphSize);
                    }
                    modelEntry.getValue().printLM(params.order, out);

                }
            }
        }
    }

    private static class LMCLIParams {
        public String input;
        public String outdir;
        public int alphSize;
        public boolean addOne;
        public boolean givenAlphSize;
        public String binThresholdFile;
        public int order = 3; // default to trigrams LM
    }

    /**
     * Options are matched case-insensitively. A value option given as the last argument has no
     * value to take, so it falls to the unrecognized branch, and usage then exits the process.
     * addOne is matched as a bare word with no leading dash.
     */
    public static LMCLIParams parseArgs(String[] args) throws InvalidNamedEntityTypeNameException {
        LMCLIParams params = new LMCLIParams();

        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-?") || args[i].equalsIgnoreCase("-help")) {
                usage();
            } else if (args[i].equalsIgnoreCase("addOne")) {
                params.addOne = true;
            } else if (args[i].equalsIgnoreCase("-input") && i < args.length - 1) {
                i += 1;
                params.input = args[i];
            } else if (args[i].equalsIgnoreCase("-outdir") && i < args.length - 1) {
                i += 1;
                params.outdir = args[i];
            } else if (args[i].equalsIgnoreCase("-order") && i < args.length - 1) {
                i += 1;
                // A non-integer order or alphabet size throws NumberFormatException out of
                // parseArgs.
                params.order = Integer.parseInt(args[i]);
            } else if (args[i].equalsIgnoreCase("-alphSize") && i < args.length - 1) {
                i += 1;
                params.alphSize = Integer.parseInt(args[i]);
                params.givenAlphSize = true;
            } else if (args[i].equalsIgnoreCase("-binThresholdFile") && i < args.length - 1) {
                i += 1;
                params.binThresholdFile = args[i];
            } else {
                System.err.println("LMCLI: ERROR: unrecognized option: " + args[i]);
                usage();
            }
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        System.out.print("LMCLI");
        for (String arg : args) {
            System.out.print(" " + arg);
        }
        System.out.println();
        // Fewer than four arguments cannot hold both -input and -outdir with their values, so
        // usage exits before any parsing.
        if (args.length < 4) {
            System.err.println("Need at least 4 arguments, found " + args.length);
            usage();
        }
        LMCLIParams params = parseArgs(args);
        if (params.input == null || params.outdir == null) {
            System.err.println("Input must not be null, and outbase cannot be null. input is " + params.input
                    + " and outdir is " + params.outdir);
            usage();
        }

        LMCLI lm = new LMCLI(params);
        // The flag must be copied onto the instance because estimate reads the field, not params.
        lm.setAddOne(params.addOne);
        lm.estimate(params.input, params.outdir);
    }

    private static void usage() {
        System.err.println("LMCLI -input data_file -outdir output_dir [-order n] [-alphSize b] "
                + "[-binThresholdFile threshold_file] [addOne]");
        System.err.println();
        System.err.println("where  ");
        System.err.println("  data_file is a tab delimited file containing the training data.");
        System.err.println("      Each line should have a name, its class and optionally its frequency");
        System.err.println("  output_dir is the directory in which to place the models.");
        System.err.println("--optional");
        System.err.println("  n is the order of the ngram LM that will be produced. The default is 3.");
        System.err.println("  b is the size of the alphabet or parameter space. The default behavior counts "
                + "the characters present in the training data.");
        System.err.println("  threshold_file is a file that lists score threshold values for separating bin numbers.");
        System.err.println("  addOne tells the estimator to apply add-one smoothing to the LM before writing to file.");
        // Ends the JVM with status 1, so no caller continues after usage.
        System.exit(1);
    }

    private boolean isAddOne() {
        return addOne;
    }

    public void setAddOne(boolean addOne) {
        this.addOne = addOne;
    }

    public void setBinThresholdFile(String binThresholdFile) {
        this.params.binThresholdFile = binThresholdFile;
    }

    public Map<String, CharacterNgramLM> getModels() {
        return models;
    }
}
