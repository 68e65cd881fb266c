/*
 * Holds one category label with a score, a confidence and per-feature scores for a categorization.
 * The factories build single-element lists for rule hits and unknown input, with confidence 1.0
 * and score 0.0. Results compare by confidence, then by score. The explanation set ranks the
 * recorded feature scores and keeps only the positive ones.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.google.common.base.Functions;
import com.dorrolia.shaded.com.google.common.base.MoreObjects;
import com.dorrolia.shaded.com.google.common.collect.ImmutableMap;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.shaded.com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A container class for each categorization result.
 */
public class Result implements Comparable<Result> {
    private final String label;
    private double score;
    private double confidence;
    /**
     * Filled through updateFeatureScore and read by getExplanationSet.
     */
    private final Map<String, Double> perFeatureScores;

    /**
     * Create a new result object with cleared scores.
     * @param cat category
     */
    public Result(String cat) {
        label = cat;
        perFeatureScores = Maps.newHashMap();
    }

    static List<Result> createRuleBasedResults(String ruleCat) {
        Result result = new Result(ruleCat);
        result.score = 0.0;
        result.confidence = 1.0;
        return Lists.newArrayList(result);
    }

    /**
     * Used when no category applies; full confidence marks the result as final rather than a weak
     * guess.
     */
    static List<Result> createUnknownResults(String unknownCat) {
        Result result = new Result(unknownCat);
        result.score = 0.0;
        result.confidence = 1.0;
        return Lists.newArrayList(result);
    }

    static List<Result> createUnknownResults() {
        return createUnknownResults("UNKNOWN");
    }

    public String getLabel() {
        return label;
    }

    public double getScore() {
        return score;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setScore(double newScore) {
        score = newScore;
    }

    public void setConfidence(double newConfidence) {
        confidence = newConfidence;
    }

    public Map<String, Double> getPerFeatureScores() {
        // Returns a snapshot copy, so later feature-score updates are not visible through it.
        return ImmutableMap.<String, Double>builder().putAll(perFeatureScores).build();
    }

    void updateFeatureScore(String text, double score) {
        // A repeated feature text overwrites its earlier score.
        perFeatureScores.put(text, score);
    }

    /**
     * Returns the explanation set consisting of at most {@code numExplanationsDesired} most important features
     * from the input text.
     * @param numExplanationsDesired number of feature explanations desired
     * @return a list of feature keys with positive scores, highest score first
     */
    public List<String> getExplanationSet(int numExplanationsDesired) {
        List<String> result = Lists.newArrayList();
        if (perFeatureScores.isEmpty() || numExplanationsDesired < 1) {
            return result;
        }
        List<String> keys = Lists.newArrayList((Iterable<String>) perFeatureScores.keySet());
        // Sorts keys by their score, highest first.
        Comparator<String> valueComparator = Ordering.natural().reverse().onResultOf(Functions.forMap(perFeatureScores));
        Collections.sort(keys, valueComparator);

        // Example: with scores a=2.0, b=-1.0, c=0.5 and 2 wanted, the sort gives a, c, b and the
        // result is [a, c]. With 5 wanted, the result is still [a, c], because scores of 0 or less
        // are skipped.
        for (int i = 0; i < perFeatureScores.size() && result.size() < numExplanationsDesired; ++i) {
            String key = keys.get(i);
            double score = perFeatureScores.get(key);
            if (score > 0) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Ascending order, so an ascending sort puts the most confident result last. Equal confidences
     * fall back to score. A NaN in either field makes both comparisons false and counts as equal.
     */
    @Override
    public int compareTo(Result o) {
        // ordered by confidence first, then by score
        if (confidence < o.confidence) {
            return -1;
        } else if (confidence > o.confidence) {
            return 1;
        } else if (score < o.score) {
            return -1;
        } else if (score > o.score) {
            return 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        // Score and per-feature scores are left out of the text.
        return MoreObjects.toStringHelper(this)
                .add("label", getLabel())
                .add("confidence", getConfidence())
                .toString();
    }
}
