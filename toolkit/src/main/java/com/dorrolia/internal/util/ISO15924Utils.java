package com.dorrolia.internal.util;

import com.dorrolia.util.ISO15924;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds the ISO 15924 script of characters and strings, by their Unicode script property.
 */
public final class ISO15924Utils {
    /** Each Unicode script with the ISO 15924 code Java knows it by. */
    private static final Map<Character.UnicodeScript, ISO15924> SCRIPTS = new EnumMap<>(Character.UnicodeScript.class);
    /** Scripts that carry no script of their own: Common, Inherited and unassigned characters. */
    private static final Set<ISO15924> NO_SCRIPT = EnumSet.of(ISO15924.Zyyy, ISO15924.Zinh, ISO15924.Zzzz);

    static {
        for (ISO15924 script : ISO15924.values()) {
            try {
                SCRIPTS.put(Character.UnicodeScript.forName(script.code4()), script);
            } catch (IllegalArgumentException e) {
                // An alias such as Jpan or Hans, or Zxxx, is no Unicode script.
            }
        }
    }

    private ISO15924Utils() {
    }

    /**
     * The script of a code point: Hira and Kana apart, Zyyy for common characters (digits, spaces,
     * punctuation, the prolonged sound mark), Zinh for combining marks, Zzzz for unassigned ones
     * and for the scripts {@link ISO15924} does not hold.
     * @param codePoint the code point
     * @return the script
     */
    public static ISO15924 scriptForCodePoint(int codePoint) {
        return SCRIPTS.getOrDefault(Character.UnicodeScript.of(codePoint), ISO15924.Zzzz);
    }

    /**
     * The script of a UTF-16 char, as {@link #scriptForCodePoint(int)}; a lone surrogate is Zzzz.
     * @param c the char
     * @return the script
     */
    public static ISO15924 scriptForChar(char c) {
        return scriptForCodePoint(c);
    }

    /**
     * The script of a string. Common and inherited characters are not counted. Han with kana is
     * Jpan, Hiragana with Katakana is Hrkt, Han with Hangul is Kore; of other mixed scripts the one
     * with most characters wins (on a tie, the one first in code order). A string with no
     * character of any script, such as "" or "1984", is Zzzz: no script could be identified.
     * @param s the string
     * @return the script
     */
    public static ISO15924 scriptForString(String s) {
        Map<ISO15924, Integer> counts = new EnumMap<>(ISO15924.class);
        s.codePoints().mapToObj(ISO15924Utils::scriptForCodePoint)
                .filter(script -> !NO_SCRIPT.contains(script))
                .forEach(script -> counts.merge(script, 1, Integer::sum));
        if (counts.isEmpty()) {
            return ISO15924.Zzzz;
        }
        boolean hani = counts.containsKey(ISO15924.Hani);
        boolean hira = counts.containsKey(ISO15924.Hira);
        boolean kana = counts.containsKey(ISO15924.Kana);
        if (hira || kana) {
            if (hani) {
                fold(counts, ISO15924.Jpan, ISO15924.Hani, ISO15924.Hira, ISO15924.Kana);
            } else if (hira && kana) {
                fold(counts, ISO15924.Hrkt, ISO15924.Hira, ISO15924.Kana);
            }
        } else if (hani && counts.containsKey(ISO15924.Hang)) {
            fold(counts, ISO15924.Kore, ISO15924.Hani, ISO15924.Hang);
        }
        return Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
    }

    /** Replace the counts of the given parts by their sum under the combined script. */
    private static void fold(Map<ISO15924, Integer> counts, ISO15924 combined, ISO15924... parts) {
        int sum = 0;
        for (ISO15924 part : parts) {
            Integer n = counts.remove(part);
            sum += (n == null) ? 0 : n;
        }
        counts.put(combined, sum);
    }
}
