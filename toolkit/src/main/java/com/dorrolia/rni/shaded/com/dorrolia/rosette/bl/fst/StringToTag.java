package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

/**
 * A string-to-tag map to which new strings can be added.
 */
public interface StringToTag extends ImmutableStringToTag {

    /**
     * Map a string to an integer tag.
     * @param string the string to map
     * @return the int
     */
    int internStringToTag(String string);

}
