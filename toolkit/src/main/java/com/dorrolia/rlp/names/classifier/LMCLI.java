/*
 * Trains one character n-gram language model per class from a tab-separated list of names and
 * writes each model to its own file. main parses options into LMCLIParams, copies the addOne flag
 * onto the instance, and calls estimate in multi-class mode without lowercasing. estimate feeds
 * every accepted name into a TrieModel created lazily for its class and fixes the alphabet size.
 * For each model it then computes probabilities, optionally smooths them and prints them, while a
 * shared "_conf" file records each model's file name, class prior and order.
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
import java.util.Locale;
import java.util.Map;

public class LMCLI {
    // class, language model
    private Map<String, CharacterNgramLM> models = new HashMap<>();
    /**
     * Shared with parseArgs; estimate reads order, alphSize, givenAlphSize and binThresholdFile
     * from it and writes alphSize back.
     */
    private LMCLIParams params;
    /**
     * Separate from params.addOne; only this field, set through setAddOne, decides whether
     * estimate applies smoothing.
     */
    private boolean addOne;

    public LMCLI(LMCLIParams params) {
        this.params = params;
    }

    /**
     * The other options keep their defaults: no threshold file, and an alphabet size counted from
     * the data.
     */
    public LMCLI(int order) {
        params = new LMCLIParams();
        params.order = order;
    }

    public void estimate(String inputFile, String outBase) throws IOException {
        // Defaults to multi-class input with names kept in their original case.
        estimate(inputFile, outBase, true, false);
    }

    /**
     * Each line is "name<TAB>class[<TAB>count]", or "name[<TAB>count]" when multipleClass is
     * false. The count defaults to 1.0. In multi-class mode a line without a tab is skipped.
     */
    public void estimate(String inputFile, String outBase, boolean multipleClass, boolean normalize) throws IOException {
        Map<String, Integer> counts = new HashMap<>();
        // total and the per-class counts tally accepted lines, not the weights in the count
        // column, so class priors are line shares: 3 lines of class A and 1 of B give A 0.75 and B
        // 0.25.
        int total = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), StandardCharsets.UTF_8))) {
            String line;
            while (null != (line = in.readLine())) {
                // String.split drops trailing empty fields, so "smith\t" yields one token and is
                // skipped in multi-class mode without adding to total.
                String[] toks = line.split("\t");
                if (multipleClass && toks.length < 2) {
                    continue;
                }
                total++;
                String name;
                String clas;
                double count = 1.0d;
                if (multipleClass) {
                    name = toks[0];
                    clas = toks[1];
                    if (toks.length > 2) {
                        // A non-numeric count throws NumberFormatException and aborts the whole
                        // run.
                        count = Double.parseDouble(toks[2]);
                    }
                } else {
                    name = toks[0];
                    // Single-class mode puts every name under the class "language".
                    clas = "language";
                    if (toks.length > 1) {
                        count = Double.parseDouble(toks[1]);
                    }
                }
                if (normalize) {
                    // Locale.ROOT keeps lowercasing independent of the default locale.
                    name = name.toLowerCase(Locale.ROOT);
                }
                if (!models.containsKey(clas)) {
                    // Each class's model is created on first sight, and the threshold file, if one
                    // is set, is loaded once per class.
                    TrieModel model = new TrieModel(params.order);
                    if (params.binThresholdFile != null) {
                        model.uploadThresholds(new File(params.binThresholdFile), normalize);
                    }
                    models.put(clas, model);
                    counts.put(clas, 0);
                }
                counts.put(clas, counts.get(clas) + 1);
                models.get(clas).add(name, count);
            }
        }
        if (!params.givenAlphSize) {
            // Take the alphabet size from the first model.
            params.alphSize = ((CharacterNgramLM) models.values().toArray()[0]).getAlphSize();
        } else {
            // A given size is raised by one before being passed to addOneTransform, so -alphSize
            // 26 becomes 27.
            params.alphSize++;
        }
        try (BufferedWriter conf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outBase + "_conf"), StandardCharsets.UTF_8))) {
            File outFile = null;

            for (Map.Entry<String, CharacterNgramLM> modelEntry : models.entrySet()) {
                if (multipleClass) {
                    // Multi-class output goes to outBase_<class>_model; in single-class mode the
                    // only model, "language", is written to outBase itself.
                    outFile = new File(outBase + "_" + modelEntry.getKey() + "_model");
                } else {
                    outFile = new File(outBase);
                }
                try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), StandardCharsets.UTF_8))) {
                    // Probabilities are computed before the optional smoothing and the printing,
                    // so the printed model includes the add-one transform when it is enabled.
                    modelEntry.getValue().calcProb();
                    // Multiplying by 1.0 makes the division floating point; 3 of 4 lines prints
                    // 0.75000.
                    conf.write(String.format("%s\t%.5f\t%d\n", outFile.getName(), counts.get(modelEntry.getKey()) / (total * 1.0d), params.order));
                    if (isAddOne()) {
                        modelEntry.getValue().addOneTransform(params.order, params.alphSize);
                    }
                    modelEntry.getValue().printLM(params.order, out);
                }
            }
        }
    }

    /**
     * Holder for arguments.
     */
    private static final class LMCLIParams {
        String input;
        /**
         * Passed to estimate as outBase, so it is a prefix for output file names: "out/run" yields
         * "out/run_conf".
         */
        String outdir;
        int alphSize;
        boolean addOne;
        /**
         * Set only by -alphSize; when false, estimate takes the alphabet size from the first
         * model.
         */
        boolean givenAlphSize;
        String binThresholdFile;
        int order = 3;
    }

    /**
     * Option names match case-insensitively, and each valued option consumes the next argument. A
     * valued option in the last position, an unknown word, -? or -help all reach usage, which
     * exits the process. "addOne" is matched without a leading dash.
     */
    public static LMCLIParams parseArgs(String[] args) throws InvalidNamedEntityTypeNameException {
        LMCLIParams params = new LMCLIParams();
        for(int i = 0; i < args.length; i++) {
            if(args[i].equalsIgnoreCase("-?")
                    || args[i].equalsIgnoreCase("-help")) {
                usage();
            } else if(args[i].equalsIgnoreCase("addOne")) {
                params.addOne = true;
            } else if(args[i].equalsIgnoreCase("-input")
                    && (i < args.length - 1)) {
                params.input = args[++i];
            } else if(args[i].equalsIgnoreCase("-outdir")
                    && (i < args.length - 1)) {
                params.outdir = args[++i];
            } else if(args[i].equalsIgnoreCase("-order")
                    && (i < args.length - 1)) {
                // Integer.parseInt throws NumberFormatException for a non-numeric order or
                // alphabet size.
                params.order = Integer.parseInt(args[++i]);
            } else if(args[i].equalsIgnoreCase("-alphSize")
                    && (i < args.length - 1)) {
                params.alphSize = Integer.parseInt(args[++i]);
                params.givenAlphSize = true;
            } else if(args[i].equalsIgnoreCase("-binThresholdFile")
                    && (i < args.length - 1)) {
                params.binThresholdFile = args[++i];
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

        // Four is the length of the shortest complete command, "-input file -outdir base".
        if(args.length < 4) {
            System.err.println("Need at least 4 arguments, found " + args.length);
            usage();
        }
        //Parse the input arguments.
        LMCLIParams params = parseArgs(args);

        if (params.input == null || params.outdir == null) {
            System.err.println("Input must not be null, and outbase cannot be null. input is " + params.input + " and outdir is " + params.outdir);
            usage();
        }

        LMCLI lm = new LMCLI(params);
        lm.setAddOne(params.addOne);
        // Runs in multi-class mode, so every input line needs a class column.
        lm.estimate(params.input, params.outdir);

    }

    private static void usage() {
        System.err.println("LMCLI -input data_file -outdir output_dir [-order n] [-alphSize b] [-binThresholdFile threshold_file] [addOne]");
        System.err.println();
        System.err.println("where  ");
        System.err.println("  data_file is a tab delimited file containing the training data.");
        System.err.println("      Each line should have a name, its class and optionally its frequency");
        System.err.println("  output_dir is the directory in which to place the models.");
        System.err.println("--optional");
        System.err.println("  n is the order of the ngram LM that will be produced. The default is 3.");
        System.err.println("  b is the size of the alphabet or parameter space. The default behavior counts the characters present in the training data.");
        System.err.println("  threshold_file is a file that lists score threshold values for separating bin numbers.");
        System.err.println("  addOne tells the estimator to apply add-one smoothing to the LM before writing to file.");
        // Exits with status 1 in every case, including a help request.
        System.exit(1);
    }

    private boolean isAddOne() {
        return addOne;
    }

    public void setAddOne(boolean addOne) {
        this.addOne = addOne;
    }

    /**
     * Only affects models created by a later estimate call, since thresholds are loaded when a
     * class model is first made.
     */
    public void setBinThresholdFile(String binThresholdFile) {
        params.binThresholdFile = binThresholdFile;
    }

    /**
     * Returns the internal map itself, so callers see and can alter the trained models.
     */
    public Map<String, CharacterNgramLM> getModels() {
        return models;
    }
}
