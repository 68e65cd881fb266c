/*
 * Gathers the explanation of one record similarity comparison: the per-field score details keyed
 * by field name, the field names present on only the left or the right record, any score
 * adjustments, and the final score. The nested Builder accumulates these piece by piece while a
 * comparison runs, and build() freezes the references into an immutable-field result object that
 * Lombok exposes through getters.
 */
package com.dorrolia.rni.match.internal.explain.recordsimilarity;

import com.dorrolia.rni.match.internal.explain.ScoreAdjustment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
public class RecordSimilarityExplainInfo {
  private final Map<String, RecordSimilarityFieldExplainInfo> scoredFields;
  private final List<String> leftOnlyFields;
  private final List<String> rightOnlyFields;
  private final List<ScoreAdjustment> scoreAdjustments;
  private final double finalScore;

  public RecordSimilarityExplainInfo(Map<String, RecordSimilarityFieldExplainInfo> scoredFields, List<String> leftOnlyFields, List<String> rightOnlyFields, List<ScoreAdjustment> scoreAdjustments, double finalScore) {
    this.scoredFields = scoredFields;
    this.leftOnlyFields = leftOnlyFields;
    this.rightOnlyFields = rightOnlyFields;
    this.scoreAdjustments = scoreAdjustments;
    this.finalScore = finalScore;
  }

  /**
   * Mutable collector; callers add fields, one-sided names and adjustments in any order, set
   * finalScore, then call build().
   */
  public static class Builder {
    private final Map<String, RecordSimilarityFieldExplainInfo> scoredFields = new HashMap<>();
    private final List<String> leftOnlyFields = new ArrayList<>();
    private final List<String> rightOnlyFields = new ArrayList<>();
    private final List<ScoreAdjustment> scoreAdjustments = new ArrayList<>();
    @Setter
    private double finalScore;

    /**
     * Keyed by field name, so adding the same name twice keeps only the later explain info.
     */
    public void addField(String fieldName, RecordSimilarityFieldExplainInfo fieldExplainInfo) {
      scoredFields.put(fieldName, fieldExplainInfo);
    }

    public void addLeftOnlyField(String fieldName) {
      leftOnlyFields.add(fieldName);
    }

    public void addRightOnlyField(String fieldName) {
      rightOnlyFields.add(fieldName);
    }


    public void addScoreAdjustment(ScoreAdjustment scoreAdjustment) {
      this.scoreAdjustments.add(scoreAdjustment);
    }

    /**
     * Hands over the builder's own map and lists rather than copies, so further add calls on this
     * builder also change every result already built from it.
     */
    public RecordSimilarityExplainInfo build() {
      return new RecordSimilarityExplainInfo(scoredFields, leftOnlyFields, rightOnlyFields, scoreAdjustments, finalScore);
    }
  }
}
