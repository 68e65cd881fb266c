/*
 * Loads a TensorFlow SavedModel from a model directory, together with its configuration, category
 * list, stopwords and word embedding, and classifies one input per call. categorize runs each
 * configured DLFeature and joins their vectors, in feature order, into a one-row matrix. It feeds
 * that matrix to the input layer and picks the highest-scoring output index as the category. The
 * constructor sets every field once, and later calls only read them and reuse the same session.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Embedding;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingFactory;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.FloatNdArray;
import org.tensorflow.ndarray.NdArrays;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.StdArrays;
import org.tensorflow.types.TFloat32;

class DLModel {

    /**
     * These default layer names apply when the configuration gives no name.
     */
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

        // The embeddings path is resolved against the model directory's absolute path.
        EmbeddingFactory ef = new EmbeddingFactory(path.toAbsolutePath().resolve(config.getEmbeddingsPath()));

        embedding = ef.create(langCode);

        List<DLFeature> feats = config.getDlFeatures();
        // A missing or empty feature list falls back to the averaged embedding alone.
        if (feats == null || feats.isEmpty()) {
            features = Lists.newArrayList(DLFeature.AVERAGE_VECTOR);
        } else {
            features = feats;
        }

        inputLayer = config.getInputLayerName();
        if (inputLayer == null) {
            inputLayer = INPUT_LAYER_NAME;
        }
        outputLayer = config.getOutputLayerName();
        if (outputLayer == null) {
            outputLayer = OUTPUT_LAYER_NAME;
        }

        long start = System.nanoTime();
        final Set<String> tags = config.getModelTags();
        // The tags select which graph inside the SavedModel gets loaded.
        SavedModelBundle savedModelBundle = SavedModelBundle.load(modelDir.getDLModelPath().toString(), tags.toArray(new String[0]));
        session = savedModelBundle.session();
        long elapsed = System.nanoTime() - start;
        // Converts nanoseconds to whole milliseconds by integer division.
        LOG.debug("time loading model: {} ms", elapsed / 1000000);
    }

    public LanguageCode getLangCode() {
        return langCode;
    }

    public List<String> getCategories() {
        return categories.getCategories();
    }

    public List<Result> categorize(CategorizerInput input, Set<CategorizerOption> options) {

        List<float[]> featureResults = Lists.newArrayListWithCapacity(features.size());
        int inputSize = 0;
        for (DLFeature f : features) {
            featureResults.add(f.apply(input, config, stopwords, embedding));
            // The input width is the sum of the declared dimensions, not of the returned lengths,
            // so a feature whose apply returns a longer array would overflow the copy below.
            inputSize += f.getDimension(embedding);
        }

        float[] featuresVector = new float[inputSize];
        int idx = 0;
        for (float[] res : featureResults) {
            // Copies each feature's vector into the next slot. With SENTIMENT_LEXICON then
            // AVERAGE_VECTOR and a 300-dimension embedding, the sentiment values fill positions 0
            // to 2 and the average fills 3 to 302, giving 303 in total. The feature order must
            // match the layout the network expects.
            System.arraycopy(res, 0, featuresVector, idx, res.length);
            idx += res.length;
        }

        // The shape is (1, inputSize), a batch holding a single example.
        final FloatNdArray inputMatrix = NdArrays.ofFloats(Shape.of(1, inputSize));
        inputMatrix.set(NdArrays.vectorOf(featuresVector), 0);

        final List<Result> results = new ArrayList<Result>();
        // Try-with-resources closes both the input tensor and the fetched result tensor.
        try (
                final Tensor inputTensor = TFloat32.tensorOf(inputMatrix);
                final TFloat32 resultTensor = (TFloat32) session.runner()
                        .feed(inputLayer, inputTensor)
                        .fetch(outputLayer)
                        .run()
                        .get(0)
        ) {

            // Takes row 0 of the output, the only example in the batch.
            float[] values = StdArrays.array2dCopyOf(resultTensor)[0];
            int maxIndex = maxIndex(values);
            // The same raw output value becomes both the score and, when requested, the
            // confidence.
            float confidence = values[maxIndex];

            // The output index maps to a category by its position in the categories file.
            final Result result = new Result(categories.getCategory(maxIndex));
            result.setScore(confidence);

            if (options.contains(CategorizerOption.CONFIDENCE)) {
                result.setConfidence(confidence);
            }

            if (options.contains(CategorizerOption.EXPLANATIONS)) {
                // Explanations are only logged and never added to the result.
                LOG.debug("Explanations not supported with DL models");
            }

            results.add(result);

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException here is reported as a width mismatch between the feature
            // vector and the network, then rethrown to the caller.
            LOG.error("Mismatched dimensions.  Make sure your feature set is compatible with the network");
            throw e;
        }
        return results;
    }

    /**
     * The strict comparison keeps the lowest index on ties, so [0.2,0.5,0.5] gives 1. An empty
     * array gives 0.
     */
    private int maxIndex(float[] probabilities) {
        int best = 0;
        for (int i = 1; i < probabilities.length; i++) {
            if (probabilities[i] > probabilities[best]) {
                best = i;
            }
        }
        return best;
    }
}
