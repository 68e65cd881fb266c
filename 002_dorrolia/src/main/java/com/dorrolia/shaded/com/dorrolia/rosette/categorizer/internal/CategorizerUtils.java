/*
 * Formats categorizer results as text for display: a tab-separated score list, an explanation
 * listing, a padded per-feature score table, or annotated-data-model JSON. The table path first
 * inverts the results into a feature-by-category matrix. It then derives column widths, orders
 * rows by the top result's scores, and renders each row plus a totals row through formatLine. The
 * methods are static and keep no state.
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

final class CategorizerUtils {

    private CategorizerUtils() {
    }

    /**
     * Inverts per-result feature scores into feature to (label to score); the outer TreeMap keeps
     * features alphabetical, and a repeated label overwrites the earlier score for that feature.
     */
    private static Map<String, Map<String, Double>> getFeatureMatrix(List<CategorizerResult> results) {
        Map<String, Map<String, Double>> featureMatrix = Maps.newTreeMap();

        for (CategorizerResult result : results) {
            for (String feature : result.getPerFeatureScores().keySet()) {
                Map<String, Double> scores = featureMatrix.computeIfAbsent(feature, s -> Maps.newHashMap());
                scores.put(result.getLabel(), result.getPerFeatureScores().get(feature));
            }
        }

        return featureMatrix;
    }




    /**
     *
     * Serializes the results to a string, showing the per-feature scores
     * for each class.
     * @param results The categorization results.
     * @param maxCategories The maximum number of categories to show.
     * @return A human-readable string showing the per-feature scores for each class.
     */
    static String getFormattedFeatureMatrix(List<CategorizerResult> results, int maxCategories) {
        // row labels
        Map<String, Map<String, Double>> featureMatrix = getFeatureMatrix(results);

        // Row labels are right-aligned to the longest feature name.
        int maxFeatureLength = 0;
        for (String feature : featureMatrix.keySet()) {
            if (feature.length() > maxFeatureLength) {
                maxFeatureLength = feature.length();
            }
        }

        // Kept at least 1 because a zero width would build the format %0s, which Formatter
        // rejects.
        if (maxFeatureLength == 0) {
            maxFeatureLength = 1;
        }

        // column labels
        List<String> categories = Lists.newArrayList();
        List<Double> totals = Lists.newArrayList();
        // Columns are the first maxCategories results in list order, and each column's total is
        // that result's overall score.
        for (int i = 0; i < results.size() && i < maxCategories; i++) {
            categories.add(results.get(i).getLabel());
            totals.add(results.get(i).getScore());
        }

        List<Integer> widths = Lists.newArrayList();
        for (String category : categories) {
            // Each column is at least eight characters so a %8.4f score fits; a label like
            // TECHNOLOGY widens its column to 10.
            widths.add(Math.max(category.length(), 8));
        }

        // first line: top header
        String format = "%" + maxFeatureLength + "s";
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(format, ""));
        sb.append(" ");
        for (int i = 0; i < categories.size(); i++) {
            format = "%" + widths.get(i) + "s";
            sb.append(String.format(format, categories.get(i)));
            sb.append(" ");
        }
        sb.append("\n");

        // second line and beyond: column header, feature scores
        List<String> keys = Lists.newArrayList(featureMatrix.keySet());

        // Rows are ordered by the first result's feature scores, highest first, and features that
        // result lacks count as 0; List.sort is stable, so ties keep the alphabetical order from
        // the TreeMap.
        final Map<String, Double> f = results.isEmpty()
            ? Maps.<String, Double>newHashMap() : results.get(0).getPerFeatureScores();

        keys.sort((o1, o2) -> {
            Double s1 = f.get(o1);
            if (s1 == null) {
                s1 = 0.0;
            }
            Double s2 = f.get(o2);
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

        for (String feature : keys) {
            List<Double> scores = Lists.newArrayList();
            for (String category : categories) {
                // A feature that a shown category did not score yields null here, which the float
                // format prints as null rather than as a number.
                scores.add(featureMatrix.get(feature).get(category));
            }

            sb.append(formatLine(feature, maxFeatureLength, widths, scores));
            sb.append("\n");
        }

        // The final row has a blank label and holds each column's total score.
        sb.append(formatLine("", maxFeatureLength, widths, totals));

        return sb.toString();
    }

    /**
     * Results are converted first, and explanationCount only shapes the explanation sets, which
     * the table does not use.
     */
    static String getFormattedFeatureMatrixFromResults(List<Result> results, int explanationCount, int maxCategories) {
        return getFormattedFeatureMatrix(toCatResults(results, explanationCount), maxCategories);
    }

    /**
     * Loops over scores, so widths must have at least as many entries; each score is right-aligned
     * with four decimals.
     */
    private static String formatLine(String feature, int maxFeatureLength, List<Integer> widths, List<Double> scores) {
        StringBuilder sb = new StringBuilder();
        String format = "%" + maxFeatureLength + "s";
        sb.append(String.format(format, feature));
        sb.append(" ");
        for (int i = 0; i < scores.size(); i++) {
            format = "%" + widths.get(i) + ".4f";
            sb.append(String.format(format, scores.get(i)));
            sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * Serializes a set of explanations.
     * @param results The categorization results.
     * @return A human-readable string showing the explanation sets for each class.
     */
    public static String getFormattedExplanationSet(List<CategorizerResult> results) {
        StringBuilder sb = new StringBuilder();
        for (CategorizerResult result : results) {
            // Null entries are skipped; each result prints score, confidence and label, then its
            // explanation features indented one tab further.
            if (result == null) {
                continue;
            }
            sb.append(String.format("\t%f\t%f\t%s", result.getScore(), result.getConfidence(), result.getLabel()));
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
     *
     * @param results The categorization results.
     * @return A human-readable string, one line per result, showing the label and associated score.
     */
    public static String getFormattedResults(List<CategorizerResult> results) {
        StringBuilder sb = new StringBuilder();
        for (CategorizerResult result : results) {
            sb.append(appendFormat(result));
        }

        return sb.toString();
    }

    public static String getFormattedAdmResults(AnnotatedText input, List<CategorizerResult> results) {
        // Copies the input text into a builder and attaches the results as a list attribute, then
        // serializes with an ObjectMapper set up by the data-model module.
        AnnotatedText.Builder builder = new AnnotatedText.Builder(input);
        ListAttribute.Builder<CategorizerResult> categorizerResults = new ListAttribute.Builder<>(CategorizerResult.class);
        categorizerResults.setItems(results);
        builder.categorizerResults(categorizerResults.build());
        ObjectMapper objectMapper = AnnotatedDataModelModule.setupObjectMapper(new ObjectMapper());
        try {
            return objectMapper.writeValueAsString(builder.build());
        } catch (IOException e) {
            // A serialization failure becomes an unchecked exception.
            throw new RuntimeException("Couldn't serialize ADM to json");
        }

    }

    /**
     * One line per result: label, score and confidence separated by tabs, with the numbers to six
     * decimals.
     */
    private static String appendFormat(CategorizerResult result) {
        StringBuilder sb = new StringBuilder();
        String prediction = result.getLabel();
        sb.append(prediction);
        sb.append('\t');
        sb.append(String.format("%.6f", result.getScore()));
        sb.append('\t');
        sb.append(String.format("%.6f", result.getConfidence()));
        sb.append('\n');

        return sb.toString();
    }

    /**
     * Rebuilds each internal Result as a CategorizerResult, passing explanationCount through to
     * getExplanationSet.
     */
    private static List<CategorizerResult> toCatResults(List<Result> results, int explanationCount) {
        return results.stream()
            .map(r -> new CategorizerResult.Builder(r.getLabel(), r.getScore())
                .perFeatureScores(r.getPerFeatureScores())
                .explanationSet(r.getExplanationSet(explanationCount))
                .confidence(r.getConfidence())
                .build())
            .collect(Collectors.toList());
    }
}
