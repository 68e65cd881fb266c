/*
 * Static text helpers for name translation: splitting a string on a fixed set of whitespace
 * characters, rejoining the tokens with single spaces after upper-casing the first Latin letter of
 * each, and mapping accented Latin letters to base letters through a table of character ranges.
 * Capitalizing goes through tokenizing, so a run of several whitespace characters in the input
 * becomes one space in the output. De-diacritizing works on its own.
 */
package com.dorrolia.rnt;

import com.dorrolia.rni.match.internal.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

/**
 * Miscellaneous useful functions.
 *
 */
public final class TranslatorUtil {

    /**
     * Private so that the class, which has only static methods, is never instantiated.
     */
    private TranslatorUtil() {
    }

    /**
     * Return a list of whitespace-separated tokens.
     * Whitespace here is NUL, tab, space, no-break space, ideographic space and U+2000..U+200A.
     *
     * @param input an input string
     * @return the tokens
     */
    public static List<String> whitespaceTokenize(String input) {
        List<String> tokens = new ArrayList<>();
        // startIndex marks where the current token begins and nonWhitespaceCount how many
        // characters it has so far; a token is cut only when a separator arrives while the count
        // is nonzero. For "a  bc" the first space emits "a", the second space emits nothing
        // because the count is zero, and "bc" is emitted after the loop.
        int startIndex = 0;
        int nonWhitespaceCount = 0;

        for (int i = 0; i < input.length(); ++i) {
            char c = input.charAt(i);
            final int intC = (int) c;
            // The test is made per UTF-16 char, and the U+2000..U+200A range check groups
            // correctly because && binds tighter than ||.
            if (c == 0 || c == '\t' || c == ' ' || c == 0x00A0 || c == 0x3000 || 0x2000 <= intC && intC <= 0x200A) {
                if (nonWhitespaceCount > 0) {
                    tokens.add(input.substring(startIndex, startIndex + nonWhitespaceCount));
                }
                nonWhitespaceCount = 0;
                startIndex = i + 1;
            } else {
                ++nonWhitespaceCount;
            }
        }

        // A token that runs to the end of the input has no separator after it, so it is flushed
        // here.
        if (nonWhitespaceCount > 0) {
            tokens.add(input.substring(startIndex, startIndex + nonWhitespaceCount));
        }
        return tokens;
    }

    /**
     *
     * @param input input string
     * @return the tokens joined by single spaces, each with its first latin letter capitalized
     */
    public static String capitalizeFirstLatinLetterEachToken(String input) {
        // whitespaceTokenize would throw NullPointerException on null, so null is handled here and
        // passed straight back.
        if (input == null) {
            return null;
        }
        List<String> tokens = whitespaceTokenize(input);
        return tokens.stream()
                     .filter(segment -> !segment.isEmpty())
                     .map(TranslatorUtil::capitalizeFirstLatinCharacterInString)
                     .collect(Collectors.joining(" "));
    }

    private static String capitalizeFirstLatinCharacterInString(String input) {
        StringBuilder result = new StringBuilder(input);
        // When the token holds no Latin character the Optional is empty and the token is returned
        // unchanged.
        StringUtils
                .indexOfFirstLatinCharacter(input)
                .ifPresent(index -> result.setCharAt(index, Character.toUpperCase(result.charAt(index))));
        return result.toString();
    }

    @AllArgsConstructor
    private static final class DeDiacritizeEntry {
        public static final char NULL_CHAR = '\0';
        private char lower;
        private char upper;
        private String table;

        /**
         * The replacement is read at the offset from lower: with lower 0x00c0, input 0x00c3 reads
         * table index 3. NULL_CHAR is the answer for "not in this range", so a table must not
         * itself contain '\0'.
         */
        public char findReplacement(char input) {
            if (input >= lower && input <= upper) {
                return table.charAt(input - lower);
            } else {
                return NULL_CHAR;
            }
        }
    }

    /**
     * Entries are tried in order and the first whose range holds the character wins; these ranges
     * do not overlap, so the order does not change the result. Each string is indexed by offset
     * from its entry's lower bound.
     */
    private static final List<DeDiacritizeEntry> DE_DIACRITIZE_TABLE = List.of(
            new DeDiacritizeEntry((char) 0x00c0, (char) 0x00fd,
                    "AAAAAAACEEEEIIIIDNOOOOO?OUUUUY?saaaaaaaceeeeiiii?nooooo?ouuuuy??"),
            new DeDiacritizeEntry((char) 0x0100, (char) 0x01ff,
                    "AaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIiIiJjKkKLlLlLlLlLlNnNnNnnNnOoOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZz?????????????????????????????????Oo?????????????Uu????????????????????????????AaIiOoUuUuUuUuUu?????????????????????????????AaAaOo"),
            new DeDiacritizeEntry((char) 0x1e00, (char) 0x1eff,
                    "AaBbBbBbCcDdDdDdDdDdEeEeEeEeEeFfGgHhHhHhHhHhIiIiKkKkKkLlLlLlLlMmMmMmNnNnNnNnOoOoOoOoPpPpRrRrRrRrSsSsSsSsSsTtTtTtTtUuUuUuUuUuVvVvWwWwWwWwWwXxXxYyZzZzZzhtwyaf????AaAaAaAaAaAaAaAaAaAaAaAaEeEeEeEeEeEeEeEeIiIiOoOoOoOoOoOoOoOoOoOoOoOoUuUuUuUuUuUuUuYyYyYyYy??????"),
            new DeDiacritizeEntry((char) 0x2018, (char) 0x2018, "`"),
            new DeDiacritizeEntry((char) 0x02bc, (char) 0x02bc, "`")
    );

    /**
     * Replace accented Latin letters with their base letters and drop combining marks (U+0300..U+036F).
     *
     * @param input an input string
     * @return the de-diacritized string
     */
    public static String deDiacritizeString(String input) {
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // ASCII characters are copied as they are, without searching the table.
            if (c < 0x80) {
                output.append(c);
            } else if (c < 0x300 || c >= 0x370) {
                boolean replaced = false;
                for (DeDiacritizeEntry entry : DE_DIACRITIZE_TABLE) {
                    char r = entry.findReplacement(c);
                    if (r != DeDiacritizeEntry.NULL_CHAR) {
                        output.append(r);
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    output.append(c);
                }
            }
        }
        return output.toString();
    }
}
