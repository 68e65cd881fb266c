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

/**
 * Does prediction directly with liblinear.
 */
public class LiblinearCategorizer implements Categorizer {
  private final CategorizerModel model;
  private final EnumSet<CategorizerOption> options;

  private final Lexicon lexicon;
  private final Categories categories;

  private final ModelConfiguration config;
  private final Features.FeatureGenerator featureGenerator;

  private final CategorizerModel.ConfidenceStrategy confidenceStrategy;
  private final ConfidenceBins confidenceBins;

  private final int chunkSize;

  private final FloatBuffer[] weights;

  LiblinearCategorizer(Path path, EnumSet<CategorizerOption> options) throws IOException {
    this(new CategorizerModel(path), options);
  }

  LiblinearCategorizer(CategorizerModel model, EnumSet<CategorizerOption> options) {
    this.options = EnumSet.copyOf(options);
    this.model = model;
    this.lexicon = model.getLexicon();
    this.categories = model.getCategories();
    this.config = model.getConfig();
    this.featureGenerator = model.getFeatureGenerator();
    this.confidenceStrategy = model.getConfidenceStrategy();
    this.confidenceBins = model.getConfidenceBins();
    this.weights = model.getWeights();
    // The first buffer's limit is taken as the size of every chunk, so a global weight offset
    // splits into chunk and position. For example, with chunkSize 1000, offset 2345 reads chunk 2,
    // position 345.
    this.chunkSize = weights[0].limit();

    validate();
  }

  private void validate() {
    // Empty input yields the unknown category, which defaults to this name, so a real category
    // with it could not be told apart.
    if (categories.getCategories().contains("UNKNOWN")) {
      throw new RosetteRuntimeException("UNKNOWN is reserved! the category must be renamed!");
    }

    // A binary model stores one weight vector, and the second category is derived as its negation,
    // so exactly two names are needed.
    if (model.getNrClass() == 2 && categories.getCategories().size() != 2) {
      throw new RosetteRuntimeException("model has 2 categories; categories file must have exactly 2 as well");
    }

    if ((confidenceStrategy == CategorizerModel.ConfidenceStrategy.BINNING
        || confidenceStrategy == CategorizerModel.ConfidenceStrategy.NORMALIZED_BINNING)
        && confidenceBins == null) {
      throw new RosetteRuntimeException("A confidence bins file must be specified for "
                                        + "ConfidenceStrategy.BINNING!");
    }
    if ((confidenceStrategy == CategorizerModel.ConfidenceStrategy.SCALING
        || confidenceStrategy == CategorizerModel.ConfidenceStrategy.NORMALIZED_SCALING)
        && confidenceBins == null && options.contains(CategorizerOption.CONFIDENCE)) {
      throw new RosetteRuntimeException("A confidence bins file must be specified for "
                                        + "ConfidenceStrategy." + confidenceStrategy + "!");
    }
  }

  CategorizerModel getModel() {
    return model;
  }

  @Override
  public List<Result> categorize(CategorizerInput input) {
    Features features = new Features(featureGenerator, input);
    List<Feature> x = features.toLibLinear(lexicon, false);
    return categorize(x);
  }

  /**
   * Runs a model against a given list of features and returns categorization results.
   *
   * @param input list of features to classify
   * @return list of category results
   */
  List<Result> categorize(List<Feature> input) {
    // With no known features there is nothing to score, so the configured unknown category is
    // returned.
    if (input.isEmpty()) {
      return Result.createUnknownResults(config.getUnknownCategory());
    }

    return predictValues(model, input);
  }

  /**
   * Applies a model against a set of features and returns categorization
   * results.
   *
   * @param model    model with populated findings
   * @param x        list of feature/value pairs
   * @return list of category results
   */
  private List<Result> predictValues(CategorizerModel model,
                                     List<Feature> x) {

    int nrClass = model.getNrClass();
    // nrW is the number of weight columns per feature: one for a binary model, one per class
    // otherwise.
    int nrW = nrClass;
    if (nrClass == 2) {
      nrW = 1;
    }

    // The bias is represented in the document as a feature kept outside of
    // the official feature limits for the model. So if the bias is active in
    // the model, we compensate for it here.
    int nrFeatures = model.getNrFeature();
    if (model.getBias() >= 0) {
      nrFeatures++;
    }

    List<Result> results = Lists.newArrayList();
    for (int i = 0; i < nrW; i++) {
      final Result result = new Result(categories.getCategory(i));
      results.add(result);
    }

    for (Feature lx : x) {
      final int idx = lx.getIndex();

      // Indices are 1-based, and any index past the last feature (the bias slot included) has no
      // weights, so it is skipped.
      if (idx <= nrFeatures) {
        for (int i = 0; i < nrW; i++) {
          Result result = results.get(i);

          // Weights are stored feature-major: row idx-1, column i. For example, nrW 3, idx 5, i 2
          // gives offset 14. The multiplication is in long so large models don't overflow int
          // before chunking.
          final long offset = (long)(idx - 1) * nrW + i;
          final double weight;

          if (weights.length == 1) {
            weight = weights[0].get((int) offset);
          } else {
            weight = weights[(int) (offset / chunkSize)].get((int) (offset % chunkSize));
          }

          final double value = lx.getValue();
          final double score = weight * value;

          if (options.contains(CategorizerOption.EXPLANATIONS)) {
            // This needs a lexicon built with ordinal lookup allowed, otherwise lookupOrdinal
            // throws.
            final String text = lexicon.lookupOrdinal(idx);
            result.updateFeatureScore(text, score);
          }

          // add score
          result.setScore(result.getScore() + score);
        }
      }
    }

    // binary categorization
    if (nrClass == 2) {
      // we have only one weight vector, equivalent to the positive
      // category. To fake it as a results prediction, we create
      // the equivalent of the negative category (equal and opposite).
      Result predicted = results.get(0);
      // Category 1 is the negative side and gets the exact negated score and per-feature scores.
      Result other = new Result(categories.getCategory(1));
      other.setScore(-predicted.getScore());

      if (options.contains(CategorizerOption.EXPLANATIONS)) {
        for (String key : predicted.getPerFeatureScores().keySet()) {
          other.updateFeatureScore(key, -predicted.getPerFeatureScores().get(key));
        }
      }

      // The higher score goes first. A score of exactly zero puts the negative category first.
      if (predicted.getScore() > 0) {
        results.add(1, other);
      } else {
        results.add(0, other);
      }
    }

    // Confidence is computed on the list before the final sort, so it sees this insertion order.
    if (options.contains(CategorizerOption.CONFIDENCE)) {
      confidenceStrategy.computeConfidence(results, categories, confidenceBins);
    }

    // Sorts in descending order by Result's natural ordering.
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
