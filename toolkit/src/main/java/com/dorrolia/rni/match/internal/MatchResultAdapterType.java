/*
 * Mutable bean that mirrors every part of a MatchResult, with a getter and setter for each, so
 * JAXB can marshal it under the XML type name MatchResult. MatchResultAdapter fills it and reads
 * it back. Each setter stores the given list or value as is, without copying or checking it.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB-friendly summary of a {@link com.dorrolia.rni.match.MatchResult}.
 */
@XmlType(namespace = "http://match.rni.dorrolia.com",
        name = "MatchResult")
public class MatchResultAdapterType {

    /**
     * Every field stays null, or 0.0 for the score, until it is set.
     */
    private MatchResult.Type type;
    private double score;
    /**
     * Span matches use the flattened SpanMatchAdapterType instead of SpanMatch, with start and end
     * integers in place of Span objects.
     */
    private List<SpanMatchAdapterType> spanMatches;
    private List<MatchResultToken> leftTokens;
    private List<MatchResultToken> rightTokens;
    private String leftName;
    private String rightName;
    /**
     * Final and other tuples are kept in separate lists with the same element type, so the list a
     * tuple sits in, not its content, tells which set it belongs to.
     */
    private List<MatchResultTuple> finalTuples;
    private List<MatchResultTuple> otherTuples;
    /**
     * Annotations and debugInfo carry the MatchResult's debugging data both ways through
     * MatchResultAdapter.
     */
    private List<MatchResultAnnotation> annotations;
    private String debugInfo;

    public MatchResult.Type getType() {
        return type;
    }

    public void setType(MatchResult.Type type) {
        this.type = type;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public List<SpanMatchAdapterType> getSpanMatches() {
        return spanMatches;
    }

    public void setSpanMatches(List<SpanMatchAdapterType> spanMatches) {
        this.spanMatches = spanMatches;
    }

    public List<MatchResultToken> getLeftTokens() {
        return leftTokens;
    }

    public void setLeftTokens(List<MatchResultToken> leftTokens) {
        this.leftTokens = leftTokens;
    }

    public List<MatchResultToken> getRightTokens() {
        return rightTokens;
    }

    public void setRightTokens(List<MatchResultToken> rightTokens) {
        this.rightTokens = rightTokens;
    }

    public List<MatchResultTuple> getFinalTuples() {
        return finalTuples;
    }

    public void setFinalTuples(List<MatchResultTuple> finalTuples) {
        this.finalTuples = finalTuples;
    }

    public List<MatchResultTuple> getOtherTuples() {
        return otherTuples;
    }

    public void setOtherTuples(List<MatchResultTuple> otherTuples) {
        this.otherTuples = otherTuples;
    }

    public String getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
    }

    public List<MatchResultAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<MatchResultAnnotation> annotations) {
        this.annotations = annotations;
    }

    public String getLeftName() {
        return leftName;
    }

    public void setLeftName(String leftName) {
        this.leftName = leftName;
    }

    public String getRightName() {
        return rightName;
    }

    public void setRightName(String rightName) {
        this.rightName = rightName;
    }
}
