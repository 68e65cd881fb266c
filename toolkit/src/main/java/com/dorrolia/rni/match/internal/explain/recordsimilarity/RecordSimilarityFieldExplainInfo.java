/*
 * Holds one field's share of a record similarity explanation, meaning its weight, calculated
 * weight, raw and final scores plus nested JSON details, built through Lombok's builder.
 */
package com.dorrolia.rni.match.internal.explain.recordsimilarity;

import com.dorrolia.rni.match.internal.explain.JsonExplainInfo;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class RecordSimilarityFieldExplainInfo {
  private double weight;
  private double calculatedWeight;
  private double rawScore;
  private double finalScore;
  private JsonExplainInfo details;
}
