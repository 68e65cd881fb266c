package com.dorrolia.rni.match.internal.explain;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains information about compared input and score details for comparing target pair of input.
 * Generic type parameters must specify the data class that are used.
 *
 * @param <T> The type of InputExplainInfo
 * @param <K> The type of ScoreTuple
 * @param <L> The type of ScoreAdjustment
 */
@Getter
public abstract class JsonExplainInfo<T extends InputExplainInfo, K extends ScoreTuple, L extends ScoreAdjustment> {
    /**
     * A score of -1 is assumed to indicate no final score.
     */
    @JsonIgnore
    public static final double DEFAULT_FINAL_SCORE = -1.0d;
    /**
     * Logger for explain info classes.
     */
    @JsonIgnore
    protected static final Logger LOG = LoggerFactory.getLogger(JsonExplainInfo.class);


    /**
     * Serializes all instances of this class.
     * Adds a custom serializer modifier to check whether the data should be serialized.
     */
    @JsonIgnore
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
            .registerModule(new SimpleModule().setSerializerModifier(new InputExplainInfo.InputExplainInfoModifier()));

    /**
     * Left input component of comparison.
     */
    protected T leftInput;
    /**
     * Right input component of comparison.
     */
    protected T rightInput;
    /**
     * Ordered set of score tuples.
     */
    protected final SortedSet<K> scoreTuples;

    /**
     * Score adjustments applied to the score.
     */
    protected final List<L> scoreAdjustments;

    /**
     * Final score of comparison.
     */
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = FinalScoreFilter.class)
    private final double finalScore;

    /**
     * Inputs are never null after construction: equals, isEmpty and flip call methods on them
     * without checks.
     */
    protected JsonExplainInfo() {
        leftInput = getDefaultInput();
        rightInput = getDefaultInput();
        // A TreeSet keeps the tuples sorted by natural order, so K needs an ordering. Tuples that
        // compare as equal collapse into one entry.
        scoreTuples = new TreeSet<>();
        scoreAdjustments = new ArrayList<>();
        finalScore = DEFAULT_FINAL_SCORE;
    }

    protected JsonExplainInfo(double finalScore) {
        leftInput = getDefaultInput();
        rightInput = getDefaultInput();
        scoreTuples = new TreeSet<>();
        scoreAdjustments = new ArrayList<>();
        this.finalScore = finalScore;
    }

    /**
     * Null arguments are replaced with defaults to keep the non-null rule. Collections that are
     * passed in are stored as given.
     */
    protected JsonExplainInfo(T leftInput, T rightInput, SortedSet<K> scoreTuples, List<L> scoreAdjustments, double finalScore) {
        this.leftInput = leftInput == null ? getDefaultInput() : leftInput;
        this.rightInput = rightInput == null ? getDefaultInput() : rightInput;
        this.scoreTuples = scoreTuples == null ? new TreeSet<>() : scoreTuples;
        this.scoreAdjustments = scoreAdjustments == null ? new ArrayList<>() : scoreAdjustments;
        this.finalScore = finalScore;
    }

    protected static ObjectMapper getMapper() {
        return MAPPER;
    }


    /**
     * Output this explain info as a JSON string.
     *
     * @return The output string in JSON format.
     */
    public String serialize() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.warn("Error serializing explain info: ", e);
            // The Jackson exception is only logged. The thrown exception does not carry it.
            throw new RosetteRuntimeException();
        }
    }

    /**
     * Create a rescored instance of self with the new similarity score.
     *
     * @param score Score to assign.
     * @param <S>  The type of the new ExplainInfo object.
     * @return New ExplainInfo with given score.
     */
    public abstract <S extends JsonExplainInfo<?, ?, ?>> S rescore(double score);

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Any JsonExplainInfo subclass can compare equal to another. Double.compare treats NaN as
        // equal to itself and 0.0 as different from -0.0.
        if (!(o instanceof final JsonExplainInfo<?, ?, ?> that)) return false;
        return Double.compare(that.finalScore, finalScore) == 0 && leftInput.equals(that.leftInput) && rightInput.equals(that.rightInput) && scoreTuples.equals(that.scoreTuples) && scoreAdjustments.equals(that.scoreAdjustments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(leftInput, rightInput, scoreTuples, scoreAdjustments, finalScore);
    }

    /**
     * Filter that leaves the final score out of the JSON when it has the default value.
     */
    private static final class FinalScoreFilter {
        /**
         * For a CUSTOM inclusion filter, Jackson calls equals with the property value and omits
         * the property when it returns true. Here that happens when the score is -1.
         */
        @Override
        public boolean equals(Object o) {
            return DEFAULT_FINAL_SCORE == ((Double)o).doubleValue();
        }
        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }

    @JsonIgnore
    public boolean isEmpty() {
        // An instance counts as empty only if every part is empty and no final score was set.
        return leftInput.isEmpty()
                && rightInput.isEmpty()
                && scoreTuples.isEmpty()
                && scoreAdjustments.isEmpty()
                && finalScore == DEFAULT_FINAL_SCORE;
    }

    /**
     * Get a default input instance to initialize the left/right inputs.
     *
     * @return The initialized T input data.
     */
    @JsonIgnore
    public abstract T getDefaultInput();

    /**
     * Flip left/right information.
     */
    public void flip() {
        // Only the inputs and the tuples' left/right strings are swapped. Scores, marks and
        // adjustments stay as they are.
        flipLeftRightInputs();
        for (K scoreTuple : scoreTuples) {
            scoreTuple.flip();
        }
    }

    private void flipLeftRightInputs() {
        T temp = leftInput;
        leftInput = rightInput;
        rightInput = temp;
    }
}
