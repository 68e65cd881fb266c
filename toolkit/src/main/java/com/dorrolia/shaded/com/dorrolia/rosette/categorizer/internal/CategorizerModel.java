/*
 * Loads a trained linear categorization model from a model directory and turns raw per-category
 * scores into confidences. The constructor reads the configuration, categories and lexicon, then
 * loads the weights in one of two ways. If a header file exists, the weights come from separate
 * binary files, memory-mapped or copied from a jar; otherwise a single liblinear text model is
 * parsed and converted to floats. The confidence strategy comes from the system property
 * tcat.confidence.strategy, with SIMPLE as the default. Callers then read the weights, lexicon,
 * categories, bins and strategy through the package-private getters.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.collect.Iterables;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.io.ByteSource;
import com.dorrolia.shaded.com.google.common.io.ByteStreams;
import com.dorrolia.shaded.com.google.common.io.Resources;
import com.dorrolia.shaded.de.bwaldvogel.liblinear.Model;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategorizerModel {
    /**
     * Each constant fills in the confidence of every Result from its raw score, in place; the
     * results are iterated more than once, so the Iterable must yield the same items each time.
     * The bin-based constants read confidenceBins, which the model leaves null when its directory
     * has no bins file.
     */
    enum ConfidenceStrategy {
        /**
         * Return scores.
         */
        NONE {
            // Leaves whatever confidence each result already carries untouched.
            @Override
            public void computeConfidence(Iterable<Result> results,
                                          Categories categories,
                                          ConfidenceBins confidenceBins) {
                // do nothing
            }
        },

        /**
         * Apply exp to the raw scores; confidence is the normalized value.
         */
        SIMPLE {
            @Override
            public void computeConfidence(Iterable<Result> results,
                                          Categories categories,
                                          ConfidenceBins confidenceBins) {
                // Softmax over the scores: for scores 0 and ln 3 the exponentials are 1 and 3,
                // giving confidences 0.25 and 0.75.
                double sum = 0;
                for (Result result : results) {
                    sum += Math.exp(result.getScore());
                }

                for (Result result : results) {
                    result.setConfidence(Math.exp(result.getScore()) / sum);
                }
            }
        },
        LOGISTIC_REGRESSION {
            @Override
            public void computeConfidence(Iterable<Result> results,
                                          Categories categories,
                                          ConfidenceBins confidenceBins) {
                // logistic (sigmoid) function of each score
                for (Result result : results) {
                    // A score of 0 maps to 0.5, a score of 2 to about 0.88, and a score of -2 to
                    // about 0.12.
                    result.setConfidence(1.0 / (1 + Math.exp(-result.getScore())));
                }
                // the confidences should add up to 1: with two classes the second is the
                // complement of the first, otherwise they are normalized
                int nrClass = Iterables.size(results);
                // In the two-class case the second confidence is forced to 1 minus the first, even
                // if its own sigmoid differed. A non-List Iterable is copied first so that get(1)
                // can be used, and setConfidence on the copy reaches the same Result objects.
                if (nrClass == 2) {
                    List<Result> resultsList = (results instanceof List<?>)
                            ? (List<Result>) results
                            : Lists.newArrayList(results);
                    resultsList.get(1).setConfidence(1.0 - resultsList.get(0).getConfidence());
                } else {
                    // With three or more results the sigmoids are divided by their sum. For
                    // example, 0.5, 0.5 and 1.0 become 0.25, 0.25 and 0.5.
                    double sum = 0;
                    for (Result result : results) {
                        sum += result.getConfidence();
                    }
                    for (Result result : results) {
                        result.setConfidence(result.getConfidence() / sum);
                    }
                }
            }
        },
        SCALING {

            @Override
            public void computeConfidence(Iterable<Result> results,
                                          Categories categories,
                                          ConfidenceBins confidenceBins) {
                // Maps each score linearly onto [0, 1] using the range that runs from the first
                // bin's min to the last bin's max for that category. For example, with min -1 and
                // max 1, a score of 0.5 gives 0.75, and a score of 3 is clamped to 1 and gives
                // 1.0.
                for (Result result : results) {
                    // The label is turned into the ordinal that the bins file is keyed by.
                    int category = categories.getOrdinal(result.getLabel());

                    double min = confidenceBins.getMinValue(category);
                    double max = confidenceBins.getMaxValue(category);
                    double score = result.getScore();
                    if (score < min) {
                        score = min;
                    } else if (score > max) {
                        score = max;
                    }
                    double confidence = (score - min) / (max - min);
                    result.setConfidence(confidence);
                }
            }
        },
        /**
         * The confidence calculated using SCALING is normalized so that the sum of all confidences
         * sums up to 1.
         */
        NORMALIZED_SCALING {
            @Override
            public void computeConfidence(Iterable<Result> results,
                                          Categories categories,
                                          ConfidenceBins confidenceBins) {
                // Does the same clamping and scaling as SCALING, then divides by the total so the
                // confidences sum to 1.
                double sum = 0;
                for (Result result : results) {
                    int category = categories.getOrdinal(result.getLabel());

                    double min = confidenceBins.getMinValue(category);
                    double max = confidenceBins.getMaxValue(category);
                    double score = result.getScore();
                    if (score < min) {
                        score = min;
                    } else if (score > max) {
                        score = max;
                    }
                    double confidence = (score - min) / (max - min);
                    result.setConfidence(confidence);
                    sum += confidence;
                }
                if (sum != 0) {
                    for (Result result : results) {
                        result.setConfidence(result.getConfidence() / sum);
                    }
                } else {
                    // Every score sat at or below its category's minimum, so each scaled value was
                    // 0. The results fall back to a uniform split instead, for example 1/3 each
                    // for three results.
                    double confidence = 1.0 / Iterables.size(results);
                    for (Result result : results) {
                        result.setConfidence(confidence);
                    }
                }
            }
        },
        BINNING {

            @Override
            public void computeConfidence(Iterable<Result> results,
                                          Categories categories,
                                          ConfidenceBins confidenceBins) {
                // Looks up the calibrated probability of the bin the score falls into.
                // ConfidenceBins throws a RosetteRuntimeException when the category has no bins.
                for (Result result : results) {
                    int category = categories.getOrdinal(result.getLabel());
                    result.setConfidence(confidenceBins.getCalibratedProbability(category, result.getScore()));
                }
            }
        },
        NORMALIZED_BINNING {
            @Override
            public void computeConfidence(Iterable<Result> results,
                                          Categories categories,
                                          ConfidenceBins confidenceBins) {
                // Uses the same bin lookup as BINNING, then normalizes to sum 1, with a uniform
                // 1/n fallback when every calibrated probability is 0.
                double sum = 0;
                for (Result result : results) {
                    int category = categories.getOrdinal(result.getLabel());
                    result.setConfidence(confidenceBins.getCalibratedProbability(category, result.getScore()));
                    sum += result.getConfidence();
                }
                if (sum != 0) {
                    for (Result result : results) {
                        result.setConfidence(result.getConfidence() / sum);
                    }
                } else {
                    double confidence = 1.0 / Iterables.size(results);
                    for (Result result : results) {
                        result.setConfidence(confidence);
                    }
                }
            }
        };
        public abstract void computeConfidence(Iterable<Result> results, Categories categories, ConfidenceBins confidenceBins);
    }

    private static final Logger LOG = LoggerFactory.getLogger(CategorizerModel.class);
    /**
     * The model header contains metadata about the model, including the solver type.
     */
    private ModelHeader header;
    /**
     * Weight vectors; memory-mapped for files, copied into memory for jar resources.
     */
    private FloatBuffer[] weights;
    /**
     * The only item of interest here is how to find the line in the model corresponding to a feature.
     */
    private final ImmutableLexicon lexicon;
    /**
     * Category labels and their ordinals.
     */
    private final Categories categories;
    /**
     * configuration options, for managing categorization.
     */
    private final ModelConfiguration config;
    /**
     * Generator of feature names.
     */
    private final Features.FeatureGenerator featureGenerator;
    /**
     * Method for computing confidence scores from raw scores.
     */
    private final ConfidenceStrategy confidenceStrategy;
    /**
     * Container for calibrated probability bins.
     */
    private final ConfidenceBins confidenceBins;

    /**
     * Holds the key/value lines that come before the "w" line of a liblinear-style model text. It
     * can therefore parse both a standalone header file and the head of a full model file.
     */
    private static class ModelHeader {
        private String solverType;
        private int nrClass;
        private int nrFeature;
        /**
         * The negative-infinity default marks a missing bias line, which the validity check below
         * rejects. A finite negative bias, such as -1, is accepted and means the weights have no
         * bias term.
         */
        private double bias = Double.NEGATIVE_INFINITY;

        ModelHeader(Path path) {
            int lineno = 0;
            try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.US_ASCII)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lineno++;
                    line = line.trim();
                    if ("w".equals(line)) {
                        break;
                    }
                    // The split limit of 2 keeps the value whole, even if it contains spaces. A
                    // line with no value makes fields[1] throw, and the catch below reports that
                    // error with the line number.
                    String[] fields = line.split("\\s+", 2);
                    String key = fields[0].trim();
                    String value = fields[1].trim();
                    if ("solver_type".equals(key)) {
                        solverType = value;
                    } else if ("nr_class".equals(key)) {
                        nrClass = Integer.parseInt(value);
                    } else if ("nr_feature".equals(key)) {
                        nrFeature = Integer.parseInt(value);
                    } else if ("bias".equals(key)) {
                        bias = Double.parseDouble(value);
                    }
                }
            } catch (Exception e) {
                // lineno is the 1-based number of the line being parsed when the failure happened.
                // If the file cannot be opened at all, it is 0.
                String msg = String.format("%s: line %s: invalid line", path, lineno);
                throw new RosetteRuntimeException(msg, e);
            }
            if (solverType == null || nrClass == 0 || nrFeature == 0 || bias < 0 && Double.isInfinite(bias)) {
                throw new RosetteRuntimeException("Invalid model header: " + path);
            }
            // Only this solver is accepted, so every loaded model has the single-vector two-class
            // layout described at getnrW.
            if (!"L2R_L2LOSS_SVC_DUAL".equals(solverType)) {
                throw new RosetteRuntimeException("invalid solver_type: " + solverType);
            }
        }

        String getSolverType() {
            return solverType;
        }

        int getNrClass() {
            return nrClass;
        }

        int getNrFeature() {
            return nrFeature;
        }

        double getBias() {
            return bias;
        }
    }

    /**
     * @param dir location of the model.
     * @throws IOException for IO errors.
     */

    CategorizerModel(Path dir) throws IOException {
        // The configuration is read first because the stopwords and the feature generator are
        // built from it.
        ModelDirectory modelDir = new ModelDirectory(dir);

        config = ModelConfiguration.fromPath(modelDir.getConfigFile());
        Stopwords stopwords = new Stopwords(config.getStopwords());
        featureGenerator = new Features.FeatureGenerator(config.getFeatures(),
                                                           config.getTokenFilters(),
                                                           config,
                                                           stopwords);
        categories = Categories.fromPath(modelDir.getCategoriesFile());

        Path usedFile;

        long start = System.nanoTime();
        usedFile = modelDir.getFilteredLexiconFile();
        // Only the filtered lexicon is loaded. It maps features to rows of the weight matrix.
        lexicon = new ImmutableLexicon(usedFile, true);
        long elapsed = System.nanoTime() - start;
        LOG.info("time loading {}: {} ms", usedFile, elapsed / 1000000);

        // Set with -Dtcat.confidence.strategy=NAME. valueOf throws IllegalArgumentException for a
        // name that is not a constant of ConfidenceStrategy.
        confidenceStrategy = ConfidenceStrategy.valueOf(System.getProperty("tcat.confidence.strategy",
                                                                           ConfidenceStrategy.SIMPLE.name()));
        LOG.info("confidenceStrategy: {}", confidenceStrategy);

        start = System.nanoTime();
        // A separate header file selects the binary weight files. Without one, the directory must
        // hold a single liblinear model file.
        if (Files.exists(modelDir.getModelHeaderFile())) {
            usedFile = modelDir.getModelWeightsFilePrefix();
            init(modelDir.getModelHeaderFile(), modelDir.getModelWeightsFiles());
        } else {
            usedFile = modelDir.getModelFile();
            init(usedFile);
        }
        elapsed = (System.nanoTime() - start);
        LOG.info("time loading {}: {} ms", usedFile, elapsed / 1000000);

        // The bins are optional. When there is no bins file, the field stays null, and only the
        // strategies that do not use bins can run.
        if (Files.exists(modelDir.getConfidenceBinsFile())) {
            confidenceBins = new ConfidenceBins(modelDir.getConfidenceBinsFile());
        } else {
            confidenceBins = null;
        }
    }

    private void init(Path modelHeaderFile, List<Path> modelWeightsFiles) throws IOException {
        header = new ModelHeader(modelHeaderFile);
        // There is one FloatBuffer per weights file, in the order returned by ModelDirectory. Both
        // branches read the bytes in the default big-endian order of ByteBuffer.
        weights = new FloatBuffer[modelWeightsFiles.size()];
        for (int i = 0; i < modelWeightsFiles.size(); i++) {
            Path weightsPath = modelWeightsFiles.get(i);
            String scheme = weightsPath.toUri().getScheme();
            if ("file".equals(scheme)) {
                try (SeekableByteChannel channel = Files.newByteChannel(weightsPath)) {
                    // The mapping stays valid after the channel is closed by try-with-resources.
                    // The cast relies on the default file system returning a FileChannel.
                    weights[i] = ((FileChannel) channel)
                            .map(FileChannel.MapMode.READ_ONLY, 0, Files.size(weightsPath))
                            .asFloatBuffer();
                }
            } else if ("jar".equals(scheme)) {
                // a jar entry can't be memory-mapped; copy it into memory instead.
                ByteSource source = Resources.asByteSource(weightsPath.toUri().toURL());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = source.openBufferedStream()) {
                    ByteStreams.copy(in, out);
                }
                weights[i] = ByteBuffer.wrap(out.toByteArray()).asFloatBuffer();
            } else {
                throw new RosetteRuntimeException("scheme not supported: " + weightsPath);
            }
        }
        // This check runs after the loop, so an empty file list fails only here, naming the model
        // directory.
        if (weights.length == 0) {
            throw new RosetteRuntimeException(String.format("Could not load model weights for '%s'",
                                                            modelHeaderFile.getParent()));
        }
    }

    private void init(Path path) throws IOException {
        Model model;
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.US_ASCII)) {
            // Model.load parses the whole file, weights included. ModelHeader then reads the same
            // file again for the header fields this class keeps.
            model = Model.load(reader);
        }
        this.header = new ModelHeader(path);
        // keeping it in double will double the size, so convert to float.
        double[] doubleWeights = model.getFeatureWeights();
        float[] floatWeights = new float[doubleWeights.length];
        for (int i = 0; i < floatWeights.length; i++) {
            floatWeights[i] = (float) doubleWeights[i];
        }
        this.weights = new FloatBuffer[1];
        // Wrapping the array keeps all weights in a single buffer, matching the one-file case of
        // the other init.
        this.weights[0] = FloatBuffer.wrap(floatWeights);
    }

    int getNrClass() {
        return header.getNrClass();
    }

    int getNrFeature() {
        return header.getNrFeature();
    }

    double getBias() {
        return header.getBias();
    }

    FloatBuffer[] getWeights() {
        // Each view is read-only and has its own position and limit while sharing the content.
        // Callers therefore cannot change the weights or move one another's buffer position.
        FloatBuffer[] view = new FloatBuffer[weights.length];
        for (int i = 0; i < weights.length; i++) {
            view[i] = weights[i].asReadOnlyBuffer();
        }
        return view;
    }

    /**
     * @return number of weights per weight vector, counting the bias term if present.
     */
    final int getWSize() {
        // For example, 1000 features with bias 1 give 1001 weights per vector; the same model with
        // bias -1 gives 1000.
        int wSize = getNrFeature();
        if (getBias() >= 0) {
            wSize++;
        }
        return wSize;
    }

    /**
     * @return number of weight vectors; a two-class model not solved with MCSVM_CS has one.
     */
    final int getnrW() {
        // For example, a three-class model has three vectors. A two-class model from the only
        // solver the header accepts has one vector, whose sign chooses between the two classes.
        int nrW = getNrClass();
        if (nrW == 2 && !"MCSVM_CS".equals(header.getSolverType())) {
            nrW = 1;
        }
        return nrW;
    }

    /**
     * @return size of dense weight vector(s).
     */
    final long getWeightCount() {
        // The cast to long keeps the product from overflowing int for large models; for example,
        // 1001 weights × 3 vectors gives 3003.
        return (long) getWSize() * getnrW();
    }

    ModelConfiguration getConfig() {
        return config;
    }

    Features.FeatureGenerator getFeatureGenerator() {
        return featureGenerator;
    }

    ConfidenceStrategy getConfidenceStrategy() {
        return confidenceStrategy;
    }

    ConfidenceBins getConfidenceBins() {
        return confidenceBins;
    }

    Categories getCategories() {
        return categories;
    }

    Lexicon getLexicon() {
        return lexicon;
    }
}
