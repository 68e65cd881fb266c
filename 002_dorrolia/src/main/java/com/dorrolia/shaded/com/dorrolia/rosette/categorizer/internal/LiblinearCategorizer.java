/*
 * Scores an input against a linear model's per-class weight vectors and returns one Result per
 * category, sorted. categorize builds features from the input with the model's feature generator
 * and maps them to indices through the lexicon. predictValues then sums weight times value for
 * each class, reading weights from one or more FloatBuffer chunks. Two-class models hold a single
 * weight vector, so the second class is derived by negating the first score. When the CONFIDENCE
 * option is set, the model's confidence strategy turns raw scores into confidences, and validate
 * at construction rejects configurations that strategy cannot serve.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.de.bwaldvogel.liblinear.Feature;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class LiblinearCategorizer implements Categorizer {
    private final CategorizerModel model;
    private final EnumSet<CategorizerOption> options;
    private final ImmutableLexicon lexicon;
    private final Categories categories;
    private final ModelConfiguration config;
    private final Features.FeatureGenerator featureGenerator;
    private final CategorizerModel.ConfidenceStrategy confidenceStrategy;
    private final ConfidenceBins confidenceBins;
    /**
     * Length of the first weight buffer; every chunk is taken to hold this many weights, so a flat
     * weight index w lives in chunk w / chunkSize at offset w % chunkSize.
     */
    private final int chunkSize;
    /**
     * Weights are laid out feature-major: for a 1-based feature index idx and class i, the flat
     * position is (idx - 1) * nrW + i.
     */
    private final FloatBuffer[] weights;

    /**
     * Loads the model from a directory and delegates to the model-based constructor.
     */
    LiblinearCategorizer(Path modelDir, EnumSet<CategorizerOption> options)
            throws IOException {
        this(new CategorizerModel(modelDir), options);
    }

    /**
     * Copies the options so later changes to the caller's set do not alter this categorizer, pulls
     * all model parts into fields, and validates them before use. The model must supply at least
     * one weight buffer because chunkSize is read from the first.
     */
    LiblinearCategorizer(CategorizerModel model,
                         final EnumSet<CategorizerOption> options) {
        this.options = EnumSet.copyOf(options);
        this.model = model;
        this.lexicon = model.getLexicon();
        this.categories = model.getCategories();

        this.config = model.getConfig();
        this.featureGenerator = model.getFeatureGenerator();

        this.confidenceStrategy = model.getConfidenceStrategy();
        this.confidenceBins = model.getConfidenceBins();

        this.weights = model.getWeights();
        this.chunkSize = weights[0].limit();

        validate();
    }

    /**
     * Fails fast on combinations that would break prediction: a category literally named UNKNOWN,
     * a two-class model whose categories file does not list exactly two, and a calibration
     * strategy with no confidence bins. Binning strategies need bins even when CONFIDENCE is off,
     * while scaling strategies need them only when CONFIDENCE is requested.
     */
    private void validate() {
        if (this.categories.getCategories().contains("UNKNOWN")) {
            throw new RosetteRuntimeException("UNKNOWN is reserved! the category must be renamed!");
        }
        if (model.getNrClass() == 2 && this.categories.getCategories().size() != 2) {
            throw new RosetteRuntimeException("model has 2 categories; categories file must have exactly 2 as well");
        }
        if ((confidenceStrategy == CategorizerModel.ConfidenceStrategy.BINNING
                || confidenceStrategy == CategorizerModel.ConfidenceStrategy.NORMALIZED_BINNING)
                && confidenceBins == null) {
            throw new RosetteRuntimeException("A confidence bins file must be specified for ConfidenceStrategy.BINNING!");
        }
        if ((confidenceStrategy == CategorizerModel.ConfidenceStrategy.SCALING
                || confidenceStrategy == CategorizerModel.ConfidenceStrategy.NORMALIZED_SCALING)
                && confidenceBins == null && options.contains(CategorizerOption.CONFIDENCE)) {
            throw new RosetteRuntimeException("A confidence bins file must be specified for ConfidenceStrategy." + confidenceStrategy + "!");
        }
    }

    CategorizerModel getModel() {
        return model;
    }

    @Override
    public List<Result> categorize(CategorizerInput input) {
        // Features come from the input through the model's feature generator and are then
        // converted to liblinear features through the lexicon.
        Features features = new Features(featureGenerator, input);
        List<Feature> x = features.toLibLinear(lexicon, false);
        return categorize(x);
    }

    /**
     * An input with no features yields the configured unknown-category results instead of running
     * the model.
     */
    List<Result> categorize(List<Feature> input) {
        if (input.isEmpty()) {
            return Result.createUnknownResults(config.getUnknownCategory());
        }
        return predictValues(model, input);
    }

    /**
     * Computes each class score as the dot product of the sparse input with that class's weight
     * vector, optionally records per-feature contributions, then adds confidences and sorts.
     */
    private List<Result> predictValues(CategorizerModel model, List<Feature> x) {
        int nrClass = model.getNrClass();
        // A two-class model stores one weight vector (nrW = 1); any other class count stores one
        // vector per class.
        int nrW = nrClass;
        if (nrClass == 2) {
            nrW = 1;
        }

        // With a non-negative bias the bias term occupies one extra feature index, nrFeature + 1,
        // so that index must also pass the range check below.
        int nrFeatures = model.getNrFeature();
        if (model.getBias() >= 0) {
            nrFeatures++;
        }

        final List<Result> results = Lists.newArrayList();
        for (int i = 0; i < nrW; i++) {
            // One Result per stored weight vector, labelled by category ordinal i.
            Result result = new Result(categories.getCategory(i));
            results.add(result);
        }

        for (Feature lx : x) {
            int idx = lx.getIndex();
            // ignore feature if it's outside our feature set and we have no bias
            if (idx <= nrFeatures) {
                for (int i = 0; i < nrW; i++) {
                    Result result = results.get(i);
                    // Long arithmetic keeps the product from overflowing int before it is split
                    // into chunk and offset.
                    long weightIndex = (long) (idx - 1) * nrW + i;
                    double weight;
                    if (weights.length == 1) {
                        weight = weights[0].get((int) weightIndex);
                    } else {
                        // Example: idx 3, nrW 4, i 2 gives (3 - 1) * 4 + 2 = 10; with chunkSize 4
                        // that is chunk 2, offset 2.
                        int chunkIndex = (int) (weightIndex / chunkSize);
                        int offset = (int) (weightIndex % chunkSize);
                        weight = weights[chunkIndex].get(offset);
                    }
                    double value = lx.getValue();
                    double score = weight * value;
                    // Per-feature contributions, keyed by the lexicon text for idx, are recorded
                    // only when explanations are requested.
                    if (options.contains(CategorizerOption.EXPLANATIONS)) {
                        String text = lexicon.lookupOrdinal(idx);
                        result.updateFeatureScore(text, score);
                    }
                    result.setScore(result.getScore() + score);
                }
            }
        }

        // add flipped label if the model has only one weight vector
        if (nrClass == 2) {
            // The single weight vector scores category 0; category 1 gets the negated score and
            // negated per-feature contributions. Example: a score of 1.5 for category 0 gives -1.5
            // for category 1.
            Result predicted = results.get(0);
            Result other = new Result(categories.getCategory(1));
            other.setScore(-predicted.getScore());
            if (options.contains(CategorizerOption.EXPLANATIONS)) {
                for (String key : predicted.getPerFeatureScores().keySet()) {
                    other.updateFeatureScore(key, -predicted.getPerFeatureScores().get(key));
                }
            }
            // The positively scored label goes first, so index 0 holds the non-negative score; a
            // score of exactly 0 puts category 1 first.
            if (predicted.getScore() > 0) {
                results.add(1, other);
            } else {
                results.add(0, other);
            }
        }

        if (options.contains(CategorizerOption.CONFIDENCE)) {
            switch (confidenceStrategy) {
                case NONE:
                    break;
                // Softmax over the scores: scores 1 and 0 give e / (e + 1) ≈ 0.731 and 1 / (e + 1)
                // ≈ 0.269.
                case SIMPLE: {
                    double sum = 0.0;
                    for (Result result : results) {
                        sum += Math.exp(result.getScore());
                    }
                    for (Result result : results) {
                        result.setConfidence(Math.exp(result.getScore()) / sum);
                    }
                    break;
                }
                case LOGISTIC_REGRESSION: {
                    // Each score goes through the logistic function, e.g. score 0 gives 0.5 and
                    // score 2 gives about 0.881.
                    for (Result result : results) {
                        result.setConfidence(1. / (1. + Math.exp(-result.getScore())));
                    }
                    // For two classes the second confidence is set to the complement of the first
                    // so the pair sums to 1; with more classes the sigmoids are rescaled by their
                    // sum.
                    if (nrClass == 2) {
                        results.get(1).setConfidence(1. - results.get(0).getConfidence());
                    } else {
                        double sum = 0.0;
                        for (Result result : results) {
                            sum += result.getConfidence();
                        }
                        for (Result result : results) {
                            result.setConfidence(result.getConfidence() / sum);  // normalize probabilities so they add up to 1
                        }
                    }
                    break;
                }
                // Calibrated probabilities come from the bins for each result's category ordinal
                // and are not renormalized, so they need not sum to 1.
                case BINNING: {
                    for (Result result : results) {
                        int category = categories.getOrdinal(result.getLabel());
                        result.setConfidence(confidenceBins.getCalibratedProbability(category, result.getScore()));
                    }
                    break;
                }
                case NORMALIZED_BINNING: {
                    double sum = 0;
                    for (Result result : results) {
                        int category = categories.getOrdinal(result.getLabel());
                        result.setConfidence(confidenceBins.getCalibratedProbability(category, result.getScore()));
                        sum += result.getConfidence();
                    }
                    // If every calibrated probability is 0, each of the n results gets 1 / n
                    // instead of a division by zero.
                    if (sum == 0) {
                        double confidence = 1.0 / results.size();
                        for (Result result : results) {
                            result.setConfidence(confidence);
                        }
                    } else {
                        for (Result result : results) {
                            result.setConfidence(result.getConfidence() / sum);
                        }
                    }
                    break;
                }
                // The score is clamped to the category's [min, max] range and mapped linearly onto
                // [0, 1]. Example: min -2, max 2, score 1 gives (1 + 2) / 4 = 0.75; score 5 clamps
                // to 2 and gives 1.
                case SCALING: {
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
                    }
                    break;
                }
                // Same clamping and scaling as SCALING, then each value is divided by the sum
                // across results; an all-zero sum falls back to a uniform 1 / n.
                case NORMALIZED_SCALING: {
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
                    if (sum == 0) {
                        double confidence = 1.0 / results.size();
                        for (Result result : results) {
                            result.setConfidence(confidence);
                        }
                    } else {
                        for (Result result : results) {
                            result.setConfidence(result.getConfidence() / sum);
                        }
                    }
                    break;
                }
                // Reached for any strategy value without a branch above.
                default:
                    throw new RosetteRuntimeException("unknown confidenceStrategy: " + confidenceStrategy);
            }
        }

        // Sorts in descending order of Result's natural ordering, so the two-class insertion order
        // above is only provisional.
        results.sort(Collections.reverseOrder());

        return results;
    }

    @Override
    public LanguageCode getLangCode() {
        return config.getLangCode();
    }

    @Override
    public List<String> getCategories() {
        return categories.getCategories();
    }

}
