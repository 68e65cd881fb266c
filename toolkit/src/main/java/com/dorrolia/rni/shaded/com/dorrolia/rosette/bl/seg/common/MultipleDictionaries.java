/*
 * Queries a list of dictionaries in order and answers with the first one that matches; with the
 * default empty list every lookup misses.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

import java.util.Collections;
import java.util.List;

/**
 * Dictionary of dictionaries.
 */
public class MultipleDictionaries implements Dictionary {
  private List<Dictionary> dictionaries = Collections.emptyList();

  @Override
  public boolean lookupExact(char[] data, int offset, int length) {
    for (Dictionary dict : dictionaries) {
      if (dict.lookupExact(data, offset, length)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first nonzero length in list order, not the longest across dictionaries.
   */
  @Override
  public int lookupLongest(char[] data, int offset, int length) {
    for (Dictionary dict : dictionaries) {
      int matchLength = dict.lookupLongest(data, offset, length);
      if (matchLength > 0) {
        return matchLength;
      }
    }
    return 0;
  }

  /**
   * The given list is kept, not copied.
   */
  public void setDictionaries(List<Dictionary> dictionaries) {
    this.dictionaries = dictionaries;
  }

}
