/*
 * Formats categorizer results as text or JSON for display. The feature-matrix path converts
 * internal Results into CategorizerResults, collects the per-feature scores into a table keyed by
 * feature name and then by category, and prints a fixed-width grid with one row per feature and a
 * final row of category totals. The other methods write tab-separated result lines, explanation
 * sets, or the results attached to an AnnotatedText and serialized as JSON.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.CategorizerResult;
import com.dorrolia.rosette.dm.ListAttribute;
import com.dorrolia.shaded.com.dorrolia.rosette.dm.jackson.AnnotatedDataModelModule;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Utilities for formatting the output of the categorizers.
 */
final class CategorizerUtils {
    private CategorizerUtils() {
    }

    /**
     * Features are collected from every result, not only the ones later shown as columns. The
     * TreeMap keeps the names alphabetical, which becomes the tie order after the stable sort
     * below.
     */
    private static Map<String, Map<String, Double>> getFeatureMatrix(List<CategorizerResult> results) {
        Map<String, Map<String, Double>> featureMatrix = Maps.newTreeMap();
        for (CategorizerResult result : results) {
            for (String feature : result.getPerFeatureScores().keySet()) {
                // If two results share a label, the later one's score for a feature replaces the
                // earlier one's.
                Map<String, Double> scores = featureMatrix.computeIfAbsent(feature, s -> Maps.<String, Double>newHashMap());
                scores.put(result.getLabel(), result.getPerFeatureScores().get(feature));
            }
        }
        return featureMatrix;
    }

    //format: a header line of category labels, then one line per feature with its score
    //in each category, then a line with the total score of each category
    static String getFormattedFeatureMatrix(List<CategorizerResult> results, int maxCategories) {

        //organized feature_name -> category_name -> score
        Map<String, Map<String, Double>> featureMatrix = getFeatureMatrix(results);

        //the length of the longest feature
        int maxFeatureLength = 0;
        for (String feature : featureMatrix.keySet()) {
            if (feature.length() > maxFeatureLength) {
                maxFeatureLength = feature.length();
            }
        }
        // A width of zero would produce the format "%0s", which Formatter rejects. An empty matrix
        // therefore still gets a one-character first column.
        if (maxFeatureLength == 0) {
            maxFeatureLength = 1;
        }

        //the names and scores of the categories
        List<String> categories = Lists.newArrayList();
        List<Double> totals = Lists.newArrayList();
        // Only the first maxCategories results become columns. Their overall scores form the
        // totals row.
        for (int i = 0; i < results.size() && i < maxCategories; ++i) {
            categories.add(results.get(i).getLabel());
            totals.add(results.get(i).getScore());
        }

        //make sure we have space for each category label and score
        List<Integer> widths = Lists.newArrayList();
        for (String category : categories) {
            // Columns are at least 8 characters wide, so a label such as "sports" still gets a
            // column of width 8.
            widths.add(Math.max(category.length(), 8));
        }
        String format = "%" + maxFeatureLength + "s";
        StringBuilder sb = new StringBuilder();
        // Blank padding over the feature-name column, so the labels line up above their score
        // columns.
        sb.append(String.format(format, ""));
        //draw the category header line
        for (int i = 0; i < categories.size(); ++i) {
            format = "%" + widths.get(i) + "s";
            sb.append(" ").append(String.format(format, categories.get(i)));
        }
        sb.append("\n");

        //get the feature names
        List<String> keys = Lists.newArrayList(featureMatrix.keySet());
        //sort by the feature score from the highest scored category
        final Map<String, Double> winningScores = results.isEmpty()
            ? Maps.<String, Double>newHashMap() : results.get(0).getPerFeatureScores();
        // Sorts in descending order of the first result's per-feature score, treating a missing
        // score as 0. List.sort is stable, so equal scores stay in alphabetical order.
        keys.sort((o1, o2) -> {
            Double s1 = winningScores.get(o1);
            if (s1 == null) {
                s1 = 0.0;
            }
            Double s2 = winningScores.get(o2);
            if (s2 == null) {
                s2 = 0.0;
            }
            if (s1 < s2) {
                return 1;
            } else if (s2 < s1) {
                return -1;
            }
            return 0;
        });
        //output a line for each feature
        for (String feature : keys) {
            List<Double> scores = Lists.newArrayList();
            for (String category : categories) {
                // Each row lists the feature's score for each shown category, in column order.
                scores.add(featureMatrix.get(feature).get(category));
            }
            sb.append(formatLine(feature, maxFeatureLength, widths, scores));
            sb.append("\n");
        }
        // output the line of category scores
        sb.append(formatLine("", maxFeatureLength, widths, totals));
        return sb.toString();
    }

    static String getFormattedFeatureMatrixFromResults(List<Result> results,
                                                       int explanationCount,
                                                       int maxCategories) {
        // explanationCount is passed to getExplanationSet for each result during conversion; the
        // result order is kept.
        return getFormattedFeatureMatrix(toCatResults(results, explanationCount), maxCategories);
    }

    private static String formatLine(String feature,
                                     int maxFeatureLength,
                                     List<Integer> widths,
                                     List<Double> scores) {
        StringBuilder sb = new StringBuilder();
        String format = "%" + maxFeatureLength + "s";
        sb.append(String.format(format, feature));
        for (int i = 0; i < scores.size(); ++i) {
            // Each score is right-aligned in its column with four decimals, so 0.5 in a width-8
            // column prints as "  0.5000".
            format = "%" + widths.get(i) + ".4f";
            sb.append(" ").append(String.format(format, scores.get(i)));
        }
        return sb.toString();
    }

    /**
     * @param results the results to display in the output
     * @return results written as "score, confidence, category", each followed by the features
     * of its explanation set, if it has one. Null results are skipped.
     */
    public static String getFormattedExplanationSet(List<CategorizerResult> results) {
        StringBuilder sb = new StringBuilder();
        for (CategorizerResult result : results) {
            if (result == null) {
                continue;
            }
            // One tab-indented line per result, then each explanation feature indented by two
            // tabs.
            sb.append(String.format("\t%f\t%f\t%s",
                                    result.getScore(),
                                    result.getConfidence(),
                                    result.getLabel()));
            sb.append('\n');
            if (result.getExplanationSet() != null) {
                for (String feature : result.getExplanationSet()) {
                    sb.append(String.format("\t\t%s", feature));
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * @param results the results to display in the output
     * @return results written as "category, score, confidence".
     * Empty string if results were empty.
     */
    public static String getFormattedResults(List<CategorizerResult> results) {
        StringBuilder sb = new StringBuilder();
        for (CategorizerResult result : results) {
            // Each result becomes one line of the form label, score and confidence, separated by
            // tabs.
            sb.append(appendFormat(result));
        }
        return sb.toString();
    }

    public static String getFormattedAdmResults(AnnotatedText input, List<CategorizerResult> results) {
        // The builder starts from the input document, and only the categorizer results are
        // replaced by the given list.
        final AnnotatedText.Builder builder = new AnnotatedText.Builder(input);
        ListAttribute.Builder<CategorizerResult> categorizerResults = new ListAttribute.Builder<>(CategorizerResult.class);
        categorizerResults.setItems(results);
        builder.categorizerResults(categorizerResults.build());
        // The mapper is set up with the annotated-data-model module so that AnnotatedText is
        // written in that model's JSON form.
        ObjectMapper objectMapper = AnnotatedDataModelModule.setupObjectMapper(new ObjectMapper());
        try {
            return objectMapper.writeValueAsString(builder.build());
        } catch (IOException e) {
            throw new RuntimeException("Couldn't serialize ADM to json");
        }
    }

    private static String appendFormat(CategorizerResult result) {
        StringBuilder sb = new StringBuilder();
        String prediction = result.getLabel();
        sb.append(prediction);
        sb.append('\t');
        // Score and confidence are always printed with six decimals, for example 0.250000.
        sb.append(String.format("%.6f", result.getScore()));
        sb.append('\t');
        sb.append(String.format("%.6f", result.getConfidence()));
        sb.append('\n');
        return sb.toString();
    }

    private static List<CategorizerResult> toCatResults(List<Result> results,
                                                        int explanationCount) {
        // Each internal Result is copied into an immutable CategorizerResult that carries its
        // label, score, per-feature scores, trimmed explanation set and confidence.
        return results.stream()
            .map(r -> new CategorizerResult.Builder(r.getLabel(), r.getScore())
                 .perFeatureScores(r.getPerFeatureScores())
                 .explanationSet(r.getExplanationSet(explanationCount))
                 .confidence(r.getConfidence()).build())
            .collect(Collectors.toList());
    }
}
