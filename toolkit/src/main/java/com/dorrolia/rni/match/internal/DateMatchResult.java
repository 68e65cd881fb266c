package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.explain.date.DateJsonExplainInfo;

import lombok.Generated;

public class DateMatchResult implements MatchScorer.Result<DateSpec> {
    private final Type type;
    private final double preSwapPenaltyScore;
    private final double swapPenaltyFactor;
    private final double preFinalBiasScore;
    private final double finalBias;
    private final double score;
    private final Component[] components;
    private final DateJsonExplainInfo explainInfo;

    public DateMatchResult(Type type, double preSwapPenaltyScore, double swapPenaltyFactor, double preFinalBiasScore, double finalBias,
                           double score, DateScorer.MatchComponent[] componentNames, double[] componentWeights, double[] componentScores,
                           DateJsonExplainInfo explainInfo) {
        this(type, preSwapPenaltyScore, swapPenaltyFactor, preFinalBiasScore, finalBias, score, makeComponents(componentNames, componentWeights, componentScores), explainInfo);
    }

    public DateMatchResult(Type type, double preSwapPenaltyScore, double swapPenaltyFactor, double score,
                           DateScorer.MatchComponent[] componentNames, double[] componentWeights, double[] componentScores,
                           DateJsonExplainInfo explainInfo) {
        this(type, preSwapPenaltyScore, swapPenaltyFactor, score, 1.0, score, componentNames, componentWeights, componentScores,
                explainInfo);
    }

    public DateMatchResult(double score) {
        this(Type.ORIGINAL, score, 1.0, score, 1.0, score, null, new DateJsonExplainInfo());
    }

    public DateMatchResult(double score, DateJsonExplainInfo explainInfo) {
        this(Type.ORIGINAL, score, 1.0, score, 1.0, score, null, explainInfo);
    }

    private DateMatchResult(Type type, double preSwapPenaltyScore, double swapPenaltyFactor, double preFinalBiasScore, double finalBias,
                            double score, Component[] components, DateJsonExplainInfo explainInfo) {
        this.type = type;
        this.preSwapPenaltyScore = preSwapPenaltyScore;
        this.swapPenaltyFactor = swapPenaltyFactor;
        this.preFinalBiasScore = preFinalBiasScore;
        this.finalBias = finalBias;
        this.score = score;
        this.components = components;
        if (!(explainInfo.isEmpty()) && (explainInfo.getFinalScore() != score)) {
            explainInfo = explainInfo.rescore(score);
        }
        this.explainInfo = explainInfo;
    }

    public static DateMatchResult makeZeroResult() {
        return new DateMatchResult(0.0);
    }

    public static DateMatchResult makeDisjointResult() {
        return makeDisjointResult(new DateJsonExplainInfo());
    }

    public static DateMatchResult makeDisjointResult(DateJsonExplainInfo explainInfo) {
        return new DateMatchResult(0.0, explainInfo).withType(Type.DISJOINT)
                .withComponents(makeComponent("DISJOINT MATCH", 1.0, 0.0));
    }

    public static DateMatchResult makeExactResult() {
        return makeExactResult(new DateJsonExplainInfo());
    }

    public static DateMatchResult makeExactResult(DateJsonExplainInfo explainInfo) {
        return new DateMatchResult(1.0, explainInfo).withType(Type.EXACT)
                .withComponents(makeComponent("EXACT MATCH", 1.0, 1.0));
    }

    private static Component[] makeComponents(DateScorer.MatchComponent[] names, double[] weights, double[] scores) {
        if ((names.length != weights.length) || (weights.length != scores.length)) {
            throw new IllegalArgumentException(String.format("Name, weight, and score arrays are of unequal length: %d, %d, %d (respectively)",
                    names.length, weights.length, scores.length));
        }
        Component[] ret = new Component[names.length];
        for (int i = 0; i < names.length; i++) {
            ret[i] = makeSingleComponent(names[i].name, weights[i], scores[i]);
        }

        return ret;
    }

    private static Component[] makeComponent(String name, double weight, double score) {
        return new Component[]{makeSingleComponent(name, weight, score)};
    }

    private static Component makeSingleComponent(String name, double weight, double score) {
        return new Component(name, weight, score);
    }

    private DateMatchResult withType(Type type) {
        return new DateMatchResult(type, preSwapPenaltyScore, swapPenaltyFactor, preFinalBiasScore, finalBias,
                score, components, explainInfo);
    }

    DateMatchResult withPenaltyData(Type type, double swapPenaltyFactor, double preSwapPenaltyScore) {
        return new DateMatchResult(type, preSwapPenaltyScore, swapPenaltyFactor,
                preSwapPenaltyScore * swapPenaltyFactor, finalBias,
                preSwapPenaltyScore * swapPenaltyFactor, components, explainInfo);
    }

    DateMatchResult withFinalBias(double finalBias, double score) {
        return new DateMatchResult(type, preSwapPenaltyScore, swapPenaltyFactor, preFinalBiasScore, finalBias,
                score, components, explainInfo);
    }

    DateMatchResult withComponents(Component[] components) {
        return new DateMatchResult(type, preSwapPenaltyScore, swapPenaltyFactor, preFinalBiasScore, finalBias,
                score, components, explainInfo);
    }

    @Override
    public double getScore() {
        return score;
    }

    @Generated
    public Type getType() {
        return type;
    }

    @Generated
    public double getPreSwapPenaltyScore() {
        return preSwapPenaltyScore;
    }

    @Generated
    public double getSwapPenaltyFactor() {
        return swapPenaltyFactor;
    }

    @Generated
    public double getPreFinalBiasScore() {
        return preFinalBiasScore;
    }

    @Generated
    public double getFinalBias() {
        return finalBias;
    }

    @Generated
    public Component[] getComponents() {
        return components;
    }

    @Generated
    public DateJsonExplainInfo getExplainInfo() {
        return explainInfo;
    }

    public enum Type {
        EXACT, ORIGINAL, DISJOINT, FIRST_SWAP, SECOND_SWAP, BOTH_SWAP
    }

    static class Component {
        private final String name;
        private final double weight;
        private final double score;

        @Generated
        public Component(String name, double weight, double score) {
            this.name = name;
            this.weight = weight;
            this.score = score;
        }

        @Generated
        public String getName() {
            return name;
        }

        @Generated
        public double getWeight() {
            return weight;
        }

        @Generated
        public double getScore() {
            return score;
        }
    }
}
