package com.dorrolia.rni.solr;

import java.util.Collection;

/**
 * Wraps the values of a multi-valued Name field into a single prefixed string,
 * with the values separated by a delimiter, and parses such strings back.
 */
public class MultiValueNameWrapper {
    static final String NAME_DELIMITER = "\u0000";
    private static final String PREFIX = "mvw:";
    String value;

    /**
     * Wrap a multi-valued field value.
     * @param values original field values.
     */
    public MultiValueNameWrapper(Collection<Object> values) {
        StringBuilder builder = new StringBuilder();
        builder.append(PREFIX);
        for (Object v : values) {
            builder.append((String)v);
            builder.append(NAME_DELIMITER);
        }
        value = builder.toString();
    }

    public String toString() {
        return value;
    }

    /**
     * @param value wrapper string to check.
     * @return true if string is wrapper for multi-valued string.
     */
    static boolean checkValue(String value) {
        return value.startsWith(PREFIX);
    }

    /**
     * @param value wrapped value.
     * @return array of original strings.
     */
    static String[] parseValue(String value) {
        if (checkValue(value)) {
            return value.substring(PREFIX.length()).split(NAME_DELIMITER);
        } else {
            return new String[] {value};
        }
    }
}
