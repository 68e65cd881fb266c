package com.dorrolia.rni.match.internal.explain.name;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.internal.explain.JsonExplainInfo;
import com.dorrolia.rni.match.internal.explain.ScoreAdjustment;
import com.dorrolia.rni.match.internal.explain.SpanMatchScoreTuple;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.SortedSet;

/**
 * A JsonExplainInfo class for Name data. Note that it does not keep the actual Name data structure, it uses
 * @NameInputInfo to contain the Name elements.
 *
 */
public class NameJsonExplainInfo extends JsonExplainInfo<NameInputInfo, SpanMatchScoreTuple, ScoreAdjustment> {
    /**
     * Constructor for the deserializer; also used as the fallback when deserialization fails.
     */
    public NameJsonExplainInfo() {
        // Leaves the inputs to the base class defaults.
        super();
    }

    /**
     * Creates explain info for the two names with a score of 0.0.
     * @param left
     * @param right
     */
    public NameJsonExplainInfo(Name left, Name right) {
        // The score of 0.0 can be replaced later through rescore.
        this(left, right, 0.0);
    }

    /**
     * Creates explain info for the two names with the given score.
     *
     * @param left
     * @param right
     * @param score
     */
    public NameJsonExplainInfo(Name left, Name right, double score) {
        // The token lists of both inputs start empty.
        super(score);
        leftInput = new NameInputInfo(left);
        rightInput = new NameInputInfo(right);
    }

    /**
     * The full constructor.
     */
    public NameJsonExplainInfo(NameInputInfo left,
                               NameInputInfo right,
                               SortedSet<SpanMatchScoreTuple> scoreTuples,
                               List<ScoreAdjustment> scoreAdjustments,
                               double finalScore) {
        super(left, right, scoreTuples, scoreAdjustments, finalScore);
    }

    /**
     * Only a JsonProcessingException is caught. It is logged and an empty instance is returned, so
     * callers get no exception for malformed JSON. Other exceptions still propagate.
     */
    public static NameJsonExplainInfo deserialize(String explainInfo) {
        try {
            return getMapper().readValue(explainInfo, NameJsonExplainInfo.class);
        } catch (JsonProcessingException e) {
            LOG.warn("Error deserializing explain info string: ", e);
            return new NameJsonExplainInfo();
        }
    }

    /**
     * Returns a new NameJsonExplainInfo with the same inputs, tuples and adjustments and the given final score.
     *
     * @param finalScore
     * @return
     */
    @Override
    public NameJsonExplainInfo rescore(double finalScore) {
        // Builds a new object and leaves this instance's fields unchanged.
        return new NameJsonExplainInfo(leftInput, rightInput, scoreTuples, scoreAdjustments, finalScore);
    }

    /**
     * Records the tuple with a null realWorldId.
     */
    public void addTuple(double scoreInIsolation, double scoreInContext, String leftLatnToken, String rightLatnToken,
                         boolean marked, SpanMatch.Reason reason, int leftMin, int leftMax, int rightMin, int rightMax) {
        addTuple(scoreInIsolation, scoreInContext, leftLatnToken, rightLatnToken,
                marked, reason, null, leftMin, leftMax, rightMin, rightMax);
    }

    public void addTuple(double scoreInIsolation, double scoreInContext, String leftLatnToken, String rightLatnToken,
                         boolean marked, SpanMatch.Reason reason, String realWorldId,
                         int leftMin, int leftMax, int rightMin, int rightMax) {
        SpanMatchScoreTuple tuple = new SpanMatchScoreTuple(scoreInIsolation, scoreInContext, leftLatnToken,
                rightLatnToken, marked, reason, realWorldId, leftMin, leftMax, rightMin, rightMax);
        if (marked) {
            // Sets compare on the contents rather than the identity, so an equal tuple may already be in the
            // set; remove it so that this one takes its place.
            scoreTuples.remove(tuple);
        }
        // For an unmarked tuple, add keeps any entry the set already holds as equal, so the first
        // one recorded stays.
        scoreTuples.add(tuple);
    }

    /**
     * Records a score adjustment, showing the score before and after the given parameter was applied.
     */
    public void addScoreAdjustment(double oldScore, double newScore, String parameter) {
        // Adjustments are kept in call order, so the list reads as the sequence of score changes.
        scoreAdjustments.add(new ScoreAdjustment(oldScore, newScore, parameter));
    }

    @Override
    public NameInputInfo getDefaultInput() {
        // Gives an empty input with all its fields null.
        return new NameInputInfo();
    }
}

/* vim:set et sw=4 sts=4: */
