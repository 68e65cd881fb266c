/*
 * Wraps a Take5Pair, delegating every accessor, and adds ordering and equality by key text alone.
 * Equality ignores value, alignment, offset and length, and hashCode hashes only the key chars, so
 * it agrees with equals between wrapped pairs whose keys hold the same chars.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.internal.take5build.Take5Pair;

import java.util.Arrays;
import java.util.Objects;

public class ComparableTake5Pair implements Take5Pair, Comparable<Take5Pair> {
  private final Take5Pair take5Pair;

  public ComparableTake5Pair(Take5Pair take5Pair) {
    this.take5Pair = take5Pair;
  }

  @Override
  public char[] getKey() {
    return take5Pair.getKey();
  }

  @Override
  public int getKeyLength() {
    return take5Pair.getKeyLength();
  }

  @Override
  public byte[] getValue() {
    return take5Pair.getValue();
  }

  @Override
  public int getAlignment() {
    return take5Pair.getAlignment();
  }

  @Override
  public int getOffset() {
    return take5Pair.getOffset();
  }

  @Override
  public int getLength() {
    return take5Pair.getLength();
  }

  @Override
  public int compareTo(Take5Pair that) {
    // Builds Strings from the whole getKey arrays and compares them by UTF-16 code unit.
    return (new String(this.getKey())).compareTo(new String(that.getKey()));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Take5Pair && compareTo((Take5Pair) o) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(Arrays.hashCode(getKey()));
  }
}
