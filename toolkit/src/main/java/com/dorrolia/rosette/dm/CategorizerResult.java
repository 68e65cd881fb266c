package com.dorrolia.rosette.dm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One category a categorizer found for a text: its label, score and confidence, the score each
 * feature contributed, and the features that explain it best.
 */
public final class CategorizerResult extends BaseAttribute {
    private final String label;
    private final double score;
    private final double confidence;
    private final Map<String, Double> perFeatureScores;
    private final List<String> explanationSet;

    private CategorizerResult(Builder builder) {
        this.label = builder.label;
        this.score = builder.score;
        this.confidence = builder.confidence;
        this.perFeatureScores = Collections.unmodifiableMap(new LinkedHashMap<>(builder.perFeatureScores));
        this.explanationSet = builder.explanationSet == null
                ? null : Collections.unmodifiableList(new ArrayList<>(builder.explanationSet));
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

    /**
     * @return score by feature; empty when none were given.
     */
    public Map<String, Double> getPerFeatureScores() {
        return perFeatureScores;
    }

    /**
     * @return the explaining features, most important first, or null when none were given.
     */
    public List<String> getExplanationSet() {
        return explanationSet;
    }

    /**
     * Builds a {@link CategorizerResult}.
     */
    public static class Builder {
        private final String label;
        private final double score;
        private double confidence;
        private Map<String, Double> perFeatureScores = Collections.emptyMap();
        private List<String> explanationSet;

        public Builder(String label, double score) {
            this.label = label;
            this.score = score;
        }

        public Builder confidence(double confidence) {
            this.confidence = confidence;
            return this;
        }

        public Builder perFeatureScores(Map<String, Double> scores) {
            this.perFeatureScores = scores;
            return this;
        }

        public Builder explanationSet(List<String> features) {
            this.explanationSet = features;
            return this;
        }

        public CategorizerResult build() {
            return new CategorizerResult(this);
        }
    }
}
