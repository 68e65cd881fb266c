/*
 * Wraps a Number as a record field whose matchable form is that same object, null included.
 */
package com.dorrolia.rni.match.recordsimilarity;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class NumberField implements RecordSimilarityField {
  private final Number data;

  @Override
  public Number convertToMatchable() {
    return data;
  }
}
