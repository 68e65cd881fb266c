package com.dorrolia.rnt.internal;

import com.dorrolia.rlp.names.classifier.TrieModel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * This classifier utilizes a collection of tries (prefix trees) for determining which language model a string is
 * likeliest to belong to.
 */
public class LMClassifier {
    private final List<TrieModel> models = new ArrayList<>();
    private final List<Double> priors = new ArrayList<>();

    /**
     * Initialize an instance of the LMClassifier by reading in a set of language models and priors from an input
     * configuration file. The file is expected to be tab separated field file (TSV) of three fields per line.
     * The first field is the file path to the trie model, relative to the directory of the configuration file
     * The second field is the responding prior probability
     * The third field is the order of the model
     * @param confFilePath the path to the configuration file
     * @throws IOException if the path or the file has an incorrect format, or the file cannot be read
     */
    public void initialize(String confFilePath) throws IOException {
        // Models and priors accumulate across calls, so calling this twice appends a second set.
        String path = confFilePath;
        // Make this work on Windows
        path = path.replace("\\", "/");
        // Everything up to the last slash is the base directory for the model paths. A bare file
        // name with no slash, e.g. "conf.tsv", is rejected.
        int endOfPathIndex = path.lastIndexOf("/");
        if (endOfPathIndex > -1) {
            path = path.substring(0, endOfPathIndex + 1);
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(confFilePath), StandardCharsets.UTF_8))) {
                String line = in.readLine();
                while (line != null) {
                    String[] toks = line.split("\t");
                    // A blank line has one field and fails this check, rejecting the file.
                    if (toks.length != 3) {
                        throw new IOException("Model conf file has incorrect format.");
                    }

                    // Malformed numbers throw NumberFormatException, which is unchecked, not
                    // IOException.
                    int order = Integer.parseInt(toks[2]);
                    TrieModel languageModel = new TrieModel(order);
                    languageModel.loadFromFile(path + toks[0], order);
                    models.add(languageModel);

                    // The prior is added right after its model, so models and priors share an
                    // index.
                    double priorProbability = Double.parseDouble(toks[1]);
                    priors.add(priorProbability);

                    line = in.readLine();
                }
            }
        } else {
            throw new IOException("Incorrect conf file path format");
        }
    }

    public int classify(String input) {
        // Returns the index of the highest prior-weighted score, and ties keep the earlier index.
        // If no model scores above 0, or none is loaded, the result is 0.
        int classResult = 0;
        double maxProb = 0.0;

        for (int i = 0; i < models.size(); i++) {
            double prob = models.get(i).evaluate(input);
            prob *= priors.get(i);
            if (prob > maxProb) {
                maxProb = prob;
                classResult = i;
            }
        }
        return classResult;
    }
}
