package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;

import java.util.Collection;
import java.util.List;

/**
 * Interface defining methods for translating between Strings and integer tag values.
 */
public interface ImmutableStringToTag {
    /**
     * Return the tag value of {@code tagString}.
     *
     * @param tagString the string whose tag value is desired
     * @return the tag value of {@code tagString}
     */
    int stringToTag(String tagString);

    /**
     * Return an IntList of tags that correspond to the tags in the passed collection of
     * String.
     *
     * @param tagStrings the collection of tags
     * @return the IntList of tag values.
     */
    IntList stringsToTags(Collection<String> tagStrings);

    /**
     * Return the String that corresponds to the integer tag value.
     *
     * @param tagValue the integer tag value
     * @return the tag name that corresponds to the integer tag value
     */
    public String tagToString(int tagValue);

    /**
     * Return the names (Strings) of all the tags, indexed by tag value.
     *
     * @return the list of all tags. The tag names are indexed by their tag value.
     */
    public List<String> tagsToStrings();
}
