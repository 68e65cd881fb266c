/*
 * Maps tag strings to dense integer ids and back, assigning ids in insertion order from 1, because
 * id 0 is held by a reserved placeholder. Before setImmutable is called, unknown strings are added
 * on demand by both lookup methods. After it, an unknown string makes either method throw a
 * runtime exception.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.StringToTag;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class DictionaryOnlyStringToTag implements StringToTag {

  private final Object2IntMap<String> stringToTag = new Object2IntOpenHashMap<>();

  private final List<String> tagToString;

  private boolean immutable;

  DictionaryOnlyStringToTag() {
    // -1 signals an absent key in stringToTag(). It cannot clash with a real id, since ids start
    // at 0.
    this.stringToTag.defaultReturnValue(-1);
    this.tagToString = new ArrayList<>();
    // The placeholder takes index 0 of the list and key 0 of the map, so the first real tag gets
    // id 1.
    this.tagToString.add("--zero-is-not-a-valid-symbol--");
    this.stringToTag.put("--zero-is-not-a-valid-symbol--", 0);
  }

  void setImmutable() {
    this.immutable = true;
  }

  @Override
  public int internStringToTag(String tagString) {
    if (this.stringToTag.containsKey(tagString)) {
      return this.stringToTag.getInt(tagString);
    }
    if (this.immutable) {
      throw new RosetteRuntimeException("Attempt to add tag " + tagString);
    }
    // The next id equals the current list size. After the placeholder and "+DUMMY", the next new
    // tag gets id 2.
    int tag = this.tagToString.size();
    this.tagToString.add(tagString);
    this.stringToTag.put(tagString, tag);
    return tag;
  }

  @Override
  public int stringToTag(String tagString) {
    int tag = this.stringToTag.getInt(tagString);
    if (tag == -1) {
      if (this.immutable) {
        throw new RosetteRuntimeException("Missing tag " + tagString);
      }
      return internStringToTag(tagString);
    }
    return tag;
  }

  @Override
  public IntList stringsToTags(Collection<String> strings) {
    IntList results = new IntArrayList();
    for (String s : strings) {
      results.add(stringToTag(s));
    }
    return results;
  }

  @Override
  public String tagToString(int value) {
    // Only the upper bound is checked here. A negative value fails inside List.get with
    // IndexOutOfBoundsException.
    if (value >= tagToString.size()) {
      throw new RosetteRuntimeException("Invalid tag value " + value);
    }
    return tagToString.get(value);
  }

  @Override
  public List<String> tagsToStrings() {
    // Returns the backing list itself, so callers see later additions.
    return this.tagToString;
  }

}
