/*
 * Splits a comma- or bar-delimited string into fields; both entry points pass a regular expression
 * to one helper.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Functions for splitting delimited fields.
 */
final class TsvParser {
    private TsvParser() {
    }

    static List<String> splitCommaDelimitedField(String str) {
        return splitSeparatorDelimitedField(str, ",");
    }

    static List<String> splitBarDelimitedField(String str) {
        return splitSeparatorDelimitedField(str, "\\|");
    }

    private static List<String> splitSeparatorDelimitedField(String str, String sepRegExp) {
        if (str == null || str.isEmpty()) {
            return new ArrayList<>();
        }
        // String.split drops trailing empty fields, so "a,,b,," gives [a, , b]; the list returned
        // here is fixed-size, unlike the empty one above.
        return Arrays.asList(str.split(sepRegExp));
    }

}
