package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.model.Prefix;

import java.util.ArrayList;
import java.util.List;

/**
 * The prefixes of Hebrew words. A word starts with at most one prefix of each slot below, in this
 * order: "and", then a subordinating conjunction, then a preposition, then the definite article,
 * e.g. וכשב+ה (five letters at most).
 */
public final class StringUtils {
    private static final String[][][] SLOTS = {
        {{"\u05d5", "conjunction"}},
        {{"\u05db\u05e9", "temporalSubConj"}, {"\u05e9", "relativizer/subordinatingConjunction"}},
        {{"\u05d1", "preposition"}, {"\u05db", "preposition"}, {"\u05dc", "preposition"},
            {"\u05de", "preposition"}},
        {{"\u05d4", "definiteArticle"}},
    };

    private StringUtils() {
    }

    /**
     * @return whether the whole string is a sequence of prefixes
     */
    public static boolean isPrefix(String s) {
        return prefixes(s) != null;
    }

    /**
     * @return the prefixes the string consists of, or null when it is not a (non-empty) sequence
     *     of prefixes
     */
    static List<Prefix> prefixes(String s) {
        List<Prefix> result = new ArrayList<>();
        int position = 0;
        for (String[][] slot : SLOTS) {
            for (String[] prefix : slot) {
                if (s.startsWith(prefix[0], position)) {
                    result.add(new Prefix(prefix[0], prefix[1]));
                    position += prefix[0].length();
                    break;
                }
            }
        }
        return position == s.length() && position > 0 ? result : null;
    }
}
