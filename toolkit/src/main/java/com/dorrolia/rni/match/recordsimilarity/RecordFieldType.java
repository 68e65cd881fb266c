/*
 * Maps the lowercase string names of record field types to enum constants, with UNKNOWN as the
 * fallback for any unrecognised name.
 */
package com.dorrolia.rni.match.recordsimilarity;

import java.util.Locale;
import java.util.Map;

/**
 * Type of a record field, looked up by its string value.
 */
public enum RecordFieldType {
  RNI_NAME("rni_name"),
  RNI_DATE("rni_date"),
  RNI_ADDRESS("rni_address"),
  RNI_STRING("rni_string"),
  RNI_NUMBER("rni_number"),
  RNI_BOOLEAN("rni_boolean"),
  UNKNOWN("unknown");

  private final String value;
  private static final Map<String, RecordFieldType> STR_TO_FIELD_TYPE;

  static {
    // Keys repeat each constant's value string and must be kept in step with the constructor
    // arguments above.
    STR_TO_FIELD_TYPE = Map.of(
      "rni_name", RNI_NAME,
      "rni_date", RNI_DATE,
      "rni_address", RNI_ADDRESS,
      "rni_string", RNI_STRING,
      "rni_number", RNI_NUMBER,
      "rni_boolean", RNI_BOOLEAN,
      "unknown", UNKNOWN
    );
  }

  RecordFieldType(String value) {
    this.value = value;
  }

  public String getStringValue() {
    return this.value;
  }

  public static RecordFieldType fromString(String value) {
    // Case-insensitive via English lowercasing, so "RNI_NAME" yields RNI_NAME; a null argument
    // throws NullPointerException.
    return STR_TO_FIELD_TYPE.getOrDefault(value.toLowerCase(Locale.ENGLISH), UNKNOWN);
  }
}
