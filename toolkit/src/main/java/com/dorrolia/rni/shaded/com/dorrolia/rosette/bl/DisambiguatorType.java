/*
 * Lists the disambiguator kinds, each with a lowercase name that is used both as its string form
 * and for lookup by name.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum DisambiguatorType {
  DICTIONARY("dictionary"),
  DNN("dnn"),
  PERCEPTRON("perceptron");

  private static final Map<String, DisambiguatorType> REVERSE_LOOK_UP = new HashMap<>();

  static {
    // The reverse map is filled once, when the class initializes, from each constant's name.
    for (DisambiguatorType t : values()) {
      REVERSE_LOOK_UP.put(t.typeName(), t);
    }
  }

  private String disambiguatorTypeName;

  DisambiguatorType(String disambiguatorTypeName) {
    this.disambiguatorTypeName = disambiguatorTypeName;
  }

  public String typeName() {
    return disambiguatorTypeName;
  }

  @Override
  public String toString() {
    return typeName();
  }

  public static DisambiguatorType lookupByName(String disambiguatorTypeName) {
    // Lookup ignores case: "DNN" becomes "dnn" and finds DNN. An unknown name returns null, and a
    // null argument throws NullPointerException.
    disambiguatorTypeName = disambiguatorTypeName.toLowerCase(Locale.ROOT);
    return REVERSE_LOOK_UP.get(disambiguatorTypeName);
  }
}
