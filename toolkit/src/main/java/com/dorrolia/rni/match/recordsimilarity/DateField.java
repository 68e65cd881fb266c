/*
 * Date-valued record fields whose matchable form is a DateSpec parsed from the stored string.
 * Unfielded dates are parsed from the string alone, while fielded dates may carry an explicit
 * format used during parsing.
 */
package com.dorrolia.rni.match.recordsimilarity;

import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public abstract class DateField implements RecordSimilarityField {
  @Getter
  private String date;
  @Getter
  private boolean fielded;

  @Override
  public DateSpec convertToMatchable() {
    // Parsing uses only the raw string; FieldedDate overrides this to add its format.
    return DateSpecBuilder.dateFromString(date);
  }

  public static class UnfieldedDate extends DateField {
    public UnfieldedDate(String date) {
      super(date, false);
    }
  }

  public static class FieldedDate extends DateField {
    @Getter
    private final String format;

    public FieldedDate(String date) {
      super(date, true);
      // Without a format, the parse below receives null for it.
      format = null;
    }

    public FieldedDate(String date, String format) {
      super(date, true);
      this.format = format;
    }

    @Override
    public DateSpec convertToMatchable() {
      // Passes the format even when null, leaving DateSpecBuilder to handle the no-format case.
      return DateSpecBuilder.dateFromStringAndFormat(getDate(), format);
    }
  }
}
