/*
 * Wraps a Boolean as a record field whose matchable form is that same object, null included.
 */
package com.dorrolia.rni.match.recordsimilarity;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class BooleanField implements RecordSimilarityField {
  private final Boolean data;

  @Override
  public Boolean convertToMatchable() {
    return data;
  }
}
