/*
 * Accepts a word together with any number of analysis tag strings to add as an entry.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

public interface DynamicUserDictionary {

  void add(String word, String ... analysisTags);
}
