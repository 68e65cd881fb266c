/*
 * Collects the date matcher's explain data: input info for the left and right dates, a sorted set
 * of per-component score tuples, a list of score adjustments and a final score, all held in the
 * JsonExplainInfo base. The scorer fills it step by step through addTuple and addScoreAdjustment.
 * rescore returns a new instance with a different final score, and deserialize rebuilds an
 * instance from its JSON text.
 */
package com.dorrolia.rni.match.internal.explain.date;

import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.DateScorer;
import com.dorrolia.rni.match.internal.explain.JsonExplainInfo;
import com.dorrolia.rni.match.internal.explain.ScoreAdjustment;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.SortedSet;

import lombok.EqualsAndHashCode;

/** Class representing data stored for Date matcher explain information. */
@EqualsAndHashCode(callSuper = true)
public class DateJsonExplainInfo extends JsonExplainInfo<DateInputInfo, DateScoreTuple, ScoreAdjustment> {

    // Default constructor needed for Jackson
    public DateJsonExplainInfo() {
        super();
    }

    /**
     * Turns each DateSpec into a DateInputInfo and leaves the final score at the base class
     * default.
     */
    public DateJsonExplainInfo(DateSpec left, DateSpec right) {
        super();
        this.leftInput = new DateInputInfo(left);
        this.rightInput = new DateInputInfo(right);
    }

    /**
     * Same as the two-argument constructor, but the final score is passed to the base class.
     */
    public DateJsonExplainInfo(DateSpec left, DateSpec right, double score) {
        super(score);
        this.leftInput = new DateInputInfo(left);
        this.rightInput = new DateInputInfo(right);
    }


    /**
     * Takes ready-built parts; rescore uses this constructor to carry over the current data.
     */
    public DateJsonExplainInfo(DateInputInfo left, DateInputInfo right,
                               SortedSet<DateScoreTuple> scoreTuples,
                               List<ScoreAdjustment> scoreAdjustments,
                               double finalScore) {
        super(left, right, scoreTuples, scoreAdjustments, finalScore);
    }

    /**
     * Static method that attempts to deserialize the explain data stored in the string.
     * If the data cannot be parsed, that deserialization error is logged and a default
     * blank DateJsonExplainInfo object is returned.
     *
     * @param explainInfo the String version of the explain information
     * @return an explain information object
     */
    public static DateJsonExplainInfo deserialize(final String explainInfo) {
        DateJsonExplainInfo jsonExplainInfo;

        try {
            // getMapper and LOG come from the base class.
            jsonExplainInfo = getMapper().readValue(explainInfo, DateJsonExplainInfo.class);
        } catch (JsonProcessingException je) {
            // A JsonProcessingException covers both malformed text and JSON that does not fit the
            // class. Callers receive a blank object instead of an exception.
            LOG.warn("Error deserializing DateJsonExplainInfo: ", je);
            jsonExplainInfo = new DateJsonExplainInfo();
        }
        return jsonExplainInfo;
    }

    /**
     * The arguments are reordered for DateScoreTuple, which takes the score first and the weight
     * after the marked flag. The day difference is stored as given and may be null.
     */
    public void addTuple(double weight, double score, boolean marked, String leftValue,
                         String rightValue, DateScorer.MatchComponent component, Long dayDifference) {
        DateScoreTuple tuple = new DateScoreTuple(score, leftValue, rightValue,
                                                  marked, weight, component, dayDifference);
        addTuple(tuple, marked);
    }

    /**
     * Same as the method above, but builds the tuple without a day difference.
     */
    public void addTuple(double weight, double score, boolean marked, String leftValue,
                         String rightValue, DateScorer.MatchComponent component) {
        DateScoreTuple tuple = new DateScoreTuple(score, leftValue, rightValue,
                                                  marked, weight, component);
        addTuple(tuple, marked);
    }

    // A marked tuple replaces any equal tuple already present.
    private void addTuple(DateScoreTuple tuple, boolean marked) {
        // A set's add leaves an existing equal element in place, so the equal tuple is removed
        // first to let the marked tuple take its place.
        if (marked) {
            scoreTuples.remove(tuple);
        }
        scoreTuples.add(tuple);
    }

    public void addScoreAdjustment(double oldScore, double newScore, String parameter) {
        // Adjustments are appended in call order, and duplicates are kept.
        scoreAdjustments.add(new ScoreAdjustment(oldScore, newScore, parameter));
    }

    @Override
    public DateJsonExplainInfo rescore(double finalScore) {
        // Returns a new instance holding this object's inputs, tuples and adjustments with the new
        // final score; this object's own fields are not reassigned.
        return new DateJsonExplainInfo(this.leftInput, this.rightInput,
                                       this.scoreTuples, this.scoreAdjustments, finalScore);
    }

    @JsonIgnore
    public SortedSet<DateScoreTuple> getScores() {
        return scoreTuples;
    }

    @Override
    public DateInputInfo getDefaultInput() {
        // Returns a blank date input whose isEmpty is true, built with the package-private
        // no-argument constructor.
        return new DateInputInfo();
    }
}
