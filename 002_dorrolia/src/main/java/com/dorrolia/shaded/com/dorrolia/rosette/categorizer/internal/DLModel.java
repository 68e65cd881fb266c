/*
 * Loads a model directory: its configuration, categories, stopwords, word embeddings and a
 * TensorFlow SavedModel session. It then labels one input per categorize call. categorize
 * configures and applies each feature under a lock on the enum class, then concatenates the
 * feature vectors in list order into a single-row matrix. That matrix is fed to the input layer,
 * and the highest output value picks the one returned category. The feature order and total width
 * must match what the network was built for.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Embedding;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingFactory;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.Tensor;

class DLModel {
    private static final String INPUT_LAYER_NAME = "InputLayer_00";
    private static final String OUTPUT_LAYER_NAME = "OutputLayer";

    private static final Logger LOG = LoggerFactory.getLogger(DLModel.class);

    private final DeepLearningModelConfiguration config;
    private final Categories categories;
    private final LanguageCode langCode;
    private final List<DLFeature> features;
    private final Stopwords stopwords;
    private final Embedding embedding;
    private final Session session;
    private String inputLayer;
    private String outputLayer;

    DLModel(Path path) throws IOException {
        ModelDirectory modelDir = new ModelDirectory(path);

        config = ModelConfiguration.fromPathDL(modelDir.getDLModelConfigFile());
        langCode = config.getLangCode();
        categories = Categories.fromPath(modelDir.getCategoriesFile());

        stopwords = new Stopwords(config.getStopwords());

        // The embeddings location from the configuration is resolved against the absolute model
        // path.
        EmbeddingFactory ef = new EmbeddingFactory(path.toAbsolutePath().resolve(config.getEmbeddingsPath()));
        embedding = ef.create(langCode);

        List<DLFeature> feats = config.getDLFeatures();
        // A missing or empty feature list falls back to the average embedding alone.
        if (feats == null || feats.size() == 0) {
            features = Lists.newArrayList(DLFeature.AVERAGE_VECTOR);
        } else {
            features = feats;
        }

        inputLayer = config.getInputLayerName();
        if (inputLayer == null) inputLayer = INPUT_LAYER_NAME;

        outputLayer = config.getOutputLayerName();
        if (outputLayer == null) outputLayer = OUTPUT_LAYER_NAME;

        long start = System.nanoTime();
        Set<String> tags = config.getModelTags();
        // The bundle is opened with the configured tags, and only its session is kept for
        // inference.
        SavedModelBundle savedModelBundle = SavedModelBundle.load(modelDir.getDLModelPath().toString(), tags.toArray(new String[]{}));
        this.session = savedModelBundle.session();

        long elapsed = System.nanoTime() - start;
        // Nanoseconds are divided by one million, so 2,500,000,000 ns logs as 2500 ms.
        LOG.debug("time loading model: {} ms", elapsed / 1000000);
    }

    public LanguageCode getLangCode() {
        return langCode;
    }

    public List<String> getCategories() {
        return this.categories.getCategories();
    }


    public List<Result> categorize(CategorizerInput input, EnumSet<CategorizerOption> options) {

        // Features are reconfigured on each call because the enum constants may have been
        // configured by another model since; the lock keeps another model from doing so between
        // configure and apply.
        List<float[]> featureResults = Lists.newArrayListWithCapacity(features.size());
        int inputSize = 0;
        synchronized (DLFeature.class) {
            for (DLFeature f : features) {
                f.configure(config, stopwords, embedding);
                featureResults.add(f.apply(input));
                // The widths add up to the network input size. For example, SENTIMENT_LEXICON (3)
                // plus AVERAGE_VECTOR over a 300-dimension embedding gives 303.
                inputSize += f.getDimension();
            }
        }

        float[] featuresVector = new float[inputSize];
        float[][] inputMatrix = new float[1][inputSize];

        int idx = 0;
        for (float[] res : featureResults) {
            // Each result is placed right after the previous one, so in that example sentiment
            // fills slots 0 to 2 and the average fills 3 to 302.
            System.arraycopy(res, 0, featuresVector, idx, res.length);
            idx += res.length;
        }

        // The row array built above replaces the zero row, giving the network a batch of one.
        inputMatrix[0] = featuresVector;

        List<Result> results = Lists.newArrayList();

        // Try-with-resources closes both native tensors even when the run throws.
        try (Tensor inputTensor = Tensor.create(inputMatrix);
             Tensor resultTensor = session.runner().feed(inputLayer, inputTensor).fetch(outputLayer).run().get(0)) {

            // The output is read as a batch of one row, with one column per label.
            int nlabels = (int) resultTensor.shape()[1];

            float[][] resultMatrix = new float[1][nlabels];
            resultTensor.copyTo(resultMatrix);

            float[] values = resultMatrix[0];
            int maxIndex = maxIndex(values);

            // The top value is used both as the score and, when requested, as the confidence.
            float confidence = values[maxIndex];

            Result result = new Result(this.categories.getCategory(maxIndex));
            result.setScore(confidence);

            if (options.contains(CategorizerOption.CONFIDENCE)) {
                result.setConfidence(confidence);
            }

            if (options.contains(CategorizerOption.EXPLANATIONS)) {
                LOG.debug("Explanations not supported with DL models");
            }

            results.add(result);
            return results;
        } catch (IllegalArgumentException e) {
            LOG.error("Mismatched dimensions.  Make sure your feature set is compatible with the network");
            throw e;
        }
    }

    /**
     * Only a strictly greater value replaces the best index, so ties keep the earlier index: 0.2,
     * 0.5, 0.5 gives 1. An empty array returns 0.
     */
    private int maxIndex(float[] probabilities) {
        int best = 0;
        for (int i = 1; i < probabilities.length; ++i) {
            if (probabilities[i] > probabilities[best]) {
                best = i;
            }
        }
        return best;
    }
}
