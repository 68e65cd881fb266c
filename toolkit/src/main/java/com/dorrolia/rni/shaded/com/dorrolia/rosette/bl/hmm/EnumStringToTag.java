package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.hmm;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Convert strings to tags, based on an enum.
 * 
 * @param <TagEnum>
 *            an enum of all the tag symbols
 */
public class EnumStringToTag<TagEnum extends Enum<TagEnum>> implements ImmutableStringToTag {
    private Class<TagEnum> tagEnumClass;
    private TagEnum[] values;

    /**
     * values must be in ordinal order, as returned by values(), because tagToString indexes it by
     * ordinal.
     */
    public EnumStringToTag(Class<TagEnum> tagEnumClass, TagEnum[] values) {
        this.tagEnumClass = tagEnumClass;
        this.values = values;
    }

    /**
     * Convert the tag passed in to its enum ordinal. Brackets, slashes and
     * plus signs are removed and the tag is uppercased before the lookup.
     *
     * @param string
     *            Name of tag
     * @return ordinal of the matching enum constant
     */
    public int internStringToTag(String string) {
        // The class strips ']', '/', '+' and '[', so "[n/s]" becomes "NS". Enum.valueOf throws
        // IllegalArgumentException for an unknown name.
        String cleaned = string.replaceAll("[]/+\\[]", "").toUpperCase(Locale.US);
        return Enum.valueOf(tagEnumClass, cleaned).ordinal();
    }

    @Override
    public int stringToTag(String tagString) {
        return internStringToTag(tagString);
    }

    @Override
    public IntList stringsToTags(Collection<String> strings) {
        IntList result = new IntArrayList();
        for (String string : strings) {
            result.add(internStringToTag(string));
        }
        // Sorted ascending, with duplicates kept.
        Collections.sort(result);
        return result;
    }

    @Override
    public String tagToString(int value) {
        return values[value].name();
    }

    public IntList enumsToTags(Set<TagEnum> items) {
        IntList result = new IntArrayList();
        for (Enum<TagEnum> item : items) {
            result.add(item.ordinal());
        }
        Collections.sort(result);
        return result;
    }

    @Override
    public List<String> tagsToStrings() {
        // Follows the order of values, so a list position equals the ordinal when values is in
        // ordinal order.
        List<String> result = new LinkedList<>();

        for (TagEnum item : values) {
            result.add(item.name());
        }
        return result;
    }
}
